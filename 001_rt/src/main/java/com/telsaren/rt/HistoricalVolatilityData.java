package com.telsaren.rt;

import java.util.OptionalDouble;
import java.util.logging.Logger;

/* Historical volatility data
 *
 * If data is not present in a cache message, the value will not be applied,
 * thus retaining the previous value for update. There is no capability for
 * data that can be set to nil/NULL.
 *
 * */
class HistoricalVolatilityData implements OptGreeksData {
    OptionalDouble mVolatility = OptionalDouble.empty();  // VOLATILITY
    private Logger logger = Logger.getLogger("com.telsaren.rt");

    HistoricalVolatilityData() {
    }

    /**
     * Builds the data from the cached message merged with the update.
     */
    HistoricalVolatilityData( RT_Message cachedMsg, RT_Message msg ) {
        apply(cachedMsg, msg);
    }

    @Override
    public void apply( RT_Message cachedMsg, RT_Message msg ) {
        // msg is null when getData reads the cached record alone
        String key = (msg != null ? msg : cachedMsg).getKey();
        try {
            // A missing or empty field keeps the previous volatility, which matches the rule in
            // the class comment.
            String fld = RT_Filter.getField(cachedMsg, msg, FIDS.HIST_VOLATILITY);

            if (fld != null && !fld.isEmpty()) {
                mVolatility = OptionalDouble.of(Double.parseDouble(fld));
            }
        } catch (NumberFormatException e) {
            String logMsg ="Failed to apply rec to historical volatility data for key:"
                     + key
                     + "rec: " + cachedMsg
                     + "msg: " + msg
                     + "ERROR: " + e.getMessage();
            // Only log periodically on failure
            LoggingHelper.logWarnPeriodic(logger,
                    LoggingHelper.LOG_INTERVAL_DEFAULT,
                    key,
                    logMsg);
        }
    }
}
