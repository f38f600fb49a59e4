package com.telsaren.rt;

/**
 * The interface of OnControl callback.
 */
public interface ControlHandler
{
    /**
     * Called when the system status message appears as a result of
     * the subscription for options data, or when SDK comes to state DOWN
     * @param isUp <p>true - The subscription has been re-established</p>
     *             <p>false - The subscription has been terminated, system messages
     *             continue to come </p>
     * @param msg  message of this operational state
     */
    void onControl(boolean isUp, RT_Message msg);
}
