/*
 * Subscribes to one underlier record and passes each update, as a fresh UnderlierData, to all
 * proxies held by its UnderlierProxyManager. getData fills a caller's object from the cached
 * record and an optional message. Unlike the risk free rate source, the delay flag comes from the
 * key and is part of the unique ID.
 */
package com.telsaren.rt;

import java.util.logging.Logger;

class UnderlierDataSource extends DataSrcWithProxy<UnderlierDataSource, UnderlierProxy, UnderlierData>
{
	private UnderlierProxyManager mProxyManager;
	static String DEF_SVC_NAME = "FDS1";
	private java.util.logging.Logger logger = Logger.getLogger("com.telsaren.rt");

	UnderlierDataSource(RT_Consumer cons, String key)
	{
		super(cons, key);
		mProxyManager = new UnderlierProxyManager();
	}
	/** {@inheritDoc} */
	@Override
	protected void finalize()
	{
		mProxyManager.clear();
	}
	/**The delay flag of the Underlier is taken from the key itself */
	@Override
	boolean isDelay(){ return isDelayKey();	}

	/**
	 * Delayed and real-time subscriptions to the same key get different IDs, because isDelay is
	 * folded in.
	 */
	static String makeUniqueID(String key, boolean isDelay)
	{
		return DataSrcWithProxy.makeUniqueID(key, isDelay) + "&UnderlierDataSource";
	}

	UnderlierProxy requestProxy(OptionsGreeks optGreeksObj)
			throws RequestException
	{
		return requestProxy(optGreeksObj, DEF_SVC_NAME);
	}
	UnderlierProxy requestProxy(OptionsGreeks optGreeksObj, String svcname)
			throws RequestException
	{
		return mProxyManager.requestProxy(this, optGreeksObj, svcname);
	}
	/** {@inheritDoc} */
	@Override
	void cancelProxy(UnderlierProxy proxy)
	{
		mProxyManager.cancelProxy(proxy);
	}
	/** {@inheritDoc} */
	@Override
	boolean isEmpty()
	{
		return mProxyManager.isEmpty();
	}
	/** {@inheritDoc} */
	@Override
	boolean getData(UnderlierData data, RT_Message msg)
	{
		RT_Message cachedMsg = getCachedMessage();
		// Returns false without touching data when nothing has arrived yet, or when there is no
		// update message and the cache is empty.
		if(!hasData() || (msg == null && (cachedMsg == null || cachedMsg.count() == 0)))
			return false;
		data.apply(cachedMsg, msg);
		return true;
	}
	/** {@inheritDoc} */
	@Override
	void onStaleUpdate()
	{
		mProxyManager.onStaleUpdate();
	}
	/** {@inheritDoc} */
	@Override
	boolean handleUpdate(RT_Consumer.Subscription sub, RT_Message msg)
	{
		if(!hasData())
		{
			// The first update must carry SECURITY_TYPE before the source counts as having data;
			// later updates skip this check.
			String fld = msg.getField(FIDS.SECURITY_TYPE);
			if(fld.isEmpty()) return false;
			// Codes other than 1, 5, 7, 8 and 43 are only logged, and UnderlierData still classes
			// them as equity.
			int secType = Integer.parseInt(fld);

			//NOTE - we expect one of - 1, 5, 8, 7, 43 
			if(secType != 1 && secType != 5 && secType != 8 && secType != 7 && secType != 43)
				logger.warning(new StringBuilder(256).append("Unexpected SECURITY_TYPE: ")
						.append(secType).append(", key: ")
					.append(msg.getKey()).append(", tag: ").append(msg.getTag())
					.append(" - will use default value, UPDATE MSG:\n")
					.append(msg).toString());
			setHasDataFlag(true);
		}
		UnderlierData data = new UnderlierData(getCachedMessage(), msg);
		mProxyManager.onUpdate(data, msg);
		return false;
	}
	/** {@inheritDoc} */
	@Override
	String getUniqueID()
	{
		return makeUniqueID(getKey(), isDelay());
	}
}
