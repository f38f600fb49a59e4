/*
 * Holds the dividend amount and dividend yield of one instrument as optional doubles. Each is
 * filled from the cached record and an update message through RT_Filter.getField.
 */
package com.telsaren.rt;

import java.util.OptionalDouble;
import java.util.logging.Logger;

class DividendData implements OptGreeksData
{
    /**
     * Empty until a value for the field has been parsed; a later message without the field keeps
     * the earlier value.
     */
    OptionalDouble mDividend;
    OptionalDouble mDivYield;

    DividendData()
    {
        mDividend = OptionalDouble.empty();
        mDivYield = OptionalDouble.empty();
    }

    DividendData(RT_Message cachedMsg, RT_Message msg)
    {
        mDividend = OptionalDouble.empty();
        mDivYield = OptionalDouble.empty();
        apply(cachedMsg, msg);
    }

    @Override
    public void apply(RT_Message cachedMsg, RT_Message msg)
    {
        // msg is null when getData reads the cached record alone
        String key = (msg != null ? msg : cachedMsg).getKey();
        try
        {
            // dividend amount field
            String fld = RT_Filter.getField(cachedMsg, msg, FIDS.DIVIDEND);
            // An absent or empty field leaves the current value unchanged, not cleared.
            if (null != fld && !fld.isEmpty())
            {
                mDividend = OptionalDouble.of(Double.parseDouble(fld));
            }

            // dividend yield field
            fld = RT_Filter.getField(cachedMsg,  msg, FIDS.DIVIDEND_YIELD);
            // If the dividend parses but the yield does not, the new dividend is kept and only the
            // yield keeps its old value.
            if (null != fld && !fld.isEmpty())
            {
                mDivYield = OptionalDouble.of(Double.parseDouble(fld));
            }
        }
        catch (NumberFormatException e)
        {
            String logMsg = "Failed to apply rec to dividend data for key:" + key  +
                            "rec: " + cachedMsg +
                            "msg: " + msg + "ERROR: " + e.getMessage();
            // The warning is throttled per key, at the default logging interval.
            LoggingHelper.logWarnPeriodic(logger , LoggingHelper.LOG_INTERVAL_DEFAULT, key, logMsg);
        }
    }

    private Logger logger = Logger.getLogger("com.telsaren.rt");
}
