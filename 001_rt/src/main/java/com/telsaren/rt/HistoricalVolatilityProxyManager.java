/*
 * Makes the generic proxy manager create HistoricalVolatilityProxy instances bound to a data
 * source and its OptionsGreeks object.
 */
package com.telsaren.rt;

class HistoricalVolatilityProxyManager extends DataSrcProxyManager<HistoricalVolatilityDataSource, HistoricalVolatilityProxy, HistoricalVolatilityData> {
    @Override
    protected HistoricalVolatilityProxy createProxy(HistoricalVolatilityDataSource dataSrc, OptionsGreeks optGreeks) {
        return new HistoricalVolatilityProxy(dataSrc, optGreeks);
    }
}
