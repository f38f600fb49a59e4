package com.telsaren.rt;

import java.util.concurrent.BlockingQueue;

/**
 * Creates the filter that joins an interval VWAP, computed by the time-sales service over the
 * interval of a request's {@link RT_IntervalVwapFeatureOptions}, to the request's stream.
 */
public class RT_IntervalVwapFeature implements RT_Feature
{
    /**
     * Unlike the other features, hands its filter the connection and the filtered message queue;
     * the consumer is not used.
     */
    @Override
    public RT_Filter createFilter(RT_Consumer cons, ConsumerConnection conn, BlockingQueue<RT_Message> filteredMessageQueue)
    {
        return new RT_IntervalVwapFilter(conn, filteredMessageQueue);
    }

    @Override
    public String featureType()
    {
        return RT_IntervalVwapFilter.class.getName();
    }
}
