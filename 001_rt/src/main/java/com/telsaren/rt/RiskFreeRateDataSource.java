/*
 * Subscribes to one risk free rate record by key and hands each update to the proxies that
 * OptionsGreeks objects request through its RiskFreeRateProxyManager. handleUpdate sets the data
 * flag once an update carries a non-empty LAST_1, then builds a RiskFreeRateData and passes it to
 * all proxies through the manager. getData fills a caller's object from the cached record instead.
 * The days value is only stored here and read back through RiskFreeRateProxy.getDays.
 */
package com.telsaren.rt;

import java.util.logging.Logger;

class RiskFreeRateDataSource extends DataSrcWithProxy<RiskFreeRateDataSource, RiskFreeRateProxy, RiskFreeRateData>
{
	private int mDays;
	private RiskFreeRateProxyManager mProxyManager;
	private static String DEF_SVC_NAME = "FDS1";
	private java.util.logging.Logger logger = Logger.getLogger("com.telsaren.rt");

	RiskFreeRateDataSource(RT_Consumer cons, String key, int days)
	{
		super(cons, key);
		mDays = days;
		mProxyManager = new RiskFreeRateProxyManager();
	}
	/** {@inheritDoc} */
	@Override
	protected void finalize()
	{
		mProxyManager.clear();
	}
	void setDays(int val)
	{
		mDays = val;
	}
	int getDays()
	{
		return mDays;
	}
	/**
	 * Sources with the same key but different days share one ID; the class-name suffix separates
	 * it from IDs of other source types built on the same key.
	 */
	static String makeUniqueID(String key)
	{
		//we need here only key , so isDelay must be false
		return DataSrcWithProxy.makeUniqueID(key, false/*isDelay*/) + "&com.telsaren.rt.RiskFreeRateDataSource";
	}
	RiskFreeRateProxy requestProxy(OptionsGreeks optGreeksObj, String svcname)
			throws RequestException
	{
		return mProxyManager.requestProxy(this, optGreeksObj, svcname);
	}
	RiskFreeRateProxy requestProxy(OptionsGreeks optGreeksObj)
			throws RequestException
	{
		return requestProxy(optGreeksObj, DEF_SVC_NAME);
	}
	/** {@inheritDoc} */
	@Override
	void cancelProxy(RiskFreeRateProxy proxy)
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
			String  expDate = msg.getField(FIDS.EXPIRATION_DATE), rate = msg.getField(FIDS.LAST_1);
			// Until a first update with a non-empty rate arrives, updates are dropped and the data
			// flag stays unset.
			if(rate.isEmpty()) return false;

			logger.fine(new StringBuilder(256).append("Risk Free Rate update,Client Subscription: ")
					.append(getClientSubscription()).append(", key: ").append(msg.getKey())
					.append(", Expiration Date: ").append(expDate).append(", Rate: ")
					.append(rate).append(", msg:\n").append(msg)
					.toString());
			setHasDataFlag(true);
		}
		RiskFreeRateData data = new RiskFreeRateData(getCachedMessage(), msg);
		// An empty rate is only logged; the update still reaches every proxy.
		if(!data.getRate().isPresent())
			logger.warning(new StringBuilder(256).append("Empty risk free rate, Request key: ").append(
					getReqKey(getKey(), isDelay())).append(", Client Subscription: ").append(getClientSubscription())
							.append(", UID: ").append(getUniqueID()).toString());

		mProxyManager.onUpdate(data, msg);
		return false;
	}
	/*
	 * {@inheritDoc}
	 * Note: the UID depends on the key only.
	 */
	@Override
	String getUniqueID()
	{
		return makeUniqueID(getKey());
	}
	/** {@inheritDoc} */
	@Override
	boolean getData(RiskFreeRateData data, RT_Message msg)
	{
		RT_Message cachedMsg = getCachedMessage();
		// With no update message the cached record must hold fields; otherwise the caller's data
		// is left untouched and false is returned.
		if(!hasData() || (msg == null && (cachedMsg == null || cachedMsg.count() == 0)))
			return false;
		data.apply(cachedMsg, msg);
		return true;
	}
}
