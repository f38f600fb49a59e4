package com.telsaren.rt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.OptionalDouble;
import java.util.Set;

/**
 * The filter of {@link RT_CalculatorFeature}: when a message carries a calculator's price or
 * reference price, it writes the change from the reference (or that change in percent) into the
 * calculator's output field. Inputs missing from the message come from the cached image; a
 * calculator whose inputs are missing, not numbers, or whose reference is zero is skipped.
 */
public final class RT_CalculatorFilter implements RT_Filter
{
    /**
     * out = price - reference, or (price - reference) / reference * 100 when percent.
     */
    static final class Calculator
    {
        final int price;
        final int reference;
        final int out;
        final boolean percent;

        Calculator(int price, int reference, int out, boolean percent)
        {
            this.price = price;
            this.reference = reference;
            this.out = out;
            this.percent = percent;
        }
    }

    private final List<Calculator> calculators;
    /**
     * Subscriptions registered by onRequest; filterOff skips every other subscription.
     */
    private final Set<RT_Consumer.Subscription> subs = new HashSet<>();
    private boolean active = false;

    RT_CalculatorFilter(List<Calculator> calculators)
    {
        // A copy, so later adds on the feature leave this filter unchanged.
        this.calculators = new ArrayList<>(calculators);
    }

    @Override
    public boolean onRequest(RT_Consumer.Subscription clntSub, RT_Request req)
    {
        // Registers nothing while stopped, so start must come before the requests. A repeated
        // request for a registered subscription returns false, as the set already holds it.
        if (req.bypassFilters() || !isActive() || calculators.isEmpty())
            return false;
        return subs.add(clntSub);
    }

    @Override
    public boolean filterOff(RT_Consumer.Subscription clntSub, RT_Message msg)
    {
        return !subs.contains(clntSub);
    }

    @Override
    public MessageState onMessage(RT_Consumer.Subscription clntSub, RT_Message msg)
    {
        MessageState state = MessageState.NOT_UPDATED;
        for (Calculator c : calculators)
        {
            // Only a message carrying the price or the reference triggers the calculator;
            // otherwise the output field is left as it was.
            if (!msg.exists(c.price) && !msg.exists(c.reference))
                continue;
            double price = number(RT_Filter.getField(clntSub.getCachedMsg(), msg, c.price));
            double reference = number(RT_Filter.getField(clntSub.getCachedMsg(), msg, c.reference));
            // A zero reference skips the net change too, not just the percent.
            if (Double.isNaN(price) || Double.isNaN(reference) || reference == 0)
                continue;
            // With price 182.305 and reference 180.50 the change is 1.805, and the percent is
            // 1.805 / 180.50 * 100 = 1.0.
            double change = c.percent ? (price - reference) / reference * 100 : price - reference;
            msg.setField(c.out, OptionsHelper.stringValueFor(OptionalDouble.of(change)));
            // UPDATED if at least one calculator wrote its output.
            state = MessageState.UPDATED;
        }
        return state;
    }

    /**
     * @return the value as a number, or NaN if it is null or not a number
     */
    static double number(String value)
    {
        try
        {
            // parseDouble also accepts "NaN" and "Infinity"; "NaN" is then skipped like a missing
            // value.
            return value == null ? Double.NaN : Double.parseDouble(value);
        }
        catch (NumberFormatException e)
        {
            return Double.NaN;
        }
    }

    @Override
    public void onCancel(RT_Consumer.Subscription clntSub)
    {
        subs.remove(clntSub);
    }

    @Override
    public boolean start()
    {
        active = true;
        return true;
    }

    @Override
    public boolean stop()
    {
        if (!active)
            return false;
        // Registrations do not survive a stop; a restarted filter sees only new requests.
        subs.clear();
        active = false;
        return true;
    }

    @Override
    public boolean isActive()
    {
        return active;
    }

    @Override
    public void clear()
    {
        subs.clear();
    }

    @Override
    public String featureType()
    {
        return RT_CalculatorFilter.class.getName();
    }
}
