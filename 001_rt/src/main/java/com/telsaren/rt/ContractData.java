/*
 * Holds the contract inputs for an option's greek calculation, parsed from a cached record and an
 * optional update message through RT_Filter.getField. Each field starts empty, or INVALID_RULE for
 * the method. apply overwrites a field only when its value is present and non-empty, so repeated
 * calls add to what earlier records set. A missing PUT_CALL throws ReadDataException. A number
 * that fails to parse logs a periodic warning and skips the remaining fields.
 */
package com.telsaren.rt;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.logging.Logger;

/**
 * Contract Data object. Contains contract specific input values used to calculate an option's greek value
 * Details will be done through data loaded from contract records received from the feed.
 */
class ContractData implements OptGreeksData
{
	/**
	 * These constants are the values mCalcMethod is compared with. It stays INVALID_RULE until a
	 * price rule field is parsed.
	 */
	class PRICE_RULE
	{		
		public static final int INVALID_RULE = -1;
		public static final int US_RULE = 1;
		public static final int INTERNATIONAL_RULE = 2;
	}
	
	private Logger logger = Logger.getLogger("com.telsaren.rt.optgreeks");  //$NON-NLS-1$
	/**
	 * The parsed integer is stored as is and is not checked against the PRICE_RULE constants.
	 */
	int mCalcMethod              = PRICE_RULE.INVALID_RULE;
	String mPriceCurrency        = "";
	Optional<Boolean> mIsPut     = Optional.empty();
	OptionalInt mCalcDaysToExp   = OptionalInt.empty();
	OptionalDouble mLastPrice    = OptionalDouble.empty();
	OptionalDouble mStrikePrice  = OptionalDouble.empty();
	OptionalDouble mAskPrice     = OptionalDouble.empty();
	OptionalDouble mBidPrice     = OptionalDouble.empty();
	OptionalDouble mSettlementPrice         = OptionalDouble.empty();
	OptionalInt mSettlementIndicator        = OptionalInt.empty();

	ContractData() {};

	ContractData(final RT_Message cachedMsg, final RT_Message msg) throws ReadDataException
	{
		apply(cachedMsg,msg);
	}



	@SuppressWarnings({"null","nls"})
	@Override
	public void apply(final RT_Message cachedMsg, final RT_Message msg) throws ReadDataException
	{
        // msg is null when getData reads the cached record alone
        String key = (msg != null ? msg : cachedMsg).getKey();
        String fld;

		// Only NumberFormatException is caught here, and it ends parsing at the bad field. For
		// example, a bad ASK_1 keeps any newly parsed calc method and settlement values, but bid,
		// put/call, strike, expiry, last and currency stay unchanged.
		try {

            // calculation method
            fld = RT_Filter.getField(cachedMsg, msg, FIDS.ANALYTIC_PRICE_RULE);
            if (fld!=null && !fld.isEmpty())
            {
                mCalcMethod = Integer.parseInt(fld);
            }

            fld = RT_Filter.getField(cachedMsg, msg, FIDS.SETTLEMENT_INDICATOR);
            if (fld!=null && !fld.isEmpty())
            {
                mSettlementIndicator = OptionalInt.of(Integer.parseInt(fld));
            }

            fld = RT_Filter.getField(cachedMsg, msg, FIDS.SETTLE);
           if (fld!=null && !fld.isEmpty())
            {
                mSettlementPrice = OptionalDouble.of(Double.parseDouble(fld));
            }

            fld = RT_Filter.getField(cachedMsg, msg, FIDS.ASK_1);
            if (fld!=null && !fld.isEmpty())
			{
				mAskPrice = OptionalDouble.of(Double.parseDouble(fld));
			}

			fld = RT_Filter.getField(cachedMsg, msg, FIDS.BID_1);
			if (fld!=null && !fld.isEmpty())
			{
				mBidPrice = OptionalDouble.of(Double.parseDouble(fld));
			}

			//If no put/call is set we can't use this contract
			fld = RT_Filter.getField(cachedMsg, msg, FIDS.PUT_CALL);
			// By this point the calc method, settlement and ask/bid values are already applied, so
			// the object is left partly updated when this throws.
			if(fld==null || fld.isEmpty())
			{
				throw new ReadDataException("ContractTerms [" + key + "]. Option doesn't have PUT_CALL field");
			}
			// Any value other than exactly "P", such as "C" or "p", marks the contract as a call.
			mIsPut = Optional.of(fld.equals("P")); //this only gets updated if the put_call field is present


			fld = RT_Filter.getField(cachedMsg, msg, FIDS.STRIKE_PRICE);
			if(fld!=null && !fld.isEmpty())
			{
				mStrikePrice = OptionalDouble.of(Double.parseDouble(fld));
			}

			fld = RT_Filter.getField(cachedMsg, msg, FIDS.EXPIRATION_DAYS_TO);
			if(fld!=null && !fld.isEmpty())
			{
				mCalcDaysToExp = OptionalInt.of(Integer.parseInt(fld));
			}
			fld = RT_Filter.getField(cachedMsg, msg, FIDS.LAST_1);
			if(fld!=null && !fld.isEmpty())
			{
				mLastPrice = OptionalDouble.of(Double.parseDouble(fld));
			}

            // price currency
            fld = RT_Filter.getField(cachedMsg, msg, FIDS.PRICE_CURRENCY);
            if (fld!=null && !fld.isEmpty())
            {
                // The currency is stored upper-cased, so "usd" becomes "USD".
                mPriceCurrency = fld.toUpperCase();
            }

		}
		catch (NumberFormatException e)
		{
			// The exception is not rethrown, so apply returns normally after logging. The log call
			// gets the contract key and the default interval.
			final String logMsg = "Failed to apply rec to Contract data for key:" + key + "rec: " + cachedMsg +"msg: " + msg +  "ERROR: " + e.getMessage(); //$NON-NLS-1$
			LoggingHelper.logWarnPeriodic(logger, LoggingHelper.LOG_INTERVAL_DEFAULT, key, logMsg);
		}
	}

}
