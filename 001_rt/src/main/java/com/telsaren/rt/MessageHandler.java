package com.telsaren.rt;

/**
 * An application implementation of a message handler.
 * Interface for handling messages received from Rantai
 */
public interface MessageHandler
{
	/**
	 * User implementation of this method will be called for every message arriving for the current subscription.
	 * @param subscription The subscription to which this message belongs
	 * @param msg The message received
	 */
	public void onMessage(RT_Consumer.Subscription subscription, RT_Message msg);
}
