package com.telsaren.rt;

import java.util.logging.Logger;

/**
 * DataSourceBase is the base class for all the data sources
 */
abstract class DataSourceBase<DataType extends OptGreeksData>
    implements MessageHandler
{
    DataSourceBase(RT_Consumer consumer,
                   String key)
    {
        mKey = key;
        mConsumer = consumer;
        mHasData = false;
        mStale = false;
        mStaleReason = null;
        // Delay is derived once from the key given at construction; setKey does not recompute it.
        mIsDelay = OptionsHelper.isDelay(key);
    }

    void cancel()
    {
        mHasData = false;
    }

    void clear()
    {
        mHasData = false;
    }

    /**
     * Default is "not delayed"; subclasses override, for example to follow the key's delay suffix.
     */
    boolean isDelay()
    {
        return false;
    }

    boolean isDelayKey()
    {
        return mIsDelay;
    }

    boolean hasData()
    {
        return mHasData;
    }

    void setHasDataFlag(boolean value)
    {
        mHasData = value;
    }

    String getKey()
    {
        return mKey;
    }

    void setKey(String value)
    {
        mKey = value;
    }

    void cancelClient(RT_Consumer.Subscription clntSub)
    {
        clntSub.cancel();
    }

    static String makeUniqueID(String key,
                               boolean delayed)
    {
        return getReqKey(key, delayed);
    }

    boolean isStale()
    {
        return mStale;
    }

    // returns prev stale
    boolean setStaleTrue(String reason)
    {
        boolean prev = mStale;
        mStale = true;
        mStaleReason = reason;
        return prev;
    }

    // returns prev stale
    boolean setStaleFalse()
    {
        boolean prev = mStale;
        mStale = false;
        mStaleReason = null;
        return prev;
    }

    String getStaleReason()
    {
        return mStaleReason;
    }

    void setRequestOptions(RT_Request req) {}

    protected RT_Consumer.Subscription request(String svcname,
                                            MessageHandler handler)
    {
        try
        {
            // Empty keys are rejected before a request is built; the exception is logged and
            // rethrown to the caller.
            if (mKey.isEmpty())
            {
                throw new IllegalArgumentException("Empty key: mKey[" + getKey() + "]");
            }

            String sKey = getReqKey(mKey, isDelay());
            if (sKey.isEmpty())
            {
                throw new IllegalArgumentException("Empty request key generated: " +
                                                   "sKey[" + getKey() + "]");
            }
            RT_Request req = new RT_Request(svcname, sKey);
            setRequestOptions(req);
            RT_Consumer.Subscription sub = mConsumer.request(req, handler);
            // A pending subscription is still returned; callers must check isPending before
            // relying on it.
            if (sub.isPending())
            {
                logger.warning("Made a pending request of Greeks data ->\n" +
                               "Key[" + sKey + "]\n" +
                               "Params[" + req.getOptions() + "]\n" +
                               "Service[" + svcname + "]");
            }
            else
            {
                logger.fine("Made request of Greeks data ->\n" +
                            "Key[" + sKey + "]\n" +
                            "Params[" + req.getOptions() + "]\n" +
                            "Client Subscription[" + sub + "]\n" +
                            "Service[" + svcname + "]");
            }
            return sub;
        }
        catch (IllegalArgumentException e)
        {
            logger.severe(e.getMessage());
            throw e;
        }
    }

    //=============== Abstract methods ===============

    /* The callback is called after its execution of the onUpdate */
    /* method. The callback notifies user that the status of the instrument */
    /* sunscription (and even the data of this instrument) has just been changed. */
    /* These changes stipulated by entering into the state 'Stale' or exit from it. */
    /* The current status of the subscribtion can be determined by userby calling */
    /* the isStale() function. */
    abstract void onStaleUpdate();

    abstract boolean handleUpdate(RT_Consumer.Subscription sub,
                                  RT_Message msg);

    abstract boolean isEmpty();

    abstract boolean isSubscribed();

    abstract boolean hasPendingSubscription();

    abstract String getUniqueID();

    abstract RT_Message getCachedMessage();

    abstract RT_Consumer.Subscription getSubscription();

    abstract boolean getData(DataType data,
                             RT_Message msg);


    // ============================Key Methods=================================
    /**
     * Returns the key for subscribing a request. The key and the request key differ
     * only by the ":D" delay suffix.
     *
     * @param key     key for a subscription request
     * @param delayed for true the returned key has the ":D" suffix,
     *                otherwise the returned key has no delay suffix
     * @return the key for a subscription request
     */
    public static String getReqKey(String key,
                                   boolean delayed)
    {
        int delayPos = OptionsHelper.getDelayPos(key);
        if (delayed)
        {
            return delayPos == -1 ? key + ":D" : key;
        }
        else
        {
            return delayPos == -1 ? key : key.substring(0, delayPos);
        }
    }

    private RT_Consumer mConsumer;
    private String mKey;
    private boolean mHasData;
    private boolean mStale;
    private String mStaleReason;
    private Logger logger = Logger.getLogger("com.telsaren.rt.optgreeks");
    private boolean mIsDelay;
}
