/*
 * Turns the DIV_ADJUST table in a real-time record into a list of non-negative dividend day values
 * for the greeks code. DividendPeriodsDataSource builds one on each update and in getData, passing
 * the cached record and the new message to apply. apply reads every field through
 * RT_Filter.getField and replaces mDivDays only after the whole table has been read.
 */
package com.telsaren.rt;

import java.util.ArrayList;
import java.util.logging.Logger;

class DividendPeriodsData implements OptGreeksData
{
    /**
     * apply replaces this list as a whole; only clearDivDays empties it in place.
     */
    ArrayList<Double> mDivDays;
    private Logger logger = Logger.getLogger("com.telsaren.rt");

    DividendPeriodsData() {
        mDivDays = new ArrayList<Double>();
    }

    DividendPeriodsData(RT_Message cachedMsg, RT_Message msg) {
        this();
        apply(cachedMsg, msg);
    }

    void clearDivDays() {
        mDivDays.clear();
    }


    @Override
    public void apply(RT_Message cachedMsg, RT_Message msg) {
        // msg is null when getData reads the cached record alone
        String key = (msg != null ? msg : cachedMsg).getKey();
        try {
            String fld = RT_Filter.getField(cachedMsg, msg, FIDS.TBL_NAME);

            // A missing or different table name returns at once and keeps the previous mDivDays.
            if(fld == null || !fld.equals("DIV_ADJUST")) {
                logger.warning("No DIV_ADJUST table in the record, key: " + key +
                ", Cached msg:\n" + cachedMsg +
                ", Msg:\n" + msg);

                return;
            }

            fld = RT_Filter.getField(cachedMsg, msg, FIDS.TBL_TOTAL_ROWS);
            // A missing or empty row count is taken as zero. A non-numeric one throws and lands in
            // the catch below.
            int totalRows = fld != null && !fld.isEmpty() ? Integer.parseInt(fld) : 0;

            if(totalRows < 1) {
                String logMsg = "No rows int the table DIV_ADJUST, key: " + key +
                    ", Cached msg:\n" + cachedMsg +
                    ", Msg:\n" + msg;

                LoggingHelper.logWarnPeriodic(logger, LoggingHelper.LOG_INTERVAL_DEFAULT, key, logMsg);
                return;
            }

            ArrayList<Double> divDays = new ArrayList<Double>();
            boolean badData;
            short fid;
            int i;

            // row values start at fid 3121, one fid per row
            for(i = 0, fid = FIDS.TBL_ROW_1; i < totalRows; ++i, ++fid) {
                fld = RT_Filter.getField(cachedMsg, msg, fid);
                badData = fld == null || fld.isEmpty();

                if(!badData) {
                    double val = Double.parseDouble(fld);
                    // Zero is kept; only negative values count as bad.
                    if(val < 0) {
                        badData = true;
                    } else {
                        divDays.add(val);
                    }
                }

                if(badData) {
                    String logMsg = "Empty/non-positive row [" + fid + "] in the table DIV_ADJUST, key: " + key +
                        ", val: " + fld +
                        ", i = " + i + ", totalRows = " + totalRows +
                        ", Cached msg:\n" + cachedMsg +
                        ", Msg:\n" + msg;

                    LoggingHelper.logWarnPeriodic(logger, LoggingHelper.LOG_INTERVAL_DEFAULT, key, logMsg);
                }
            }

            mDivDays = divDays;
        } catch (NumberFormatException e) {
            // A row or count that fails to parse abandons the whole table and leaves mDivDays as
            // it was.
            String logMsg = "Failed to apply rec to dividend periods data for key:" + key + "rec: " + cachedMsg +
                "msg: " + msg + "ERROR: " + e.getMessage();

            LoggingHelper.logWarnPeriodic(logger, LoggingHelper.LOG_INTERVAL_DEFAULT, key, logMsg);
        }
    }

}
