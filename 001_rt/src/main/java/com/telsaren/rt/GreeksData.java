/*
 * Holds one set of option greeks, implied volatilities and a theoretical value, each as an
 * OptionalDouble that is empty when the value is absent. Instances start empty, are copied from
 * another instance, or are parsed from an RT_Message. equals compares them field by field with a
 * fixed precision, and toString lays the values out one per line.
 */
package com.telsaren.rt;

import java.util.OptionalDouble;

final class GreeksData {
    /**
     * Each constructor sets every field, and isEmpty, equals and toString read the fields without
     * null checks.
     */
    OptionalDouble mDelta;
    OptionalDouble mVega;
    OptionalDouble mTheta;
    OptionalDouble mRho;
    OptionalDouble mGamma;

    OptionalDouble mImpliedVolatility;
    OptionalDouble mImpliedVolatilityBid;
    OptionalDouble mImpliedVolatilityAsk;

    OptionalDouble mCalcImpliedVolatilityRate;
    OptionalDouble mTheoreticalValue;

    /**
     * Resets all ten values to empty; after this, isEmpty returns true.
     */
    void clear() {
        mDelta = OptionalDouble.empty();
        mVega = OptionalDouble.empty();
        mTheta = OptionalDouble.empty();
        mRho = OptionalDouble.empty();
        mGamma = OptionalDouble.empty();
        mImpliedVolatility = OptionalDouble.empty();
        mImpliedVolatilityBid = OptionalDouble.empty();
        mImpliedVolatilityAsk = OptionalDouble.empty();
        mCalcImpliedVolatilityRate = OptionalDouble.empty();
        mTheoreticalValue = OptionalDouble.empty();
    }

    boolean isEmpty() {
        // True only when none of the ten values is present; a single present value, even 0.0,
        // makes it false.
        return !mDelta.isPresent() && !mVega.isPresent() && !mTheta.isPresent() && !mRho.isPresent() &&
                !mGamma.isPresent() && !mImpliedVolatility.isPresent() && !mImpliedVolatilityBid.isPresent() &&
                !mImpliedVolatilityAsk.isPresent() && !mCalcImpliedVolatilityRate.isPresent() && !mTheoreticalValue.isPresent();
    }

    GreeksData() {
        clear();
    }

    /**
     * Copies field references. OptionalDouble is immutable, so either instance can reassign its
     * fields without affecting the other.
     */
    GreeksData(GreeksData other) {
        this.mCalcImpliedVolatilityRate = other.mCalcImpliedVolatilityRate;
        this.mDelta = other.mDelta;
        this.mGamma = other.mGamma;
        this.mImpliedVolatility = other.mImpliedVolatility;
        this.mImpliedVolatilityAsk = other.mImpliedVolatilityAsk;
        this.mImpliedVolatilityBid = other.mImpliedVolatilityBid;
        this.mRho = other.mRho;
        this.mTheoreticalValue = other.mTheoreticalValue;
        this.mTheta = other.mTheta;
        this.mVega = other.mVega;
    }

    GreeksData(RT_Message msg) {
        // Each field becomes empty when its string is empty and a parsed double otherwise. A
        // non-numeric string throws NumberFormatException out of the constructor, so no partly
        // filled instance is returned.
        String val = msg.getField(FIDS.DELTA);
        mDelta = val.isEmpty() ? OptionalDouble.empty() : OptionalDouble.of(Double.parseDouble(val));

        val = msg.getField(FIDS.GAMMA);
        mGamma = val.isEmpty() ? OptionalDouble.empty() : OptionalDouble.of(Double.parseDouble(val));

        val = msg.getField(FIDS.VEGA);
        mVega = val.isEmpty() ? OptionalDouble.empty() : OptionalDouble.of(Double.parseDouble(val));

        val = msg.getField(FIDS.THETA);
        mTheta = val.isEmpty() ? OptionalDouble.empty() : OptionalDouble.of(Double.parseDouble(val));

        val = msg.getField(FIDS.RHO);
        mRho = val.isEmpty() ? OptionalDouble.empty() : OptionalDouble.of(Double.parseDouble(val));

        /*----- Volatility -----*/
        val = msg.getField(FIDS.IMPL_VOL);
        mImpliedVolatility = val.isEmpty() ? OptionalDouble.empty() : OptionalDouble.of(Double.parseDouble(val));
        val = msg.getField(FIDS.IMPL_VOL_ASK);
        mImpliedVolatilityAsk = val.isEmpty() ? OptionalDouble.empty() : OptionalDouble.of(Double.parseDouble(val));
        val = msg.getField(FIDS.IMPL_VOL_BID);
        mImpliedVolatilityBid = val.isEmpty() ? OptionalDouble.empty() : OptionalDouble.of(Double.parseDouble(val));
        val = msg.getField(FIDS.IMPL_VOL_CALC_RATE);
        mCalcImpliedVolatilityRate = val.isEmpty() ? OptionalDouble.empty() : OptionalDouble.of(Double.parseDouble(val));
        val = msg.getField(FIDS.THEO_VALUE);
        mTheoreticalValue = val.isEmpty() ? OptionalDouble.empty() : OptionalDouble.of(Double.parseDouble(val));
    }

    boolean equals(GreeksData other) {
        // Passes a precision of 1e-6 with each pair to OptionsHelper.equalsOptionals and stops at
        // the first pair it rejects. The same instance matches at once.
        double prec = 1e-6;
        if (this == other) return true;

        if (!OptionsHelper.equalsOptionals(mDelta, other.mDelta, prec)) return false;
        if (!OptionsHelper.equalsOptionals(mVega, other.mVega, prec)) return false;
        if (!OptionsHelper.equalsOptionals(mGamma, other.mGamma, prec)) return false;
        if (!OptionsHelper.equalsOptionals(mTheta, other.mTheta, prec)) return false;
        if (!OptionsHelper.equalsOptionals(mRho, other.mRho, prec)) return false;
        if (!OptionsHelper.equalsOptionals(mImpliedVolatility, other.mImpliedVolatility, prec)) return false;
        if (!OptionsHelper.equalsOptionals(mImpliedVolatilityBid, other.mImpliedVolatilityBid, prec)) return false;
        if (!OptionsHelper.equalsOptionals(mImpliedVolatilityAsk, other.mImpliedVolatilityAsk, prec)) return false;
        if (!OptionsHelper.equalsOptionals(mCalcImpliedVolatilityRate, other.mCalcImpliedVolatilityRate, prec)) return false;
        if (!OptionsHelper.equalsOptionals(mTheoreticalValue, other.mTheoreticalValue, prec)) return false;
        return true;
    }

    @Override
    public String toString() {
        // Tabs and spaces pad the labels of differing length before each colon. Each value is
        // rendered through OptionsHelper.stringValueFor.
        return
                "\t\t\t DELTA: " + OptionsHelper.stringValueFor(mDelta) + "\n" +
                        "\t\t\t GAMMA: " + OptionsHelper.stringValueFor(mGamma) + "\n" +
                        "\t\t\t  VEGA: " + OptionsHelper.stringValueFor(mVega) + "\n" +
                        "\t\t\t THETA: " + OptionsHelper.stringValueFor(mTheta) + "\n" +
                        "\t\t\t   RHO: " + OptionsHelper.stringValueFor(mRho) + "\n" +
                        "\t\t  IMPL_VOL: " + OptionsHelper.stringValueFor(mImpliedVolatility) + "\n" +
                        "\t  IMPL_VOL_ASK: " + OptionsHelper.stringValueFor(mImpliedVolatilityAsk) + "\n" +
                        "\t  IMPL_VOL_BID: " + OptionsHelper.stringValueFor(mImpliedVolatilityBid) + "\n" +
                        "IMPL_VOL_CALC_RATE: " + OptionsHelper.stringValueFor(mCalcImpliedVolatilityRate) + "\n" +
                        "\t\tTHEO_VALUE: " + OptionsHelper.stringValueFor(mTheoreticalValue) + "\n";
    }

}
