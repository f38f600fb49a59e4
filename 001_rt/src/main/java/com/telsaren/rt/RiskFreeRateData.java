/*
 * Holds one risk free rate parsed from the LAST_1 field, read through RT_Filter.getField from a
 * cached record merged with an optional update message. The data source builds one per update in
 * handleUpdate, or fills a caller's object in getData. An empty OptionalDouble marks a missing or
 * blank field, and problems are logged periodically per key.
 */
package com.telsaren.rt;

import java.util.OptionalDouble;
import java.util.logging.Logger;

class RiskFreeRateData implements OptGreeksData
{
	/** msg field 300 risk free rate. */
	private java.util.OptionalDouble mRate = OptionalDouble.empty();
	private java.util.logging.Logger logger = Logger.getLogger("com.telsaren.rt");

	RiskFreeRateData() {}
	RiskFreeRateData(RT_Message cachedMsg, RT_Message msg)
	{
		apply(cachedMsg, msg);
	}
	java.util.OptionalDouble getRate()
	{
		return mRate;
	}
	/** {@inheritDoc} */
	@Override
	public void apply(RT_Message cachedMsg, RT_Message msg)
	{
		// msg is null when getData reads the cached record alone
		String key = (msg != null ? msg : cachedMsg).getKey();
		String fld = RT_Filter.getField(cachedMsg, msg, FIDS.LAST_1);
		// A missing or blank field clears any earlier rate, so a reused object never keeps an old
		// value here.
		if(fld == null || fld.isEmpty())
		{
			mRate = OptionalDouble.empty();
			String logMsg = new StringBuilder(256).append("No LAST_1 field in the Cached Message, key: ")
					.append(key).append(", rec:\n").append(cachedMsg).append("msg:\n").append(msg).toString();
			LoggingHelper.logWarnPeriodic(logger, LoggingHelper.LOG_INTERVAL_DEFAULT, key, logMsg);
			return;
		}
		try
		{
			// On a NumberFormatException mRate keeps whatever value it held before, unlike the
			// blank-field case.
			mRate = OptionalDouble.of(Double.parseDouble(fld));
		}
		catch (NumberFormatException e)
		{
			String logMsg = new StringBuilder(256).append("Failed to apply rec to risk ")
					.append("free rate data for key:").append(key)
					.append("rec: ").append(cachedMsg).append("msg: ").append(msg)
					.append("ERROR: ").append(e.getMessage()).toString();
			LoggingHelper.logWarnPeriodic(logger, LoggingHelper.LOG_INTERVAL_DEFAULT, key, logMsg);
		}
	}
}
