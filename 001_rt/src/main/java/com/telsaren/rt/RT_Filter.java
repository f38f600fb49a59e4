package com.telsaren.rt;

/**
 * A filter created by an {@link RT_Feature} and driven by {@link RT_Consumer}: it sees every
 * request and every message of the subscriptions it registered, and may change them.
 */
public interface RT_Filter
{
    /**
     * What a filter did with a message.
     */
    enum MessageState
    {
        /** the filter changed the message */
        UPDATED,
        /** the filter left the message as it was */
        NOT_UPDATED,
        /** the filter keeps the message and puts it back on the filtered message queue later */
        QUEUED
    }

    /**
     * Called before a request is sent; throws IllegalArgumentException to reject it.
     *
     * @return true if the filter registered the subscription
     */
    boolean onRequest(RT_Consumer.Subscription clntSub, RT_Request req);

    /**
     * @return true if this filter is to be skipped for the message
     */
    boolean filterOff(RT_Consumer.Subscription clntSub, RT_Message msg);

    /**
     * Called for every message of a subscription before it is cached and handed to the handler.
     */
    MessageState onMessage(RT_Consumer.Subscription clntSub, RT_Message msg);

    /**
     * Drops the state of a cancelled subscription.
     */
    void onCancel(RT_Consumer.Subscription clntSub);

    /**
     * Activates the filter.
     *
     * @return true if it is active
     */
    boolean start();

    /**
     * Deactivates the filter.
     *
     * @return false if it was not active
     */
    boolean stop();

    boolean isActive();

    /**
     * Drops the state of every subscription.
     */
    void clear();

    /**
     * @return the feature type, equal to that of the {@link RT_Feature} that created the filter
     */
    String featureType();

    /**
     * Reads a field from a message, or from the cached image of the same instrument when the
     * message lacks it.
     *
     * @param cachedMsg the cached image, may be null
     * @param msg the new message, may be null; used only when it is for the cached message's key
     * @param fid the field identifier
     * @return the value, or null if neither message has the field
     */
    static String getField(RT_Message cachedMsg, RT_Message msg, int fid)
    {
        // The message wins only when it has the field and is for the cached image's key. A message
        // for another key never supplies the value, so null comes back if the cache lacks it too.
        if (msg != null && msg.exists(fid)
                && (cachedMsg == null || msg.getKey().equals(cachedMsg.getKey())))
            return msg.getField(fid);
        // Reached when the message is null, lacks the field, or is for another key.
        if (cachedMsg != null && cachedMsg.exists(fid))
            return cachedMsg.getField(fid);
        return null;
    }
}
