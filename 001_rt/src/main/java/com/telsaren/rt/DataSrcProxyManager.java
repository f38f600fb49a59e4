/*
 * Proxy manager for sources that make their own request. requestProxy makes sure the source is
 * subscribed before it registers a new proxy. onUpdate and onStaleUpdate pass source events on to
 * every registered proxy.
 */
package com.telsaren.rt;

/**
 * Proxy manager for the data sources that make their own requests
 */
abstract class DataSrcProxyManager
    <
        DataSrcType extends DataSource<DataType>,
        DataSrcProxyType extends DataSrcProxy<DataSrcType, DataType>,
        DataType extends OptGreeksData
    >
    extends
        DataSrcBaseProxyManager<DataSrcType, DataSrcProxyType>
{
    /**
     * Returns null, with no proxy added, for an empty service name or while the subscription is
     * pending; the caller has to ask again once it resolves.
     */
    DataSrcProxyType requestProxy(DataSrcType dataSrc, OptionsGreeks optGreeks, String svcname)
    {
        if (svcname.isEmpty())
        {
            return null;
        }

        if (!dataSrc.isSubscribed())
        {
            // A request that is still pending is not repeated.
            if (dataSrc.hasPendingSubscription())
            {
                return null;
            }

            // The subscription is stored even if it is pending, so a later call sees
            // hasPendingSubscription and returns null.
            RT_Consumer.Subscription sub = dataSrc.request(svcname);
            dataSrc.setClientSubscription(sub);
            if (sub.isPending())
            {
                return null;
            }
        }

        DataSrcProxyType newProxy = createProxy(dataSrc, optGreeks);
        // The proxy set is a HashSet, so a proxy equal to one already held is not added, and null
        // is returned.
        return getProxyContainer().add(newProxy) ? newProxy : null;
    }

    void onUpdate(DataType data, RT_Message msg)
    {
        for(DataSrcProxyType p : getProxyContainer())
        {
            p.onUpdate(data, msg);
        }
    }

    void onStaleUpdate()
    {
        for(DataSrcProxyType p : getProxyContainer())
        {
            p.onStaleUpdate();
        }
    }


    abstract protected DataSrcProxyType createProxy(DataSrcType dataSrc, OptionsGreeks optGreeks);
}
