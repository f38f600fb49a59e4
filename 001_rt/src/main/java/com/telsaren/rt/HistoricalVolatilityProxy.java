package com.telsaren.rt;

class HistoricalVolatilityProxy extends DataSrcProxy<HistoricalVolatilityDataSource, HistoricalVolatilityData> {
    HistoricalVolatilityProxy(HistoricalVolatilityDataSource dataSrc, OptionsGreeks optGreeks) {
        super(dataSrc, optGreeks);
    }

    /**
     *
     * @return symbol.
     */
    String getSymbol() {
        // Falls back to an empty string once the proxy has no data source.
        return hasDataSrc() ? getDataSrc().getSymbol() : "";
    }

    /**
     * Sets the symbol.
     *
     * @param val
     */
    void setSymbol(String val) {
        if (hasDataSrc()) {
            getDataSrc().setSymbol(val);
        }
    }

    /**
     * Cancels and unregisters this proxy from its data source.
     */
    @Override
    void cancel() {
        if (hasDataSrc()) {
            getDataSrc().cancelProxy(this);
        }
    }

    @Override
    void onStaleUpdate() {
        if (hasOptionsGreeks()) {
            getOptionsGreeks().onStaleUpdate(this);
        }
    }

    /**
     * Handles an update from the underlying data source by forwarding it to
     * the options greeks object, if there is one.
     *
     * @param data
     * @param msg  the optional message that originated the update
     */
    @Override
    void onUpdate(HistoricalVolatilityData data, RT_Message msg) {
        if (hasOptionsGreeks()) {
            getOptionsGreeks().onUpdate(data, msg);
        }
    }
}
