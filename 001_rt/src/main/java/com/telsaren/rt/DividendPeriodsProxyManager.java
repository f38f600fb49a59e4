/*
 * Supplies the manager with a DividendPeriodsProxy that ties the given data source to the given
 * OptionsGreeks object.
 */
package com.telsaren.rt;

class DividendPeriodsProxyManager extends DataSrcProxyManager<DividendPeriodsDataSource, DividendPeriodsProxy, DividendPeriodsData>
{
    @Override
    protected DividendPeriodsProxy createProxy(DividendPeriodsDataSource dataSrc, OptionsGreeks optGreeks) {
        return new DividendPeriodsProxy(dataSrc, optGreeks);
    }

}
