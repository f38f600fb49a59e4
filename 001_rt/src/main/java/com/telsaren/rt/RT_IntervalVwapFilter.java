/*
 * Adds interval VWAP, interval volume and interval trade count fields to streaming messages for
 * subscriptions whose request carries IVWAP feature options. When a response message inside the
 * interval arrives, the filter holds it and later messages back. A pooled thread then fetches a
 * historical summary over HTTPS or through the workstation wrapper, and that summary seeds the
 * cumulative turnover, volume and trade count. Once the snapshot is accepted, the held messages go
 * to the output queue in arrival order, and later trade ticks newer than the snapshot's last trade
 * are added to the running totals. Per-subscription state lives in two maps guarded by cacheLock,
 * and each cache's creation time lets a fetch notice a reset that happened while it ran.
 */
package com.telsaren.rt;

import com.telsaren.rt.RT_IntervalVwapFeatureOptions.IntervalVwapOption;
import static com.telsaren.rt.RT_IntervalVwapFilter.TimeSalesAPI.*;
import com.jacob.com.ComException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of Interval VWAP toolkit feature. Returns Interval VWAP data in addition to realtime datapoints.
 */
public class RT_IntervalVwapFilter implements RT_Filter {

    /**
     * Compared against the MSG_TYPE field; in NO_QUEUE state only messages of this type can add a
     * tick to the running totals.
     */
    private static final String TRADE_MSG_TYPE = "T";

    /**
     * Builds, sends and reads the historical VWAP request for either connection kind, checks
     * message eligibility and builds the usage header. Its members are statically imported, so the
     * outer class names the response keys unqualified.
     */
    public static class TimeSalesAPI {
        /** Host Name for requests */
        private static final String LIMA_HOST = "ts-gateway.example";
        private static final String LIMA_STAGING_HOST = "ts-gateway-staging.example";
        /**
         * Path and query prefix of the HTTPS request; the encoded parameter string is appended
         * directly after the trailing question mark.
         */
        private static final String TIME_SALES_INTERVAL_VWAP_SERVICE = "/services/TS/vwap_time?"; 

        /** Request Timeout in milliseconds */
        private static final int REQUEST_TIMEOUT_MS = 30000;

        /** Constants for Retry times on exception cases */
        private static final short RETRY_TIMES = 1;
        
        // keys for request options
        public static final String SYMBOL = "sym";
        /**
         * Query keys for the interval bounds; the end pair comes either from the options or from a
         * message-derived bound supplied by the caller.
         */
        public static final String START_DATE = "sd";
        public static final String START_TIME = "st";
        public static final String END_DATE = "ed";
        public static final String END_TIME = "et";
        public static final String FIELDS = "fields";
        /**
         * Sent as one comma-joined value of the fields parameter; on the HTTPS path URLEncoder
         * turns each comma into %2C.
         */
        public static final String REQUESTED_FIELDS = // basic fields to request
                "DATE,TIME,LAST_1,LAST_EXCH_1,LAST_VOL_1,TRADE_CONDITION,exch_last_time_ms,exch_last_date_time_ms,order_code";
        /**
         * Both request builders send rec_count as "1" and extended_summary and off_hour as "true";
         * the summary object is the only part of the reply that applyJsonResponse reads.
         */
        public static final String REC_COUNT = "rec_count";
        public static final String REQUEST_ID = "request_id"; 
        public static final String OFF_HOUR = "off_hour";
        public static final String EXTENDED_SUMMARY="extended_summary";
        
        // keys for json response parsing, used to get last trade data
        public static final String SUMMARY_KEY = "summary";
        /**
         * Keys inside the summary object's nested last_trade object; applyJsonResponse requires
         * all five whenever last_trade is present.
         */
        public static final String LAST_TRADE_KEY = "last_trade";
        public static final String DATE_KEY = "date";
        public static final String EXCH_LAST_TIME_MS_KEY = "exch_last_time_ms";
        public static final String LAST_1_KEY = "last_1";
        public static final String LAST_EXCH_1_KEY = "last_exch_1";
        public static final String LAST_VOL_1_KEY = "last_vol_1";
        /**
         * Keys read directly from the summary object. All three are required, and vwap times
         * total_cvol becomes the starting cumulative turnover.
         */
        public static final String VWAP_KEY = "vwap";
        public static final String TOTAL_CVOL_KEY = "total_cvol";
        public static final String TOTAL_TRADE_CNT_KEY = "total_trade_cnt";

        // helper to create parameter string for IVWAP requests
        public static String createParamString(Map<String, String> parameters) {
            // Joins each entry as key=value, URL-encodes both sides as UTF-8 and separates pairs
            // with '&', in HashMap iteration order. For {sym=ABC, rec_count=1} the result is
            // sym=ABC&rec_count=1 in some order. An empty map gives an empty string, and null
            // tells the caller that encoding failed.
            StringBuilder result = new StringBuilder();
            try {
                for (Map.Entry<String, String> entry : parameters.entrySet()) {
                    result.append( URLEncoder.encode(entry.getKey(), "UTF-8") );
                    result.append( "=" );
                    result.append( URLEncoder.encode(entry.getValue(), "UTF-8") );
                    result.append( "&" );
                }
            } catch (UnsupportedEncodingException e) {
                logger.log(Level.FINE, "Error encoding IVWAP request options: " + e.getMessage());
                return null;
            }
            String resultString = result.toString();
            // Drops the '&' added after the last pair; the length check keeps an empty map from
            // reaching substring(0, -1).
            return resultString.length() > 0 ? resultString.substring(0, resultString.length() - 1) : resultString;
        }

        /**
         * Sends the HTTPS GET and returns the raw response body. On a failure it returns null
         * after recording an error code and text on cancelMsg, and the caller decides whether to
         * send that message. Only the I/O exceptions caught below are handled here; anything else
         * propagates.
         */
        public static String initializeWithTimeSales(ConsumerConnection consumerConnection, String symbol, RT_IntervalVwapFeatureOptions options,
                String endDate, String endTime, String usageTrackingJson, RT_Message cancelMsg) {

            // common options
            Map<String, String> parameters = new HashMap<String, String>();
            // The keys and values match the workstation builder below, so both paths ask for the
            // same data.
            parameters.put(SYMBOL, symbol); 
            parameters.put(START_DATE, options.getOption(IntervalVwapOption.START_DATE));
            parameters.put(START_TIME, options.getOption(IntervalVwapOption.START_TIME));

            // if caller passed in end date and time, use that instead of option-specified end date and time
            if (endDate != null && endTime != null) {
                parameters.put(END_DATE, endDate);
                parameters.put(END_TIME, endTime);
            }else{
                parameters.put(END_DATE, options.getOption(IntervalVwapOption.END_DATE));
                parameters.put(END_TIME, options.getOption(IntervalVwapOption.END_TIME));
            }
            parameters.put(FIELDS, REQUESTED_FIELDS);
            parameters.put(REC_COUNT, "1");
            parameters.put(REQUEST_ID, options.getOption(IntervalVwapOption.REQUEST_ID));
            parameters.put(EXTENDED_SUMMARY, "true");
            parameters.put(OFF_HOUR, "true");

            String parameterStr = createParamString(parameters);
            logger.log(Level.FINEST, "Making HTTP historical IVWAP request with parameters: " + parameterStr);

            // A null string means UTF-8 encoding failed, so the error text lists the raw parameter
            // map instead.
            if (parameterStr == null) {
                cancelMsg.setError((short) -59, String.join(" ", 
                    "error encoding ivwap request options:", parameters.toString()));
                return null;
            }

            // Each credential entry becomes its own request header, set after the usage tracking
            // header.
            Map<String, String> credentials = consumerConnection.getAuthenticationCredentials();

            try {
                // The URL is the fixed host and service path, with the encoded parameters appended
                // as the query.
                URL vwapUrl = new URL("https", LIMA_HOST, TIME_SALES_INTERVAL_VWAP_SERVICE + parameterStr);
                HttpURLConnection connection = (HttpURLConnection) consumerConnection.getConnection(vwapUrl);

                // One timeout bounds both connecting and each read; when it expires, a
                // SocketTimeoutException raises error code -55 below.
                connection.setConnectTimeout(REQUEST_TIMEOUT_MS);
                connection.setReadTimeout(REQUEST_TIMEOUT_MS);
                connection.setRequestMethod("GET");
                connection.setRequestProperty(UsageTracking.USAGE_TRACKING_HEADER, usageTrackingJson);
                for (Map.Entry<String, String> headerEntry : credentials.entrySet()) {
                    connection.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
                }

                InputStream ins = null;

                // getResponseCode sends the request. A non-200 reply is still read, from the error
                // stream, so that its body can go into the error text.
                if (connection.getResponseCode() == 200) {
                    ins = connection.getInputStream();
                } else {
                    ins = connection.getErrorStream();
                }

                // Convert the input stream
                ByteBuffer buff = ByteBuffer.allocate(2048);
                // Reads one byte at a time into a 2048-byte buffer that doubles whenever it is
                // full, so a 5000-byte body grows it to 4096 and then to 8192 bytes.
                int nextByte = ins.read();
                
                while (nextByte >= 0) {
                    if (!buff.hasRemaining()) {
                        // flip sets the limit to the bytes written so far, so put copies exactly
                        // the filled part into the larger buffer.
                        buff.flip();
                        buff = ByteBuffer.allocate(buff.capacity() * 2).put(buff);
                    }
                    buff.put((byte) nextByte);
                    nextByte = ins.read();
                }
              
                // After this flip the limit equals the byte count, which sizes the array handed to
                // the UTF-8 decoder.
                buff.flip();
                byte[] byteResponse = new byte[buff.limit()];
                buff.get(byteResponse);
                String strResponse = new String( byteResponse, StandardCharsets.UTF_8 ); // Convert bytes to string

                // The body of a failed reply becomes part of the error text, and no response
                // string is returned.
                if (connection.getResponseCode() != 200) {
                    cancelMsg.setError((short) -59, String.join(" ", 
                            "error requesting ivwap historical data:", strResponse));
                    return null;
                }

                return strResponse;

            } catch (UnknownHostException e) {
                // UnknownHostException and SocketTimeoutException are caught ahead of their parent
                // IOException, so each gets its own code and text. All three fall through to
                // return null.
                logger.log(Level.SEVERE, String.join(" ",
                        "UnknownhostException with error fetching historical T&S data for " + symbol + ":",
                        e.getMessage()));
                cancelMsg.setError((short) -58, String.join(" ",
                        "UnknownHostException requesting ivwap historical data:", e.getMessage()));
            } catch (SocketTimeoutException e) {
                cancelMsg.setError((short) -55, String.join(" ", 
                        "SocketTimeOutException with error requesting ivwap historical data:", e.getMessage()));
            } catch (IOException e) {
                cancelMsg.setError((short) -58, String.join(" ", 
                        "IOException requesting ivwap historical data:", e.getMessage()));
            }
            return null;
        }
        
        
        /**
         * Sends the same parameters as a JSON request through the workstation wrapper instead of
         * HTTP. The usage tracking value is the only header, and whatever fetch_datadirect returns
         * is passed back unchanged.
         */
        public static String initializeWithTimeSalesWorkstation(String symbol, RT_IntervalVwapFeatureOptions options,
        		String endDate, String endTime, String usageTrackingJson, RT_Message cancelMsg) {
        	
        	IFactSetWrapper wrapper = IFactSetWrapper.getInstance();
        	
        	// set up endpoint details and request headers/params
        	JSONObject headers = new JSONObject();
        	// The request object names service TS and resource vwap_time, uses the shared timeout
        	// and the GET method, and nests headers and parameters as JSON objects.
        	headers.put(UsageTracking.USAGE_TRACKING_HEADER, usageTrackingJson);
    
        	// fill in request details for call to Lima Adapter
        	JSONObject parameters = new JSONObject();	
        	parameters.put(SYMBOL, symbol); 
        	parameters.put(START_DATE, options.getOption(IntervalVwapOption.START_DATE));
        	parameters.put(START_TIME, options.getOption(IntervalVwapOption.START_TIME));
        	
        	// if caller passed in end date and time, use that instead of option - specified end date and time
        	if (endDate != null && endTime != null) {
        		parameters.put(END_DATE, endDate);
        		parameters.put(END_TIME, endTime);
        	}else{
        		parameters.put(END_DATE, options.getOption(IntervalVwapOption.END_DATE));
        		parameters.put(END_TIME, options.getOption(IntervalVwapOption.END_TIME));
        	}
        	
        	parameters.put(FIELDS, REQUESTED_FIELDS);
        	parameters.put(REC_COUNT, "1");
        	parameters.put(REQUEST_ID, options.getOption(IntervalVwapOption.REQUEST_ID));
        	parameters.put(EXTENDED_SUMMARY, "true");
        	parameters.put(OFF_HOUR, "true");
        	
        	// build request, making a "GET" API call
        	String vwapRequest =  new JSONObject()
        			.put("serviceName", "TS")
        			.put("resourceLocation", "vwap_time")
        			.put("timeoutMS", REQUEST_TIMEOUT_MS)
        			.put("method", "GET")
        			.put("headers", headers)
        			.put("parameters", parameters)
        			.toString();
        	
        	logger.log(Level.FINEST, "Making workstation historical IVWAP request with parameters: " + parameters); 
        	try {
        		// A ComException becomes error -59 on cancelMsg and a null result; any other
        		// exception propagates to the caller.
        		return wrapper.fetch_datadirect(vwapRequest);
        	} catch (ComException e) {
        		logger.log(Level.SEVERE, "COM Exception thrown for IVWAP request parameters: " + parameters);
        		cancelMsg.setError((short) -59, String.join(" ", 
        				"COM error requesting ivwap historical data:", e.getMessage()));
        		return null;
        	}
        }

        // check that message is eligible for IVWAP application, i.e. field 603 is present or in the requested field list (field 95)
        public static boolean eligibleForIVWAP(RT_Message msg) {
            
            // A message qualifies if it already carries the VWAP field, or if the VWAP field
            // number appears as a whole entry in the comma-separated UNCHANGED_FIELDS list.
            if (msg.exists(FIDS.VWAP)) {
                return true;
            }

            // The anchors and commas match only a complete entry. With field number N, the lists
            // "N", "1,N" and "N,2" match, while a longer number that merely starts or ends with
            // N's digits does not.
            Pattern pattern = Pattern.compile("(^|,)" + Short.toString(FIDS.VWAP) + "(,|$)",
                    Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(msg.getField(FIDS.UNCHANGED_FIELDS));

            return matcher.find();
        }

        /**
         * Builds the User-Agent value for historical requests: JSON describing the connection,
         * symbol, interval and request kind, prefixed with EDF and with double quotes swapped for
         * single quotes.
         */
        public static class UsageTracking {

            private static final String USAGE_TRACKING_HEADER = "User-Agent";
            private static final String EDF_IDENTIFIER = "EDF";

            private static final String USER_SERIAL_KEY = "userSerial"; 
            private static final String CONNECTION_TYPE_KEY = "connectionType";
            private static final String TOOLKIT_VERSION_KEY = "toolkitVersion";
            private static final String SYMBOL_KEY = "symbol";
            private static final String SNAPSHOT_KEY = "snapshotOnly";
            private static final String INTERVAL_START_KEY = "intervalStart";
            private static final String INTERVAL_END_KEY = "intervalEnd";
            private static final String REQUEST_TYPE_KEY = "requestType";
            private static final String RECONNECTION_NUMBER_KEY = "reconnectionNumber";
            private static final String RETRY_NUMBER_KEY = "retryNumber";

            /**
             * Retry number passed for the first attempt. Any other value adds RETRY to requestType
             * and records retryNumber.
             */
            private static final short NOT_RETRY = -1;

            private static final String RETRY_IDENTIFIER = "RETRY";
            private static final String RECONNNECTION_IDENTIFIER = "RECONNECTION";
            private static final String INITIAL_IDENTIFIER = "INITIAL";

            public static String generateUsageTrackingJson(final ConsumerConnection consumerConnection, RT_Consumer.ClientSubscription clntSub,
                    IntervalVwapCache cache, RT_IntervalVwapFeatureOptions options, String symbol, short retryNumber) {
                JSONObject usageInfo = new JSONObject();
                ConsumerConnection.ConnectionInfo connInfo;

                StringBuilder stringBuilder = new StringBuilder();
                // Joins every connection entry as user-serial, separated by commas with none
                // trailing, so two entries give "u1-s1,u2-s2".
                Iterator<? extends ConsumerConnection.ConnectionInfo> it = consumerConnection.connectionInfoList.iterator();
                while (it.hasNext()) {
                    connInfo = it.next();
                    stringBuilder.append(connInfo.user).append("-").append(connInfo.serial);
                    if (it.hasNext())
                        stringBuilder.append(",");
                }
                usageInfo.put(USER_SERIAL_KEY, stringBuilder.toString());
                usageInfo.put(TOOLKIT_VERSION_KEY, RT_Version.VERSION_STRING);
                usageInfo.put(SYMBOL_KEY, symbol);
                usageInfo.put(SNAPSHOT_KEY, clntSub.req.isSnapshot());
                // The interval bounds are reported from the options, even when the fetch itself
                // ends one second after a message time.
                usageInfo.put(INTERVAL_START_KEY, options.getOption(IntervalVwapOption.START_DATE) + ":"
                        + options.getOption(IntervalVwapOption.START_TIME));
                usageInfo.put(INTERVAL_END_KEY, options.getOption(IntervalVwapOption.END_DATE) + ":"
                        + options.getOption(IntervalVwapOption.END_TIME));
                
                // The first matching type wins; any other connection class is recorded by its
                // class name.
                if (consumerConnection instanceof ManagedOTPConsumerConnection) {
                    usageInfo.put(CONNECTION_TYPE_KEY, "OTP"); 
                } else if (consumerConnection instanceof ManagedOAuthConsumerConnection) {
                    usageInfo.put(CONNECTION_TYPE_KEY, "OAuth"); 
                } else if (consumerConnection instanceof WorkstationConsumerConnection) {
                    usageInfo.put(CONNECTION_TYPE_KEY, "Workstation");
                } else if (consumerConnection instanceof BasicAuthConsumerConnection) {
                    usageInfo.put(CONNECTION_TYPE_KEY, "Username/Password"); 
                } else {
                    usageInfo.put(CONNECTION_TYPE_KEY, "Unsupported: " + consumerConnection.getClass().getName());
                }

                // The builder is reused to assemble requestType.
                stringBuilder.setLength(0);

                // numRequest is incremented before the fetch starts, so the first fetch sees 1 and
                // reports INITIAL. The third fetch reports RECONNECTION with reconnectionNumber 2,
                // and a retry of it gives "RECONNECTION RETRY" with retryNumber 1.
                if (cache.isInitialRequest()) {
                    stringBuilder.append(INITIAL_IDENTIFIER);
                } else {
                    stringBuilder.append(RECONNNECTION_IDENTIFIER);
                    usageInfo.put(RECONNECTION_NUMBER_KEY, cache.getNumRequest() - 1);
                }

                if (retryNumber != NOT_RETRY) {
                    stringBuilder.append(" ").append(RETRY_IDENTIFIER);
                    usageInfo.put(RETRY_NUMBER_KEY, retryNumber);
                }
                
                usageInfo.put(REQUEST_TYPE_KEY, stringBuilder.toString());

                // The result reads like EDF: {'symbol':'ABC',...}, with the key order set by
                // JSONObject.
                return EDF_IDENTIFIER + ": " + usageInfo.toString().replace("\"", "\'");
            }
        }
    }

    // Caches the last trade data from most recent IVWAP requests
    private class LastTradeCache {
        /**
         * Holds the last trade reported by the most recent accepted snapshot. The streaming path
         * compares message dates and times against date and the padded exchLastTimeMs so that a
         * trade is not counted twice.
         */
        private String date;
        private String exchLastTimeMs;
        private String last1;
        private String lastVol1;
        private String lastExch1;

        LastTradeCache(String date, String exchLastTimeMs, String last1, String lastVol1, String lastExch1) {
            this.date = date;
            // Values shorter than nine characters are left-padded with zeros, so "93000123"
            // becomes "093000123" and orders correctly against other nine-character times; longer
            // values are kept as they are.
            if ((exchLastTimeMs.length() < 9)) {
                this.exchLastTimeMs = "000000000".substring(exchLastTimeMs.length()) + exchLastTimeMs; // left-pad to 9 digits so times compare correctly as strings
            } else {
                this.exchLastTimeMs = exchLastTimeMs;
            }
            this.last1 = last1;
            this.lastVol1 = lastVol1;
            this.lastExch1 = lastExch1;
        }

        // string comparison of this trade against the given date and time:
        // returns > 0 if this trade is after the given date and time, < 0 if before
        // if dates are the same, compares this exchLastTimeMs to the given time
        // returns 0 only if dates and exchange times are the same
        int compareTo(String tradeDate, String tradeTime) {
            // Both comparisons are lexicographic String comparisons, so they follow chronological
            // order only when both sides use the same fixed-width digit format.
            int dateComparison = this.date.compareTo(tradeDate);
            if (dateComparison != 0) {
                return dateComparison;
            }
            return this.exchLastTimeMs.compareTo(tradeTime);
        }
    }

    /**
     * NO_QUEUE means messages are handled as they come. QUEUE means a historical fetch is running
     * and messages are held in the cache's deque. QUEUE_SENT means the held messages were
     * released, and non-response messages pass straight to the output queue until the next
     * response message.
     */
    public enum QueueState {
        NO_QUEUE, QUEUE, QUEUE_SENT;
    }

    /**
     * Per-subscription state; onMessage and the fetch task read and write it only while holding
     * cacheLock.
     */
    private class IntervalVwapCache {
        /**
         * Epoch millis of the last reset. A fetch remembers this value and drops its result if a
         * stale message has reset the cache since.
         */
        public long CREATION_ID;
        public QueueState queueState;
        public BlockingDeque<RT_Message> messageQueue;

        /**
         * Count of historical fetches started for this subscription. It is set only in the
         * constructor and by addRequestEvent, so resetState keeps it.
         */
        private short numRequest;

        public LastTradeCache lastTrade;

        /**
         * Sum of price times volume; divided by cumulativeVolume it gives the IVWAP written into
         * messages.
         */
        private double cumulativeTurnover;
        private long cumulativeVolume;
        private long cumulativeTradeCount;

        public IntervalVwapCache() {
            resetState();
            numRequest = 0;
        }

        /**
         * Runs on construction and on every stale message: a new CREATION_ID, NO_QUEUE, a fresh
         * empty deque and zeroed totals. Messages held in the old deque are dropped with it.
         */
        public void resetState() {
            CREATION_ID = Instant.now().toEpochMilli();
            queueState = QueueState.NO_QUEUE;
            messageQueue = new LinkedBlockingDeque<RT_Message>();
            resetIVWAP();
        }

        /**
         * Clears the totals and the cached last trade but keeps the queue state, so a rejected
         * snapshot can be fetched again.
         */
        public void resetIVWAP(){
            cumulativeTurnover = 0;
            cumulativeVolume = 0;
            cumulativeTradeCount = 0;
            lastTrade = null;
        }

        /**
         * True only during the first fetch: numRequest becomes 1 at the first addRequestEvent and
         * grows with each later one.
         */
        public boolean isInitialRequest() {
            return numRequest == 1;
        }

        public void addRequestEvent() {
            numRequest++;
        }

        public short getNumRequest() {
            return numRequest;
        }

        /**
         * Writes the IVWAP to field 10054, the interval volume to 10056 and the trade count to
         * 10055; volume and count are written even when they are zero.
         */
        public void applyCache(RT_Message msg){

            // add last ivwap
            if (cumulativeVolume != 0) {
                // Nine decimal places, so turnover 1005.0 over volume 10 gives "100.500000000".
                // The zero check above keeps the double division from producing NaN.
                String ivwap = String.format("%.9f", cumulativeTurnover / cumulativeVolume);
                msg.setField(10054, ivwap);
            } else {
                logger.log(Level.FINE, "Skipping appending IVWAP field to msg because cumulative volume is 0");
            }
            
            //add total intervalVolume
            msg.setField(10056, Long.toString(cumulativeVolume));
            
            //add total tradeCounts
            msg.setField(10055, Long.toString(cumulativeTradeCount));
            
        }

        // returns true if no last trade is cached or the cached last trade is after the given date and time
        public boolean shouldApplyResponse(String tradeDate, String tradeTime) {
            // Used on a fresh snapshot. It is true when there is no last trade, or when the
            // snapshot's last trade is later than the message, so the snapshot already covers it.
            // An equal date and time returns false.
            if (lastTrade == null || lastTrade.compareTo(tradeDate, tradeTime) > 0) {
                return true;
            }
            return false;
        }

        /**
         * Used on streaming ticks. It is true only when there is no last trade or the tick is
         * strictly later, so a tick at the same date and time as the snapshot's last trade is not
         * counted again.
         */
        public boolean shouldApplyMessage(String tradeDate, String tradeTime) {
        	if(lastTrade == null || lastTrade.compareTo(tradeDate, tradeTime) < 0) {
        		return true;
        	}
        	
        	 return false;
        }

        // returns true if message was applied to cached IVWAP data, false otherwise
        public boolean applyStreamingMessage(RT_Message cachedMsg, RT_Message msg) {
            // Price and volume are looked up through RT_Filter.getField with both the
            // subscription's cached message and the new one.
            String priceStr = RT_Filter.getField(cachedMsg, msg, FIDS.LAST_TRADED);
            String volumeStr = RT_Filter.getField(cachedMsg, msg, FIDS.LAST_TRADED_VOL);
            
            if (priceStr == null || volumeStr == null) { 
                return false;
            }

            // For example, price "10.5" and volume "200" add 2100.0 to turnover, 200 to volume and
            // 1 to the trade count, and then the fields are written.
            try {
                double price = Double.parseDouble(priceStr);
                // Volume must parse as an int. A value such as "200.0" throws, and the method
                // returns false, which makes the caller cancel the subscription.
                int volume = Integer.parseInt(volumeStr);
                
                // skip adding value, but treat as successfully parsed and applied
                if (volume <= 0) { 
                    // A zero or negative volume changes nothing and writes no fields, yet it still
                    // counts as success, so the subscription stays active.
                    return true;
                }
               
                cumulativeTurnover += price * volume;
                cumulativeVolume += volume;
                cumulativeTradeCount ++;
            } catch (NumberFormatException e) {
                return false;
            }

            applyCache(msg);
            return true;
        }

        // returns true if parsed json is a valid response which can be applied to cache, false otherwise
        public boolean applyJsonResponse(String strResponse) {

            // Seeds the totals from a summary reply. A missing key returns false without touching
            // the totals, while a JSON parse error also clears them through resetIVWAP.
            double vwap; 
            long totalCvol, totalTradeCnt;

            try {
                JSONObject jsonResponse = new JSONObject(strResponse);

                if (!jsonResponse.has(SUMMARY_KEY)) {
                    logger.log(Level.FINE, "Interval VWAP response missing key: " + SUMMARY_KEY);
                    return false;
                }

                JSONObject summaryJson = (JSONObject) jsonResponse.get(SUMMARY_KEY);

                if (!summaryJson.has(VWAP_KEY)) {
                    logger.log(Level.SEVERE, "Interval VWAP response missing key: " + VWAP_KEY);
                                    return false;
                }
               
                if (!summaryJson.has(TOTAL_CVOL_KEY)) {
                    logger.log(Level.SEVERE, "Interval VWAP response missing key: " + TOTAL_CVOL_KEY);
                    return false;
                }
                 
                if (!summaryJson.has(TOTAL_TRADE_CNT_KEY)) {
                    logger.log(Level.SEVERE, "Interval VWAP response missing key: " + TOTAL_TRADE_CNT_KEY);
                    return false;
                }

                vwap = summaryJson.getDouble(VWAP_KEY);
                totalCvol = summaryJson.getLong(TOTAL_CVOL_KEY);
                totalTradeCnt = summaryJson.getLong(TOTAL_TRADE_CNT_KEY);

                // Without last_trade, the reply is accepted only when it reports zero trades. That
                // path returns before the totals are assigned, so they keep their earlier values.
                if (!summaryJson.has(LAST_TRADE_KEY)) {
                    logger.log(Level.FINE, "Interval VWAP response contains " + totalTradeCnt + " trades, "
                            + "does not have key: " + LAST_TRADE_KEY);
                    return totalTradeCnt < 1;
                }

                JSONObject lastTradeJson = (JSONObject) summaryJson.get(LAST_TRADE_KEY);

                if (!lastTradeJson.has(DATE_KEY)) {
                    logger.log(Level.SEVERE, "Interval VWAP response missing key: " + DATE_KEY);
                    return false;
                }
                 
                if (!lastTradeJson.has(EXCH_LAST_TIME_MS_KEY)) {
                    logger.log(Level.SEVERE, "Interval VWAP response missing key: " + EXCH_LAST_TIME_MS_KEY);
                    return false;
                }
                                 
                if (!lastTradeJson.has(LAST_1_KEY)) {
                    logger.log(Level.SEVERE, "Interval VWAP response missing key: " + LAST_1_KEY);
                    return false;
                }
                                 
                if (!lastTradeJson.has(LAST_VOL_1_KEY)) {
                    logger.log(Level.SEVERE, "Interval VWAP response missing key: " + LAST_VOL_1_KEY);
                    return false;
                }
                                 
                if (!lastTradeJson.has(LAST_EXCH_1_KEY)) {
                    logger.log(Level.SEVERE, "Interval VWAP response missing key: " + LAST_EXCH_1_KEY);
                    return false;
                }

                // Each value is stored as its JSON text from valueToString, and LastTradeCache
                // then pads the time.
                lastTrade = new LastTradeCache(JSONObject.valueToString(lastTradeJson.get(DATE_KEY)),
                        JSONObject.valueToString(lastTradeJson.get(EXCH_LAST_TIME_MS_KEY)),
                        JSONObject.valueToString(lastTradeJson.get(LAST_1_KEY)),
                        JSONObject.valueToString(lastTradeJson.get(LAST_VOL_1_KEY)),
                        JSONObject.valueToString(lastTradeJson.get(LAST_EXCH_1_KEY)));

            } catch (JSONException e) {
                logger.log(Level.FINE, "Error parsing historical Interval VWAP json: " + strResponse);
                resetIVWAP();
                return false;
            }

            // initialize cumulative turnover, volume
            cumulativeTurnover = vwap * totalCvol;
            // Turnover was just set to vwap times total_cvol (50.25 and 1000 give 50250.0). Volume
            // and count are replaced outright, so later ticks add directly onto the snapshot
            // totals.
            cumulativeVolume = totalCvol;
            cumulativeTradeCount = totalTradeCnt;

            return true;
        }
    }

    // symbol suffixes trimmed off before requesting historical data
    private static final String[] DELIMITERS = { ":L2", ":L2:TV", ":D", ":E" };

    /**
     * Supplies credentials, HTTP connections and the message-ready monitor, and its runtime type
     * picks the fetch path.
     */
    private ConsumerConnection mConsumerConnection;
    /**
     * Output queue shared with the consumer. Released held messages, pass-through messages in
     * QUEUE_SENT state and error messages from fetches all go here.
     */
    private BlockingQueue<RT_Message> mFilteredMessagesQueue;

    /**
     * Guards mCache, mOptions and all IntervalVwapCache state, which onMessage and the fetch tasks
     * on the pool threads both touch.
     */
    private Object cacheLock = new Object();
    
    // ClientSubscription --> IVWAP data
    private Map<RT_Consumer.ClientSubscription, IntervalVwapCache> mCache = 
            new HashMap<RT_Consumer.ClientSubscription, IntervalVwapCache>();

    // ClientSubscription --> options
    private Map<RT_Consumer.ClientSubscription, RT_IntervalVwapFeatureOptions> mOptions = 
            new HashMap<RT_Consumer.ClientSubscription, RT_IntervalVwapFeatureOptions>();

    // Number of threads in the thread pool
    private final int NUM_THREADS = 5; 

    // Create a fixed thread pool executor service
    // Its threads are daemons, so a filter that is no longer used does not keep the program running.
    private final ExecutorService mExecutorService = Executors.newFixedThreadPool(NUM_THREADS, r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Set by start and cleared by stop; onRequest registers nothing while it is false.
     */
    private boolean mOnState = false; 

    private static final Logger logger = Logger.getLogger("com.telsaren.rt");

    /**
     * The filter starts inactive, so start must be called before onRequest registers any
     * subscription.
     */
    public RT_IntervalVwapFilter(ConsumerConnection conn, BlockingQueue<RT_Message> filteredMessageQueue) {
        mConsumerConnection = conn;
        mFilteredMessagesQueue = filteredMessageQueue;
    }

    // returns shorter symbol of the passed in symbol, with suffix trimmed off
    private String parseSymbol(String symbol) {
        // Delimiters are tried in array order, and the first one found cuts the symbol at its last
        // occurrence. "ABC-US:L2:TV" matches ":L2" first and gives "ABC-US", "XYZ:E" gives "XYZ",
        // and a symbol containing no delimiter is returned unchanged.
        for (String delimiter : DELIMITERS) {
            int idx = symbol.lastIndexOf(delimiter, symbol.length() - delimiter.length());
            if (idx > -1) {
                return symbol.substring(0, idx);
            }
        }
        return symbol;
    }


    /**
     * Returns false when the key is empty, filters are bypassed, the filter is inactive or the
     * request has no IVWAP options. It throws IllegalArgumentException for a duplicate
     * registration or for a connection that is not workstation, OTP or OAuth. clntSub must be a
     * ClientSubscription for the casts to succeed.
     */
    @Override
    public boolean onRequest(RT_Consumer.Subscription clntSub, RT_Request req) {

        if (req.getKey().isEmpty()) {
            return false;
        }

        if (req.bypassFilters() || !isActive()) {
            return false;
        }

        // The duplicate check and both puts happen in one lock hold, so two calls for the same
        // subscription cannot both register.
        synchronized (cacheLock) {
	        if (mCache.containsKey(clntSub)) {
	            throw new IllegalArgumentException(
	                    "Client subscription for Interval VWAP feature already exists: \n" + clntSub.toString());
	        }
	
	        RT_FeatureOptions options =
	                ((RT_Consumer.ClientSubscription) clntSub).req.getFeatureOptions(RT_Request.FeatureOptionsType.IVWAP);
	
	        if (options == null) {
	            return false;
	        }
	
	        if (!(mConsumerConnection instanceof WorkstationConsumerConnection) &&
	        	!(mConsumerConnection instanceof ManagedOTPConsumerConnection) &&
	        	!(mConsumerConnection instanceof ManagedOAuthConsumerConnection)){
	        	    throw new IllegalArgumentException(
	                "Interval VWAP requests only supported for workstation or OTP connection");
	        }
	
	        // Each subscription gets a fresh cache with numRequest 0; its first response message
	        // raises that to 1.
	        mCache.put((RT_Consumer.ClientSubscription) clntSub, new IntervalVwapCache());
	        mOptions.put((RT_Consumer.ClientSubscription) clntSub, (RT_IntervalVwapFeatureOptions)options);
        }
        
        // For workstation connections the request options gain an FS entry: empty options become
        // "FS", "A" becomes "A|FS", and "A|" becomes "A|FS".
        if (mConsumerConnection instanceof WorkstationConsumerConnection) {
        	
        	// Determine the delimitter for onto the service name, based on if there are other options
	    	final String PIPE_DELIMITER = "|";
	    	String originalOptions = req.getOptions();
	    	if (!originalOptions.isEmpty()) {
	    		// add pipe delimitter to end of any existing options, if not there
	    		if (!originalOptions.endsWith(PIPE_DELIMITER)) {
	    			originalOptions = originalOptions + PIPE_DELIMITER; 
	    		} 
	    	}
	    	
	    	// append IVWAP token to request
        	originalOptions = originalOptions + "FS";
        	req.setOptions(originalOptions);
        }

        logger.log(Level.INFO, "Added Interval Vwap Filter "  + clntSub.toString());
        return true;
    }

    // return true if current filter is canceled with this specified client subscription
    @Override
    public boolean filterOff(RT_Consumer.Subscription clntSub, RT_Message msg) {
    	// Reports the filter as off once the subscription is absent from mCache, whether it was
    	// never registered or has been canceled.
    	synchronized(cacheLock) {
    		return !mCache.containsKey(clntSub);
    	}
    }

    // applies filter logic to message via cache and only updates if eligible
    @Override
    public MessageState onMessage(final RT_Consumer.Subscription clntSub, RT_Message msg) {
        // The checks run in a fixed order under cacheLock: unknown subscription, stale, error,
        // queue states, then date and time parsing and the interval comparison. The fetch task
        // started below takes the same lock again before touching the cache.
        synchronized (cacheLock) {
        	final IntervalVwapCache cache = mCache.get(clntSub);
        	final RT_IntervalVwapFeatureOptions options = mOptions.get(clntSub);
        	
        	if (cache == null || options == null) {
        		logger.log(Level.FINE, "UNKNOWN client subscription for Interval VWAP feature: \n" + clntSub.toString());
        		return MessageState.NOT_UPDATED;
        	}

        	// A stale message resets the cache. A fetch that is still running then sees a changed
        	// CREATION_ID or a state other than QUEUE, and it discards its reply.
        	if (msg.isStale()) {
        		cache.resetState();
        		return MessageState.UPDATED;
        	}

        	// An error message removes the subscription, which also makes any running fetch stop
        	// at its next lock check.
        	if (msg.isError()) {
        		logger.log(Level.WARNING, "Canceling from IVWAP Feature due to error " + clntSub.toString());
        		onCancelInternal(clntSub);
        		return MessageState.NOT_UPDATED;
        	}
        	
        	// while historical data is being fetched, messages are held back in the cache queue
        	if (cache.queueState == QueueState.QUEUE) {
        		cache.messageQueue.add(msg);
        		return MessageState.QUEUED;
        	}

        	// In QUEUE_SENT, non-response messages go straight to the output queue without IVWAP
        	// fields; only a response message continues to the switch below.
        	if (cache.queueState == QueueState.QUEUE_SENT && !msg.isResponse()) {
        		mFilteredMessagesQueue.add(msg); // release messages in stream as they come
        		return MessageState.QUEUED;
        	}
        	
        	final RT_Message cachedMsg = clntSub.getCachedMsg();
        	String msgDate = RT_Filter.getField(cachedMsg, msg, FIDS.LAST_TRADED_DATE); // exchange date and time of the message
        	String msgTimeMs = RT_Filter.getField(cachedMsg, msg, FIDS.LAST_TRADED_TIME);
        	
        	// fall back to trade date and time
        	if (msgDate == null || msgTimeMs == null) {
        		// Both values are replaced as a pair from the trade fields, even if only one of
        		// the traded pair was missing.
        		msgDate = RT_Filter.getField(cachedMsg, msg, FIDS.LAST_DATE_1);
        		msgTimeMs = RT_Filter.getField(cachedMsg, msg, FIDS.LAST_TIME_1);
        	}
        	
        	if (msgDate == null || msgTimeMs == null) {
        		logger.log(Level.FINE, "Unable to apply Interval VWAP feature to message on " + msg.toString() + ", missing msg date and/or time");
        		return MessageState.NOT_UPDATED;
        	}
        	
        	String msgTimeSec = null;
        	final int result;
            try {
            	// Dropping the last three characters turns a nine-character time such as
            	// "093015250" into "093015". A time shorter than three characters throws
            	// StringIndexOutOfBoundsException, and the message is left unchanged.
            	msgTimeSec = msgTimeMs.substring(0, msgTimeMs.length()-3);
	            // In NO_QUEUE state the sign of result decides the outcome. A negative value
	            // leaves the message alone, zero limits the fetch to one second past the message,
	            // and a positive value on a non-response message cancels the subscription.
	            result = options.compareDateTime(msgDate + msgTimeSec);
            } catch (DateTimeParseException e) {
            	logger.log(Level.FINE, "Unable to apply Interval VWAP feature to message on " + msgDate + " " + msgTimeMs + ", error: " + e.getMessage());
            	return MessageState.NOT_UPDATED;
            } catch (StringIndexOutOfBoundsException e) {
            	logger.log(Level.FINE, "Unable to apply Interval VWAP feature to message on " + msgDate + " " + msgTimeMs + ", error: " + e.getMessage());
            	return MessageState.NOT_UPDATED;
            }

        	switch (cache.queueState) {
        	case NO_QUEUE:

        		// A message with a negative result is returned unchanged, and if it is also closed
        		// the subscription ends.
        		if (result < 0) {
        		    if (msg.isClosed()) {
        			      onCancelInternal(clntSub);
        			}
        			return MessageState.NOT_UPDATED;
        		}

        		// A response message starts a historical fetch. The request count rises, the state
        		// becomes QUEUE, and the response itself is the first message held back until the
        		// fetch finishes.
        		if (msg.isResponse()) {

        			cache.addRequestEvent();
        			cache.queueState = QueueState.QUEUE;
        			cache.messageQueue.add(msg);
        			
        			// Locals captured by the task, which runs on the filter's pool after onMessage
        			// has returned QUEUED.
        			final String currMsgDate = msgDate; // captured for the fetcher thread
        			final String currMsgTimeSec = msgTimeSec;
        			final String currMsgTimeMs = msgTimeMs;
        			
        			// initialize TimeSales snapshot
        			CompletableFuture.runAsync(new Runnable() {
        				@Override
        				public void run() {
        					RT_Message cancelMsg = null;
        					IntervalVwapCache currCache = null;
        					long cacheId = 0;
        					String usageTrackingJson = null;
        					RT_IntervalVwapFeatureOptions currOptions = null;
        					
        					// The historical request asks for the suffix-trimmed symbol.
        					String symbol = parseSymbol(clntSub.getRequestedSymbol());
        					
        					try {
        						// With RETRY_TIMES at 1 the loop makes at most two attempts. Each
        						// attempt starts with a new cancelMsg carrying the response's tag,
        						// so only the last attempt's error can reach the output queue.
        						for (short i = 0; i <= TimeSalesAPI.RETRY_TIMES; i++) {
        							cancelMsg = new RT_Message(msg.getTag());
        							
        							String response;
        							
        							logger.log(Level.FINE, "Getting historical IVWAP data for " + clntSub.toString());
        							// The cache and options are read again under the lock because
        							// the subscription may have been canceled since onMessage
        							// returned. Returning here sends nothing and skips the notify
        							// at the end.
        							synchronized (cacheLock) {
        								currCache = mCache.get(clntSub);
        								currOptions = mOptions.get(clntSub);
        								
        								if (currCache == null || currOptions == null) {
        									logger.log(Level.FINE, "Skipping attempt to initialize for Interval VWAP feature because client subscription no longer exists: \n" + clntSub.toString());
        									return;
        								}
        								
        								cacheId = currCache.CREATION_ID;
        								// The first attempt is reported as not a retry, and the
        								// second as retry 1.
        								usageTrackingJson = TimeSalesAPI.UsageTracking.generateUsageTrackingJson(mConsumerConnection, (RT_Consumer.ClientSubscription) clntSub, currCache, currOptions, symbol, i == 0 ? TimeSalesAPI.UsageTracking.NOT_RETRY : i);
        							}
        							
        							String endDate = null;
        							String endTime = null;
       
        							// plusSeconds carries into minutes, hours and the date, so a
        							// message in the last second of a day gives an end bound on
        							// the next day. Any other result leaves the bounds null, and
        							// the options' end date and time are used.
        							if (result == 0) { // request data up to one second after the message time
        								LocalDateTime parsedDateTime = LocalDateTime.parse(currMsgDate + currMsgTimeSec, RT_IntervalVwapFeatureOptions.dateTimeFormatter);
        								LocalDateTime oneSecondAheadDateTime = parsedDateTime.plusSeconds(1);
        								endDate = RT_IntervalVwapFeatureOptions.dateFormatter.format(oneSecondAheadDateTime);
        								endTime = RT_IntervalVwapFeatureOptions.timeFormatter.format(oneSecondAheadDateTime);
        							}
        							
        							// The network call runs outside the lock, so onMessage can
        							// keep holding messages back while it waits.
        							if (mConsumerConnection instanceof WorkstationConsumerConnection) {
        								response = TimeSalesAPI.initializeWithTimeSalesWorkstation(symbol, currOptions, endDate, endTime, usageTrackingJson, cancelMsg);
        								
        							} else {
        								response = TimeSalesAPI.initializeWithTimeSales(mConsumerConnection, symbol, currOptions, endDate, endTime, usageTrackingJson, cancelMsg);
        							}
        							
        							logger.log(Level.FINE, "Historical IVWAP data for clntSub " + clntSub.toString() + " : " + response);

        							// Three checks drop the reply: the subscription is gone, the
        							// state has left QUEUE, or CREATION_ID differs because a stale
        							// message reset the cache after this attempt read it.
        							synchronized (cacheLock) {
        								currCache = mCache.get(clntSub);
        								currOptions = mOptions.get(clntSub);
        								
        								if (currCache == null || currOptions == null) {
        									logger.log(Level.FINE, "Ignoring IVWAP historical data because client subscription no longer exists: \n" + clntSub.toString());
        									return;
        								}
        								
        								if (currCache.queueState != QueueState.QUEUE) { // this update is no longer applied to the cached queue
        									return;
        								}
        								
        								if (currCache.CREATION_ID != cacheId) { // queue ID mismatch
        									logger.log(Level.FINE, "Discarding IVWAP historical data response for request made at " + cacheId + " epoch ms in favor of new request made at "
        											+ currCache.CREATION_ID + " epoch ms");
        									return;
        								}
        								
        								
        								// A null response means the API call has already set an
        								// error on cancelMsg. The cache is left as it is, and the
        								// loop moves on to its next attempt, if any.
        								if (response != null) {
    										// A reply that fails to parse sets error -59; on the
    										// first attempt that error is replaced by the next
    										// attempt's new cancelMsg.
    										if (!currCache.applyJsonResponse(response)) {

    											cancelMsg.setError((short) -59, "unable to parse historical IVWAP data");

    											logger.log(Level.SEVERE, "Error parsing historical Interval VWAP data for clntSub: " + clntSub.toString());
    										} else {
    											StringBuilder timeLogInfo = new StringBuilder();

    											// logging time stamp information
    											if (cache.lastTrade == null) {
    	                                        	timeLogInfo.append("historical IVWAP data does not exist");	
    	        									
    											} else {
    	        									timeLogInfo.append("historical IVWAP data for " + clntSub + " contains data up to " + currCache.lastTrade.date + " at " + currCache.lastTrade.exchLastTimeMs);	
    											}
    											timeLogInfo.append(", snapshot time: " + currMsgDate + " at " + currMsgTimeMs+ " attempt #: " + i
    											        + " remaining attempts: " + (TimeSalesAPI.RETRY_TIMES - i));
    											// A rejected snapshot is cleared by resetIVWAP and
    											// fetched again. On the final attempt, a snapshot
    											// that parsed is always accepted.
    											logger.log(Level.FINE, timeLogInfo.toString());

    											// accept the data on the last retry, on a closed message, or when it covers the message time
    											if (!(i == TimeSalesAPI.RETRY_TIMES || msg.isClosed() || result == 1 || currCache.shouldApplyResponse(currMsgDate, currMsgTimeSec))) {
    											    // does not satisfy condition for accepting data
    												currCache.resetIVWAP();
    											} else {
    											    // does satisfy condition for accepting data
    											    
    												// release queued messages, set flag to queue sent
    												while (!currCache.messageQueue.isEmpty()) {
    													// Held messages leave in arrival order, starting
    													// with the response that began the fetch. The state
    													// then moves to QUEUE_SENT, so later non-response
    													// messages pass straight through, and break skips
    													// any remaining attempt.
    													mFilteredMessagesQueue.add(currCache.messageQueue.pollFirst());
    												}
    												currCache.queueState = QueueState.QUEUE_SENT;
    												break;
    											}	
    										}
        								}
        							}
        						}
        					} catch (Exception e) {
        						// Anything thrown in the loop ends the attempts and becomes error
        						// -59 on the current cancelMsg, including a DateTimeParseException
        						// from building the one-second bound.
        						logger.log(Level.SEVERE, "Request for Interval VWAP data for " + symbol + " failed, error in fetching historical data: " + e.getMessage()); 

        						cancelMsg.setError((short) -59, String.join(" ", 
        								"error fetching historical IVWAP data:", e.getMessage()));
        					}

        					// An error left by the final attempt or by the catch is sent on the
        					// output queue as a message that is not closed.
        					if (cancelMsg.isError()) { // cancel current request due to error
        						cancelMsg.setClose(false);
        						mFilteredMessagesQueue.add(cancelMsg);
        					}

        					// Every path that reaches here notifies the consumer's message-ready
        					// monitor, whether or not anything was added, waking one thread
        					// waiting on it.
        					Object messageReady = mConsumerConnection.getMessageReady();
        					synchronized(messageReady) {
        						messageReady.notify();
        					}
        				}
        			}, mExecutorService);
        			
        			// end of response handling
        			return MessageState.QUEUED;
        		}

        		// Outside the response path, a positive result ends the subscription at once.
        		if (result > 0) {
        			onCancelInternal(clntSub);
        			return MessageState.NOT_UPDATED;
        		}
        		 
        		// Messages without MSG_TYPE cannot be classified as trades, so they pass through
        		// unchanged.
        		if (!msg.exists(FIDS.MSG_TYPE)) {
        		    if (msg.isClosed()) {
        		          onCancelInternal(clntSub);
        		    }
        			return MessageState.NOT_UPDATED;
        		}
        		
        		// normal handling
        		
        		String msgType = msg.getField(FIDS.MSG_TYPE);
        		
        		// Only trade messages that carry or request the VWAP field feed the totals. Other
        		// messages pass unchanged, and a closed message of either kind ends the
        		// subscription after it is handled.
        		if (msgType.equals(TRADE_MSG_TYPE) && TimeSalesAPI.eligibleForIVWAP(msg)) {
        			
        			// ticks at or before the cached last trade are already covered by the snapshot
        			if (!cache.shouldApplyMessage(msgDate, msgTimeMs) || cache.applyStreamingMessage(cachedMsg, msg)) {
            			 // nothing to cancel
        			} else {
        				// A tick that is newer than the snapshot but cannot be parsed cancels the
        				// subscription, though the message is still reported as UPDATED.
        				onCancelInternal(clntSub);
        			}
        			if (msg.isClosed()) {
        			    onCancelInternal(clntSub);
        			}
        			return MessageState.UPDATED;
        		} else {
        			if (msg.isClosed()) {
        			    onCancelInternal(clntSub);
        			}
        			return MessageState.NOT_UPDATED;
        		}
        		
        	// Only a response message reaches this case, because non-responses returned earlier in
        	// QUEUE_SENT. The state goes back to NO_QUEUE, so the next response inside the
        	// interval starts a new fetch.
        	case QUEUE_SENT:
        		
        		cache.queueState = QueueState.NO_QUEUE;

        		// A response inside the interval and newer than the snapshot's last trade is added
        		// as a tick. Otherwise the current totals are written without counting a trade.
        		if (result == 0 && cache.shouldApplyMessage(msgDate, msgTimeMs)) {
        			if (!cache.applyStreamingMessage(cachedMsg, msg)) {
            			onCancelInternal(clntSub);
            			return MessageState.NOT_UPDATED;
        			}
        		} else if (result == 1 || msg.isResponse() || msg.isClosed()) {
        			
        			// is response or empty message, do not increase trade count
        		    cache.applyCache(msg);
        		}
        		
        		if (msg.isClosed()) {
        		    onCancelInternal(clntSub);
        		}
        		return MessageState.UPDATED;
        		
        	default:
        	    logger.log(Level.WARNING, "IVWAP Filter encountered unexpected state: " + cache.queueState + ", no action taken");
        		break;
        	}
        	
        }
        
        // Reached only after the default branch, because every other path returns inside the
        // synchronized block.
        return MessageState.NOT_UPDATED;
    }

    // external method to synchronize
    @Override
    public void onCancel(RT_Consumer.Subscription clntSub) {
        // Does nothing while the filter is stopped; stop has already emptied both maps.
        if (!isActive()) {
            return;
        }
    	synchronized(cacheLock) {
    		onCancelInternal(clntSub);
    	}
    }

    // internal method for lock to already be held
    private void onCancelInternal(RT_Consumer.Subscription clntSub) {
    	// The caller must already hold cacheLock. filterOff and a running fetch task detect
    	// cancellation by these entries being gone, and a second cancel for the same subscription
    	// returns early.
    	if (!mCache.containsKey(clntSub)) {
    		return;
    	}
    	
        mCache.remove(clntSub);
        mOptions.remove(clntSub);

        logger.log(Level.FINE, "Canceled from IVWAP Feature:  "+ clntSub.toString());
    }

    /**
     * Empties both maps under the lock without changing the active flag.
     */
    @Override
    public void clear() {
    	synchronized(cacheLock) {
	        mCache.clear();
	        mOptions.clear();
    	}
    }

    /**
     * Only sets the flag; registered subscriptions are not touched.
     */
    @Override
    public boolean start() {

        mOnState = true;
        return true;
    }

    /**
     * Returns false if already stopped. Otherwise both maps are emptied before the flag drops, so
     * running fetch tasks find no subscription and discard their replies.
     */
    @Override
    public boolean stop() {

        if (!isActive()) {
            return false;
        }

        synchronized(cacheLock) {
	        mCache.clear();
	        mOptions.clear();
	    }

        mOnState = false;

        return true;
    }

    @Override
    public boolean isActive() {
        return mOnState;
    }

    /**
     * Identifies the filter by its fully qualified class name.
     */
    @Override
    public String featureType() {
        return RT_IntervalVwapFilter.class.getName();
    }
}
