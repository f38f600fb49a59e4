package com.telsaren.rt;

import java.util.concurrent.BlockingQueue;

/**
 * This class is responsible for creating filter
 * which enables the Options Greeks feature.
 * <p>
 *
 * The Options Greeks feature creates a filter which will intercept incoming messages and
 * calculate closing or real-time Greeks.
 *
 * @see RT_Connection#setProperty(String, Object)
 */
public class RT_OptGreeksFeature implements RT_Feature
{

    /**
     * Get custom filter for option greeks
     * @see com.telsaren.rt.RT_Feature#createFilter(com.telsaren.rt.RT_Consumer, com.telsaren.rt.ConsumerConnection, java.util.concurrent.BlockingQueue)
     */
    @Override
    public RT_Filter createFilter(RT_Consumer cons, ConsumerConnection conn, BlockingQueue<RT_Message> filteredMessageQueue)
    {
        // The connection and filtered message queue are not used; the filter receives only the
        // consumer.
        return new RT_OptGreeksFilter(cons);
    }

    /**
     * @see com.telsaren.rt.RT_Feature#featureType()
     */
    @Override
    public String featureType()
    {
        // The filter's class name serves as the feature type identifier.
        return RT_OptGreeksFilter.class.getName();
    }

    /**
     * Update interval to reduce the rate of real-time Greek calculations.
     *
     * @see RT_Connection#setProperty(String, Object)
     * @return value of update interval in milliseconds
     */
    public long updateInterval()
    {
        // Reads the global OptionsGreeks configuration, so this value is the same for every
        // instance of this feature.
        return OptionsGreeks.getConfig().getUpdateInterval_ms();
    }

    /**
     * Update interval to reduce the rate of real-time Greek calculations.
     *
     * @see RT_Connection#setProperty(String, Object)
     * @param updateIntervalMs
     *            The update interval in milliseconds.
     */
    public void updateInterval(int updateIntervalMs)
    {
        // Writes the global configuration, so this change affects every Greeks consumer, not only
        // this feature instance.
        OptionsGreeks.getConfig().setUpdateInterval_ms(updateIntervalMs);
    }

    /**
     * Calculated mid price setting for estimating Greeks.
     * The setting is shared by all Greeks consumers.
     *
     * @return Current setting, true is calculated mid price otherwise false.
     * @see RT_Connection#setProperty(String, Object)
     */
    public boolean useCalculatedMidPrice()
    {
        return OptionsGreeks.getConfig().isUseCalculatedMidPrice();
    }

    /**
     * Calculated mid price setting for estimating Greeks.
     * The setting is shared by all Greeks consumers.
     *
     * @param val
     *            New value of setting.
     * @see RT_Connection#setProperty(String, Object)
     */
    public void useCalculatedMidPrice(boolean val)
    {
        // Changes the process-wide configuration, so every Greeks consumer sees the new mid price
        // setting.
        OptionsGreeks.getConfig().setUseCalculatedMidPrice(val);
    }

}
