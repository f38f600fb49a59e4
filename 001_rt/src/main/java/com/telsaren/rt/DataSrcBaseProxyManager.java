package com.telsaren.rt;

import java.util.HashSet;

/**
 * class handle proxies through add and remove methods
 * no parts of this class knows about contract of proxy with optionsGreeks
 */
abstract class DataSrcBaseProxyManager
    <
        DataSrcType extends DataSourceBase<? extends OptGreeksData>,
        DataSrcProxyType extends DataSrcProxyBase<DataSrcType, ? extends OptGreeksData>
    >
{
    boolean addProxy(DataSrcProxyType proxy)
    {
        return mProxyDataSrcs.add(proxy);
    }

    boolean removeProxy(DataSrcProxyType proxy)
    {
        return mProxyDataSrcs.remove(proxy);
    }

    void clear()
    {
        mProxyDataSrcs.clear();
    }

    boolean isEmpty()
    {
        return mProxyDataSrcs.isEmpty();
    }

    protected HashSet<DataSrcProxyType> getProxyContainer()
    {
        return mProxyDataSrcs;
    }

    void cancelProxy(DataSrcProxyType proxy)
    {
        removeProxy(proxy);

        // The data source is released only after its last proxy is removed.
        if (mProxyDataSrcs.isEmpty())
        {
            proxy.cancelDataSrc();
        }
    }

    private HashSet<DataSrcProxyType> mProxyDataSrcs = new HashSet<>();
}
