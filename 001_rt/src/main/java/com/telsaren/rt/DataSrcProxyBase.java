/*
 * Per-consumer handle on a shared data source, tying the source to one OptionsGreeks object.
 * Almost every query goes through to the source and returns a neutral value (false, "", null) when
 * no source is set. cancelDataSrc lets the last proxy ask its OptionsGreeks object to drop the
 * source.
 */
package com.telsaren.rt;

import java.util.logging.Logger;

abstract class DataSrcProxyBase
    <DataSrcType extends DataSourceBase<DataType>, DataType extends OptGreeksData>
{
    DataSrcProxyBase(DataSrcType dataSrc, OptionsGreeks optGreeks)
    {
        mDataSrc = dataSrc;
        mOptGreeks = optGreeks;
    }

    // Cancels this proxy at its data source
    abstract void cancel();

    boolean isSubscribed()
    {
        // A proxy without a source reports not subscribed rather than failing.
        return null == mDataSrc ? false : mDataSrc.isSubscribed();
    }

    boolean hasPendingSubscription()
    {
        return null == mDataSrc ? false : mDataSrc.hasPendingSubscription();
    }

    boolean hasData()
    {
        return null == mDataSrc ? false : mDataSrc.hasData();
    }

    boolean getData(DataType data,
                    RT_Message msg)
    {
        return null == mDataSrc ? false : mDataSrc.getData(data, msg);
    }

    RT_Consumer.Subscription getSubscription()
    {
        return null == mDataSrc ? null : mDataSrc.getSubscription();
    }

    int getTag()
    {
        // Returns 0 without a subscription; otherwise it reads the tag from the subscription's
        // cached message.
        return null == getSubscription() ? 0 : getSubscription().getCachedMsg().getTag();
    }

    String getKey()
    {
        return null == mDataSrc ? "" : mDataSrc.getKey();
    }

    boolean isStale()
    {
        return null == mDataSrc ? false : mDataSrc.isStale();
    }

    String getStaleReason()
    {
        return null == mDataSrc ? "" : mDataSrc.getStaleReason();
    }

    /**
     * Writes the stale state of the shared source, so every proxy on that source sees the change.
     */
    void setStale(boolean value, String reason)
    {
        if (null != mDataSrc)
        {
            if (value)
            {
                mDataSrc.setStaleTrue(reason);
            }
            else
            {
                mDataSrc.setStaleFalse();
            }
        }
    }

    /**
     * Called by DataSrcBaseProxyManager.cancelProxy once the proxy set is empty; cancelling the
     * source itself is left to the OptionsGreeks object.
     */
    void cancelDataSrc()
    {
        if (null == mDataSrc)
        {
            logger.warning("Cancelling a null data source pointer");
            return;
        }

        // A source that still has proxies is kept, even if this proxy asks for its cancellation.
        if (!mDataSrc.isEmpty())
        {
            logger.warning("Data source cannot be cancelled if it is not empty");
            return;
        }

        mOptGreeks.cancelDataSrc(mDataSrc);
    }

    protected boolean hasDataSrc()
    {
        return null != mDataSrc;
    }

    protected DataSrcType getDataSrc()
    {
        return mDataSrc;
    }

    protected void setDataSrc(DataSrcType src)
    {
        mDataSrc = src;
    }

    protected boolean hasOptionsGreeks()
    {
        return null != mOptGreeks;
    }

    protected OptionsGreeks getOptionsGreeks()
    {
        return mOptGreeks;
    }

    protected void setOptionsGreeks(OptionsGreeks optGreeksObj)
    {
        mOptGreeks = optGreeksObj;
    }

    private DataSrcType mDataSrc;
    private OptionsGreeks mOptGreeks;
    private final static Logger logger = Logger.getLogger("com.telsaren.rt.optgreeks");
}
