package com.telsaren.rt;

import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class to log
 */
public class LoggingHelper {

    private static class LogStats
    {
        private Instant lastLogged;

        private int triggerCount;

        public LogStats()
        {
            // Instant.MIN means never logged, so the first call always logs.
            lastLogged = Instant.MIN;
            triggerCount = 0;
        }

        /**
         * 
         * @return Instant, last logged time
         */
        private Instant getLastLogged() {
            return lastLogged;
        }

        /**
         * @param Instant, last logged time
         */
        private void setLastLogged(Instant lastLogged) {
            this.lastLogged = lastLogged;
        }

        /**
         * 
         * @return Integer, the count of how many times this has been triggered
         */
        private int getTriggerCount() {
            return triggerCount;
        }

        /**
         * @param Integer, set the count of how many times this has been triggered (used for reset).
         */
        private void setTriggerCount(int triggerCount) {
            // Negative counts are ignored, and the count keeps its previous value.
            if (triggerCount >= 0)
                this.triggerCount = triggerCount;
        }
    }

    /**
     * The whole process shares one map, keyed by the calling class, line and key, and entries are
     * never removed.
     */
    private static ConcurrentHashMap<String, LogStats> logStatsMap = new ConcurrentHashMap<String, LogStats>();

    // default limits for recording
    public static long LOG_INTERVAL_MINUTE = 1000*60;
    /**
     * Ten minutes, in milliseconds: 10 * 60000 = 600000.
     */
    public static long LOG_INTERVAL_DEFAULT = 10 * LOG_INTERVAL_MINUTE;
    public static long LOG_INTERVAL_HOUR = 60 * LOG_INTERVAL_MINUTE;
    public static long LOG_INTERVAL_DAILY = 24 * LOG_INTERVAL_HOUR;

    /**
     * reset the log time and count, assumes logged it now (helps with case where thre is overlap in logging)
     * @param LogStats to reset
     */
    private static void reset(LogStats logStat) {
        if (logStat != null) {
            // Resetting records now as the last log time, so the next interval is counted from
            // this log.
            logStat.setLastLogged(Instant.now());
            logStat.setTriggerCount(0);
        }
    }

    /**
     * Check the log stat value and determine if we should log again.  If null, or interval is negative
     * we will return false.  Otherwise, if we have passed the desired amount of time in this logStat
     * we will allow the logging
     * @param LogStats to check
     */
    private static Boolean isTimeToRecord(LogStats logStat, long interval) {
        if (logStat != null && interval >= 0) {
            // Instant.MIN is checked first because toEpochMilli() on Instant.MIN throws
            // ArithmeticException.
            return (logStat.getLastLogged().equals(Instant.MIN) ||
            (Instant.now().toEpochMilli() - logStat.getLastLogged().toEpochMilli() > interval));
        }

        return false;
    }

    /**
     * Track, Increment and return the number of times we have been triggered
     * @param LogStats 
     */
    private static Integer incrementTriggerCount(LogStats logStat) {
        if (logStat != null) {
            logStat.setTriggerCount(logStat.getTriggerCount() + 1);
            return logStat.getTriggerCount();
        }

        return null;
    }

    /**
     * Utilizes Logger to log the message contained in msg, once the interval has passed
     * @param stackIdx (an offset to use to pull the correct line information
     * @param level - the level of the logger, severe, info, warn
     * @param logger - the logger used to output
     * @param interval - the desired interval at which to re-record
     * @param key - the key that will be used to help differentiate logs from the same location based on object
     * @param logMsg - the message to be logged  
     */
    private static void logPeriodic(int stackIdx, Level level, Logger logger, long interval, String key, String logMsg) {
        // Location details for the call
        // We are going to use the call line to help effectively identify
        // different messages, so that we can log these at different rates
        // in the event we have these coming from different portions of code
        StackTraceElement  callerInfo = Thread.currentThread().getStackTrace()[stackIdx];

        // Create a key
        String logKey = callerInfo.getClassName() + ":" + callerInfo.getLineNumber() + ":" + key;

        // Have we recorded for this logKey
        LogStats stats = logStatsMap.get(logKey);

        // Get and put are separate steps, so two threads racing can each create stats, and the
        // later put wins.
        if (stats == null) {
            // add a new log stat
            stats = new LogStats();
            logStatsMap.put(logKey,  stats);
        }

        // Increment the trigger count, and cache it
        int trigCount = incrementTriggerCount(stats);

        // Check if it's time to record
        if (isTimeToRecord(stats, interval)) {
            // Create the message we will output along with the location details
            StringBuilder sb = new StringBuilder("AT: " + callerInfo.getClassName());
            sb.append(", LINE: " + callerInfo.getLineNumber());
            sb.append(", LOG_MESSAGE:\n" + logMsg);
            sb.append("\nTRIGGER COUNT SINCE LAST RECORDING = " + trigCount);

            logger.log(level, sb.toString());
            reset(stats);
        }
    }

    /**
     * Utilizes Logger to log the message contained in msg only up to the number of times specified
     * @param stackIdx (an offset to use to pull the correct line information
     * @param level - the level of the logger, severe, info, warn
     * @param logger - the logger used to output
     * @param maxLimit - the desired number of occasions to log, after this is reached,. the log will be ignored
     * @param key - the key that will be used to help differentiate logs from the same location based on object
     * @param logMsg - the message to be logged
     */
    private static void logLimited(int stackIdx, Level level, Logger logger, int maxLimit, String key, String logMsg) {
        // Location details for the call
        // We are going to use the call line to help effectively identify
        // different messages, so that we can log these at different rates
        // in the event we have these coming from different portions of code
        StackTraceElement  callerInfo = Thread.currentThread().getStackTrace()[stackIdx];

        // Create a key
        String logKey = callerInfo.getClassName() + ":" + callerInfo.getLineNumber() + ":" + key;

        // Have we recorded for this logKey
        LogStats stats = logStatsMap.get(logKey);

        if (stats == null) {
            // add a new log stat
            stats = new LogStats();
            logStatsMap.put(logKey,  stats);
        }

        // Check if we are below the threshold
        if (stats.getTriggerCount() < maxLimit) {

            // Create the message we will output along with the location details
            StringBuilder sb = new StringBuilder("AT: " + callerInfo.getClassName());
            sb.append(", LINE: " + callerInfo.getLineNumber());
            sb.append(", LOG_MESSAGE:\n" + logMsg);

            logger.log(level, sb.toString());
            incrementTriggerCount(stats);
        }
    }

    /**
     * Utilizes Logger to log the message contained in msg, once the interval has passed
     * @param level - the level of the logger, severe, info, warn
     * @param logger - the logger used to output
     * @param interval - the desired interval at which to re-record
     * @param key - the key that will be used to help differentiate logs from the same location based on object
     * @param logMsg - the message to be logged  
     */
    public static void logPeriodic(Level level, Logger logger, long interval, String key, String logMsg) {
        logPeriodic(3, level, logger, interval, key, logMsg);
    }

    /**
     * Utilizes Logger to log the message contained in msg, once the interval has passed
     * @param logger - the logger used to output
     * @param interval - the desired interval at which to re-record
     * @param key - the key that will be used to help differentiate logs from the same location based on object
     * @param logMsg - the message to be logged  
     */
    public static void logInfoPeriodic(Logger logger, long interval, String key, String logMsg) {
        logPeriodic(3, Level.INFO, logger, interval, key, logMsg);
    }

    /**
     * Utilizes Logger to log the message contained in msg, once the interval has passed
     * @param logger - the logger used to output
     * @param interval - the desired interval at which to re-record
     * @param key - the key that will be used to help differentiate logs from the same location based on object
     * @param logMsg - the message to be logged  
     */
    public static void logWarnPeriodic(Logger logger, long interval, String key, String logMsg) {
        logPeriodic(3, Level.WARNING, logger, interval, key, logMsg);
    }

    /**
     * Utilizes Logger to log the message contained in msg, once the interval has passed
     * @param logger - the logger used to output
     * @param interval - the desired interval at which to re-record
     * @param key - the key that will be used to help differentiate logs from the same location based on object
     * @param logMsg - the message to be logged  
     */
    public static void logSeverePeriodic(Logger logger, long interval, String key, String logMsg) {
        logPeriodic(3, Level.SEVERE, logger, interval, key, logMsg);
    }

    /**
     * Utilizes Logger to log the message contained in msg only up to the number of times specified
     * @param level - the level of the logger, severe, info, warn
     * @param logger - the logger used to output
     * @param maxLimit - the desired number of occasions to log, after this is reached,. the log will be ignored
     * @param key - the key that will be used to help differentiate logs from the same location based on object
     * @param logMsg - the message to be logged
     */
    public static void logLimited(Level level, Logger logger, int maxLimit, String key, String logMsg) {
        logLimited(3, level, logger, maxLimit, key, logMsg);
    }

    /**
     * Utilizes Logger to log the message contained in msg only up to the number of times specified
     * @param logger - the logger used to output
     * @param maxLimit - the desired number of occasions to log, after this is reached,. the log will be ignored
     * @param key - the key that will be used to help differentiate logs from the same location based on object
     * @param logMsg - the message to be logged  
     */
    public static void logInfoLimited(Logger logger, int maxLimit, String key, String logMsg) {
        logLimited(3, Level.INFO, logger, maxLimit, key, logMsg);
    }

    /**
     * Utilizes Logger to log the message contained in msg only up to the number of times specified
     * @param logger - the logger used to output
     * @param maxLimit - the desired number of occasions to log, after this is reached,. the log will be ignored
     * @param key - the key that will be used to help differentiate logs from the same location based on object
     * @param logMsg - the message to be logged  
     */
    public static void logWarnLimited(Logger logger, int maxLimit, String key, String logMsg) {
        logLimited(3, Level.WARNING, logger, maxLimit, key, logMsg);
    }

    /**
     * Utilizes Logger to log the message contained in msg only up to the number of times specified
     * @param logger - the logger used to output
     * @param maxLimit - the desired number of occasions to log, after this is reached,. the log will be ignored
     * @param key - the key that will be used to help differentiate logs from the same location based on object
     * @param logMsg - the message to be logged  
     */
    public static void logSevereLimited(Logger logger, int maxLimit, String key, String logMsg) {
        logLimited(3, Level.SEVERE, logger, maxLimit, key, logMsg);
    }
}
