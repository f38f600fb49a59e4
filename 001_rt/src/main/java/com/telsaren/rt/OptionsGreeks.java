package com.telsaren.rt;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.logging.Logger;

public final class OptionsGreeks {
    /**
     * Instance logger under the package logger name; fine-level messages trace source requests and
     * calculation steps, severe ones mark input errors that abort a calculation.
     */
    private Logger logger = Logger.getLogger("com.telsaren.rt");

    /**
     * Service name for the dividend periods, historical volatility and risk free rate indices
     * requests, used in place of the client's service held in mSvcName.
     */
    static final String FDP_SVC_NAME = "FDS_FDP";
    /**
     * Service name used only for the dividends request.
     */
    static final String FUND_SVC_NAME = "FDS_FUND";

    /**
     * Largest relative gap, as a fraction, between the underlier mid and last prices for the mid
     * to be used: last 100 with mid 104 gives 0.04 and takes the mid, while mid 106 gives 0.06 and
     * keeps the last price.
     */
    private static final float MID_PRICE_RANGE_PCNT = 0.05F;

    /**
     * Static, so shared by all instances; it supplies the recalculation interval and whether a
     * missing underlier mid is computed from ask and bid.
     */
    private static GreeksConfig sConfig = new GreeksConfig();

    /**
     * Requests the underlying data sources and publishes the messages built here; when null, the
     * historical volatility percentage falls back to 0 and dividend adjustment to on.
     */
    private RT_OptGreeksFilter mFilter;

    /**
     * Service for the underlier and risk free rate requests; cancel blanks it.
     */
    private String mSvcName;

    private String mReqKey;

    /**
     * Set from a delay marker in the contract key; the underlier is requested with this flag.
     */
    private boolean mIsDelay;

    /**
     * Instant.MIN means never calculated, which makes isTimeToRecalculate true at once.
     */
    private Instant mLastCalcTime = Instant.MIN;

    /**
     * Inputs of the last successful calc; each handler compares freshly gathered inputs with it to
     * skip work, while mGreeksData holds the results that appendGreeks publishes.
     */
    private GreeksParams mParams;
    private GreeksData mGreeksData;

    /**
     * Each proxy stays null until requested; the contract comes only from setContractSrc, the
     * other sources from handleOptContractUpdate and requestRiskFreeRates.
     */
    private ContractTermsProxy mContract = null;
    private UnderlierProxy mUnderlier = null;
    private RiskFreeRateIndicesProxy mRiskFreeRateIndices = null;
    /**
     * First holds the 'low' rate point and second the 'high' one; second may stay null, and then
     * interestRate uses the low rate alone.
     */
    private Pair<RiskFreeRateProxy, RiskFreeRateProxy> mRiskFreeRates;
    private DividendsProxy mDividends = null;
    private HistoricalVolatilityProxy mHistoricalVolatility = null;
    private DividendPeriodsProxy mDivPeriods = null;

    /**
     * Only the subscription and service are checked; the subscription isn't stored, and no
     * contract is attached until setContractSrc, which most methods need first.
     */
    OptionsGreeks(
            RT_Consumer.Subscription clntSub,
            RT_Consumer cons,
            RT_OptGreeksFilter filter,
            String svc,
            String key) throws InvalidArgException
    {
        if (clntSub == null) {
            throw new InvalidArgException("A bad Subscription parameter has been passed");
        }

        if (svc == null || svc.isEmpty()) {
            throw new InvalidArgException("Empty service name parameter has been passed");
        }

        mFilter = filter;
        mSvcName = svc;
        mReqKey = key;
        mIsDelay = false;
        mRiskFreeRates = new Pair<>();
        mGreeksData = new GreeksData();
        mParams = new GreeksParams();
    }

    /**
     * When the JVM finalizes this object, cancel releases whichever subscriptions are still held.
     */
    @Override
    protected void finalize(){
        cancel();
    }

    static GreeksConfig getConfig() {
        return sConfig;
    }

    /**
     * Blanks the same ten fields that appendGreeks fills, so each Greek field is present in the
     * message but empty.
     */
    static void appendGreeksNA(RT_Message msg) {
        msg.setField(FIDS.DELTA, "");
        msg.setField(FIDS.GAMMA, "");
        msg.setField(FIDS.VEGA, "");
        msg.setField(FIDS.THETA, "");
        msg.setField(FIDS.RHO, "");

        msg.setField(FIDS.IMPL_VOL, "");
        msg.setField(FIDS.IMPL_VOL_ASK, "");
        msg.setField(FIDS.IMPL_VOL_BID, "");
        msg.setField(FIDS.IMPL_VOL_CALC_RATE, "");
        msg.setField(FIDS.THEO_VALUE, "");
    }

    /**
     * Like getKey, this dereferences mContract and so needs setContractSrc first and no cancel
     * since.
     */
    RT_Consumer.Subscription getSubscription() { return mContract.getSubscription(); }

    String getReqKey() { return mReqKey; }

    String getServiceName() { return mSvcName; }

    boolean isDelay() { return mIsDelay; }

    /**
     * False before setContractSrc and after cancel, both of which leave mContract null.
     */
    boolean isSubscribed() { return mContract != null && mContract.isSubscribed(); }

    String getKey() {return mContract.getKey();}

    /**
     * Re-keys the contract. A delay marker is stripped from the stored key and kept in mIsDelay
     * instead. An empty key, or no contract source yet, leaves the object unchanged. A subscribed
     * contract is cancelled first; its proxy is kept and takes the new key.
     */
    OptionsGreeks key(String key) {
        if (key.isEmpty() || mContract == null) {
            return this;
        }

        // getDelayPos gives -1 when the key has no delay marker; otherwise the key is cut before
        // the marker, so a marker at position 4 keeps the first four characters.
        int dlPos = OptionsHelper.getDelayPos(key);
        boolean isDelay = dlPos != -1;
        String baseKey = isDelay ? key.substring(0, dlPos) : key;

        // Nothing happens when both the base key and the delay flag already match, so repeating
        // the same key changes no state.
        if (!mContract.getKey().equals(baseKey) || mIsDelay != isDelay) {
            if (mContract.isSubscribed()) {
                // cancel nulls mContract together with every subscribed source, so the proxy is
                // saved and put back; the dropped sources are requested again by
                // handleOptContractUpdate on the next contract update, and the mIsDelay that
                // cancel resets is set again below.
                ContractTermsProxy contract = mContract;
                cancel();
                mContract = contract;
            }
            mContract.setKey(baseKey);
            mIsDelay = isDelay;
        }

        return this;
    }

    /**
     * Zero or negative days give an empty result, which onUpdate treats the same as an expired
     * contract.
     */
    OptionalInt daysToExpiry()  {
        if (mContract != null && mContract.getExpirationDaysTo() > 0) {
            return OptionalInt.of(mContract.getExpirationDaysTo());
        } else {
            return OptionalInt.empty();
        }
    }

    void cancel() {
        // The contract is cancelled whether or not it is subscribed; each source below is
        // cancelled and released only when it is subscribed.
        if (mContract != null) {
            mContract.cancel();
            mContract = null;
        }

        if (mUnderlier != null && mUnderlier.isSubscribed()) {
            logger.fine("Canceling Underlier: " + mUnderlier.getKey() + ", Client Subscription: " + mUnderlier.getSubscription());
            mUnderlier.cancel();
            mUnderlier = null;
        }

        if (mRiskFreeRateIndices != null && mRiskFreeRateIndices.isSubscribed()) {
            logger.fine("Canceling Risk free Indices: " + mRiskFreeRateIndices.getUnderlier() + ", Client Subscription: " + mRiskFreeRateIndices.getSubscription());
            mRiskFreeRateIndices.cancel();
            mRiskFreeRateIndices = null;
        }

        if (mRiskFreeRates.first() != null && mRiskFreeRates.first().isSubscribed()) {
            logger.fine("Canceling Risk free Rate Low: " + mRiskFreeRates.first().getKey() + ", Client Subscription: " + mRiskFreeRates.first().getSubscription());
            mRiskFreeRates.first().cancel();
            mRiskFreeRates.setFirst(null);
        }

        if (mRiskFreeRates.second() != null && mRiskFreeRates.second().isSubscribed()) {
            logger.fine("Canceling Risk free Rate High: " + mRiskFreeRates.second().getKey() + ", Client Subscription: " + mRiskFreeRates.second().getSubscription());
            mRiskFreeRates.second().cancel();
            mRiskFreeRates.setSecond(null);
        }

        if (mDividends != null && mDividends.isSubscribed()) {
            logger.fine("Canceling Dividends: " + mDividends.getKey() + ", Client Subscription: " + mDividends.getSubscription());
            mDividends.cancel();
            mDividends = null;
        }

        if (mHistoricalVolatility != null && mHistoricalVolatility.isSubscribed()) {
            logger.fine("Canceling Historical volatility: " + mHistoricalVolatility.getSymbol() + ", Client Subscription: " + mHistoricalVolatility.getSubscription());
            mHistoricalVolatility.cancel();
            mHistoricalVolatility = null;
        }

        if (mDivPeriods != null && mDivPeriods.isSubscribed()) {
            logger.fine("Canceling Dividend Periods: " + mDivPeriods.getSymbol() + ", Client Subscription: " + mDivPeriods.getSubscription());
            mDivPeriods.cancel();
            mDivPeriods = null;
        }

        mSvcName = "";
        // Backdates the last calculation by one interval so that isTimeToRecalculate is true
        // straight after a cancel.
        mLastCalcTime = Instant.now().minusMillis(sConfig.getUpdateInterval_ms());
        mIsDelay = false;
    }

    boolean hasData() {
        // Every source must be present with data except the 'high' rate, which may be absent; a
        // single rate point then suffices.
        return (mContract != null && mContract.hasData()) &&
               (mUnderlier != null && mUnderlier.hasData()) &&
               (mRiskFreeRateIndices != null && mRiskFreeRateIndices.hasData()) &&
               (mRiskFreeRates.first() != null && mRiskFreeRates.first().hasData()) &&
               (mRiskFreeRates.second() == null || mRiskFreeRates.second().hasData()) &&
               (mDividends != null && mDividends.hasData()) &&
               (mHistoricalVolatility != null && mHistoricalVolatility.hasData()) &&
               (mDivPeriods != null && mDivPeriods.hasData());
    }

    boolean isStale() {

        // Any one stale source makes the whole object stale; absent sources never count.
        return (mContract != null && mContract.isStale()) ||
               (mUnderlier != null && mUnderlier.isStale()) ||
               (mRiskFreeRateIndices != null && mRiskFreeRateIndices.isStale()) ||
               (mRiskFreeRates.first() != null && mRiskFreeRates.first().isStale()) ||
               (mRiskFreeRates.second() != null && mRiskFreeRates.second().isStale()) ||
               (mDividends != null && mDividends.isStale()) ||
               (mHistoricalVolatility != null && mHistoricalVolatility.isStale()) ||
               (mDivPeriods != null && mDivPeriods.isStale());
    }

    String getStaleReason() {
       // Starts from a fixed prefix and adds one segment per stale source in this order, so a
       // stale underlier and dividends give "Option Greeks: Underlier: <key>, <reason>: Dividends:
       // <key>, <reason>"; with nothing stale only the prefix comes back.
       String reason = "Option Greeks";
       if (mUnderlier != null && mUnderlier.isStale()) {
           reason += ": Underlier: " + mUnderlier.getKey() + ", " + mUnderlier.getStaleReason();
       }
       if (mContract != null && mContract.isStale()) {
           reason += ": Contract: " + mContract.getStaleReason();
       }
       if (mDividends != null && mDividends.isStale()) {
           reason += ": Dividends: " + mDividends.getKey() + ", " + mDividends.getStaleReason();
       }
       if (mHistoricalVolatility != null && mHistoricalVolatility.isStale()) {
           reason += ": Hist Volatility: " + mHistoricalVolatility.getSymbol() + ", " + mHistoricalVolatility.getStaleReason();
       }
       if (mDivPeriods != null && mDivPeriods.isStale()) {
           reason += ": Div Periods: " + mDivPeriods.getSymbol() + ", " + mDivPeriods.getStaleReason();
       }
       if (mRiskFreeRateIndices != null && mRiskFreeRateIndices.isStale()) {
           reason += ": Risk free index: " + mRiskFreeRateIndices.getUnderlier() + ", " + mRiskFreeRateIndices.getStaleReason();
       }
       if (mRiskFreeRates.first() != null && mRiskFreeRates.first().isStale()) {
           reason += ": 'low' Risk free rate: " + mRiskFreeRates.first().getKey() + ", " + mRiskFreeRates.first().getStaleReason();
       }
       if (mRiskFreeRates.second() != null && mRiskFreeRates.second().isStale()) {
           reason += ": 'high' Risk free rate: " + mRiskFreeRates.second().getKey() + ", " + mRiskFreeRates.second().getStaleReason();
       }
       return reason;
    }

    boolean isTimeToRecalculate() {
        // With an interval of 1000 ms, a calculation made 1500 ms ago allows a new one and one
        // made 400 ms ago does not.
        return (mLastCalcTime.equals(Instant.MIN))
            || (Instant.now().toEpochMilli() - mLastCalcTime.toEpochMilli() >= sConfig.getUpdateInterval_ms());
    }

    boolean isSnapshot(RT_Message msg)  {
        // Only a message-type field of exactly "S" counts as a snapshot.
        return msg.getField(FIDS.MSG_TYPE).equals("S");
    }

    // scale between pence (GBX) and pounds (GBP) when contract and underlier currencies differ
    double underlierMultiplier(GreeksParams newParams) {
        // With the contract in GBP and the underlier in GBX, an underlier price of 250 scales to
        // 2.5; the reverse pair multiplies by 100, and matching or other currency pairs keep 1.0.
        if (newParams.mPriceCurrency.equals("GBP") && newParams.mUndPriceCurrency.equals("GBX")) {
            return 1 / 100.0;
        } else if (newParams.mPriceCurrency.equals("GBX") && newParams.mUndPriceCurrency.equals("GBP")) {
            return 100.0;
        } else {
            return 1.0;
        }
    }

    boolean calculate(GreeksParams newParams, RT_Message msg)  {
        double undMult = underlierMultiplier(newParams);
        // The scaled inputs are compared with mParams, so an update that leaves them unchanged
        // returns false before any result is cleared.
        if (newParams.applyMultiplier(undMult).equals(mParams)) {
            return false;
        }

        // The copy lets fresh results be compared with the old ones; because mGreeksData is
        // cleared first, a failed calc leaves it empty and false is returned.
        GreeksData oldGreeks = new GreeksData(mGreeksData);
        mGreeksData.clear();

        if (!calc(newParams, msg)) {
            return false;
        }

        // True only when calc succeeded and produced results that differ from the previous ones,
        // which the handlers use to decide whether to publish.
        if (oldGreeks.equals(mGreeksData)) {
            return false;
        } else {
            return true;
        }
    }

    OptionalDouble computeContractAnalyticPrice(RT_Message msg) {
        // Without a contract there is no price; otherwise the contract fields are read afresh for
        // this message.
        if (mContract == null) { return OptionalDouble.empty(); }

        ContractData ctData = new ContractData();
        mContract.getData(ctData,msg);

        switch (ctData.mCalcMethod) {
            // Under this rule a settlement indicator of -1 gives no price, any other non-zero
            // value returns the settlement price, and 0 falls through to the quotes.
            case ContractData.PRICE_RULE.INTERNATIONAL_RULE:
                if (ctData.mSettlementIndicator.getAsInt() == -1) {
                    return OptionalDouble.empty();
                }

                if (ctData.mSettlementIndicator.getAsInt() != 0) {
                    return ctData.mSettlementPrice;
                }

                // Ask 2.10 and bid 1.90 give a mid of 2.00; when only one side is quoted that side
                // is used alone.
                if (ctData.mAskPrice.isPresent() && ctData.mBidPrice.isPresent()) {
                    return OptionalDouble.of((ctData.mAskPrice.getAsDouble() + ctData.mBidPrice.getAsDouble()) / 2.0);
                }

                if(ctData.mAskPrice.isPresent()) {
                    return ctData.mAskPrice;
                }

                if (ctData.mBidPrice.isPresent()) {
                    return ctData.mBidPrice;
                }

                return OptionalDouble.empty();
            // Other rules need both quotes; one missing side gives no price rather than falling
            // back to the other.
            default:
                if (ctData.mAskPrice.isPresent() && ctData.mBidPrice.isPresent()) {
                    return OptionalDouble.of((ctData.mAskPrice.getAsDouble() + ctData.mBidPrice.getAsDouble()) / 2.0);
                }
                return OptionalDouble.empty();
        }

    }

    double calcDivAdjust(ArrayList<Double> divDays, double interestRate, double dividends) {
        // Adds the present value of one dividend amount for each dividend still to come,
        // discounted continuously over days/365 at the fractional rate: amount 0.5, rate 0.05 and
        // days [-3, 73] skip -3 and give 0.5*exp(-0.01), about 0.495.
        double subAmount = 0;
        for (int i = 0; i < divDays.size(); ++i) {
            double daysToDiv = divDays.get(i);
            // Days of zero or less are dividends already paid and add nothing.
            if (daysToDiv  <= 0) {
                continue;
            }

            subAmount += dividends * Math.exp(-1 * interestRate * daysToDiv / 365.0);
        }

        return subAmount;
    }

    double calcUnderlyingLastPrice(
            double lastPrice,
            OptionalDouble midPrice,
            int securityType,
            boolean useDivAdjusted,
            double calcDivAdjust
    ){
        double retPrice = 0.0;

        // A mid within 5% of the last price replaces it; when lastPrice is 0 the ratio is infinite
        // or NaN, the test fails and the last price is kept.
        if (midPrice.isPresent() && Math.abs(1 - midPrice.getAsDouble() / lastPrice) < MID_PRICE_RANGE_PCNT) {
            retPrice = midPrice.getAsDouble();
        } else {
            retPrice = lastPrice;
        }

        // Only equities are dividend adjusted here; the index models take the dividend yield
        // directly instead.
        if (useDivAdjusted && securityType == UnderlierData.SECURITY_TYPE.SECURITY_EQUITY) {
            retPrice -= calcDivAdjust;
        }

        return retPrice;
    }

    OptionalDouble computeIV(
            boolean isPut,
            double lastPrice,
            double strikePrice,
            double interestRate,
            double dTime,
            double analyticPrice,
            int securityType,
            double dividendYield
    ) throws InvalidArgException
    {
        // The yield is a fraction, so 1.0 is the largest value accepted.
        if (dividendYield > 1.0) {
                throw new InvalidArgException("Bad dividendYield for key: " + getKey() + ". It cannot exceed 1.0");
        }

        double dIV = -1.0;
        // Equities go through a bisection solver without dividend yield and indexes through a
        // European solver that takes it; any other security type throws.
        switch(securityType) {
            case UnderlierData.SECURITY_TYPE.SECURITY_EQUITY:
                dIV = BlackScholes.optionPriceImpliedVolatilityBlackScholesBisections(
                        lastPrice,strikePrice,interestRate,dTime, analyticPrice, isPut
                );
                break;
            case UnderlierData.SECURITY_TYPE.SECURITY_INDEX:
                dIV = BlackScholes.optionPriceImpliedVolatilityEuropeanBisections(
                        lastPrice, strikePrice, interestRate, dividendYield,dTime, analyticPrice,isPut
                );
                break;
            default:
                throw new InvalidArgException("Unsupported SECURITY_TYPE, key: " + getKey());
        }

        // A negative solver result is treated as no implied volatility.
        if  (dIV < 0) {
            return OptionalDouble.empty();
        }

        return OptionalDouble.of(dIV);

    }

    OptionalDouble computeCalcIVRate(
            OptionalDouble impliedVolatility,
            double historicalVol,
            float historicalPercentage
    ) throws InvalidArgException
    {
        // The percentage is the fractional weight given to historical volatility, at most 1.0.
        if (historicalPercentage > 1.0) {
            throw new InvalidArgException("Bad historicalPercentage for key: " + getKey() + ". It cannot exceed 1.0");
        }

        // Historical volatility arrives in percent: IV 0.25, historical 20 and weight 0.3 give
        // 0.25*0.7 + 0.2*0.3 = 0.235.
        if (impliedVolatility.isPresent() && !(impliedVolatility.getAsDouble() <= 0)) {
            //formula:
            //iv_rate * (1 - histPercent) + histVol / 100 * histPercent
            return OptionalDouble.of((impliedVolatility.getAsDouble() * (1.0 - historicalPercentage) + (historicalVol / 100.0 * historicalPercentage)));
        } else {
            // Without a positive implied volatility the historical value alone is used, so a
            // historical volatility of 0 yields 0, which calc treats as no rate.
            return OptionalDouble.of(historicalVol / 100.0);
        }
    }

    void computeGreeks(
            boolean isPut,
            double lastPrice,
            double strikePrice,
            double interestRate,
            double calcImpliedVolatilityRate,
            double dTime,
            int securityType,
            double dividendYield
    ) throws OptGreeksException
    {
        // The partial derivatives are written straight into mGreeksData; equities use the
        // Black-Scholes form without yield, indexes the European form with yield, and other types
        // throw.
        switch (securityType ) {
            case UnderlierData.SECURITY_TYPE.SECURITY_EQUITY:
                if (isPut) {
                    BlackScholes.optionPricePartialsPutBlackScholes(lastPrice, strikePrice, interestRate, calcImpliedVolatilityRate, dTime, mGreeksData);
                } else {
                    BlackScholes.optionPricePartialsCallBlackScholes(lastPrice, strikePrice, interestRate, calcImpliedVolatilityRate, dTime, mGreeksData);
                }
                break;
            case UnderlierData.SECURITY_TYPE.SECURITY_INDEX:
                if (isPut) {
                    BlackScholes.optionPricePartialsPutEuropean(lastPrice, strikePrice, interestRate, dividendYield, calcImpliedVolatilityRate, dTime, mGreeksData);
                } else {
                    BlackScholes.optionPricePartialsCallEuropean(lastPrice, strikePrice, interestRate, dividendYield, calcImpliedVolatilityRate, dTime, mGreeksData);
                }
                break;
            default:
                throw new OptGreeksException("Unsupported SECURITY_TYPE, key: " + getKey());
        }

    }

    OptionalDouble computeTheoreticalValue(
            boolean isPut,
            double lastPrice,
            double strikePrice,
            double interestRate,
            double calcImpliedVolatilityRate,
            double dTime,
            int securityType,
            double dividendYield
     ) throws OptGreeksException

    {
        // Boxed so that a null from the model maps to an empty result; the security type split
        // matches computeGreeks.
        Double ret;
        switch (securityType) {
            case UnderlierData.SECURITY_TYPE.SECURITY_EQUITY:
                ret = isPut
                    ? BlackScholes.optionPricePutBlackScholes(lastPrice, strikePrice, interestRate, calcImpliedVolatilityRate, dTime)
                    : BlackScholes.optionPriceCallBlackScholes(lastPrice, strikePrice, interestRate, calcImpliedVolatilityRate, dTime);
                break;
            case UnderlierData.SECURITY_TYPE.SECURITY_INDEX:
                ret = isPut
                        ? BlackScholes.optionPricePutEuropean(lastPrice, strikePrice, interestRate, dividendYield, calcImpliedVolatilityRate, dTime)
                        : BlackScholes.optionPriceCallEuropean(lastPrice, strikePrice, interestRate, dividendYield, calcImpliedVolatilityRate, dTime);
                break;
            default:
                throw new OptGreeksException("Unsupported SECURITY_TYPE, key: " + getKey());
        }

        return ret == null ? OptionalDouble.empty() : OptionalDouble.of(ret);
    }

    boolean calc(GreeksParams newParams, RT_Message msg)  {
        // Every source must have data before anything is computed; otherwise false is returned
        // with no result filled in.
        if (!hasData()) {
            return false;
        }

        // Rates arrive in percent, so 4.5 becomes 0.045; a missing rate is taken as 0.
        double interestRate = newParams.mCalcInterestRate.isPresent() ? newParams.mCalcInterestRate.getAsDouble() / 100.0 : 0;

        // The adjustment runs only when enabled and dividend days remain after getParams trimmed
        // them; mDividend is the amount per payment.
        double calcDivAdjust = (newParams.mUseDivAdjusted.get()) && (!newParams.mDivDays.isEmpty()) ?
                calcDivAdjust(newParams.mDivDays, interestRate, newParams.mDividend.getAsDouble()) : 0;

        // The underlier price may become the mid and, for equities, is reduced by the discounted
        // dividends.
        double lastPrice = calcUnderlyingLastPrice(newParams.mUndLastPrice.getAsDouble(),
                newParams.mUndMidPrice,
                newParams.mScurityType.getAsInt(),
                newParams.mUseDivAdjusted.get(),
                calcDivAdjust);

        //Time to expiry in years
        double dTime = newParams.mCalcDaysToExp.getAsInt() / 365.0;
        // Dividend yield in percent becomes a fraction, 2.0 giving 0.02; a missing yield is 0.
        double dividendYield = newParams.mDivYield.isPresent() ? newParams.mDivYield.getAsDouble() / 100.0 : 0;


        try {
            // An absent or zero contract price skips the solve, leaving the main implied
            // volatility unset for the fallback below.
            OptionalDouble analyticPrice = computeContractAnalyticPrice(msg);
            if (analyticPrice.isPresent() && !OptionsHelper.equalsOptionals(analyticPrice, OptionalDouble.of(0.0))) {
                this.mGreeksData.mImpliedVolatility = computeIV(newParams.mIsPut.get(), lastPrice, newParams.mStrikePrice.getAsDouble(), interestRate, dTime, analyticPrice.getAsDouble(), newParams.mScurityType.getAsInt(), dividendYield);
            }
        } catch (InvalidArgException ex) {
            logger.severe("BAD DATA encountered when calculating IV for ["+  getKey() +"]\nError Details:" + ex.getMessage());
            return false;
        }

        // Historical volatility in percent becomes the fallback, 20 giving 0.20; computeCalcIVRate
        // then blends 0.20 with 20/100 and returns 0.20 whatever the weight.
        if (!this.mGreeksData.mImpliedVolatility.isPresent() && newParams.mUndHistVolatility.isPresent()) {
            this.mGreeksData.mImpliedVolatility = OptionalDouble.of(newParams.mUndHistVolatility.getAsDouble() / 100);
            logger.fine("Using historical Volatility as IV: " + this.mGreeksData.mImpliedVolatility.getAsDouble());
        }

        if (!this.mGreeksData.mImpliedVolatility.isPresent()) {
            logger.fine("No historical/implied volatility, key: "+ getKey());
        } else {
            logger.fine("calc IV: " + this.mGreeksData.mImpliedVolatility.getAsDouble());
        }

        try {
            // The bid and ask IVs are solved only when that side is present and not exactly 0.
            if (newParams.mBidPrice.isPresent() && !OptionsHelper.equalsOptionals(newParams.mBidPrice, OptionalDouble.of(0.0))) {
                this.mGreeksData.mImpliedVolatilityBid = computeIV(newParams.mIsPut.get(), lastPrice, newParams.mStrikePrice.getAsDouble(), interestRate, dTime, newParams.mBidPrice.getAsDouble(), newParams.mScurityType.getAsInt(), dividendYield);
            }
        } catch (InvalidArgException ex) {
            logger.severe("BAD DATA encountered when calculating IV BID for ["+  getKey() +"]\nError Details:" + ex.getMessage());
            return false;
        }

        if (!this.mGreeksData.mImpliedVolatilityBid.isPresent()) {
            logger.fine("NO implied volatility bid, key: "+ getKey());
        }

        try {
            if (newParams.mAskPrice.isPresent() && !OptionsHelper.equalsOptionals(newParams.mAskPrice, OptionalDouble.of(0.0))) {
                // The ask side follows the bid rule: solved only when present and not exactly 0,
                // and an input error aborts the whole calculation.
                this.mGreeksData.mImpliedVolatilityAsk = computeIV(newParams.mIsPut.get(), lastPrice, newParams.mStrikePrice.getAsDouble(), interestRate, dTime, newParams.mAskPrice.getAsDouble(), newParams.mScurityType.getAsInt(), dividendYield);
            }
        } catch (InvalidArgException ex) {
            logger.severe("BAD DATA encountered when calculating IV ASK for ["+  getKey() +"]\nError Details:" + ex.getMessage());
            return false;
        }

        if (!this.mGreeksData.mImpliedVolatilityAsk.isPresent()) {
            logger.fine("NO implied volatility ask, key: "+ getKey());
        }

        OptionalDouble calcIVRate;
        try {
            // Missing historical volatility or weight count as 0; with both missing the blend is
            // the implied volatility itself.
            calcIVRate = computeCalcIVRate(
                    this.mGreeksData.mImpliedVolatility,
                    newParams.mUndHistVolatility.isPresent() ? newParams.mUndHistVolatility.getAsDouble() : 0.0,
                    newParams.mUndHistPercentage.isPresent() ? newParams.mUndHistPercentage.get() : 0.0f
            );
        } catch (InvalidArgException ex) {
            logger.severe("BAD DATA encountered when calculating sigma for ["+  getKey() +"]\nError Details:" + ex.getMessage());
            return false;
        }

        // A zero blended rate is not stored, which keeps the Greeks below from running.
        if (!OptionsHelper.equalsOptionals(calcIVRate, OptionalDouble.of(0.0))) {
            this.mGreeksData.mCalcImpliedVolatilityRate = calcIVRate;
        }

        // Greeks and theoretical value need a non-zero rate; without one only the implied
        // volatilities are produced.
        if (this.mGreeksData.mCalcImpliedVolatilityRate.isPresent() && !OptionsHelper.equalsOptionals(this.mGreeksData.mCalcImpliedVolatilityRate, OptionalDouble.of(0.0))) {
            try {
                computeGreeks(
                        newParams.mIsPut.get(),
                        lastPrice,
                        newParams.mStrikePrice.getAsDouble(),
                        interestRate,
                        this.mGreeksData.mCalcImpliedVolatilityRate.getAsDouble(),
                        dTime,
                        newParams.mScurityType.getAsInt(),
                        dividendYield
                );
            } catch (OptGreeksException ex) {
                logger.severe("BAD DATA encountered when calculating Greeks for ["+  getKey() +"]\nError Details:" + ex.getMessage());
                return false;
             }

            // The theoretical value is priced with the same blended rate as the Greeks.
            try {
                this.mGreeksData.mTheoreticalValue = computeTheoreticalValue(
                        newParams.mIsPut.get(),
                        lastPrice,
                        newParams.mStrikePrice.getAsDouble(),
                        interestRate,
                        this.mGreeksData.mCalcImpliedVolatilityRate.getAsDouble(),
                        dTime,
                        newParams.mScurityType.getAsInt(),
                        dividendYield
                );
            } catch (OptGreeksException ex) {
                logger.severe("BAD DATA encountered when calculating Theoretical Value for ["+  getKey() +"]\nError Details:" + ex.getMessage());
                return false;
            }
        }

        // Outputs are rescaled for publishing: volatilities back to percent (0.235 to 23.5), vega
        // and rho divided by 100 (vega 12.0 to 0.12) and theta divided by 365 (-7.3 to -0.02).
        if (this.mGreeksData.mImpliedVolatility.isPresent()) { this.mGreeksData.mImpliedVolatility = OptionalDouble.of(this.mGreeksData.mImpliedVolatility.getAsDouble() * 100);}
        if (this.mGreeksData.mImpliedVolatilityBid.isPresent()) { this.mGreeksData.mImpliedVolatilityBid = OptionalDouble.of(this.mGreeksData.mImpliedVolatilityBid.getAsDouble() * 100);}
        if (this.mGreeksData.mImpliedVolatilityAsk.isPresent()) { this.mGreeksData.mImpliedVolatilityAsk = OptionalDouble.of(this.mGreeksData.mImpliedVolatilityAsk.getAsDouble() * 100);}
        if (this.mGreeksData.mCalcImpliedVolatilityRate.isPresent()) { this.mGreeksData.mCalcImpliedVolatilityRate = OptionalDouble.of(this.mGreeksData.mCalcImpliedVolatilityRate.getAsDouble() * 100);}
        if (this.mGreeksData.mVega.isPresent()) { this.mGreeksData.mVega = OptionalDouble.of(this.mGreeksData.mVega.getAsDouble() / 100);}
        if (this.mGreeksData.mTheta.isPresent()) { this.mGreeksData.mTheta = OptionalDouble.of(this.mGreeksData.mTheta.getAsDouble() / 365.0);}
        if (this.mGreeksData.mRho.isPresent()) { this.mGreeksData.mRho = OptionalDouble.of(this.mGreeksData.mRho.getAsDouble() / 100.0);}

        // Time and inputs are recorded only after success; every failure returns earlier, so the
        // next update retries with freshly gathered inputs.
        mLastCalcTime = Instant.now();
        mParams = newParams;

        return true;
    }

    Optional<Float> historicalVolatilityPercentage() {
        // Always present: 0 when either the underlier or the filter is missing, otherwise the
        // filter's value for the underlier key.
        return Optional.of((mUnderlier != null && mFilter != null) ? mFilter.historicalVolatilityPercentage(mUnderlier.getKey()) : 0.0f);
    }

    boolean useDividendAdjustment() {
        // Dividend adjustment defaults to on when the underlier or filter is missing.
        return (mUnderlier != null && mFilter != null) ? mFilter.useDividendAdjustment(mUnderlier.getKey()) : true;
    }

    void setContractSrc(ContractTermsProxy proxy) {
        // The delay flag comes from the proxy's current key; the contract must be set before the
        // update handlers run.
        mContract = proxy;
        mIsDelay = OptionsHelper.isDelay(mContract.getKey());
    }

    OptionalDouble interestRate(int daysToExp, RT_Message msg) {
        // Without a usable low point there is no rate; without a usable high point the low rate is
        // returned as it is, possibly empty.
        if (mRiskFreeRates.first() == null || !mRiskFreeRates.first().hasData()) { return OptionalDouble.empty(); }

        RiskFreeRateData rateData = new RiskFreeRateData();
        mRiskFreeRates.first().getData(rateData, msg);

        if (mRiskFreeRates.second() == null || !mRiskFreeRates.second().hasData()) {
            return rateData.getRate();
        }

        // With both points each must carry a value; the same data object is refilled for the high
        // point.
        if (rateData.getRate() == null || !rateData.getRate().isPresent()) {
            logger.severe("Empty 'low' interest rate for " + mRiskFreeRates.first().getKey() + ", Subscribed Symbol: " + getKey());
            return OptionalDouble.empty();
        } else {
            double loRate = rateData.getRate().getAsDouble();
            double loDays = mRiskFreeRates.first().getDays();

            mRiskFreeRates.second().getData(rateData, msg);
            if (rateData.getRate() == null || !rateData.getRate().isPresent()) {
                logger.severe("Empty 'high' interest rate for " + mRiskFreeRates.second().getKey() + ",Subscribed Symbol: " + getKey());
                return OptionalDouble.empty();
            } else {
                double hiRate = rateData.getRate().getAsDouble();
                double hiDays = mRiskFreeRates.second().getDays();

                // Days outside the open range (loDays, hiDays) give no rate, so a contract exactly
                // at either point is not interpolated.
                if (daysToExp <= loDays || daysToExp >= hiDays) {
                    logger.warning("Days to expiry {" + daysToExp + "}out of (low, high) range {" + loDays + ":" + hiDays + "}, key: " + getKey());
                    return OptionalDouble.empty();
                }

                //linear interpolation between the 'low' and 'high' rate points:
                //(hiRate - loRate) * (daysToExp - loDays) / (hiDays - loDays) + loRate
                double rate = (hiRate - loRate) * (daysToExp - loDays) / (hiDays - loDays) + loRate;

                // Low 3.0 at 30 days and high 4.0 at 90 days with 60 days to expiry give 1.0*30/60
                // + 3.0 = 3.5, still in percent for calc to divide by 100.
                return OptionalDouble.of(rate);
            }
        }
    }

    void getParams(GreeksParams newParams, RT_Message msg) throws InvalidArgException {
        // Each input is taken from a proxy only when the caller's params lack it, so data added by
        // the triggering handler is kept over what the proxy holds.
        newParams.mUndHistPercentage = historicalVolatilityPercentage();

        if (!newParams.hasContract() && mContract != null) {
            ContractData contractData = new ContractData();
            mContract.getData(contractData, msg);
            // The contract must report positive days to expiry and a put/call flag; otherwise the
            // whole update is rejected.
            if (!contractData.mCalcDaysToExp.isPresent() || contractData.mCalcDaysToExp.getAsInt() <= 0) {
                throw new InvalidArgException(
                        "Bad # of days to expiration, paramInfo: CalcDaysToExp, source: ContractTerms, key: " + getKey()
                        );
            }
            if (!contractData.mIsPut.isPresent()) {
                throw new InvalidArgException(
                        "Bad PUT/CALL Flag, paramInfo: isPut, source: ContractTerms, key: " + getKey()
                );
            }
            newParams.add(contractData);
        }

        if (!newParams.hasHistoricalVolatility() && mHistoricalVolatility != null) {
            HistoricalVolatilityData data = new HistoricalVolatilityData();
            mHistoricalVolatility.getData(data, msg);
            newParams.add(data);
        }

        if (!newParams.hasInterestRate() && mRiskFreeRates.first() != null) {
            // The rate lookup uses the contract's days to expiry, so contract data must already be
            // in the params at this point.
            newParams.mCalcInterestRate = interestRate(newParams.mCalcDaysToExp.getAsInt(), msg);
        }

        if (!newParams.hasUnderlier() && mUnderlier != null) {
            UnderlierData undData = new UnderlierData();
            mUnderlier.getData(undData, msg);
            // An underlier without a last price rejects the update, since calc needs that price.
            if (!undData.mLastPrice.isPresent()) {
                throw new InvalidArgException(
                        "No Value present for Last Price, paramInfo: LastPrice, source: Underlier, key: " + getKey()
                );
            }

            newParams.add(undData);
        }


        //If the underlier has no mid price, it is calculated from its ask and bid
        if (!newParams.mUndMidPrice.isPresent() && sConfig.isUseCalculatedMidPrice() && newParams.mUndAskPrice.isPresent() && newParams.mUndBidPrice.isPresent()) {
            //formula:
            //Mid = (ASK + BID) / 2
            newParams.mUndMidPrice = OptionalDouble.of((newParams.mUndAskPrice.getAsDouble() + newParams.mUndBidPrice.getAsDouble()) / 2.0);
        }

        newParams.mUndHistPercentage = historicalVolatilityPercentage();


        if (!newParams.hasDividends() && mDividends != null) {
            DividendData divData = new DividendData();
            mDividends.getData(divData, msg);
            newParams.add(divData);
        }

        // From here on mUseDivAdjusted is always present.
        newParams.mUseDivAdjusted = Optional.of(useDividendAdjustment());

        if (!newParams.mUseDivAdjusted.isPresent() || (!newParams.mUseDivAdjusted.get()) ||
            !newParams.mDividend.isPresent()) {

            // With adjustment off or no dividend amount the dividend days are dropped, so calc
            // skips calcDivAdjust.
            newParams.mDivDays.clear();

        } else {
            // Dividend periods are read only when the adjustment applies.
            if (!newParams.hasDividendPeriods() && mDivPeriods != null) {
                DividendPeriodsData data = new DividendPeriodsData();
                mDivPeriods.getData(data, msg);
                newParams.add(data);
            } else if (mDivPeriods == null) {
                // Without a dividend periods source the days are cleared; params that already
                // carry dividend periods from one keep them.
                newParams.mDivDays.clear();
            }
         }

        //drop dividends paid after the contract expires
        for (int i = newParams.mDivDays.size() - 1; i >= 0; i--) {
            // Iterating from the end keeps unvisited indices valid while removing; expiry in 60
            // days with dividend days [20, 75] leaves [20].
            if (newParams.mDivDays.get(i)>mContract.getExpirationDaysTo()) {
                newParams.mDivDays.remove(i);
            }
        }
    }

    <T extends OptGreeksData> void cancelDataSrc(DataSourceBase<T> dataSrc) {
        // Does nothing unless both the source and the filter exist.
        if (dataSrc != null && mFilter != null) {
            mFilter.cancelDataSrc(dataSrc);
        }
    }

    boolean onUpdate(ContractData ctData, RT_Message msg) {
        // Returns whether the client's message should go out; a stale state short-circuits the
        // rest, giving snapshots the cached or blank Greeks and dropping updates.
        if (isStale()) {
            msg.setStale(true, getStaleReason());
            if (isSnapshot(msg)) {
                if (!mGreeksData.isEmpty()) {
                    appendGreeks(msg);
                } else {
                    appendGreeksNA(msg);
                }
                return true;
            } else {
                return false;
            }
        }

        // Missing or under one day to expiry marks the contract stale, so later calls take the
        // stale branch above.
        if (mContract.hasData() && (!daysToExpiry().isPresent() || daysToExpiry().getAsInt() < 1) ) {
            mContract.setStale(true, "Symbol expired");
            msg.setStale(true, getStaleReason());
            if (isSnapshot(msg)) {
                if (!mGreeksData.isEmpty()) {
                    appendGreeks(msg);
                } else {
                    appendGreeksNA(msg);
                }
                return true;
            } else {
                return false;
            }
        }

        try {
            // A request error while fetching the other sources marks the contract stale and holds
            // back the message.
            handleOptContractUpdate(msg);
        } catch (RequestException e) {
            mContract.setStale(true, e.getMessage());
            msg.setStale(true, getStaleReason());
            logger.fine("Option " + mContract.getKey() + " staled: " + getStaleReason());
            return false;
        }

        // While any source still lacks data, snapshots carry blank Greeks and updates are held
        // back.
        if (!hasData()) {
            if (isSnapshot(msg)) {
                appendGreeksNA(msg);
                return true;
            }
            return false;
        }

        // Once the interval has passed a snapshot always gets Greeks: cached ones when calculate
        // sees no change, blanks when results are empty.
        if (isTimeToRecalculate() && isSnapshot(msg)) {
            GreeksParams newParams = new GreeksParams();
            newParams.add(ctData);

            try {
                getParams(newParams, msg);
            } catch (InvalidArgException ex) {
                logger.severe("FAILED to get Greeks params for ["+  getKey() +"]\nError Details:" + ex.getMessage());
                return false;
            }

            calculate(newParams, msg);

            if (mGreeksData.isEmpty()) {
                appendGreeksNA(msg);
            } else {
                appendGreeks(msg);
            }

            return true;
        }


        // Other messages compare freshly gathered inputs with the last ones before calculating.
        GreeksParams newParams = new GreeksParams();
        newParams.add(ctData);

        try {
            getParams(newParams, msg);
        } catch (InvalidArgException ex) {
            logger.severe("FAILED to get Greeks params for ["+  getKey() +"]\nError Details:" + ex.getMessage());
            return false;
        }

        // With unchanged inputs, snapshots still carry the cached Greeks and updates are dropped.
        if (newParams.equals(mParams)) {
            logger.fine("ContractData: No params updated, key: " + getKey());
            if (isSnapshot(msg)) {
                if (mGreeksData.isEmpty()) {
                    appendGreeksNA(msg);
                } else {
                    appendGreeks(msg);
                }
                return true;
            }
            return false;
        }

        // calculate returns false for unchanged results as well as failures; both are handled like
        // unchanged inputs.
        if (!calculate(newParams, msg)) {
            if (isSnapshot(msg)) {
                if (mGreeksData.isEmpty()) {
                    appendGreeksNA(msg);
                } else {
                    appendGreeks(msg);
                }
                return true;
            }
            return false;
        }

        logger.fine("ContractData: Greeks for " + getKey() + "\n" + mGreeksData);
        // Only changed Greeks reach this point and are added to the client's message.
        appendGreeks(msg);

        return true;
    }

    void onUpdate(UnderlierData data, RT_Message msg) {
        // Underlier changes are published as a separate non-aggregatable update under the
        // contract's tag, not in the source message, and only once the recalculation interval has
        // passed.
        if (!hasData() || isStale() || !isTimeToRecalculate()) { return; }

        GreeksParams newParams = new GreeksParams();
        newParams.add(data);

        try {
            getParams(newParams, msg);
        } catch (InvalidArgException ex) {
            logger.severe("FAILED to get Greeks params for ["+  getKey() +"]\nError Details:" + ex.getMessage());
            return;
        }

        if (newParams.equals(mParams)) {
            logger.fine("UnderlierData: No params updated, key: " + getKey());
            return;
        }

        // Failed or unchanged calculations and empty results publish nothing.
        if (!calculate(newParams, msg) || mGreeksData.isEmpty()) { return; }

        logger.fine("UnderlierData: Greeks for " + getKey() + "\n" + mGreeksData);
        RT_Message newMsg = new RT_Message(mContract.getTag());
        newMsg.setField(FIDS.MSG_TYPE, "U");
        newMsg.setAggregatable(false);
        appendGreeks(newMsg);
        mFilter.produceMsg(newMsg);
    }



    void onUpdate(RiskFreeRateIndicesData data, RT_Message msg) {
        // Stale indices are ignored; otherwise the risk free rate points are refreshed before
        // checking whether a recalculation is due.
        if (mRiskFreeRateIndices == null || mRiskFreeRateIndices.isStale()) {
            return;
        }

        try {
            handleRiskFreeIdxsUpdate(data);
        } catch (RequestException e) {
            // A rate request error marks the indices stale, which also makes the whole object
            // stale.
            mRiskFreeRateIndices.setStale(true, e.getMessage());
            logger.fine("RiskFreeRateIndices Data Source for " + mContract.getKey() + " staled. Reason:\n" + getStaleReason());
            return;
        }

        if (!hasData() || isStale() || !isTimeToRecalculate()) { return; }

        GreeksData oldGreeks = new GreeksData(mGreeksData);
        // No triggering data is added, so getParams fills every input from the proxies.
        GreeksParams newParams = new GreeksParams();

        try {
            getParams(newParams, msg);
        } catch (InvalidArgException ex) {
            logger.severe("FAILED to get Greeks params for ["+  getKey() +"]\nError Details:" + ex.getMessage());
            return;
        }

        if (newParams.equals(mParams)) {
            logger.fine("RiskFreeRateIndicesData: No params updated, key: " + getKey());
            return;
        }

        if (!calculate(newParams, msg) || mGreeksData.isEmpty()) { return; }


        // Matching results publish nothing.
        if (oldGreeks.equals(mGreeksData)) {
            logger.fine("RiskFreeRateIndicesData: Same Greeks, key: " + getKey());
            return;
        }

        logger.fine("RiskFreeRateIndicesData: Greeks for " + getKey() + "\n" + mGreeksData);
        RT_Message newMsg = new RT_Message(mContract.getTag());
        newMsg.setField(FIDS.MSG_TYPE, "U");
        newMsg.setAggregatable(false);
        appendGreeks(newMsg);
        mFilter.produceMsg(newMsg);

    }

    void onUpdate(RiskFreeRateData data, RT_Message msg) {
        // Handled like an underlier update: gated by data, staleness and interval, then published
        // as a separate update message.
        if (!hasData() || isStale() || !isTimeToRecalculate()) { return; }

        GreeksParams newParams = new GreeksParams();
        newParams.add(data);
        try {
            getParams(newParams, msg);
        } catch (InvalidArgException ex) {
            logger.severe("FAILED to get Greeks params for ["+  getKey() +"]\nError Details:" + ex.getMessage());
            return;
        }

        if (newParams.equals(mParams)) {
            logger.fine("RiskFreeRateData: Same Greeks, key: " + getKey());
            return;
        }

        if (!calculate(newParams, msg) || mGreeksData.isEmpty()) { return; }

        logger.fine("RiskFreeRateData: Greeks for " + getKey() + "\n" + mGreeksData);
        RT_Message newMsg = new RT_Message(mContract.getTag());
        newMsg.setField(FIDS.MSG_TYPE, "U");
        newMsg.setAggregatable(false);
        appendGreeks(newMsg);
        mFilter.produceMsg(newMsg);

    }


    void onUpdate(DividendData data, RT_Message msg) {
        // Same pattern for dividends: gated by data, staleness and interval, published as a
        // separate update.
        if (!hasData() || isStale() || !isTimeToRecalculate()) { return;}

        GreeksParams newParams = new GreeksParams();
        newParams.add(data);

        try {
            getParams(newParams, msg);
        } catch (InvalidArgException ex) {
            logger.severe("FAILED to get Greeks params for ["+  getKey() +"]\nError Details:" + ex.getMessage());
            return;
        }

        if (newParams.equals(mParams)) {
            logger.fine("DividendData: Same Greeks, key: " + getKey());
            return;
        }

        if (!calculate(newParams, msg) || mGreeksData.isEmpty()) { return; }

        logger.fine("DividendData: Greeks for " + getKey() + "\n" + mGreeksData);
        RT_Message newMsg = new RT_Message(mContract.getTag());
        newMsg.setField(FIDS.MSG_TYPE, "U");
        newMsg.setAggregatable(false);
        appendGreeks(newMsg);
        mFilter.produceMsg(newMsg);

    }

    void onUpdate(HistoricalVolatilityData data, RT_Message msg) {
        // Same pattern for historical volatility, whose new value feeds the fallback and the
        // blended rate.
        if (!hasData() || isStale() || !isTimeToRecalculate()) { return;}

        GreeksParams newParams = new GreeksParams();
        newParams.add(data);

        try {
            getParams(newParams, msg);
        } catch (InvalidArgException ex) {
            logger.severe("FAILED to get Greeks params for ["+  getKey() +"]\nError Details:" + ex.getMessage());
            return;
        }

        if (newParams.equals(mParams)) {
            logger.fine("HistoricalVolatilityData: Same Greeks, key: " + getKey());
            return;
        }

        if (!calculate(newParams, msg) || mGreeksData.isEmpty()) { return; }

        logger.fine("HistoricalVolatilityData: Greeks for " + getKey() + "\n" + mGreeksData);
        RT_Message newMsg = new RT_Message(mContract.getTag());
        newMsg.setField(FIDS.MSG_TYPE, "U");
        newMsg.setAggregatable(false);
        appendGreeks(newMsg);
        mFilter.produceMsg(newMsg);

    }

    void onUpdate(DividendPeriodsData data, RT_Message msg) {
        // Same pattern for dividend periods, whose days drive the dividend adjustment.
        if (!hasData() || isStale() || !isTimeToRecalculate()) { return;}

        GreeksParams newParams = new GreeksParams();
        newParams.add(data);

        try {
            getParams(newParams, msg);
        } catch (InvalidArgException ex) {
            logger.severe("FAILED to get Greeks params for ["+  getKey() +"]\nError Details:" + ex.getMessage());
            return;
        }

        // Dividend days after expiry are dropped before the comparison with the last inputs.
        for (int i = newParams.mDivDays.size() - 1; i >= 0; i--) {
            if (newParams.mDivDays.get(i)>mContract.getExpirationDaysTo()) {
                newParams.mDivDays.remove(i);
            }
        }

        if (newParams.equals(mParams)) {
            logger.fine("DividendPeriodsData: Same Greeks, key: " + getKey());
            return;
        }

        if (!calculate(newParams, msg) || mGreeksData.isEmpty()) { return; }

        logger.fine("DividendPeriodsData: Greeks for " + getKey() + "\n" + mGreeksData);
        RT_Message newMsg = new RT_Message(mContract.getTag());
        newMsg.setField(FIDS.MSG_TYPE, "U");
        newMsg.setAggregatable(false);
        appendGreeks(newMsg);
        mFilter.produceMsg(newMsg);

    }

    void onStaleUpdate(DividendPeriodsProxy dividendPeriodsProxy) {
        // Stale changes are ignored until a contract is set, because the outgoing message takes
        // the contract's tag.
        if (mContract == null) { return; }
        produceStaleUpdate(dividendPeriodsProxy.isStale());
    }

    void onStaleUpdate(UnderlierProxy underlierProxy) {
        if (mContract == null) {return;}
        produceStaleUpdate(underlierProxy.isStale());
    }

    void onStaleUpdate(HistoricalVolatilityProxy historicalVolatilityProxy) {
        if (mContract == null) {return;}
        produceStaleUpdate(historicalVolatilityProxy.isStale());
    }

    void onStaleUpdate(RiskFreeRateProxy riskFreeRateProxy) {
        if (mContract == null) {return;}
        produceStaleUpdate(riskFreeRateProxy.isStale());
    }

    void onStaleUpdate(RiskFreeRateIndicesProxy riskFreeRateIndicesProxy) {
        if (mContract == null) {return;}
        produceStaleUpdate(riskFreeRateIndicesProxy.isStale());
    }

    void produceStaleUpdate(boolean srcStale) {
        // Builds a complete, non-aggregatable update with the contract's tag and no Greek fields.
        RT_Message msg  = new RT_Message(mContract.getTag());
        msg.setField(FIDS.MSG_TYPE, "U");
        msg.setAggregatable(false);
        msg.setComplete(true);

        // When the source recovered, the message goes out only if no other source is still stale;
        // an underlier recovering while dividends stay stale sends nothing.
        if (!srcStale) {
            if (!isStale()) {
                mFilter.produceMsg(msg);
                logger.info("Out of STALE: " + getKey() + ", srv tag: " + msg.getTag());
            }
        } else {
            // When the source went stale, the message carries the combined stale flag and the
            // reason for every stale source.
            msg.setStale(isStale(), getStaleReason());
            mFilter.produceMsg(msg);
            logger.info("In STALE: " + getKey() + ", srv tag: " + msg.getTag());
        }
    }

    void appendGreeks(RT_Message msg) {
        // Each field is rendered by stringValueFor from its optional result; the field set matches
        // appendGreeksNA.
        msg.setField(FIDS.DELTA, OptionsHelper.stringValueFor(mGreeksData.mDelta));
        msg.setField(FIDS.GAMMA, OptionsHelper.stringValueFor(mGreeksData.mGamma));
        msg.setField(FIDS.VEGA, OptionsHelper.stringValueFor(mGreeksData.mVega));
        msg.setField(FIDS.THETA, OptionsHelper.stringValueFor(mGreeksData.mTheta));
        msg.setField(FIDS.RHO, OptionsHelper.stringValueFor(mGreeksData.mRho));

        msg.setField(FIDS.IMPL_VOL, OptionsHelper.stringValueFor(mGreeksData.mImpliedVolatility));
        msg.setField(FIDS.IMPL_VOL_ASK, OptionsHelper.stringValueFor(mGreeksData.mImpliedVolatilityAsk));
        msg.setField(FIDS.IMPL_VOL_BID, OptionsHelper.stringValueFor(mGreeksData.mImpliedVolatilityBid));
        msg.setField(FIDS.IMPL_VOL_CALC_RATE, OptionsHelper.stringValueFor(mGreeksData.mCalcImpliedVolatilityRate));
        msg.setField(FIDS.THEO_VALUE, OptionsHelper.stringValueFor(mGreeksData.mTheoreticalValue));
    }

    void handleOptContractUpdate(RT_Message msg) throws RequestException {
        // Requests missing sources in a fixed order; a failed request returns at once, leaving
        // later sources unrequested until the next contract update, and hasData stays false
        // meanwhile.
        if (mContract == null) {return;}

        String msgKey = msg.getKey();
        // Until the contract has data, its key follows the key of the incoming message.
        if(!mContract.hasData() && !mContract.getKey().equals(msgKey)) {
            mContract.setKey(msgKey);
        }

        // Checked only when assertions are enabled.
        assert (!mContract.getUnderlyingSecurity().isEmpty());
        if (mUnderlier == null) {
            // The underlier uses the client's service and delay flag; the other sources use the
            // fixed service names.
            mUnderlier = mFilter.requestUnderlier(mContract.getUnderlyingSecurity(), isDelay(), this, mSvcName);
            if (mUnderlier == null) {
                logger.severe("Fail to request underlier, key: " + mContract.getUnderlyingSecurity() + ", svc: " + mSvcName);
                return;
            }
            logger.fine("Requested underliyer, key: " + mUnderlier.getKey() + ", delayed: " + isDelay());
        }

        if (mDivPeriods == null) {
            OptionalInt ds = daysToExpiry();
            // Dividend periods need positive days to expiry; otherwise the request waits for a
            // later update.
            if (ds.isPresent() && ds.getAsInt() > 0) {
                mDivPeriods = mFilter.requestDividendPeriods(mContract.getUnderlyingSecurity(), ds.getAsInt(), this, FDP_SVC_NAME);
                if (mDivPeriods == null) {
                    logger.severe("Fail to request Div Adjustment, key: " + mContract.getUnderlyingSecurity() + ", svc: " + FDP_SVC_NAME);
                    return;
                }
                logger.fine("Requested dividend adjustment, key: " + mDivPeriods.getKey() + ", sym: " + mDivPeriods.getSymbol() + ", days: " + mDivPeriods.getDays() + ", delayed: " + isDelay());
            }
        }

        if (mDividends == null) {
            mDividends = mFilter.requestDividends(mContract.getUnderlyingSecurity(), this, FUND_SVC_NAME);
            if (mDividends == null) {
                logger.severe("Fail to request Dividends, key: " + mContract.getUnderlyingSecurity() + ", svc: " + (FUND_SVC_NAME));
                return;
            }
        }
        logger.fine("Requested dividends, key: " + mDividends.getKey() + ", svc: " + FUND_SVC_NAME);

        if (mHistoricalVolatility == null) {
            mHistoricalVolatility = mFilter.requestHistoricalVolatility(
                    mContract.getUnderlyingSecurity(),
                    HistoricalVolatilityDataSource.DEF_START_DATE,
                    HistoricalVolatilityDataSource.DEF_END_DATE,
                    HistoricalVolatilityDataSource.DEF_FREQ,
                    this,
                    FDP_SVC_NAME
            );
            if (mHistoricalVolatility == null) {
                logger.severe("Fail to request Historical volatility, key: " + mContract.getUnderlyingSecurity() + ", svc: " + FDP_SVC_NAME);
                return;
            }
        }
        logger.fine("Requested historical volatility, key: " + mHistoricalVolatility.getKey() + ", sym: "+ mHistoricalVolatility.getSymbol()+ ", delayed: " + isDelay());

        if (mRiskFreeRateIndices == null) {
            mRiskFreeRateIndices = mFilter.requestIndices(mContract.getUnderlyingSecurity(), this, FDP_SVC_NAME);
            if (mRiskFreeRateIndices == null) {
                logger.fine("Fail to request risk free indices, underlier: "
                        + mContract.getUnderlyingSecurity()
                        + ", key: "
                        +mContract.getKey()
                        + ", svc: "
                        + FDP_SVC_NAME);
                return;
            }
        }
        logger.fine("Requested risk free rate indices, key: " + mRiskFreeRateIndices.getKey()+ ", days to expiry: " + mRiskFreeRateIndices.getDaysToExpiry() + ", underlier: " +  mRiskFreeRateIndices.getUnderlier() + ", delayed: " + isDelay());

        // Rate points can be chosen only once the indices have data.
        if (mRiskFreeRateIndices.hasData()) {
            //keep the indices' days to expiry in line with the contract
            int oldDays = mRiskFreeRateIndices.getDaysToExpiry();
            // oldDays keeps the value from before this update so the re-request check below can
            // see a change.
            if (oldDays != mContract.getExpirationDaysTo()) {
                mRiskFreeRateIndices.setDaysToExpiry(mContract.getExpirationDaysTo());
            }

            RiskFreeRateIndicesData idxData = new RiskFreeRateIndicesData();
            mRiskFreeRateIndices.getData(idxData, msg);
            // The first time, the rates are requested; later they are re-requested only when the
            // days changed and either index name differs, a missing high point comparing as "".
            if (mRiskFreeRates.first() == null) {
                requestRiskFreeRates(idxData);
            } else if (oldDays != mContract.getExpirationDaysTo()) {
                //re-request the rates if the indices changed
                if (!idxData.mLow.getIndex().equals(mRiskFreeRates.first().getKey()) ||
                    !idxData.mHigh.getIndex().equals(mRiskFreeRates.second() != null ? mRiskFreeRates.second().getKey() : "") ) {
                    requestRiskFreeRates(idxData);
                }
            }

            if (mRiskFreeRates.first() == null) {
                // The low rate can still be null when the indices name no low index or its request
                // failed; the warning is throttled per key.
                String logMsg = "Empty 'low' risk free rate idx for: " + getKey() +
                        ", idxs key: " + mRiskFreeRateIndices.getKey() +
                        ", idxs days: " + mRiskFreeRateIndices.getDaysToExpiry() +
                        ", idxs clnt tag: " + mRiskFreeRateIndices.getTag() +
                        ", has to be: " + idxData.mLow.getIndex() + "/" + idxData.mLow.getDays();
                LoggingHelper.logWarnPeriodic(logger, LoggingHelper.LOG_INTERVAL_DEFAULT, getKey(), logMsg);
            }

        }

        //re-request dividend periods when the contract's days to expiry changed
        if (mDivPeriods != null && mDivPeriods.isSubscribed() &&
            mDivPeriods.getDays() != mContract.getExpirationDaysTo()) {
            // Dividend periods are cancelled and requested again whenever their days differ from
            // the contract's.
            mDivPeriods.cancel();
            mDivPeriods = null;
            mDivPeriods = mFilter.requestDividendPeriods(mContract.getUnderlyingSecurity(), mContract.getExpirationDaysTo(), this, FDP_SVC_NAME);
            if (mDivPeriods == null) {
                logger.severe("Fail to re-request Div Adjustment, key: " + mContract.getUnderlyingSecurity() + ", svc: " + FDP_SVC_NAME);
                return;
            }
        }
    }

    void handleRiskFreeIdxsUpdate(RiskFreeRateIndicesData data) throws RequestException {
        // Negative days to expiry on the indices skip the rate request.
        if (mRiskFreeRateIndices == null || mRiskFreeRateIndices.getDaysToExpiry() < 0) { return; }

        requestRiskFreeRates(data);
    }

    void requestRiskFreeRates(RiskFreeRateIndicesData data) throws RequestException {
        // An empty low index leaves both current rate points untouched.
        if (data.mLow.getIndex().isEmpty()) {
            //no "low" point for interpolation (no rate calculation)
        } else {
            // The low point is replaced only when its index name changed; the old proxy is
            // cancelled first.
            if ((mRiskFreeRates.first() == null) ||
                (!data.mLow.getIndex().equals(mRiskFreeRates.first().getKey()))
            ) {
                if (mRiskFreeRates.first() != null) {
                    mRiskFreeRates.first().cancel();
                    mRiskFreeRates.setFirst(null);
                }

                mRiskFreeRates.setFirst(mFilter.requestRiskFreeRate(data.mLow.getIndex(), data.mLow.getDays(), this, mSvcName));
                if (mRiskFreeRates.first() == null) {
                    logger.severe("Fail to request 'low' Risk free rate: " + data.mLow.getIndex());
                    // A failed low request returns before the high point is looked at.
                    return;
                }

                logger.fine("Requested risk free rate 'low', key: " + mRiskFreeRates.first().getKey() + ", rate days: " + mRiskFreeRates.first().getDays() );
            }

            // The high point follows the same rule, but only when a high index is named.
            if (!data.mHigh.getIndex().isEmpty() &&
                (mRiskFreeRates.second() == null ||
                 !data.mHigh.getIndex().equals(mRiskFreeRates.second().getKey()))
            ) {
                if (mRiskFreeRates.second() != null) {
                    mRiskFreeRates.second().cancel();
                    mRiskFreeRates.setSecond(null);
                }

                mRiskFreeRates.setSecond(mFilter.requestRiskFreeRate(data.mHigh.getIndex(), data.mHigh.getDays(), this, mSvcName));
                if (mRiskFreeRates.second() == null) {
                    logger.severe("Fail to request 'high' Risk free rate: " + data.mHigh.getIndex());
                    return;
                }

                logger.fine("Requested risk free rate 'high', key: " + mRiskFreeRates.second().getKey() + ", rate days: " + mRiskFreeRates.second().getDays());
            }


            // With no high index named, the current high point is dropped so interestRate uses the
            // low rate alone.
            if (data.mHigh.getIndex().isEmpty() && mRiskFreeRates.second() != null) {
                mRiskFreeRates.second().cancel();
                mRiskFreeRates.setSecond(null);
            }

        }

        assert mRiskFreeRates.first() != null && mRiskFreeRates.first().getTag() > 0 && !mRiskFreeRates.first().getKey().isEmpty();
    }
}
