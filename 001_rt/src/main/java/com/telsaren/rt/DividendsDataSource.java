/*
 * Subscribes to a key chosen by the caller and hands each update, wrapped in DividendData, to the
 * proxies in its DividendsProxyManager. requestProxy adds proxies and cancelProxy removes them.
 * Unlike the dividend periods source, this one ignores stale updates.
 */
package com.telsaren.rt;

import java.util.logging.Logger;

class DividendsDataSource extends DataSrcWithProxy<DividendsDataSource, DividendsProxy, DividendData> {
  /**
   * Service name used when requestProxy is called without one.
   */
  private static String DEF_SVC_NAME = "FDS_FUND";

  private DividendsProxyManager mProxyManager;
  private Logger logger = Logger.getLogger("com.telsaren.rt");

  DividendsDataSource(RT_Consumer cons, String key) {
    super(cons, key);
    mProxyManager = new DividendsProxyManager();
  }

  @Override
  protected void finalize() {
    mProxyManager.clear();
  }

  static String makeUniqueID(String key) {
    // For key "K" the ID is the base ID for "K" followed by
    // "&com.telsaren.rt.DividendsDataSource".
    return makeUniqueID(key, false) + "&com.telsaren.rt.DividendsDataSource";
  }

  DividendsProxy requestProxy(OptionsGreeks optGreeksObj, String svcname) throws RequestException {
    return mProxyManager.requestProxy(this, optGreeksObj, svcname);
  }

  DividendsProxy requestProxy(OptionsGreeks optGreeksObj) throws RequestException {
    return requestProxy(optGreeksObj, DEF_SVC_NAME);
  }

  @Override
  void cancelProxy(DividendsProxy proxy) {
    mProxyManager.cancelProxy(proxy);
  }

  @Override
  boolean isEmpty() {
    return mProxyManager.isEmpty();
  }

  @Override
  void onStaleUpdate() {
  }

  @Override
  boolean handleUpdate(RT_Consumer.Subscription sub, RT_Message msg) {
    // Only the first update is logged before the data flag is set. Every update then builds new
    // DividendData from the cached record and this message.
    if (!hasData()) {
      logger.fine(
          "Dividend Update,"
              + "Client Subscription: "
              + getClientSubscription()
              + ", key: "
              + msg.getKey()
              + ", msg:\n"
              + msg);

      setHasDataFlag(true);
    }

    DividendData data = new DividendData(getCachedMessage(), msg);
    mProxyManager.onUpdate(data, msg);

    return false;
  }

  @Override
  String getUniqueID() {
    return makeUniqueID(getKey());
  }

  @Override
  boolean getData(DividendData data, RT_Message msg) {
    RT_Message cachedMsg = getCachedMessage();

    // Returns false when there is no data yet, or when there is neither a message nor a non-empty
    // cached record. In that case the caller's data is left unchanged.
    if (!hasData() || (msg == null && (cachedMsg == null || cachedMsg.count() == 0))) {
      return false;
    }

    data.apply(cachedMsg, msg);
    return true;
  }
}
