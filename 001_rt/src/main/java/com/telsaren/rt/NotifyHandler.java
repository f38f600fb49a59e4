package com.telsaren.rt;

/**
 * An application implementation of a notify handler.
 * Interface for handling notifications that a {@link RT_Consumer.Subscription} may need your attention.
 */
public interface NotifyHandler
{
	/**
	 * User implementation of this method will be called in case the {@link RT_Consumer.Subscription} may need your attention
	 * The user should then invoke currentSubscription.{@link RT_Consumer.Subscription#disconnectSubscription(boolean)} to disconnect the subscription.
	 * Resubscription is allowed but should occur from a new thread.
	 * If you are unfamiliar with multi-threading, then you can use the following simple example:
	 * <pre>
	 * {@code
	 * Thread t = new Thread(new Runnable(){
	 * 			public void run() {
	 * 				try {
	 * 					currentSubscription.subscribe();
	 * 				}
	 * 				catch (LoginException e) {
	 * 					// Handle the login failure
	 * 				}
	 * 			}
	 * 	});
	 * 	t.start();
	 * }
	 * </pre>
     *
	 * E.g., if the user is logged in via OAuth, then the user should disconnect and re-subscribe (perhaps after a pause, or until the OAuth token is refreshed.
	 */
	public void onNotify();
}
