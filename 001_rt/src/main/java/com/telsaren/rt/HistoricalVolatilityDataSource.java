/*
 * Subscribes to historical volatility for one symbol over a relative start and end date and a
 * frequency. Those four values form both the request options and the unique ID of the
 * subscription. OptionsGreeks objects obtain proxies through requestProxy, and the proxy manager
 * tracks them. On each update, handleUpdate builds a HistoricalVolatilityData from the cached and
 * new messages and passes it through the manager to every proxy. getData fills a caller's record
 * from the same pair of messages when data has arrived.
 */
package com.telsaren.rt;

import java.util.logging.Logger;

/**
 * Historical Volatility data source.
 */
class HistoricalVolatilityDataSource extends DataSrcWithProxy<HistoricalVolatilityDataSource, HistoricalVolatilityProxy, HistoricalVolatilityData> {

    /**
     * Passed to the superclass as the subscription key and used as the base of makeUniqueID.
     */
    static String VOLATILITY_KEY = "VOLATILITY";
    static String DEF_SVC_NAME = "FDS_FDP";
    static String DEF_FREQ = "D";

    /**
     * Default start date
     */
    static final int DEF_START_DATE = -29;
    /**
     * Default end date
     */
    static final int DEF_END_DATE = 0;

    /**
     * Symbol, dates and frequency are read each time setRequestOptions and getUniqueID run, so a
     * setter called later changes the options and ID produced afterwards.
     */
    private String mSymbol;
    private int mStartDate;
    private int mEndDate;
    private String mFrequency;
    /**
     * Owns the proxies created for this source; cancelProxy, isEmpty, onUpdate and onStaleUpdate
     * all delegate to it.
     */
    private HistoricalVolatilityProxyManager mProxyManager;

    private Logger logger = Logger.getLogger("com.telsaren.rt");

    HistoricalVolatilityDataSource(RT_Consumer cons) {
        this(cons, "");
    }

    HistoricalVolatilityDataSource(RT_Consumer cons, String symbol) {
        // Uses the default window from DEF_START_DATE (-29) to DEF_END_DATE (0) and DEF_FREQ.
        this(cons, symbol, DEF_START_DATE, DEF_END_DATE, DEF_FREQ);

    }

    HistoricalVolatilityDataSource(RT_Consumer cons, String symbol, int startDate, int endDate, String frequency) {
        super(cons, VOLATILITY_KEY);

        // These checks run only when assertions are enabled. The start must come before the end,
        // and the end must not be positive. The defaults -29 and 0 pass; the setters apply no such
        // check.
        assert(startDate < endDate);
        assert(endDate <= 0);

        mSymbol = symbol;
        mStartDate = startDate;
        mEndDate = endDate;
        mFrequency = frequency;
        mProxyManager = new HistoricalVolatilityProxyManager();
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

    void setFrequency(String val) {
        mFrequency = val;
    }

    String getFrequency() {
        return mFrequency;
    }

    void setStartDate(int val) {
        mStartDate = val;
    }

    int getStartDate() {
        return mStartDate;
    }

    void setEndDate(int val) {
        mEndDate = val;
    }

    int getEndDate() {
        return mEndDate;
    }

    HistoricalVolatilityProxy requestProxy(OptionsGreeks optGreeksObj, String svcname) throws RequestException {
        return mProxyManager.requestProxy(this, optGreeksObj, svcname);
    }

    HistoricalVolatilityProxy requestProxy(OptionsGreeks optGreeksObj) throws RequestException {
        return requestProxy(optGreeksObj, DEF_SVC_NAME);
    }

    /**
     * Creates a unique ID.
     *
     * @param sym
     * @param startDate
     * @param endDate
     * @param frequency
     * @return a unique ID.
     */
    static String makeUniqueID(String sym, int startDate, int endDate, String frequency) {
        // Appends the symbol, dates and frequency to the inherited base ID, separated by '&'. For
        // example, ("ABC", -29, 0, "D") gives the base ID followed by
        // "&ABC&-29&0&D&com.telsaren.rt.HistoricalVolatilityDataSource".
        return makeUniqueID(VOLATILITY_KEY, false) +
                "&" +
                sym +
                "&" +
                startDate +
                "&" +
                endDate +
                "&" +
                frequency +
                "&com.telsaren.rt.HistoricalVolatilityDataSource";
    }

    @Override
    void setRequestOptions(RT_Request req) {
        // With the defaults and symbol "ABC", the options string is
        // "symbol=ABC&sdate=-29&edate=0&frq=D".
        req.setOptions("symbol=" + mSymbol + "&sdate=" + mStartDate + "&edate=" + mEndDate + "&frq=" + mFrequency);
    }

    @Override
    void cancelProxy(HistoricalVolatilityProxy proxy) {
        mProxyManager.cancelProxy(proxy);
    }

    @Override
    boolean isEmpty() {
        return mProxyManager.isEmpty();
    }

    @Override
    boolean handleUpdate(RT_Consumer.Subscription sub, RT_Message msg) {

        // Runs only for the first update. It logs the volatility at FINE level and then sets the
        // has-data flag, even when the field is empty. If parsing fails, hvol stays 0 for the log
        // line only.
        if (!hasData()) {
            String fld = msg.getField(FIDS.HIST_VOLATILITY);    // VOLATILITY
            if (!fld.isEmpty()) {
                double hvol = 0;

                try {
                    hvol = Double.parseDouble(fld);
                } catch (NumberFormatException e) {
                }

                logger.fine(
                        "Historical Volatility Update, Client Subscription: " + getClientSubscription() +
                                ", symbol: " + msg.getKey() +
                                ", key: " + getKey() +
                                ", volatility: " + hvol +
                                ", msg:\n" + msg
                );
            }

            setHasDataFlag(true);
        }

        // Every update, the first included, is merged with the cached message into a new data
        // record and forwarded to all proxies. The method always returns false.
        HistoricalVolatilityData data = new HistoricalVolatilityData(getCachedMessage(), msg);
        mProxyManager.onUpdate(data, msg);
        return false;
    }

    @Override
    String getUniqueID() {
        return makeUniqueID(mSymbol, mStartDate, mEndDate, mFrequency);
    }

    @Override
    boolean getData(HistoricalVolatilityData data, RT_Message msg) {
        RT_Message cachedMsg = getCachedMessage();
        // Fills data only after an update has set the has-data flag, and only if there is a new
        // message or a non-empty cached one. For example, with hasData true, msg null and a cached
        // count of 0, this returns false and leaves data untouched.
        if (hasData() && (msg != null || (cachedMsg != null && cachedMsg.count() != 0))) {
            data.apply(cachedMsg, msg);
            return true;
        }

        return false;
    }

    @Override
    void onStaleUpdate() {
        mProxyManager.onStaleUpdate();
    }
}
