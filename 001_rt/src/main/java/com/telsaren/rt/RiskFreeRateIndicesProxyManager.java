/*
 * Supplies the generic proxy manager with its factory for RiskFreeRateIndicesProxy objects bound
 * to a source and OptionsGreeks object.
 */
package com.telsaren.rt;

class RiskFreeRateIndicesProxyManager extends DataSrcProxyManager<RiskFreeRateIndicesDataSource, RiskFreeRateIndicesProxy, RiskFreeRateIndicesData>
{
	/** {@inheritDoc} */
	@Override
	protected RiskFreeRateIndicesProxy createProxy(RiskFreeRateIndicesDataSource dataSrc, OptionsGreeks optGreeks)
	{
		return new RiskFreeRateIndicesProxy(dataSrc, optGreeks);
	}
}
