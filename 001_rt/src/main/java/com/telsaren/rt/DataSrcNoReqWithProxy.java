/*
 * Adds the proxy contract to DataSourceNoReq. makeProxy creates a proxy for an OptionsGreeks
 * object and cancelProxy removes one. isEmpty reports whether any proxy remains, and
 * DataSrcProxyBase.cancelDataSrc checks it before cancelling the source.
 */
package com.telsaren.rt;

abstract class DataSrcNoReqWithProxy
    <
        DataSrcType extends DataSourceBase<DataType>,
        DataSrcProxyType extends DataSrcProxyBase<DataSrcType, DataType>,
        DataType extends OptGreeksData
    >
    extends DataSourceNoReq<DataType>
{
    DataSrcNoReqWithProxy(RT_Consumer.Subscription srvSub, RT_Consumer cons, String key)
    {
        super(srvSub, cons, key);
    }

    abstract DataSrcProxyType makeProxy(OptionsGreeks optGreeks);
    abstract void cancelProxy(DataSrcProxyType proxy);
    @Override
    abstract boolean isEmpty();
}
