/*
 * Gives the generic proxy manager its factory for RiskFreeRateProxy objects tied to a source.
 */
package com.telsaren.rt;

class RiskFreeRateProxyManager extends DataSrcProxyManager<RiskFreeRateDataSource, RiskFreeRateProxy, RiskFreeRateData>
{
	/** {@inheritDoc} */
	@Override
	protected RiskFreeRateProxy createProxy(RiskFreeRateDataSource dataSrc, OptionsGreeks optGreeks)
	{
		return new RiskFreeRateProxy(dataSrc, optGreeks);
	}
}
