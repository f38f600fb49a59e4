/*
 * Links one OptionsGreeks object to a DividendsDataSource: updates are forwarded to it, cancel
 * detaches the proxy from its source, and stale notices are ignored.
 */
package com.telsaren.rt;

class DividendsProxy extends DataSrcProxy<DividendsDataSource, DividendData> {

  DividendsProxy(DividendsDataSource dataSrc, OptionsGreeks optGreeks) {
    super(dataSrc, optGreeks);
  }

  @Override
  void cancel() {
    if (hasDataSrc()) {
      getDataSrc().cancelProxy(this);
    }
  }

  @Override
  void onUpdate(DividendData data, RT_Message msg) {
    if (hasOptionsGreeks()) {
      getOptionsGreeks().onUpdate(data, msg);
    }
  }

  @Override
  void onStaleUpdate() {
  }
}
