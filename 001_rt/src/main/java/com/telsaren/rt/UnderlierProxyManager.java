/*
 * Supplies the generic proxy manager with UnderlierProxy instances that pair an underlier data
 * source with an OptionsGreeks consumer.
 */
package com.telsaren.rt;

class UnderlierProxyManager extends DataSrcProxyManager<UnderlierDataSource, UnderlierProxy, UnderlierData> {

	@Override
	protected UnderlierProxy createProxy(UnderlierDataSource dataSrc, OptionsGreeks optGreeks) {
		return new UnderlierProxy(dataSrc, optGreeks);
	}

}
