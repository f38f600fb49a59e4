/*
 * Manages a one-time-password login session for each connection. It reuses a token and session id
 * saved in a session file when it can; otherwise it posts a fresh OTP to an auth server, keeps the
 * returned token, session cookie and expiry, and writes them back to the file. A daemon Timer runs
 * renewOTPSession at the session's expiry, which fetches a new session or disconnects on failure.
 * connect walks the connection list and, after an IOException, retries once with
 * forceNewOTPSession set so the saved session is skipped. The key, counter and settings come from
 * the current ManagedOTPConnectionInfo, cast from currentConnection.
 */
package com.telsaren.rt;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;

final class ManagedOTPConsumerConnection extends UnmanagedOTPConsumerConnection {
    
    Timer timer;
    /**
     * The single pending renewal task, replaced by setupOTPSessionRenew and cancelled by
     * clearOTPSession.
     */
    TimerTask reconnectTask;
    /**
     * Number of OTP attempts buildLoginRequestOTP makes before it rethrows the last failure.
     */
    private static final int OTP_AUTH_MAX_RETRY = 5;
    private static final int OTP_SESSION_DURATION_SEC = 43199; // 12 hours minus 1 second
    /**
     * Expiry kept as text in the pattern used by setupOTPSessionRenew plus a trailing " GMT"; null
     * means unknown, and setupOTPSessionRenew then falls back to the default duration.
     */
    private String otpExpireDatetime;
    /**
     * One-shot flag set by connect before its retry; buildLoginRequest clears it and goes straight
     * to a new OTP session, ignoring the session file.
     */
    boolean forceNewOTPSession = false;
    
    ManagedOTPConsumerConnection(List<ConnectionInfo> connectionInfoList, Properties config) {
        super(connectionInfoList, config);
        this.timer = new Timer(true); // a daemon, so the renewal timer does not keep a closed program running
    }
    
    @Override
    protected WireRequest buildLoginRequest(RT_Message initMsg) throws LoginException, IOException {
        
        // The flag is cleared before the OTP request, so a failure here does not leave it set for
        // a later login.
        if (this.forceNewOTPSession) {
            this.forceNewOTPSession = false;
            buildLoginRequestOTP();
            return super.buildLoginRequest(initMsg);
        }

        // Try to authenticate with saved token from local file first
        try {
            // Any IOException from reading the file, from an already expired session in
            // setupOTPSessionRenew or from the inherited builder lands in the catch below, as does
            // a LoginException, and a new OTP session is fetched instead.
            ConsumerConnection.TokenSessionDatetime tsd = ((ManagedOTPConnectionInfo)this.currentConnection).readSessionFile();
            this.otpAuthToken = tsd.authToken;
            this.otpFDSSessionId = tsd.sessionId;
            this.otpExpireDatetime = tsd.expireDatetime;

            // If we couldn't parse the expire time, update the file to reset the expire time
            if (!setupOTPSessionRenew()) {
                ((ManagedOTPConnectionInfo)this.currentConnection).writeSessionFile(this.otpAuthToken, this.otpFDSSessionId, this.otpExpireDatetime);
            }
            // The renewal timer is already scheduled at this point, whether or not the expiry
            // parsed.
            return super.buildLoginRequest(initMsg);

        } catch (IOException | LoginException e) {
            logger.log(Level.FINE, "Error authenticating with existing token. Attempting to " +
                    "authenticate with new token", e);

            // If this fallback or the second inherited build fails, the exception propagates to
            // the caller.
            buildLoginRequestOTP();
            return super.buildLoginRequest(initMsg);
        }
    }
    
    @Override
    protected RT_Message connect() throws IOException, LoginException {
        
        RT_Message loginMsg = null;
        
        // Example with two entries: the first fails with LoginException and the loop moves on; the
        // second throws IOException, is retried with a forced new OTP session, and if that retry
        // fails too the error is rethrown because no entry is left.
        Iterator<? extends ConnectionInfo> it = connectionInfoList.iterator();
        while (it.hasNext()) {
            this.currentConnection = it.next();
            try {
                loginMsg = establishConnection();
                break;
            } catch (IOException ioe) {
                try {
                    // The retry reuses the same connection entry; the flag makes the next login
                    // request built for it skip the saved session.
                    this.forceNewOTPSession = true;
                    loginMsg = establishConnection();
                    break;
                } catch (IOException | LoginException e) {
                    if (!it.hasNext()) {
                            throw e;
                    }
                }
            } catch (LoginException e) {
                if (!it.hasNext()) {
                    throw e;
                }
            }
        }
        // loginMsg is null only when the list was empty, since a failure on the last entry is
        // rethrown.
        return loginMsg;
    }
    
    @Override
    protected void disconnect() {
        super.disconnect();
        // Clearing also cancels the pending renewal task, so the timer does not renew a session
        // after disconnect.
        clearOTPSession();
    }

    @Override
    protected void renewOTPSession(String otpAuthToken, String otpFDSSessionId) {
        // The arguments are ignored; this class keeps its session in its own fields and the
        // session file.
        logger.warning("OTP Session was set for a connection that is not using unmanaged OTP, so the value will never be read");
    }
    
    private void buildLoginRequestOTP() throws LoginException {
        
        // Each attempt re-reads the counter file, so a counter advanced by a failed attempt is
        // used by the next. Attempts are logged as 1 to 5, and only the fifth failure is rethrown.
        for (int i = 0; i < OTP_AUTH_MAX_RETRY; ++i) {
            try {
                buildOTPRequest();
                return;
            } catch (LoginException e) {
                logger.warning("Attempt #" + (i+1) + " to perform OTP authentication failed, err: " + e.getMessage());
                if (i == OTP_AUTH_MAX_RETRY -1) {
                    logger.severe("OTP authentication failed " + OTP_AUTH_MAX_RETRY +" times, please check your credential or resync the OTP key and counter");
                    throw e;
                }
            }
        }
    }

    /**
     * Strips every CR and LF from a header value; null passes through unchanged.
     */
    private String scrub_header(String input) {
        if (input == null) {
            return input;
        }
        // remove any carriage returns
        return input.replaceAll("[\r\n]","");
    }
    
    private void buildOTPRequest() throws LoginException {

        // Read OTP key and counter
        String curCounterString;
        // Failing to read the counter file or to parse its counter as a long ends this attempt
        // with a LoginException, which buildLoginRequestOTP counts as a failed try.
        try {
                RT_Consumer.KeyCounter keyCounter = ManagedOTPConnectionInfo
                                .readCounterFile(((ManagedOTPConnectionInfo) this.currentConnection).counterFilePath);
                curCounterString = keyCounter.counter;
        } catch (IOException e) {
            logger.severe("Unable to read counter file: " + e.getMessage() );
            throw new LoginException("Failed to read counter file");
        }

        long curCounter;
        try {
            curCounter = Long.parseLong(curCounterString);
        } catch (NumberFormatException e) {
            logger.severe("Unable to parse contents of counter file");
            throw new LoginException("Failed to read counter file");
        }
        
        // Generate one-time password (OTP)
        String otp = ((ManagedOTPConnectionInfo)this.currentConnection).generateOTP(curCounter);
        if (otp == null) {
            throw new LoginException("Failed to generate OTP from key and counter");
        }

        // Create JSON request
        String jsonRequest = "{\"username\":\"";
        // The request is built by concatenation: username, serial and otp, then keyId for a
        // machine account or appId plus a fixed deviceId otherwise, with the closing quote and
        // brace added last.
        jsonRequest = jsonRequest.concat(this.currentConnection.user);
        jsonRequest = jsonRequest.concat("\",\"serial\":\"");	jsonRequest = jsonRequest.concat(this.currentConnection.serial);
        jsonRequest = jsonRequest.concat("\",\"otp\":\"");	jsonRequest = jsonRequest.concat(otp);
        if (((ManagedOTPConnectionInfo)this.currentConnection).machineAccount) {
            jsonRequest = jsonRequest.concat("\",\"keyId\":\"");	jsonRequest = jsonRequest.concat(((ManagedOTPConnectionInfo)this.currentConnection).identifier);
        } else {
            jsonRequest = jsonRequest.concat("\",\"appId\":\"" + getOtpAppId()); // Use the user-provided appID
            jsonRequest = jsonRequest.concat("\",\"deviceId\":\"" + "00000000-0000-0000-0000-000000000000"); // Use the default deviceID
        }

        jsonRequest = jsonRequest.concat("\"}");
        
        // Send OTP request
        try {
            String otpAuthHost;
            String otpAuthPath;
            String otpTokenHeader;
            // Machine and individual accounts read separate host, path and token-header properties
            // from config.
            if (((ManagedOTPConnectionInfo)this.currentConnection).machineAccount) {
                otpAuthHost = config.getProperty("OTP_MACHINE_AUTH_HOST");
                otpAuthPath = config.getProperty("OTP_MACHINE_AUTH_PATH");
                otpTokenHeader = config.getProperty("OTP_MACHINE_TOKEN_HEADER");
            } else {
                otpAuthHost = config.getProperty("OTP_INDIV_AUTH_HOST");
                otpAuthPath = config.getProperty("OTP_INDIV_AUTH_PATH");
                otpTokenHeader = config.getProperty("OTP_INDIV_TOKEN_HEADER");
            }
            URL authURL = new URL("https", otpAuthHost, otpAuthPath);
            HttpURLConnection connection = (HttpURLConnection) getConnection(authURL);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Length", String.valueOf(jsonRequest.length()));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(jsonRequest.getBytes());
            }
    
            // Parse response
            int responseCode = connection.getResponseCode();
            // A 500 fails before the counter is touched, so the next attempt reuses the same
            // counter value.
            if (responseCode == 500) {
                logger.severe("OTP auth server internal error");
                throw new LoginException("OTP auth server internal error");
            }

            // Write updated counter (server increases the counter after performing an authorization request)
            String newCounter = String.valueOf(curCounter + 1);
            // Any other status advances the stored counter, even a 401: with counter 41 the file
            // gets 42, and the next retry generates its OTP from 42.
            ManagedOTPConnectionInfo.writeCounterFile(((ManagedOTPConnectionInfo)this.currentConnection).key, newCounter, ((ManagedOTPConnectionInfo)this.currentConnection).counterFilePath);
            ((ManagedOTPConnectionInfo)this.currentConnection).counter = newCounter;

            if (responseCode == 401) {
                // The request key header only goes into the log; the thrown message stays generic.
                String limaReqKey = connection.getHeaderField("X-DataDirect-Request-Key");
                String errMsg = "OTP Authetication failed";
                if (limaReqKey != null) {
                    errMsg = errMsg.concat(", lima request key: " + limaReqKey);
                }
                errMsg = errMsg.concat(", status: " + responseCode);
                logger.severe(errMsg);
                throw new LoginException("OTP Authentication failed");
            }
            if (responseCode != 200) {
                throw new LoginException("Unknown status: " + responseCode);
            }

            // Get auth cookie
            CookieHandler handler = CookieHandler.getDefault();
            CookieStore cookieStore;
            // The default CookieHandler is cast to CookieManager; with no handler or no store, the
            // attempt fails.
            if (handler != null && (cookieStore = ((CookieManager)handler).getCookieStore()) != null) {
                List<HttpCookie> cookies = cookieStore.getCookies();
                for (HttpCookie cookie : cookies) {
                    // Every cookie named FdsSessionId is processed, so with several the last one's
                    // values remain, and each one reschedules renewal.
                    if (cookie.getName().equals("FdsSessionId")) {
                        this.otpFDSSessionId = cookie.getValue();
                        DateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss");
                        Date expires = new Date();
                        // The expiry is now plus Max-Age seconds, written with " GMT" appended;
                        // the format itself is in the default timezone. A cookie without Max-Age
                        // (-1) gives none, and setupOTPSessionRenew uses its default.
                        this.otpExpireDatetime = null;
                        if (cookie.getMaxAge() != -1) {
                            // Example: a Max-Age of 43200 adds 43,200,000 ms to the current time.
                            expires.setTime(expires.getTime() + cookie.getMaxAge()*1000);
                            this.otpExpireDatetime = df.format(expires);
                            this.otpExpireDatetime += " GMT";
                        }
                        // An already expired cookie makes this throw IOException, which the outer
                        // catch turns into a LoginException.
                        setupOTPSessionRenew();
                    }
                }
            } else {
                logger.severe("Could not find Cookie Store");
                throw new LoginException("OTP Authentication failed");
            }
            // Get auth token
            this.otpAuthToken = scrub_header(connection.getHeaderField(otpTokenHeader));
            if (this.otpAuthToken == null) {
                logger.severe("OTP Authentication failed, No auth token found, status: " + responseCode);
                // Token not written to file by parent
                throw new LoginException("OTP Authentication failed");
            }
            if (this.otpFDSSessionId == null) {
                logger.severe("No FdsSessionId found in the OTP cookie");
                // Token not written to file by parent
                throw new LoginException("OTP Authentication failed");
            }
            // The session file is written only once both token and session id are present.
            try {
                ((ManagedOTPConnectionInfo)this.currentConnection).writeSessionFile(this.otpAuthToken, this.otpFDSSessionId, this.otpExpireDatetime);
            } catch (IOException ex) {
                throw new LoginException("Unable to write to session file: " + ex.getMessage());
            }
            logger.info("OTP Authentication successful");
        } catch (IOException e) {
            // Every IOException in the request, including an expired cookie, becomes a
            // LoginException, so buildLoginRequestOTP can retry.
            throw new LoginException("Error receiving response from OTP auth server");
        }
    }
    
    private boolean setupOTPSessionRenew() throws IOException {
        boolean parseSuccessful = true;
        long sessionDuration = OTP_SESSION_DURATION_SEC;
        DateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss");

        // Parse expiration time into Date object
        try {
            // The pattern has no zone field and parse stops after it, so the trailing " GMT" is
            // ignored and the time is read in the default zone, the same zone used to format it.
            // Example: an expiry two hours ahead gives 7200 seconds and a task delay of 7,200,000
            // ms.
            Date expires = df.parse(this.otpExpireDatetime);
            sessionDuration = (expires.getTime() - new Date().getTime())/1000;

            // An expired stored session throws IOException, which buildLoginRequest catches to
            // fetch a new OTP session.
            if (sessionDuration <= 0) {
                throw new IOException("Session is already expired");
            }

            logger.info("Current sesion expires at " + this.otpExpireDatetime);
        } catch (ParseException | NullPointerException e) {
            // No expire time found; use default '43199' seconds
            parseSuccessful = false;
            // A null expiry (NullPointerException from parse) or an unreadable one is replaced
            // with now plus 43199 seconds, and sessionDuration keeps that default; the false
            // return tells buildLoginRequest to rewrite the session file.
            Date expires = new Date();
            expires.setTime(expires.getTime() + OTP_SESSION_DURATION_SEC * 1000);
            this.otpExpireDatetime = df.format(expires);
            this.otpExpireDatetime += " GMT";
            logger.warning("No expire time found, using default value of " + OTP_SESSION_DURATION_SEC + " seconds");
        }

        // Each call builds a new task and cancels the one before it, so only the most recent
        // one can run, and that is the one clearOTPSession cancels.
        if (this.reconnectTask != null) {
            this.reconnectTask.cancel();
        }
        this.reconnectTask = new TimerTask() {
            public void run(){
                renewOTPSession();
            }
        };
        // Schedule a task to renew session
        this.timer.schedule(this.reconnectTask, sessionDuration * 1000);

        return parseSuccessful;
    }
    
    /**
     * Runs on the timer thread when the session expires. It drops the current session and cancels
     * the task, then fetches a new OTP session, whose cookie schedules the next renewal; if every
     * attempt fails, it disconnects. This public no-argument method is distinct from the
     * two-argument override above.
     */
    public void renewOTPSession() {
        logger.info("Current OTP session expires! Trying to renew.");
        clearOTPSession();
        try {
            buildLoginRequestOTP();
            logger.info("OTP session is renewed, it will expire at " + this.otpExpireDatetime);
        } catch (LoginException e) {
            disconnect();
            logger.severe("Renewing OTP session failed, disconnecting from server.");
        }
    }
    
    /**
     * Resets the session fields and cancels the pending task; the task reference is kept, and
     * cancelling an already cancelled task has no effect.
     */
    private void clearOTPSession() {
        this.otpAuthToken = null;
        this.otpFDSSessionId = null;
        this.otpExpireDatetime = null;

        if (this.reconnectTask != null) {
            this.reconnectTask.cancel();
        }
    }
}
