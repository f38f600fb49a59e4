/*
 * Links one OptionsGreeks object to a RiskFreeRateIndicesDataSource, forwarding updates and stale
 * notices to that object and cancelling itself through the source. Without a source, the getters
 * return -1 or an empty string and the setters do nothing.
 */
package com.telsaren.rt;

class RiskFreeRateIndicesProxy extends DataSrcProxy<RiskFreeRateIndicesDataSource, RiskFreeRateIndicesData>
{
	RiskFreeRateIndicesProxy(RiskFreeRateIndicesDataSource dataSrc, OptionsGreeks optGreeks)
	{
		super(dataSrc, optGreeks);
	}
	int getDaysToExpiry()
	{
		return hasDataSrc() ? getDataSrc().getDaysToExpiry() : -1;
	}
	void setDaysToExpiry(int val)
	{
		// This changes the shared source, so every proxy of it and its unique ID see the new days.
		if(hasDataSrc())
			getDataSrc().setDaysToExpiry(val);
	}
	String getUnderlier()
	{
		return hasDataSrc() ? getDataSrc().getSymbol() : "";
	}
	void setUnderlier(String val)
	{
		if(hasDataSrc())
			getDataSrc().setSymbol(val);
	}
	/** {@inheritDoc} */
	@Override
	void onStaleUpdate()
	{
		if(hasOptionsGreeks())
			getOptionsGreeks().onStaleUpdate(this);
	}
	/** {@inheritDoc} */
	@Override
	void cancel()
	{
		if(hasDataSrc())
			getDataSrc().cancelProxy(this);
	}
	/** {@inheritDoc} */
	@Override
	void onUpdate(RiskFreeRateIndicesData data, RT_Message msg)
	{
		if(hasOptionsGreeks())
			getOptionsGreeks().onUpdate(data, msg);
	}
}
