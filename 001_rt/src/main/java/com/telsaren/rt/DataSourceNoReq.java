/*
 * Base for data sources fed by a server subscription that the caller has already opened, which is
 * passed in the constructor and never requested here. onMessage and onUpdate follow the same steps
 * as in DataSource. cancel only forgets the subscription references and does not cancel anything
 * at the consumer.
 */
package com.telsaren.rt;

abstract class DataSourceNoReq<DataType extends OptGreeksData>
    extends DataSourceBase<DataType>
{
    DataSourceNoReq(RT_Consumer.Subscription srvSub,
                    RT_Consumer cons,
                    String key)
    {
        super(cons, key);
        mSrvSub = srvSub;
    }

    @Override protected void finalize()
    {
        cancel();
    }

    boolean onUpdate(RT_Consumer.Subscription sub,
                     RT_Message msg)
    {
        // A message for any other subscription is ignored; after cancel, mSrvSub is null and every
        // message is ignored.
        if (!sub.equals(mSrvSub))
        {
            return false;
        }

        // Taken before handleUpdate, so a subclass can treat its first message as a snapshot.
        boolean firstData = !hasData();
        boolean prevStale = false;
        // The stale reason comes from the message's stale reason or, for errors, from its error
        // description; a clean message only clears a state that was stale.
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

        // setStaleTrue and setStaleFalse return the previous state, so the callback runs only when
        // staleness actually changes.
        if (prevStale != isStale())
        {  // Notify about the change of the stale status
            onStaleUpdate();
        }

        return isUpdated;
    }

    RT_Consumer.Subscription getClientSubscription()
    {
        return mClntSub;
    }

    RT_Consumer.Subscription getServerSubscription()
    {
        return mSrvSub;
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

    @Override void cancel()
    {
        // The server subscription belongs to whoever passed it in, so it is only forgotten here,
        // never cancelled.
        mSrvSub = null;
        mClntSub = null;
    }

    @Override boolean isSubscribed()
    {
        return null != mSrvSub && !mSrvSub.isPending() && !mSrvSub.isCancelled();
    }

    @Override boolean hasPendingSubscription()
    {
        return null != mSrvSub && mSrvSub.isPending();
    }

    @Override
    RT_Message getCachedMessage()
    {
        // Reads the server subscription's cache directly, with no null check or exception
        // handling, unlike DataSource.
        return mSrvSub.getCachedMsg();
    }

    @Override
    RT_Consumer.Subscription getSubscription()
    {
        return getServerSubscription();
    }

    private RT_Consumer.Subscription mSrvSub;
    private RT_Consumer.Subscription mClntSub;
}
