/*
 * Connects one OptionsGreeks object to a RiskFreeRateDataSource: updates and stale notices go to
 * that object, cancel goes back to the source, and getDays reads the source's days or -1 without
 * one.
 */
package com.telsaren.rt;

class RiskFreeRateProxy extends DataSrcProxy<RiskFreeRateDataSource, RiskFreeRateData>
{
	RiskFreeRateProxy(RiskFreeRateDataSource dataSrc, OptionsGreeks optGreeks)
	{
		super(dataSrc, optGreeks);
	}
	int getDays()
	{
		return hasDataSrc() ? getDataSrc().getDays() : -1;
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
	void onUpdate(RiskFreeRateData data, RT_Message msg)
	{
		if(hasOptionsGreeks())
			getOptionsGreeks().onUpdate(data, msg);
	}
}
