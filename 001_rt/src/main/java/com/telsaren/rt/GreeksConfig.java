/*
 * Holds two mutable greeks settings: an update interval in milliseconds, ten seconds by default,
 * and whether a calculated mid price is used, true by default.
 */
package com.telsaren.rt;

final class GreeksConfig {
    private long mUpdateInterval_ms = 10_000; //10 seconds
    private boolean mUseCalculatedMidPrice = true;

    public long getUpdateInterval_ms() {
        return mUpdateInterval_ms;
    }

    public void setUpdateInterval_ms(long updateInterval_ms) {
        mUpdateInterval_ms = updateInterval_ms;
    }

    public boolean isUseCalculatedMidPrice() {
        return mUseCalculatedMidPrice;
    }

    public void setUseCalculatedMidPrice(boolean useCalculatedMidPrice) {
        mUseCalculatedMidPrice = useCalculatedMidPrice;
    }

}
