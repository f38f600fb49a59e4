package com.telsaren.rt;

import java.util.concurrent.BlockingQueue;

/**
 * A feature that {@link RT_Consumer#enable(RT_Feature)} turns on: it creates the
 * {@link RT_Filter} that does the work.
 */
public interface RT_Feature
{
    /**
     * Creates the filter of this feature.
     *
     * @param cons the consumer that drives the filter
     * @param conn the consumer's connection
     * @param filteredMessageQueue where the filter puts back messages it queued
     */
    RT_Filter createFilter(RT_Consumer cons, ConsumerConnection conn, BlockingQueue<RT_Message> filteredMessageQueue);

    /**
     * @return the feature type, equal to the filter's {@link RT_Filter#featureType()}
     */
    String featureType();
}
