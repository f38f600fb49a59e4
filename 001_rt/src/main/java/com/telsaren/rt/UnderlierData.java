/*
 * Collects underlier prices, currency and security type from a cached record merged with an
 * optional update message. apply reads each field through RT_Filter.getField and overwrites a
 * value only when that field is present and non-blank. So an object reused through getData keeps
 * its earlier values for absent fields.
 */
package com.telsaren.rt;

import java.util.OptionalDouble;
import java.util.logging.Logger;

class UnderlierData implements OptGreeksData
{
	class SECURITY_TYPE
	{
		static final int SECURITY_UNKNOWN=-1;
		static final int SECURITY_INDEX=0;
		static final int SECURITY_EQUITY=1;
	}
	/**
	 * Stays SECURITY_UNKNOWN until a SECURITY_TYPE field is applied.
	 */
	int mSecurityType = SECURITY_TYPE.SECURITY_UNKNOWN;
	String mPriceCurrency = "";
	java.util.OptionalDouble	/** msg field 300 */
							mLastPrice = OptionalDouble.empty(),
							/** msg field 500 */
							mMidPrice = OptionalDouble.empty(),
							/** msg field 100 */
							mBidPrice = OptionalDouble.empty(),
							/** msg field 200 */
							mAskPrice = OptionalDouble.empty();
	private java.util.logging.Logger logger = Logger.getLogger("com.telsaren.rt.optgreeks");

	UnderlierData() {}
	UnderlierData(RT_Message cachedMsg, RT_Message msg)
	{
		apply(cachedMsg, msg);
	}
	/** {@inheritDoc} */
	@Override
	public void apply(RT_Message cachedMsg, RT_Message msg)
	{
		// msg is null when getData reads the cached record alone
		String key = (msg != null ? msg : cachedMsg).getKey();
		// One parse failure stops the remaining fields; for example, if BID_1 fails, the ask price
		// is already set but last, mid, currency and type keep their previous values.
		try
		{
			String fld = RT_Filter.getField(cachedMsg, msg, FIDS.ASK_1);
			if(fld != null && !fld.isEmpty())
				mAskPrice = OptionalDouble.of(Double.parseDouble(fld));

			fld = RT_Filter.getField(cachedMsg, msg, FIDS.BID_1);
			if(fld != null && !fld.isEmpty())
				mBidPrice = OptionalDouble.of(Double.parseDouble(fld));

			fld = RT_Filter.getField(cachedMsg, msg, FIDS.LAST_1);
			if(fld != null && !fld.isEmpty())
				mLastPrice = OptionalDouble.of(Double.parseDouble(fld));

			fld = RT_Filter.getField(cachedMsg, msg, FIDS.MID_1);
			if(fld != null && !fld.isEmpty())
				mMidPrice = OptionalDouble.of(Double.parseDouble(fld));

			fld = RT_Filter.getField(cachedMsg, msg, FIDS.PRICE_CURRENCY);
			// The currency is upper-cased, so "usd" is stored as "USD".
			if(fld != null && !fld.isEmpty()) mPriceCurrency = fld.toUpperCase();

			fld = RT_Filter.getField(cachedMsg, msg, FIDS.SECURITY_TYPE);
			if(fld != null && !fld.isEmpty())
			{
				int secType = Integer.parseInt(fld);
				// Codes 5 and 8 map to index; 1, 43 and every other code map to equity, so 7
				// becomes equity.
				switch (secType)
				{
					case 1:
					case 43:
					{
						mSecurityType = SECURITY_TYPE.SECURITY_EQUITY;
						break;
					}
					case 5:
					case 8:
					{
						mSecurityType = SECURITY_TYPE.SECURITY_INDEX;
						break;
					}
					default://all others are equity
					{
						mSecurityType = SECURITY_TYPE.SECURITY_EQUITY;
						break;
					}
				}//switch
			}
		}
		catch (NumberFormatException e)
		{
			String logMsg = new StringBuilder(256).append("Failed to apply rec to Underlier data for key:")
					.append(key).append(" rec: ").append(cachedMsg).append("msg: ")
					.append(msg).append("ERROR: ").append(e.getMessage()).toString();
			LoggingHelper.logWarnPeriodic(logger, LoggingHelper.LOG_INTERVAL_DEFAULT, key, logMsg);
		}
	}
}
