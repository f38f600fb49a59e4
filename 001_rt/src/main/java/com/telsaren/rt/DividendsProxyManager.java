/*
 * Supplies the manager with a DividendsProxy that ties the given data source to the given
 * OptionsGreeks object.
 */
package com.telsaren.rt;

class DividendsProxyManager
    extends DataSrcProxyManager<DividendsDataSource, DividendsProxy, DividendData> {

  @Override
  protected DividendsProxy createProxy(DividendsDataSource dataSrc, OptionsGreeks optGreeks) {
    return new DividendsProxy(dataSrc, optGreeks);
  }
}
