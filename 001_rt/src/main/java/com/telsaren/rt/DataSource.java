/*
 * Base for data sources that make their own request. request(svcname) subscribes with this object
 * as the handler, and the caller stores the returned client subscription through
 * setClientSubscription. Messages then run onMessage, then onUpdate, then the subclass
 * handleUpdate, with the stale state updated before handleUpdate and the has-data flag set after
 * it.
 */
package com.telsaren.rt;

import java.util.logging.Logger;

/**
 * DataSource is the base class for the data sources that make their own requests
 */
abstract class DataSource<DataType extends OptGreeksData>
    extends DataSourceBase<DataType>
{
    DataSource(RT_Consumer consumer, String key)
    {
        super(consumer, key);
        mClientSub = null;
    }

    @Override
    protected void finalize()
    {
        // Finalization cancels an active client subscription, so an unreachable source does not
        // leave its subscription open.
        cancel();
    }

    RT_Consumer.Subscription getClientSubscription()
    {
        return mClientSub;
    }

    void setClientSubscription(RT_Consumer.Subscription clientSub)
    {
        mClientSub = clientSub;
    }

    //=================================== MessageHandler Interface ===================================
    /**
     * Handler of the incoming data messages.
     * @param sub  subscription descriptor
     * @param msg  data message
     */
    @Override
    public void onMessage(RT_Consumer.Subscription sub, RT_Message msg)
    {
        onUpdate(sub, msg);
    }


    RT_Consumer.Subscription request(String svcname)
    {
        return request(svcname, this);
    }

    private boolean onUpdate(RT_Consumer.Subscription sub, RT_Message msg)
    {
        // Until a client subscription is stored, mClientSub is null and every message is ignored.
        if (!sub.equals(mClientSub))
        {
            return false;
        }

        // Captured before handleUpdate, so the subclass still sees hasData false while it handles
        // the first message.
        boolean firstData = !hasData();
        boolean prevStale = false;
        // Order of precedence: stale, then error, then recovery. For example, a clean message that
        // arrives while stale clears the state, and prevStale becomes true.
        if (msg.isStale())
        {
            prevStale = setStaleTrue(msg.getStaleReason());
        }
        else if (msg.isError())
        {
            prevStale = setStaleTrue(msg.getErrorDescription());
        }
        else if (isStale())
        {
            prevStale = setStaleFalse();
        }

        boolean isUpdated = handleUpdate(sub, msg);

        if (firstData)
        {      // The first message confirms that the data has been subscribed
            setHasDataFlag(true);
        }

        // Only a flip calls back. A second stale message while already stale gives prevStale true
        // and isStale true, so onStaleUpdate is not called.
        if (prevStale != isStale())
        {  // Notify about the change of the stale status
            onStaleUpdate();
        }

        return isUpdated;
    }

    @Override
    boolean isSubscribed()
    {
        return null != mClientSub && !mClientSub.isPending() && !mClientSub.isCancelled();
    }

    @Override
    boolean hasPendingSubscription()
    {
        return null != mClientSub && mClientSub.isPending();
    }

    @Override
    void cancel()
    {
        // Only an active subscription is cancelled at the consumer; a pending or already-cancelled
        // one is just dropped locally.
        if (isSubscribed())
        {
            cancelClient(mClientSub);
        }
        mClientSub = null;
    }

    @Override
    RT_Message getCachedMessage()
    {
        try
        {
            // Any exception from the subscription cache is logged and turned into null, so callers
            // see "no cached message".
            return null == mClientSub ? null : mClientSub.getCachedMsg();
        }
        catch (Exception ex)
        {
            logger.severe("Failed to get cached message. Reason: " +
                          ex.getMessage());
            return null;
        }
    }

    @Override
    RT_Consumer.Subscription getSubscription()
    {
        return getClientSubscription();
    }

    private RT_Consumer.Subscription mClientSub;
    private Logger logger = Logger.getLogger("com.telsaren.rt");
}
