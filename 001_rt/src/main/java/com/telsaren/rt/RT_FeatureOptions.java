package com.telsaren.rt;

/**
 * Options of a feature, attached to a request with {@link RT_Request#setFeatureOptions}.
 */
public interface RT_FeatureOptions
{
}
