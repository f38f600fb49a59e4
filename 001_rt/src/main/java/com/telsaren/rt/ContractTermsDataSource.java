/*
 * Tracks the contract terms of one option key, the underlying security and the days to expiration,
 * over a server subscription that is made elsewhere, and passes each update on to its proxies.
 * DataSourceNoReq.onUpdate sets the stale state and then calls handleUpdate here. The first
 * message must be a snapshot, and the underlier and days to expiry are read from it; later
 * messages only refresh the days to expiry. Each accepted update is wrapped in ContractData and
 * handed to the ContractDataSrcProxyManager. The same manager owns the proxies built by makeProxy
 * and removed by cancelProxy, so the source is empty once no proxy remains.
 */
package com.telsaren.rt;

import java.util.logging.Logger;

class ContractTermsDataSource
    extends
        DataSrcNoReqWithProxy<ContractTermsDataSource, ContractTermsProxy, OptGreeksData>
{
    ContractTermsDataSource(RT_Consumer.Subscription srvSub,
                            RT_Consumer cons,
                            String key)
    {
        super(srvSub, cons, key);
        // -1 means the days to expiration are not known yet; cancel and ContractTermsProxy without
        // a source use the same value.
        mExpirationDaysTo = -1;
        mProxyMgr = new ContractDataSrcProxyManager();
    }

    @Override protected void finalize()
    {
        // Only drops the proxy references; unlike DataSourceNoReq.finalize, this override does not
        // call cancel.
        mProxyMgr.clear();
    }

    @Override
    void cancel()
    {
        // clear resets only the has-data flag, so the next message is again checked as a first
        // snapshot; the server subscription references are left as they are.
        clear();
        mUnderlyingSecurity = null;
        mExpirationDaysTo = -1;
    }

    @Override
    boolean isDelay()
    {
        return isDelayKey();
    }

    String getUnderlyingSecurity()
    {
        return mUnderlyingSecurity;
    }

    int getExpirationDaysTo()
    {
        return mExpirationDaysTo;
    }

    @Override
    boolean isEmpty()
    {
        return mProxyMgr.isEmpty();
    }

    @Override
    boolean handleUpdate(RT_Consumer.Subscription srvSub,
                         RT_Message msg)
    {
        // Reference comparison: a message from any other subscription object is ignored, even if
        // equals would match.
        if (getServerSubscription() != srvSub)
        {
            return false;
        }

        // DataSourceNoReq.onUpdate has already set stale from this message's stale or error flag,
        // so the reason is copied onto the message and no proxy is updated.
        if (isStale())
        {
            msg.setStale(true, getStaleReason());
            return false;
        }

        // Without data, this is the first message and it decides whether the stream is accepted; a
        // missing or non-snapshot MSG_TYPE marks the message to close and leaves hasData false.
        if (!hasData())
        {
            // message type field
            String msgField = msg.getField(FIDS.MSG_TYPE);
            if (msgField.isEmpty())
            {
                logger.severe("No MSG_TYPE in the very first message -" +
                              " key: " + msg.getKey() + ", Server Subscription :" + getServerSubscription()
                              + ", Client Subscription :" + getClientSubscription() + ", id :" + getUniqueID() +
                              ", Message :" + msg);

                msg.setClose(true);
                return false;
            }

            // Only the type "S" counts as a snapshot; any other value, such as an update type, is
            // rejected for a first message.
            if (!msgField.equals("S"))
            {
                logger.severe("The very first msg in not a Snapshot -" +
                              " key: " + msg.getKey() + ", Server Subscription :" + getServerSubscription()
                              + ", Client Subscription :" + getClientSubscription() + ", id :" + getUniqueID() +
                              ", Message :" + msg);

                msg.setClose(true);
                return false;
            }

            // underlying security field
            msgField = msg.getField(FIDS.UNDERLYING_SECURITY);
            // A missing underlier is only logged, so mUnderlyingSecurity stays null and the stream
            // is still accepted.
            if (msgField.isEmpty())
            {
                logger.warning("No Underlying Security in message snapshot - " +
                               " key :" + msg.getKey() + " Message :" + msg);
            }
            else
            {
                mUnderlyingSecurity = msgField;
            }

            // calculated days to expiration field
            msgField = msg.getField(FIDS.EXPIRATION_DAYS_TO);
            if (msgField.isEmpty())
            {
                logger.warning("No calculated days to expiration date in snapshot - " +
                               " key :" + msg.getKey() + " Message :" + msg);
            }
            else
            {
                mExpirationDaysTo = Integer.parseInt(msgField);
            }
            // The service may answer under a different key than the one requested, and later
            // lookups use the key it returned.
            if (!getKey().equals(msg.getKey()))  // save the key changed by service
            {
                setKey(msg.getKey());
            }
        }
        else
        {
            // After the snapshot, only the days to expiration are refreshed, and only when the
            // field is present; the underlier stays as the snapshot set it.
            String msgField = msg.getField(FIDS.EXPIRATION_DAYS_TO);
            if (!msgField.isEmpty())
            {
                mExpirationDaysTo = Integer.parseInt(msgField);
            }
        }
        // Setting the flag here, before the proxies run, lets a first-snapshot getData call
        // through the proxies pass its hasData check; DataSourceNoReq sets the same flag again
        // after handleUpdate returns.
        if (!hasData())
        {
            logger.fine("Option contract update" +
                        ", Server Subscription: " + getServerSubscription() +
                        ", key: " + msg.getKey() +
                        ", days to expiry: " + mExpirationDaysTo +
                        ", underlier: " + mUnderlyingSecurity +
                        ", delay: " + isDelay() +
                        " Message :" + msg);

            setHasDataFlag(true);
        }

        try
        {
            // ContractData reads its fields from both the cached record and this message; a read
            // failure is logged and reported as "not updated".
            ContractData data = new ContractData(getCachedMessage(), msg);
            // The result is whatever the proxy manager reports for the fan-out to its proxies.
            return mProxyMgr.onUpdate(data, msg);
        }
        catch (ReadDataException e)
        {
            logger.severe(e.getMessage());
            return false;
        }
    }

    @Override
    ContractTermsProxy makeProxy(OptionsGreeks optGreeksObj)
    {
        return mProxyMgr.makeProxy(this, optGreeksObj);
    }

    @Override
    void cancelProxy(ContractTermsProxy proxy)
    {
        mProxyMgr.cancelProxy(proxy);
    }

    @Override
    boolean getData(OptGreeksData data, RT_Message msg)
    {
        if (ContractData.class.isInstance(data))
        {
            ContractData locData = (ContractData)data;

            RT_Message cachedMsg = getCachedMessage();
            // Data is filled only after the first snapshot, and only when there is either a new
            // message or a non-empty cached record to read from.
            if (hasData() && (null != msg || (null != cachedMsg && 0 != cachedMsg.count())))
            {
                try
                {
                    locData.apply(cachedMsg, msg);
                    return true;
                }
                catch (ReadDataException e)
                {
                    logger.severe(e.getMessage());
                }
            }
        }
        else
        {
            logger.severe("Bad type of Opt Greeks Data supplied." +
                          " Expected " + "ContractData" +
                          ", found " + data.getClass().getName());
        }

        return false;
    }

    @Override
    void onStaleUpdate() {}

    @Override
    String getUniqueID()
    {
        // The suffix keeps this source's ID apart from other source kinds built on the same
        // request key.
        return makeUniqueID(getKey(), isDelay()) + "&ContractTermsDataSource";
    }

    private String mUnderlyingSecurity;
    private int mExpirationDaysTo;
    private ContractDataSrcProxyManager mProxyMgr;
    private Logger logger = Logger.getLogger("com.telsaren.rt");
}
