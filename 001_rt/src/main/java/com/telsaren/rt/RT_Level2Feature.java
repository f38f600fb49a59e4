package com.telsaren.rt;

import java.util.concurrent.BlockingQueue;

/**
 * Creates the filter that keeps the order books of ":L2" requests and gives each order message
 * its row in the bid or ask book (BID_INDEX_1 / ASK_INDEX_1).
 */
public class RT_Level2Feature implements RT_Feature
{
    @Override
    public RT_Filter createFilter(RT_Consumer cons, ConsumerConnection conn, BlockingQueue<RT_Message> filteredMessageQueue)
    {
        // A new filter per call, with no books and inactive until started; the consumer,
        // connection and queue are unused.
        return new RT_Level2Filter();
    }

    @Override
    public String featureType()
    {
        return RT_Level2Filter.class.getName();
    }
}
