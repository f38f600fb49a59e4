package com.telsaren.rt;

/**
 * Binds one OptionsGreeks object to a DividendPeriodsDataSource. It forwards updates and stale
 * notices to that object and passes symbol and day settings through to the source.
 */
class DividendPeriodsProxy extends DataSrcProxy<DividendPeriodsDataSource, DividendPeriodsData>
{

    DividendPeriodsProxy(DividendPeriodsDataSource dataSrc, OptionsGreeks optGreeks) {
        super(dataSrc, optGreeks);
    }

    int getDays() {
        // Without a data source, reads give -1 and an empty symbol, and the setters do nothing.
        return hasDataSrc() ? getDataSrc().getDays() : -1;
    }

    void setDays(int val) {
        if(hasDataSrc()) getDataSrc().setDays(val);
    }

    String getSymbol() {
        return hasDataSrc() ? getDataSrc().getSymbol() : "";
    }

    void setSymbol(String val) {
        if(hasDataSrc()) getDataSrc().setSymbol(val);
    }

    @Override
    void onStaleUpdate() {
        if(hasOptionsGreeks()) {
            // The proxy passes itself along with the stale notice.
            getOptionsGreeks().onStaleUpdate(this);
        }
    }

    @Override
    void cancel() {
        if(hasDataSrc()){
            getDataSrc().cancelProxy(this);
        }
    }

    @Override
    void onUpdate(DividendPeriodsData data, RT_Message msg) {
        if(hasOptionsGreeks()) {
            getOptionsGreeks().onUpdate(data, msg);
        }
    }

}
