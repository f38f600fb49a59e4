/*
 * Holds the inputs needed to calculate Greeks, each kept as an optional (or an empty string for
 * currencies) so a value absent from a cache message stays absent. The add overloads copy fields
 * from contract, underlier, dividend, historical volatility and dividend period records. The has*
 * predicates report whether enough inputs of each kind are present. equals compares two parameter
 * sets, using a tolerance for the dividend day list. applyMultiplier rescales underlier prices and
 * the dividend in place, and clear resets every field to empty.
 */
package com.telsaren.rt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

/*
 * Class that can contain any set of parameters needed to calculate Greeks
 *
 * If data is not present in a cache message, the value will not be applied,
 * thus retaining the previous value for update. There is no capability for
 * data that can be set to nil/NULL.
 *
 * Note the use of optional fields, which are used to track if the value is present
 * in the cache message
 *
 */
final class GreeksParams {
    // Contract
    Optional<Boolean> mIsPut;
    OptionalInt mCalcDaysToExp;
    OptionalDouble mLastPrice;
    OptionalDouble mStrikePrice;
    OptionalDouble mAskPrice;
    OptionalDouble mBidPrice;
    OptionalInt mCalcMethod;
    OptionalInt mSettlementIndicator;
    OptionalDouble mSettlementPrice;
    /**
     * Currency is a plain string rather than an optional, and "" stands for absent: hasContract
     * treats any non-empty value as present.
     */
    String mPriceCurrency;

    // Underlier
    OptionalDouble mUndLastPrice;
    OptionalDouble mUndMidPrice;
    OptionalDouble mUndBidPrice;
    OptionalDouble mUndAskPrice;
    /**
     * Same rule as mPriceCurrency: "" means no underlier currency, and hasUnderlier counts a
     * non-empty value as present.
     */
    String mUndPriceCurrency;

    // Dividends
    OptionalDouble mDividend;
    OptionalDouble mDivYield;
    Optional<Boolean> mUseDivAdjusted;
    Optional<Float> mHistPercentage;

    // Risk Free Rate
    OptionalDouble mCalcInterestRate;

    // Historical Volatility
    OptionalDouble mUndHistVolatility;
    Optional<Float> mUndHistPercentage;

    // Security Type
    OptionalInt mScurityType;

    // Dividend Periods
    ArrayList<Double> mDivDays;

    GreeksParams() {
        mDivDays = new ArrayList<>();

        clear();
    }

    /**
     * Overwrites every contract field with the record's value, so an empty optional in rec
     * replaces any earlier value here. mCalcMethod is wrapped with OptionalInt.of, so it is always
     * present after this call.
     */
    void add(ContractData rec) {
        // Contract
        mIsPut = rec.mIsPut;
        mCalcDaysToExp = rec.mCalcDaysToExp;
        mLastPrice = rec.mLastPrice;
        mStrikePrice = rec.mStrikePrice;
        mAskPrice = rec.mAskPrice;
        mBidPrice = rec.mBidPrice;
        mCalcMethod = OptionalInt.of(rec.mCalcMethod);
        mSettlementIndicator = rec.mSettlementIndicator;
        mSettlementPrice = rec.mSettlementPrice;
        mPriceCurrency = rec.mPriceCurrency;
    }

    // Contract
    boolean hasContract() {
        // True if any single listed contract input is present. Because add(ContractData) always
        // sets mCalcMethod, this returns true after any call to that method, even if every other
        // field in the record was empty.
        return mIsPut.isPresent() || mCalcDaysToExp.isPresent() || mLastPrice.isPresent() || mStrikePrice.isPresent() ||
                mAskPrice.isPresent() || mCalcMethod.isPresent() || mSettlementIndicator.isPresent() ||
                mSettlementPrice.isPresent() || !mPriceCurrency.isEmpty();
    }

    /**
     * Replaces all underlier prices and the currency from rec. mScurityType is wrapped with
     * OptionalInt.of, so it is always present afterwards.
     */
    void add(UnderlierData rec) {
        mUndPriceCurrency = rec.mPriceCurrency;
        mUndLastPrice = rec.mLastPrice;
        mUndMidPrice = rec.mMidPrice;
        mUndBidPrice = rec.mBidPrice;
        mUndAskPrice = rec.mAskPrice;
        mScurityType = OptionalInt.of(rec.mSecurityType);
    }

    boolean hasUnderlier() {
        // Needs the security type plus at least one price or a currency. For example, a record
        // with a security type but all four prices empty and currency "" gives false.
        return mScurityType.isPresent() && (mUndLastPrice.isPresent() || mUndMidPrice.isPresent() ||
                mUndBidPrice.isPresent() || mUndAskPrice.isPresent() || !mUndPriceCurrency.isEmpty());
    }

    void add(RiskFreeRateData rec) {
        if (mCalcInterestRate.isPresent()) {
            mCalcInterestRate = OptionalDouble.empty();
        }
    }

    boolean hasInterestRate() {
        return mCalcInterestRate.isPresent();
    }

    /**
     * Both values are replaced, including by empties. hasDividends then needs both to be present:
     * dividend 0.5 with an empty yield gives false.
     */
    void add(DividendData rec) {
        mDividend = rec.mDividend;
        mDivYield = rec.mDivYield;
    }

    boolean hasDividends() {
        return (mDividend.isPresent() && mDivYield.isPresent());
    }

    void add(HistoricalVolatilityData rec) {
        mUndHistVolatility = rec.mVolatility;
    }

    boolean hasHistoricalVolatility() {
        return mUndHistVolatility.isPresent();
    }

    /**
     * mDivDays becomes the same list object as rec.mDivDays, so the in-place sort also reorders
     * the record's list. Sorting ascending lets equals compare two lists index by index regardless
     * of the order in which days arrived.
     */
    void add(DividendPeriodsData rec) {
        // Replace the existing list
        mDivDays = rec.mDivDays;

        Collections.sort(mDivDays);
    }

    boolean hasDividendPeriods() {
        return !mDivDays.isEmpty();
    }

    /**
     * This overloads equals(GreeksParams); it does not override Object.equals, so hash-based
     * collections and Objects.equals still use identity. Currencies and the Boolean, int and
     * Boolean optionals are compared exactly, and the double and float optionals go through
     * OptionsHelper.equalsOptionals.
     */
    boolean equals(GreeksParams other) {
        // This does not make sense if we have a NaN, but it avoids bizarre mismatches if
        // both have NaN
        double DOUBLE_TOLERANCE = 1e-07;

        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        }

        // Compare each field
        boolean result = mPriceCurrency.equals(other.mPriceCurrency)
                && mUndPriceCurrency.equals(other.mUndPriceCurrency)
                && mIsPut.equals(other.mIsPut)
                && mCalcDaysToExp.equals(other.mCalcDaysToExp)
                && OptionsHelper.equalsOptionals(mLastPrice, other.mLastPrice)
                && OptionsHelper.equalsOptionals(mStrikePrice, other.mStrikePrice)
                && OptionsHelper.equalsOptionals(mAskPrice, other.mAskPrice)
                && OptionsHelper.equalsOptionals(mBidPrice, other.mBidPrice)
                && mCalcMethod.equals(other.mCalcMethod)
                && mSettlementIndicator.equals(other.mSettlementIndicator)
                && OptionsHelper.equalsOptionals(mSettlementPrice, other.mSettlementPrice)
                && OptionsHelper.equalsOptionals(mUndLastPrice, other.mUndLastPrice)
                && OptionsHelper.equalsOptionals(mUndMidPrice, other.mUndMidPrice)
                && OptionsHelper.equalsOptionals(mUndBidPrice, other.mUndBidPrice)
                && OptionsHelper.equalsOptionals(mUndAskPrice, other.mUndAskPrice)

                && OptionsHelper.equalsOptionals(mDividend, other.mDividend)
                && OptionsHelper.equalsOptionals(mDivYield, other.mDivYield)
                && mUseDivAdjusted.equals(other.mUseDivAdjusted)
                && OptionsHelper.equalsOptionals(mHistPercentage, other.mHistPercentage)
                && OptionsHelper.equalsOptionals(mCalcInterestRate, other.mCalcInterestRate)
                && OptionsHelper.equalsOptionals(mUndHistVolatility, other.mUndHistVolatility)
                && OptionsHelper.equalsOptionals(mUndHistPercentage, other.mUndHistPercentage)
                && mScurityType.equals(other.mScurityType);

        // The dividend day list is only walked after every scalar field has matched; a size
        // difference fails at once.
        if (result) {
            // Check the size of the array list
            if (mDivDays.size() != other.mDivDays.size()) {
                return false;
            }

            // Check all elements must be equal within the double tolerance
            for (int i = 0; i < mDivDays.size(); i++) {
                // Each element pair may differ by at most 1e-7. For example, 30.0 vs 30.00000005
                // differs by 5e-8 and matches, while 30.0 vs 30.000001 differs by 1e-6 and fails.
                if (Math.abs(mDivDays.get(i) - other.mDivDays.get(i)) > DOUBLE_TOLERANCE) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    // Apply the underlier multiplier
    GreeksParams applyMultiplier(double undMult) {
        // Scaling is skipped when the multiplier equals 1.0 within one ulp. For example, undMult
        // 1.0 leaves everything unchanged, while undMult 10 turns an underlier ask of 100.0 into
        // 1000.0. Fields are changed in place and this object is returned, so calling the method
        // twice applies the multiplier twice. Contract prices, strike and dividend yield are never
        // scaled.
        if (Math.abs(undMult - 1.0) > Math.ulp(undMult)) {
            if (mUndAskPrice.isPresent()) {
                mUndAskPrice = OptionalDouble.of(mUndAskPrice.getAsDouble() * undMult);
            }

            if (mUndBidPrice.isPresent()) {
                mUndBidPrice = OptionalDouble.of(mUndBidPrice.getAsDouble() * undMult);
            }

            if (mUndLastPrice.isPresent()) {
                mUndLastPrice = OptionalDouble.of(mUndLastPrice.getAsDouble() * undMult);
            }

            if (mUndMidPrice.isPresent()) {
                mUndMidPrice = OptionalDouble.of(mUndMidPrice.getAsDouble() * undMult);
            }

            if (mDividend.isPresent()) {
                mDividend = OptionalDouble.of(mDividend.getAsDouble() * undMult);
            }
        }

        return this;
    }

    /**
     * Returns every field to its empty state. mDivDays is cleared in place, so if
     * add(DividendPeriodsData) has shared a record's list, that record's list is emptied too.
     */
    void clear() {
        // Contract
        mIsPut = Optional.empty();
        mCalcDaysToExp = OptionalInt.empty();
        mLastPrice = OptionalDouble.empty();
        mStrikePrice = OptionalDouble.empty();
        mAskPrice = OptionalDouble.empty();
        mBidPrice = OptionalDouble.empty();
        mCalcMethod = OptionalInt.empty();
        mSettlementIndicator = OptionalInt.empty();
        mSettlementPrice = OptionalDouble.empty();
        mPriceCurrency = "";

        // Underlier
        mUndLastPrice = OptionalDouble.empty();
        mUndMidPrice = OptionalDouble.empty();
        mUndBidPrice = OptionalDouble.empty();
        mUndAskPrice = OptionalDouble.empty();
        mUndPriceCurrency = "";

        // Dividends
        mDividend = OptionalDouble.empty();
        mDivYield = OptionalDouble.empty();
        mUseDivAdjusted = Optional.empty();
        mHistPercentage = Optional.empty();

        // Risk Free Rate
        mCalcInterestRate = OptionalDouble.empty();

        // Historical Volatility
        mUndHistVolatility = OptionalDouble.empty();
        mUndHistPercentage = Optional.empty();

        // Security Type
        mScurityType = OptionalInt.empty();

        // Dividend Periods
        mDivDays.clear();
    }
}
