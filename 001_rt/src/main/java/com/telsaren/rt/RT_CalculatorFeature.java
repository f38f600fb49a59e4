package com.telsaren.rt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Creates the filter that adds change fields, computed from a price and its reference price, to
 * the messages of every request. The fields are found by name in a field map; add the
 * calculators before {@link RT_Consumer#enable(RT_Feature)}.
 */
public class RT_CalculatorFeature implements RT_Feature
{
    /**
     * May be null; then every add method returns false, the filter gets no calculators and so
     * registers no subscription.
     */
    private final RT_FieldMap map;
    private final List<RT_CalculatorFilter.Calculator> calculators = new ArrayList<>();

    /**
     * @param map the field map that names the fields, may be null (no calculator can be added)
     */
    public RT_CalculatorFeature(RT_FieldMap map)
    {
        this.map = map;
    }

    /**
     * Adds NET_CHANGE = LAST_1 - PREV_CLOSE.
     *
     * @return false if the field map lacks a name
     */
    public boolean addNetChangeCalculator()
    {
        return add("LAST_1", "PREV_CLOSE", "NET_CHANGE", false);
    }

    /**
     * Adds LAST_PCT_CHG = (LAST_1 - PREV_CLOSE) / PREV_CLOSE * 100.
     *
     * @return false if the field map lacks a name
     */
    public boolean addPctChangeCalculator()
    {
        return add("LAST_1", "PREV_CLOSE", "LAST_PCT_CHG", true);
    }

    /**
     * Adds MID_NET_CHANGE = MID_1 - MID_CLOSE.
     *
     * @return false if the field map lacks a name
     */
    public boolean addMidNetChangeCalculator()
    {
        return add("MID_1", "MID_CLOSE", "MID_NET_CHANGE", false);
    }

    /**
     * Adds MID_PERCENT_CHANGE = (MID_1 - MID_CLOSE) / MID_CLOSE * 100.
     *
     * @return false if the field map lacks a name
     */
    public boolean addMidPctChangeCalculator()
    {
        return add("MID_1", "MID_CLOSE", "MID_PERCENT_CHANGE", true);
    }

    /**
     * All three names must be in the map, or nothing is added. Adding the same calculator twice
     * makes it run twice.
     */
    private boolean add(String price, String reference, String out, boolean percent)
    {
        if (map == null)
            return false;
        RT_FieldMap.FieldInfo p = map.lookup(price), r = map.lookup(reference), o = map.lookup(out);
        if (p == null || r == null || o == null)
            return false;
        calculators.add(new RT_CalculatorFilter.Calculator(p.getFid(), r.getFid(), o.getFid(), percent));
        return true;
    }

    /**
     * The filter copies the list here, so calculators added afterwards reach only filters created
     * later. The consumer, connection and queue are not used.
     */
    @Override
    public RT_Filter createFilter(RT_Consumer cons, ConsumerConnection conn, BlockingQueue<RT_Message> filteredMessageQueue)
    {
        return new RT_CalculatorFilter(calculators);
    }

    @Override
    public String featureType()
    {
        return RT_CalculatorFilter.class.getName();
    }
}
