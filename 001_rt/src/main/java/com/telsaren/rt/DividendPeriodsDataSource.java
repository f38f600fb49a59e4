/*
 * Subscribes to the DIV_ADJUST record for one symbol and day count, and passes each update as
 * DividendPeriodsData to the proxies held by its DividendPeriodsProxyManager. Proxies are obtained
 * through requestProxy and released through cancelProxy, and the source reports empty when its
 * manager holds none. Symbol and days travel as request options and both feed the unique ID, so
 * the setters change what getUniqueID returns.
 */
package com.telsaren.rt;

import java.util.logging.Logger;

class DividendPeriodsDataSource extends DataSrcWithProxy<DividendPeriodsDataSource, DividendPeriodsProxy, DividendPeriodsData>
{
    private static String DIV_ADJUST_KEY = "DIV_ADJUST";
    private static String DEF_SVC_NAME = "FDS_FDP";

    private int mDays;
    private String mSymbol;
    private DividendPeriodsProxyManager mProxyManager;
    private Logger logger = Logger.getLogger("com.telsaren.rt");

    DividendPeriodsDataSource(RT_Consumer cons, String symbol, int days) {
        super(cons, DIV_ADJUST_KEY);
        mSymbol = symbol;
        mDays = days;
        mProxyManager = new DividendPeriodsProxyManager();
    }

    @Override
    protected void finalize() {
        mProxyManager.clear();
    }

    void setSymbol(String val) {
        mSymbol = val;
    }

    String getSymbol() {
        return mSymbol;
    }

    void setDays(int val) {
        mDays = val;
    }

    int getDays() {
        return mDays;
    }

    @Override
    void setRequestOptions(RT_Request req) {
        // For symbol "ABC" and 30 days the options string is "symbol=ABC&days=30".
        req.setOptions("symbol=" + mSymbol + "&days=" + mDays);
    }

    /**
     * Appends the symbol, the days and the class name to the base ID for the DIV_ADJUST key, so
     * each symbol and day count pair gets its own ID.
     */
    static String makeUniqueID(String symbol, int days) {
        return makeUniqueID(DIV_ADJUST_KEY, false) +
                    "&" + symbol +
                    "&" + days +
                    "&com.telsaren.rt.DividendPeriodsDataSource";
    }


    DividendPeriodsProxy requestProxy(OptionsGreeks optGreeksObj, String svcname) throws RequestException {
        return mProxyManager.requestProxy(this, optGreeksObj, svcname);
    }


    DividendPeriodsProxy requestProxy(OptionsGreeks optGreeksObj) throws RequestException {
        return requestProxy(optGreeksObj, DEF_SVC_NAME);
    }


    @Override
    void cancelProxy(DividendPeriodsProxy proxy) {
        mProxyManager.cancelProxy(proxy);
    }


    @Override
    boolean isEmpty() {
        return mProxyManager.isEmpty();
    }


    @Override
    void onStaleUpdate() {
        mProxyManager.onStaleUpdate();
    }


    @Override
    boolean handleUpdate(RT_Consumer.Subscription sub, RT_Message msg) {
        // Only the first update is logged, at fine level, before the data flag is set.
        if(!hasData()) {
            logger.fine("Dividend Periods update," +
                    "Client Subscription: " + getClientSubscription() +
                    ", sym: " + msg.getKey() + ", key: " + getKey() + ", msg:\n" + msg);

            setHasDataFlag(true);
        }

        // A fresh data object is built from the cached record and this message on each update.
        DividendPeriodsData data = new DividendPeriodsData(getCachedMessage(), msg);
        mProxyManager.onUpdate(data, msg);

        return false;
    }


    @Override
    String getUniqueID() {
        return makeUniqueID(mSymbol, mDays);
    }


    @Override
    boolean getData(DividendPeriodsData data, RT_Message msg) {
        RT_Message cachedMsg = getCachedMessage();

        // With no data yet, or with neither a message nor a non-empty cached record, the caller's
        // data is cleared and false is returned.
        if(!hasData() || (msg == null && (cachedMsg == null || cachedMsg.count() == 0))) {
            data.clearDivDays();
            return false;
        }

        data.apply(cachedMsg, msg);
        return true;
    }

}
