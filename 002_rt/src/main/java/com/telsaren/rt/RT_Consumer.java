/*
 * Keeps data subscriptions over one ConsumerConnection. It maps each request to a numbered server
 * subscription whose tag routes replies back, and lets requests for the same service and key share
 * one server subscription once the server confirms the key. dispatch() drains incoming messages
 * and steps each server subscription through its states, keeps a per-subscription cache, runs
 * active filters and then calls the client handlers. Tag 0 carries control messages that change
 * the set of available services and cause held or stale requests to be resent. The caller connects
 * first, makes requests and calls dispatch repeatedly from one thread; a few HTTPS helpers fetch
 * one-time-password data.
 */
package com.telsaren.rt;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.security.auth.login.LoginException;

/**
 * Most shared state is read and written inside synchronized(this) blocks, the same monitor taken
 * by request, dispatch, disconnect and the cancel() methods of both subscription types, so list
 * edits from another thread wait while dispatch is running.
 */
public final class RT_Consumer {

    /**
     * Handle returned to the caller for one request. It points at a ServerSubscription that other
     * clients may share after a merge in dispatch, and at its bulk parent when it came from an
     * extended request. The creator must also add it to srvSub.clientSubs, as singleRequest and
     * request do.
     */
    class ClientSubscription implements Subscription {

        ClientSubscription(ServerSubscription ssub, BulkSubscription bulkSub, MessageHandler handler, RT_Request req) {
            this.srvSub = ssub;
            this.bulkSub = bulkSub;
            this.handler = handler;
            this.req = req;
            // Being in clntSubList is what lets handleServiceReconnect find this client and resend
            // its request.
            clntSubList.add(this);
        }

        /**
         * Drops the links and sets the flag so that the getters return null or false afterwards;
         * removal from the consumer's lists is left to the caller.
         */
        void clear() {
            srvSub = null;
            req = null;
            cancelled = true;
        }

        /**
         * Only called for live clients, because clear() sets srvSub to null.
         */
        void applyToCache(RT_Message msg) {
            srvSub.applyToCache(msg);
        }

        @Override
        public void cancel() {
            // The cancelled check makes a second cancel a no-op, since clear() below has already
            // set srvSub to null.
            synchronized(RT_Consumer.this) {
                if (cancelled) {
                    return;
                }
                srvSub.clientSubs.remove(this);
                // The last client leaving cancels the server subscription, which sends a cancel or
                // frees the tag depending on its state.
                if (srvSub.clientSubs.isEmpty()) {
                    srvSub.cancel();
                }
                // Removing the last child of a bulk subscription cancels the whole bulk as well.
                if(bulkSub != null){
                    bulkSub.subs.remove(this);
                    if(bulkSub.subs.isEmpty()){
                        bulkSub.cancel();
                    }
                }
                // A handler may cancel another client while dispatch is delivering; removing it
                // here keeps the current message from reaching a client that has already
                // cancelled.
                if (!invokeQueue.isEmpty()) {
                    invokeQueue.remove(this);
                }
                clntSubList.remove(this);
                for (RT_Filter filter : filtersList) {
                    if(filter.isActive())
                        filter.onCancel(this);
                }
                // Cleared last because the steps above still need srvSub.
                clear();
            }
        }

        @Override
        public boolean isPending() {
            // Checked first because srvSub is null after clear().
            if(cancelled) return false;
            // Pending means the service was not available when the request was made, so the
            // request is held until that service is reported.
            return srvSub.state == SubscriptionState.STATE_PENDING_SERVICE_ATTACH;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
        @Override
        public String getRequestedSymbol() {
            // After cancel req and srvSub are null, so the flag is checked first here too.
            if(cancelled) return null;
            return req.getKey();
        }
        @Override
        public RT_Message getCachedMsg() {
            if(cancelled) return null;
            return srvSub.cachedMsg;
        }
        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("ClientSubscription");
            buf.append('[');
            buf.append("pending=").append(isPending());
            buf.append(" cancelled=").append(isCancelled());
            buf.append(']');
            return buf.toString();
        }

        volatile boolean cancelled = false;
        ServerSubscription srvSub;
        BulkSubscription bulkSub;
        final MessageHandler handler;
        RT_Request req;

    }

    /**
     * Groups the client subscriptions built from one extended request. Each child has its own
     * ServerSubscription and tag, but all children share this parent and the caller's handler.
     * Registered in bulkSubList on construction.
     */
    public class BulkSubscription implements Subscription {

        BulkSubscription(RT_Request req) {
            this.req = req;
            bulkSubList.add(this);
        }

        /**
         * Locks this bulk object, not the consumer; request() calls it while holding the
         * consumer's monitor.
         */
        synchronized boolean addSub(ClientSubscription cs){
            return subs.add(cs);
        }
        
        /**
         * Returns a copy in insertion order, so later cancels do not change a list the caller is
         * iterating.
         */
        public List<Subscription> getSubscriptions() {
            return new ArrayList<Subscription>(subs);
        }

        /**
         * Marks this cancelled without notifying the server, as disconnect() has already cleared
         * its parts.
         */
        void clear() {
            subs.clear();
            cancelled = true;
        }

        @Override
        public void cancel() {
            synchronized (RT_Consumer.this) {
                if (cancelled) {
                    return;
                }
                // Each child is detached from its server subscription, which is cancelled when no
                // client is left. The child is then dropped from the client list, announced to
                // active filters and cleared; clear() does not touch subs, so the loop can go on.
                for (ClientSubscription cs : subs) {
                    cs.srvSub.clientSubs.remove(cs);
                    if (cs.srvSub.clientSubs.isEmpty()) {
                        cs.srvSub.cancel();
                    }
                    clntSubList.remove(cs);
                    for (RT_Filter filter : filtersList) {
                        if (filter.isActive()) {
                            filter.onCancel(cs);
                        }
                    }
                    cs.clear();
                }
                // Runs before subs.clear() because the membership test needs the children; any
                // queued delivery for a child is dropped.
                if (!invokeQueue.isEmpty()) {
                    Iterator<ClientSubscription> iter = invokeQueue.iterator();
                    while (iter.hasNext()) {
                        if (subs.contains(iter.next())) {
                            iter.remove();
                        }
                    }
                }
                subs.clear();
                bulkSubList.remove(this);
                cancelled = true;
            }
        }
        
        @Override
        public boolean isPending() {
            // Uses only the first child: the loop returns on its first pass. request() gives all
            // children the same starting state.
            if (cancelled || subs.isEmpty()) {
                return false;
            } else {
                for(ClientSubscription cs : subs){
                    return cs.srvSub.state == SubscriptionState.STATE_PENDING_SERVICE_ATTACH;
                }
            }
            return false;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
        @Override
        public String getRequestedSymbol() {
            // Still works after cancel, since req is never set to null.
            return req.getKey();
        }
        @Override
        public RT_Message getCachedMsg() {
            // Not used with bulk requests
            return null;
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("BulkSubscription");
            buf.append('[');
            buf.append("pending=").append(isPending());
            buf.append(" cancelled=").append(isCancelled());
            buf.append(']');
            if(!isCancelled()) {
                buf.append(" [");
                buf.append("subs=");
                for(ClientSubscription cs : subs){
                    buf.append(cs.toString()).append(", ");
                }
            }
            buf.deleteCharAt(buf.length()-1);
            buf.append(']');
            return buf.toString();
        }

        volatile boolean cancelled = false;
        /**
         * LinkedHashSet keeps insertion order and ignores a second add of the same client.
         */
        Collection<ClientSubscription> subs = new LinkedHashSet<ClientSubscription>();
        RT_Request req;

    }

    /**
     * Common handle for single and bulk requests; a bulk handle has no cache of its own.
     */
    public interface Subscription {
        void cancel();
        boolean isPending();
        boolean isCancelled();
        String getRequestedSymbol();
        RT_Message getCachedMsg();
    }

    /**
     * Filled by loadConfig or setMissingCfgDefaults; only the API-key constructor does this, so
     * with the other constructors it stays null until loadConfig is called.
     */
    protected Properties config;
    private ControlHandler controlHandler = null;
    private final ConsumerConnection connection;
    private final Set<String> availableServices = new HashSet<String>();
    /**
     * Maps service plus key to the connected server subscription for that pair. dispatch consults
     * it to merge a newly confirmed request onto an existing one. Entries are added only for
     * confirmed, non-closed subscriptions and removed when they close, are cancelled or lose their
     * service.
     */
    private final Map<ServerSubscription.HashKey, ServerSubscription> srvSubMap =
            new HashMap<ServerSubscription.HashKey, ServerSubscription>();
    /**
     * Slot tag-1 holds the server subscription with that tag; a null slot is a freed tag listed in
     * freeSrvTags. Tag 0 is never given out because it carries control messages.
     */
    private final List<ServerSubscription> srvSubList = new ArrayList<ServerSubscription>();
    /**
     * Every live client subscription, single or bulk child, in creation order.
     */
    private final Collection<ClientSubscription> clntSubList = new LinkedHashSet<ClientSubscription>();
    private final Collection<BulkSubscription> bulkSubList = new LinkedHashSet<BulkSubscription>();
    /**
     * Freed tags handed out again in the order they were freed, before the list grows.
     */
    private final Queue<Integer> freeSrvTags = new LinkedList<Integer>();
    private final List<RT_Filter> filtersList = new ArrayList<RT_Filter>();
    /**
     * Clients due to receive the message currently being handled. It is filled and emptied within
     * one step of dispatch or handleServiceDisconnect, which assert it starts empty.
     */
    private final Queue<ClientSubscription> invokeQueue = new LinkedList<ClientSubscription>();

    // Messages handed in through produceMsg(), drained by dispatch()
    private final BlockingQueue<RT_Message> producedMessagesQueue = new LinkedBlockingQueue<RT_Message>();
    /**
     * Used in place of an empty service in request(); insertServices replaces it when the server
     * announces a default.
     */
    private String defaultService = "FDS1";
    private boolean isConnected = false;
    /**
     * Blocks re-entrant or concurrent dispatch. Every exit path resets it, including the catch
     * blocks around user callbacks, or later dispatch calls would be rejected.
     */
    private boolean inDispatch = false;
    private boolean isSendUnchangedFields = false;
    /**
     * Counts disconnect calls; handleControlMsg compares it before and after the control handler
     * to see whether that handler disconnected.
     */
    private int NumDisconnects = 0;
    private String ipAddresses = "";

    private static final Logger LOG = Logger.getLogger("com.telsaren.rt");

    /**
     * Each constructor installs a process-wide CookieManager that accepts all cookies, unless the
     * JVM default handler is already a CookieManager, in which case that one and its policy are
     * kept. This affects every URL connection in the JVM.
     */
    public RT_Consumer(String connectionInfo) {
        if (connectionInfo == null) {
            throw new NullPointerException("connectionInfo cannot be null");
        }

        CookieHandler ch = CookieHandler.getDefault();
        if (ch == null || !(ch instanceof CookieManager)) {
            ch = new CookieManager();
            ((CookieManager) ch).setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(ch);
        }

        // A null connectionInfo is rejected above, before any cookie handler is installed.
        connection = new ConsumerConnection(connectionInfo);
    }

    /**
     * Constructor used by {@link #newWorkstationInstance(String, String)} to connect to a
     * DataFeed Server running in Windows environments.
     *
     * @param user
     *            username
     * @param passwd
     *            password
     * @param autoLoginIfNoEcs
     *            passed on to the connection
     * @param timeout
     *            passed on to the connection
     */
    public RT_Consumer(String user, String passwd, String autoLoginIfNoEcs, int timeout) {
        // This constructor does no null check on its arguments and passes them straight to the
        // connection.
        CookieHandler ch = CookieHandler.getDefault();
        if (ch == null || !(ch instanceof CookieManager)) {
            ch = new CookieManager();
            ((CookieManager) ch).setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(ch);
        }
        connection = new ConsumerConnection(user, passwd, autoLoginIfNoEcs, timeout);
    }

    /**
     * Constructor to support connecting using API Key.
     * If the config file cannot be loaded, default config values are used.
     * @param user
     * @param serial
     * @param appName
     * @param host
     * @param apiKey
     * @param region
     * @param ssl
     * @param autoRegister
     * @param cfgFilePath path to the config file
     */
    public RT_Consumer(String user, String serial, String appName, String host, String apiKey, String region, boolean ssl, boolean autoRegister, String cfgFilePath) {
        // Canonicalizing resolves a relative path against the working directory. Any IOException
        // from that or from loading falls back to the built-in defaults, so config is never null
        // when the connection is built.
        try {
            loadConfig((new File(cfgFilePath)).getCanonicalPath());
        }catch (IOException e) {
            LOG.warning("Unable to load config file from path " + cfgFilePath + ": " + e.getMessage());
            setMissingCfgDefaults();
        }

        CookieHandler ch = CookieHandler.getDefault();
        if (ch == null || !(ch instanceof CookieManager)) {
            ch = new CookieManager();
            ((CookieManager) ch).setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(ch);
        }
        // The connection receives the same config object, including any defaults filled in.
        connection = new ConsumerConnection(user, serial, appName, host, apiKey, region, ssl, autoRegister, config);
    }

    /**
     * Constructor to support connecting using API Key.
     * It will call the other constructor with the cfg file path set to "etc/fdsrt.cfg".
     * @param user
     * @param serial
     * @param appName
     * @param host
     * @param apiKey
     * @param region
     * @param ssl
     * @param autoRegister
     */
    public RT_Consumer(String user, String serial, String appName, String host, String apiKey, String region, boolean ssl, boolean autoRegister) {
        // The relative default path resolves against the process working directory.
        this(user, serial, appName, host, apiKey, region, ssl, autoRegister, "etc/fdsrt.cfg");
    }

    /**
     * Constructor to support connecting using API Key.
     * It will call the other constructor with autoRegister set to true.
     * @param user
     * @param serial
     * @param appName
     * @param host
     * @param apiKey
     * @param region
     * @param ssl
     */
    public RT_Consumer(String user, String serial, String appName,String host, String apiKey, String region, boolean ssl) {
        // Chains through the eight-argument constructor to the nine-argument one.
        this(user, serial, appName, host, apiKey, region, ssl, true);
    }

    /**
     * Rejects a null or empty array before touching the global cookie handler.
     */
    public RT_Consumer(String[] connectionInfoArray) {
        if (connectionInfoArray == null) {
            throw new NullPointerException("connectionInfoArray cannot be null");
        }
        if (connectionInfoArray.length == 0) {
            throw new IllegalArgumentException("connectionInfoArray cannot be empty");
        }

        CookieHandler ch = CookieHandler.getDefault();
        if (ch == null || !(ch instanceof CookieManager)) {
            ch = new CookieManager();
            ((CookieManager) ch).setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(ch);
        }

        connection = new ConsumerConnection(connectionInfoArray);
    }

    /**
     * Static factory method to connect to a DataFeed Server running in Windows
     * environments.
     * <p>
     * This method is unsupported outside a Windows environment, see
     * {@link com.telsaren.rt.RT_Consumer#RT_Consumer(String)}.
     *
     * @param user
     *            username
     * @param passwd
     *            password
     * @throws UnsupportedOperationException
     *             if not running on Windows
     */
    public static RT_Consumer newWorkstationInstance(String user, String passwd) {
        // Matches the os.name property by substring; on any other system this throws before a
        // consumer or connection exists.
        String osname = System.getProperty("os.name");
        if (!osname.contains("Windows")) {
            throw new UnsupportedOperationException("This method is only supported in Windows environments");
        }
        // Uses an empty auto-login value and a zero timeout.
        return new RT_Consumer(user, passwd, "", 0);
    }

    /**
     * Loads a configuration file
     * @param cfgFilePath
     * @throws java.io.IOException
     */
    public void loadConfig(String cfgFilePath) throws IOException {
        // A new Properties each call, so values from an earlier file do not carry over. If opening
        // the file throws, config is left as this empty object.
        config = new Properties();
        FileInputStream in = new FileInputStream(cfgFilePath);
        config.load(in);
        in.close();
        // Fills only the keys the file did not set.
        setMissingCfgDefaults();
    }

    /**
     * Set any missing config properties to default values.
     */
    private void setMissingCfgDefaults() {
        // Each key is set only when absent, so a value from the file wins even if it is empty.
        if(config == null) {
            config = new Properties();
        }
        if (!config.containsKey("OTP_INDIV_SERVICE_HOST")) {
            config.put("OTP_INDIV_SERVICE_HOST", "login.service.example");
        }
        if (!config.containsKey("OTP_INDIV_PASSCODE_PATH")) {
            config.put("OTP_INDIV_PASSCODE_PATH", "/services/Passcode");
        }

        if (!config.containsKey("OTP_INDIV_KEY_PATH")) {
            config.put("OTP_INDIV_KEY_PATH", "/services/OtpKey");
        }

        if (!config.containsKey("OTP_INDIV_AUTH_HOST")) {
            config.put("OTP_INDIV_AUTH_HOST", "otp.service.example");
        }

        if (!config.containsKey("OTP_INDIV_AUTH_PATH")) {
            config.put("OTP_INDIV_AUTH_PATH", "/otpv1");
        }

        if (!config.containsKey("OTP_INDIV_TOKEN_HEADER")) {
            config.put("OTP_INDIV_TOKEN_HEADER", "X-Datadirect-Auth-Token");
        }

        if (!config.containsKey("OTP_MACHINE_AUTH_HOST")) {
            config.put("OTP_MACHINE_AUTH_HOST", "auth.service.example");
        }

        if (!config.containsKey("OTP_MACHINE_AUTH_PATH")) {
            config.put("OTP_MACHINE_AUTH_PATH", "/fetchotpv1");
        }

        if (!config.containsKey("OTP_MACHINE_TOKEN_HEADER")) {
            config.put("OTP_MACHINE_TOKEN_HEADER", "X-Fds-Auth-Token");
        }
    }

    /**
     * Calls the HTTP service to request an OTP passcode.
     * @param username
     * @param serialNumber
     */
    public void requestPasscode(String username, String serialNumber) throws IOException {
        // The JSON body is built by concatenation, with username and serial escaped by jsonEscape;
        // a null argument becomes the text null inside the quotes. The server's reply is read and
        // discarded.
        String body = "";
        body += "{";
        body += "\"appId\":\"APP_ID_PLACEHOLDER\",";
        body += "\"username\":\"" + jsonEscape(username) + "\",";
        body += "\"serial\":\"" + jsonEscape(serialNumber) + "\",";
        body += "\"deviceId\":\"00000000-0000-0000-0000-000000000000\"";
        body += "}";

        makeHttpsPostRequest((String) config.get("OTP_INDIV_SERVICE_HOST") + (String) config.get("OTP_INDIV_PASSCODE_PATH"), body);
    }

    /**
     * Calls the HTTP service to request the OTP key and counter.
     * @param username
     * @param serialNumber
     * @param passcode
     */
    public KeyCounter getKeyAndCounter(String username, String serialNumber, String passcode) throws IOException {
        String body = "";
        body += "{";
        body += "\"appId\":\"APP_ID_PLACEHOLDER\",";
        body += "\"username\":\"" + jsonEscape(username) + "\",";
        body += "\"serial\":\"" + jsonEscape(serialNumber) + "\",";
        body += "\"deviceId\":\"00000000-0000-0000-0000-000000000000\",";
        body += "\"passcode\":\"" + jsonEscape(passcode) + "\"";
        body += "}";

        // The reply is scanned as text rather than parsed: each value is the text between its
        // label and the next double quote. Example: {"key":"ab12","counter":"1f"} yields key ab12
        // and counter 1f.
        String response = makeHttpsPostRequest((String) config.get("OTP_INDIV_SERVICE_HOST") + (String) config.get("OTP_INDIV_KEY_PATH"), body);

        String keyLabel = "key\":\"";
        int start = response.indexOf(keyLabel);
        if (start != -1) {
            start += keyLabel.length();
        }
        // When the label is missing, start is -1 and indexOf searches from the beginning, but the
        // check below still throws.
        int end = response.indexOf("\"", start);

        if (start == -1 || end == -1) {
            throw new IOException("No key returned in response JSON");
        }

        String key = response.substring(start, end);

        String counterLabel = "counter\":\"";
        start = response.indexOf(counterLabel);
        if (start != -1) {
            start += counterLabel.length();
        }
        end = response.indexOf("\"", start);

        if (start == -1 || end == -1) {
            throw new IOException("No counter returned in response JSON");
        }

        String counterStr = response.substring(start, end);
        // The counter is read as hexadecimal and returned in decimal, so 1f becomes "31".
        // longValue keeps only the low 64 bits, and non-hex text throws NumberFormatException.
        long counterInt = new BigInteger(counterStr, 16).longValue();

        return new KeyCounter(key, String.valueOf(counterInt));
    }

    /**
     * Escapes quotes and backslashes for use inside a JSON string value.
     * @param value
     */
    private static String jsonEscape(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again; a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Utility method to make a HTTPS POST request.
     * @param host
     * @param body
     */
    private static String makeHttpsPostRequest(String host, String body) throws IOException {
        // The host argument already carries the path; only the scheme is added here.
        URL url = new URL("https://" + host);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);

        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        // writeBytes writes only the low eight bits of each char.
        wr.writeBytes(body);
        wr.flush();
        wr.close();

        // Forces the exchange to complete; for an error status getInputStream below throws
        // IOException.
        connection.getResponseCode();

        // This reads the response
        BufferedReader in = new BufferedReader(
                new InputStreamReader(connection.getInputStream()));
        String inputLine = "";
        StringBuilder builder = new StringBuilder();
        // readLine strips line endings, so the lines of the response are joined with no separator.
        while ((inputLine = in.readLine()) != null) {
            builder.append(inputLine);
        }

        in.close();

        return builder.toString();
    }


    /**
     * A message may name several services, one SERVICE_NAME field each; all are added. The default
     * service changes only when the DEFAULT_SERVICE field is non-empty.
     */
    private void insertServices(RT_Message msg) {
        for (RT_FidField fdval : msg) {
            if (fdval.getFid() == FIDS.SERVICE_NAME) {
                LOG.info("Service: " + fdval.getValue() + " connected and ready");
                availableServices.add(fdval.getValue());
            }
        }

        // Use the default service announced by the server, if any
        String default_service = msg.getField(FIDS.DEFAULT_SERVICE);
        if (default_service.length() > 0) {
            defaultService = default_service;
        }
    }

    /**
     * Only the availability set changes here; subscriptions are handled separately by
     * disconnectServices.
     */
    private void removeServices(RT_Message msg) {
        for (RT_FidField fdval : msg) {
            if (fdval.getFid() == FIDS.SERVICE_NAME) {
                LOG.info("Service: " + fdval.getValue() + " is disabled or disconnected");
                availableServices.remove(fdval.getValue());
            }
        }
    }

    /**
     * Hands each named service to handleServiceReconnect, which resends held and stale requests
     * for it.
     */
    private void reconnectServices(RT_Message msg) {
        // must be invoked in the same synchronized as insertServices(RT_Message)
        for (RT_FidField fdval : msg) {
            if (fdval.getFid() == FIDS.SERVICE_NAME) {
                handleServiceReconnect(fdval.getValue());
            }
        }
    }

    /**
     * Runs handleServiceDisconnect once per named service, so clients of each service get their
     * own stale message.
     */
    private void disconnectServices(RT_Message msg) {
        for (RT_FidField fdval : msg) {
            if (fdval.getFid() == FIDS.SERVICE_NAME) {
                handleServiceDisconnect(fdval.getValue());
            }
        }
    }

    /**
     * A null service means every service. Matching subscriptions become stale-disconnected, and
     * those waiting on a cancel are finished. Only when called inside dispatch are their clients
     * queued for a synthetic stale message; from disconnect(true) on a user thread, only the
     * states change.
     */
    private void handleServiceDisconnect(String service) {
        assert invokeQueue.isEmpty();
        // true when all services are disconnected (service == null)
        boolean disconnectAll = false;
        if (service == null) {
            disconnectAll = true;
            // Clearing the whole map here is why per-subscription removal below is skipped when
            // every service goes.
            srvSubMap.clear();
        }
        LOG.severe("Service: " + (disconnectAll ? "ALL" : service) + " is disconnected");
        // update the internal map/data structs
        for (ServerSubscription ssub : srvSubList) {
            if (ssub == null) {
                continue;
            }
            switch (ssub.state) {
                // A subscription awaiting its first reply has exactly one client, because merging
                // happens only after that reply.
                case STATE_PENDING_CONNECT:
                    assert ssub.clientSubs.size() == 1;
                    if (!disconnectAll && !ssub.service.equals(service)) {
                        continue;
                    }
                    ClientSubscription clntSub = ssub.clientSubs.get(0);
                    if (inDispatch) {
                        invokeQueue.add(clntSub);
                    }
                    // Stale-disconnected subscriptions keep their clients, so
                    // handleServiceReconnect can resend them later.
                    ssub.state = SubscriptionState.STATE_STALE_DISCONNECTED;
                    break;
                case STATE_CONNECTED:
                case STATE_STALE_CONNECTED:
                    if (!disconnectAll && !ssub.service.equals(service)) {
                        continue;
                    }
                    if (inDispatch) {
                        invokeQueue.addAll(ssub.clientSubs);
                    }
                    ssub.state = SubscriptionState.STATE_STALE_DISCONNECTED;
                    // Only this service's entries are removed; when every service goes the map was
                    // already cleared.
                    if (!disconnectAll) {
                        assert ssub.key.length() > 0;
                        srvSubMap.remove(ssub.getHashKey());
                    }
                    break;
                // The cancel will not be confirmed now, so the subscription is marked disconnected
                // and cancel() frees its tag. clear() uses set(), which does not change the list
                // size, so the enclosing loop keeps going.
                case STATE_PENDING_DISCONNECT:
                    if (!disconnectAll && !ssub.service.equals(service)) {
                        continue;
                    }
                    assert ssub.clientSubs.isEmpty();
                    ssub.state = SubscriptionState.STATE_DISCONNECTED;
                    ssub.cancel();
                    break;
            }
        }
        // update the clients with a stale message
        if (!invokeQueue.isEmpty()) {
            // The reason tells a whole-server loss from a loss of one service.
            String reason = disconnectAll ? "Server Closed Connection" : "Service Closed Connection";
            while (!invokeQueue.isEmpty()) {
                ClientSubscription clntSub = invokeQueue.remove();
                RT_Message staleMsg = RT_Message.getStaleMessage(clntSub.srvSub.key, reason);
                clntSub.applyToCache(staleMsg);
                try {
                    for (RT_Filter filter : filtersList) {
                        if (filter.isActive()) {
                            if (!filter.filterOff(clntSub, staleMsg)) {
                                filter.onMessage(clntSub, staleMsg);
                            }
                        }
                    }
                    clntSub.handler.onMessage(clntSub, staleMsg);
                } catch (RuntimeException x) {
                    inDispatch = false;
                    throw x;
                }
            }
        }
    }


    /**
     * Walks all clients and resends requests for the given service. Subscriptions whose tag has
     * been freed are EMPTY and skipped.
     */
    private void handleServiceReconnect(String service) {
        for (ClientSubscription clntSub : clntSubList) {
            ServerSubscription ssub = clntSub.srvSub;
            if (!ssub.empty() && ssub.service.equals(service)) {
                switch (ssub.state) {
                    case STATE_STALE_DISCONNECTED:
                        // A shared stale subscription is split so each client gets its own.
                        // Example: three clients on tag 5: the first two get new tags, and the
                        // third, now alone, is resent under tag 5. A pending-connect subscription
                        // must have one client.
                        if (ssub.clientSubs.size() > 1) {
                            ssub.clientSubs.remove(clntSub);
                            ServerSubscription newSrvSub = new ServerSubscription(ssub.service, ssub.key);
                            newSrvSub.clientSubs.add(clntSub);
                            clntSub.srvSub = newSrvSub;
                            ssub = newSrvSub;
                        }

                        LOG.fine("Recovering request:" + clntSub.req);
                        ssub.state = SubscriptionState.STATE_PENDING_CONNECT;
                        connection.addRequest(ssub.tag, clntSub.req);
                        break;
                    // A request held since request() time, because its service was missing, is
                    // sent now.
                    case STATE_PENDING_SERVICE_ATTACH:
                        assert ssub.clientSubs.size() == 1;
                        ssub.state = SubscriptionState.STATE_PENDING_CONNECT;
                        LOG.fine("Sending held request:" + clntSub.req);
                        connection.addRequest(ssub.tag, clntSub.req);
                        break;
                }
            }
        }
    }

    /**
     * First updates the connected flag and the service set, then calls the control handler, then
     * updates subscriptions. The handler therefore sees the new service list before clients get
     * stale messages or requests are resent. Returns false only after a TERMINATE has
     * disconnected.
     */
    private boolean handleControlMsg(RT_Message msg) {
        LOG.info("CTRL message: " + msg);
        String control = msg.getKey();

        if (control.equals("DISCONNECTED")) {
            LOG.severe("RT_Consumer: Server TCP Disconnect");
            isConnected = false;
            availableServices.clear();
        } else if (control.equals("CONNECTED")) {
            LOG.info("RT_Consumer: Server TCP Reconnect");
            isConnected = true;
            insertServices(msg);
        } else if (control.equals("SERVICE_ENABLE")) {
            insertServices(msg);
        } else if (control.equals("SERVICE_DISCONNECT")) {
            removeServices(msg);
        } else if (control.equals("SERVICE_DISABLE")) {
            // A disabled service only leaves the available set; its subscriptions are not marked
            // stale.
            removeServices(msg);
        } else if (control.equals("TERMINATE")){
            LOG.severe("Received a TERMINATE message");
            if(msg.getError() != 0)
                LOG.severe("TERMINATE reason: " + msg.getErrorDescription() +
                           "; err: " + msg.getError());
        }

        // If the handler itself calls disconnect(), the count changes and the TERMINATE branch
        // below does not disconnect again.
        int numDisconnectsBeforeCB = NumDisconnects;
        if (controlHandler != null) {
            try {
                controlHandler.onControl(isConnected, msg);
            } catch (RuntimeException x) {
                // as for the message handlers, so that a later dispatch() is not rejected as concurrent
                inDispatch = false;
                throw x;
            }
        }
        // Subscription changes run after the control handler.
        if(control.equals("DISCONNECTED"))
            handleServiceDisconnect(null);
        else if(control.equals("CONNECTED"))
            reconnectServices(msg);
        else if(control.equals(("SERVICE_ENABLE")))
            reconnectServices(msg);
        else if(control.equals("SERVICE_DISCONNECT"))
            disconnectServices(msg);
        else if(control.equals("TERMINATE") &&
                numDisconnectsBeforeCB == NumDisconnects) {
            // Disconnect the connection unless disconnect() was already called by the control handler
            disconnect(true);
            // false makes dispatch return false at once.
            return false;
        }
        return true;
    }

    public void setControlHandler(ControlHandler handler) {
        synchronized (this) {
            // A null handler is rejected; clearControlHandler removes a handler instead.
            if (handler == null) {
                throw new NullPointerException("handler cannot be null");
            }
            controlHandler = handler;
        }
    }

    public void clearControlHandler() {
        synchronized (this) {
            if (controlHandler != null) {
                controlHandler = null;
            }
        }
    }

    public String getConnectionInfo() {
        // Delegates to the connection.
        return connection.getConnectionInfo();
    }

    public String[] getConnectionInfoArray() {
        return connection.getConnectionInfoArray();
    }

    String getConnectedHost() {
        return connection.getConnectedHost();
    }

    /**
     * Synchronously connects to the DataFeed server.
     * <p>
     * Services reported by the server are marked available and held requests for them are sent.
     */
    public void connect() throws UnknownHostException, IOException, LoginException {
        // Holds the monitor for the whole blocking open, so request and dispatch from other
        // threads wait. If open returns a message, its services become available and held or stale
        // requests for them are sent. isConnected is set true even when no message came back.
        synchronized (this) {
            LOG.fine("com.telsaren.rt version 4.0");
            RT_Message msg = connection.open(false);
            if (msg != null) {
                insertServices(msg);
                reconnectServices(msg);
            }

            isConnected = true;
        }
    }

    /**
     * Async method that attempts to connect to datafeed.
     * @throws java.io.IOException
     */
    public void asyncConnect() throws IOException{
        // Neither locks nor sets isConnected; the flag changes when dispatch handles a CONNECTED
        // control message.
        LOG.fine("com.telsaren.rt version 4.0");
        try{
            connection.open(true);
        }catch(LoginException e){

        }
    }
    public void disconnect() {
        disconnect(false);
    }

    /**
     * With disconnectServices set and the connection previously open, subscriptions stay as
     * stale-disconnected, and a later connect() resends them through reconnectServices. Otherwise
     * every client, bulk and server subscription is dropped, so tag numbering starts again at 1.
     */
    public void disconnect(boolean disconnectServices) {
        synchronized (this) {
            boolean isOpened = connection.isOpened();
            connection.close();
            isConnected = false;
            // Counted on every call, whichever branch runs.
            NumDisconnects++;
            availableServices.clear();
            if (disconnectServices && isOpened) {
                handleServiceDisconnect(null);
            } else {
                // Clients and bulk subscriptions are cleared and not cancelled, because the
                // connection is already closed and no cancels can be sent.
                Iterator<ClientSubscription> iter = clntSubList.iterator();
                while (iter.hasNext()) {
                    ClientSubscription clntSub = iter.next();
                    clntSub.clear();
                    iter.remove();
                }

                Iterator<BulkSubscription> bulkIter = bulkSubList.iterator();
                while (bulkIter.hasNext()) {
                    bulkIter.next().clear();
                    bulkIter.remove();
                }

                // Filters are reset only on the full-reset path.
                for (RT_Filter filter : filtersList){
                    filter.clear();
                }

                invokeQueue.clear();

                srvSubList.clear();
                freeSrvTags.clear();
                srvSubMap.clear();
            }
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Always creates a new server subscription, even when one for the same service and key exists;
     * sharing happens later in dispatch, once the server confirms the key. Active filters see the
     * request after its state is set.
     */
    private Subscription singleRequest(RT_Request req, MessageHandler handler) {
        ClientSubscription clientSub;
        synchronized (this) {
            ServerSubscription subForRequest = new ServerSubscription(req.getService(), req.getKey());
            clientSub = new ClientSubscription(subForRequest, null, handler ,req);
            subForRequest.clientSubs.add(clientSub);
            if (availableServices.contains(subForRequest.service)) {
                subForRequest.state = SubscriptionState.STATE_PENDING_CONNECT;
                connection.addRequest(subForRequest.tag, req);
            } else {
                subForRequest.state = SubscriptionState.STATE_PENDING_SERVICE_ATTACH;
                LOG.info("Requested service is not available.");
            }

            for (RT_Filter filter : filtersList) {
                if (filter.isActive()) {
                    filter.onRequest(clientSub, req);
                }
            }
        }
        return clientSub;
    }

    /**
     * Sends a single or bulk request.
     * @param request the request to be sent to the server.
     * @param handler the handler used to capture the subscription's updates.
     * @return the subscription, or {@code null} if a bulk request has no supported keys
     */
    public Subscription request(RT_Request request, MessageHandler handler) {
        if (request == null) {
            throw new NullPointerException("req cannot be null");
        }
        if (handler == null) {
            throw new NullPointerException("handler cannot be null");
        }
        // A request with no service is copied with the default service and every other property
        // kept.
        if (request.getService().length() == 0) {
            request = new RT_Request(this.defaultService, request.getKey(), request.isSnapshot(), request.getAuthToken(), request.getOptions());
        }
        if (!request.isExtendedRequest()) {
            return singleRequest(request, handler);
        }

        // BULK REQUEST
        // Validate and construct the requests before putting the bulk request in the queue;
        // returns null if the requests can not be constructed
        Subscription bulkSubscription = null;
        // An extended request carries an encoded list of keys; decodeKey recovers the list.
        List<String> keys = RT_Request.decodeKey(request.getKey());

        if(keys.isEmpty())
        {
            LOG.severe("There are no valid keys in bulk request. Failed to send the request!");
            return bulkSubscription;
        }

        List<String> valid_keys = new ArrayList<String>();
        String opt = "#";  // for option symbols
        String l2 = ":l2";    // for Level II (total view) symbols
        boolean isEntitlementRestricted = false;
        for (String key: keys) {
            // Keys containing "#", ":l2" or ":L2" are dropped; the case check covers only those
            // two spellings.
            if (!((key.indexOf(opt) != -1) || (key.indexOf(l2) != -1) || (key.indexOf(l2.toUpperCase()) != -1))) {
                valid_keys.add(key);
            } else {
                isEntitlementRestricted = true;
            }
        }
        if (valid_keys.isEmpty()) {
            LOG.severe("All requested symbols are unsupported symbols. Option symbols " +
                    "and Level II (total view) symbols are currently not supported in bulk subscription request.");
            return bulkSubscription;
        }
        // Log a warning if one or more keys are unsupported (i.e., option symbols and Level II (total view))
        if (isEntitlementRestricted) {
            LOG.warning("Option symbols and Level II (total view) are found and removed from the request. Option symbols and Level II (total view) are currently not supported in bulk subscription request.");
        }


        // The availability check is made once, and every child subscription starts in the same
        // state.
        synchronized (this) {
            SubscriptionState state;
            if (availableServices.contains(request.getService())) {
                state = SubscriptionState.STATE_PENDING_CONNECT;
            } else {
                state = SubscriptionState.STATE_PENDING_SERVICE_ATTACH;
                LOG.info("Requested service is not available.");
            }

            int listSize = 0;
            List<String> current_list = new ArrayList<String>();
            ClientSubscription clientSub;

            bulkSubscription = new BulkSubscription(request);
            ServerSubscription subForRequest = null;
            for(int i=0; i<valid_keys.size(); i++) {
                // Keys are gathered into chunks whose running size, each key's length plus five,
                // stays near 60536. Example: keys of 40000 and 30000 chars: after the first, 40005
                // + 30000 exceeds 60536, so the first is sent alone. Keys longer than the limit
                // are skipped.
                if(valid_keys.get(i).length()>60536){
                    LOG.warning("The length of the key with index "+ String.valueOf(i) +
                                " is greater than the maximum allowed length " + String.valueOf(60536) +
                                ", the key is ignored");
                    continue;
                }
                // calculate the key length (incl. the key, additional byte for sep, and 4 byte for prepending the key length)
                listSize += valid_keys.get(i).length() + 1 + 4;
                current_list.add(valid_keys.get(i));
                // A chunk is flushed at the last key or when adding the next key's length would
                // pass the limit.
                if(i == valid_keys.size()-1 || (listSize+valid_keys.get(i+1).length()) > 60536) {
                    // encode the current list of keys, split and add to the queue
                    String encodedKey = RT_Request.encodeKey(current_list);
                    RT_Request newRequest = new RT_Request(request.getService(),encodedKey,request.isSnapshot(),request.getAuthToken(),request.getOptions());

                    // get the list of split requests
                    List<RT_Request> rtlist_reqs = newRequest.split();
                    // A chunk that splits into no requests is dropped and the counters reset; if
                    // every chunk is dropped, the returned bulk has no children.
                    if(rtlist_reqs.isEmpty()) {
                        // Log and go for the next round
                        LOG.warning("No valid keys found in the range of decoded keys with size of "+String.valueOf(current_list.size())+" and ending at index " + String.valueOf(i) + ".");
                        listSize=0;
                        current_list.clear();
                        continue;
                    }

                    // set the tags for all the requests
                    List<Integer> reqTags = new ArrayList<Integer>();
                    // Each split request gets its own server subscription, tag and client, all
                    // joined to the same bulk. Filters receive the original extended request, not
                    // the split one.
                    for(RT_Request r : rtlist_reqs) {
                        subForRequest = new ServerSubscription(r.getService(), r.getKey());
                        clientSub = new ClientSubscription(subForRequest, (BulkSubscription)bulkSubscription, handler, r);
                        subForRequest.clientSubs.add(clientSub);
                        subForRequest.state = state;

                        reqTags.add(subForRequest.tag);

                        for (RT_Filter filter : filtersList) {
                            if (filter.isActive()) {
                                filter.onRequest(clientSub, request);
                            }
                        }
                        ((BulkSubscription)bulkSubscription).addSub(clientSub);
                    }
                    // the combined request is sent under the tag of the first server subscription
                    newRequest.setTags(reqTags);
                    // The combined request carries every child tag and is sent once, keyed by the
                    // first child's tag.
                    connection.addRequest(reqTags.get(0), newRequest);

                    listSize=0;
                    current_list.clear();
                }

            }

        }
        return bulkSubscription;
    }

    public boolean dispatch() {
        // dispatch(0) passes zero as the wait to getMessage.
        return dispatch(0);
    }

    /**
     * Refuses to run on the connection's loop thread, before a successful connect, or while
     * another dispatch is running. The monitor is held for the whole loop, including the wait for
     * a message, so requests and cancels from other threads wait until dispatch returns.
     */
    public boolean dispatch(int timeoutMs) {
        synchronized (this) {
            if(Thread.currentThread() == connection.getLoopThread()) {
                throw new IllegalStateException("dispatch has been invoked from the onNotify method of a NotifyHandler instance");
            }

            if (!connection.isOpened()) {
                throw new IllegalStateException("connect must be successfully invoked before invocation of dispatch");
            }

            if (inDispatch) {
                throw new IllegalStateException("dispatch has been invoked concurrently");
            }

            inDispatch = true;
        }

        // Messages to be handled by this dispatch call
        BlockingQueue<RT_Message> dispatchMessageQueue = new LinkedBlockingQueue<RT_Message>();

        synchronized (this) {
            while (connection.isOpened()) {
                if (dispatchMessageQueue.isEmpty()) {
                    // Messages from produceMsg are taken first. A wait of up to timeoutMs happens
                    // only when the connection has nothing buffered, then everything buffered is
                    // taken. The loop ends when a refill brings nothing.
                    producedMessagesQueue.drainTo(dispatchMessageQueue);
                    if(connection.getNumMessages() == 0) {
                        // Wait for a msg
                        RT_Message msg = connection.getMessage(timeoutMs);
                        if (msg != null) {
                            dispatchMessageQueue.add(msg);
                        }
                    }
                    connection.getAllMessages(dispatchMessageQueue);
                    if(dispatchMessageQueue.isEmpty()) {
                        break;
                    }
                }
                RT_Message msg = dispatchMessageQueue.poll();
                int tag = msg.getTag();

                // Tag n lives at index n-1, so a tag equal to the list size is still valid.
                // Unknown tags are cancelled on the server unless the message already closed them.
                if (tag > srvSubList.size()) {
                    LOG.severe("NOT POSSIBLE (tag outside valid range), investigate ASAP M:" + msg);
                    if (!msg.isClosed()) {
                        LOG.warning("Sending a cancel for invalid tag: " + tag);
                        connection.addCancel(tag);
                    }
                    continue;
                }
                // tag 0 carries control messages
                if (tag == 0) {
                    // Control handling returns false only after TERMINATE disconnected; dispatch
                    // then returns false.
                    if (!handleControlMsg(msg)) {
                        inDispatch = false;
                        return false;
                    }
                    continue;
                }

                ServerSubscription srvSub = srvSubList.get(tag - 1);
                // A null slot is a freed tag, so the message has no owner; it is cancelled like an
                // unknown tag.
                if (srvSub == null) {
                    LOG.severe("NOT POSSIBLE (srvSub is null), investigate ASAP M:" + msg);
                    if (!msg.isClosed()) {
                        LOG.warning("Sending a cancel for invalid tag: " + tag);
                        connection.addCancel(tag);
                    }
                    continue;
                }

                assert invokeQueue.isEmpty();

                switch (srvSub.state) {
                    // First reply to a new request. Partial replies, neither complete nor closed,
                    // go to the client with no state change; a complete or closed reply sets the
                    // state from its flags.
                    case STATE_PENDING_CONNECT:
                        assert srvSub.clientSubs.size() == 1;

                        ClientSubscription fullSub = srvSub.clientSubs.get(0);
                        assert fullSub.srvSub == srvSub;
                        if (!msg.isComplete() && !msg.isClosed()) {
                            invokeQueue.add(fullSub);
                            break;
                        }
                        srvSub.state = msg.isClosed() ? SubscriptionState.STATE_DISCONNECTED : (msg.isStale() ? SubscriptionState.STATE_STALE_CONNECTED : SubscriptionState.STATE_CONNECTED);

                        if (srvSub.state != SubscriptionState.STATE_DISCONNECTED) {
                            assert srvSub.service != null && srvSub.service.length() > 0;
                            // The server's key replaces the requested one before the map lookup,
                            // so merging matches the key the server confirmed.
                            srvSub.key = msg.getKey();

                            ServerSubscription oldSrvSub = srvSubMap.get(srvSub.getHashKey()); // must match service + key
                            assert oldSrvSub != srvSub;
                            // Example: two requests for one symbol get tags 1 and 2; tag 1
                            // confirms first and enters the map. When tag 2 confirms, its client
                            // moves onto tag 1's subscription and a cancel goes out for tag 2.
                            if (oldSrvSub != null) {
                                assert oldSrvSub.state == SubscriptionState.STATE_STALE_CONNECTED || oldSrvSub.state == SubscriptionState.STATE_CONNECTED;
                                // remove and cancel this sub, change mapping of fullsub client to the old sub, append items to oldsub
                                if (srvSub.state != oldSrvSub.state) {
                                    LOG.warning("TODO: check state: new=" + srvSub.state + " old=" + oldSrvSub.state);
                                }
                                fullSub.srvSub = oldSrvSub;
                                oldSrvSub.clientSubs.add(fullSub);
                                srvSub.clientSubs.clear();
                                // Set back to pending-connect so cancel() sends the cancel without
                                // removing the map entry, which belongs to the old subscription.
                                srvSub.state = SubscriptionState.STATE_PENDING_CONNECT;
                                srvSub.cancel();
                                // Caching and delivery below then use the shared subscription, but
                                // only the merged client is queued.
                                srvSub = oldSrvSub;
                            }else{
                                srvSubMap.put(srvSub.getHashKey(), srvSub);
                            }
                        }
                        if(isSendUnchangedFields)
                            srvSub.applyToCache(msg);
                        invokeQueue.add(fullSub);
                        break;
                    // Ongoing updates go to every client of the subscription. A message without a
                    // key gets the subscription's key, and a closed one removes the map entry.
                    case STATE_CONNECTED:
                    case STATE_STALE_CONNECTED:
                        if (msg.getKey().length() == 0) {
                            msg.setKey(srvSub.key);
                        }
                        srvSub.state = msg.isClosed() ? SubscriptionState.STATE_DISCONNECTED : (msg.isStale() ? SubscriptionState.STATE_STALE_CONNECTED : SubscriptionState.STATE_CONNECTED);
                        if (srvSub.state == SubscriptionState.STATE_DISCONNECTED) {
                            srvSubMap.remove(srvSub.getHashKey());
                        }
                        invokeQueue.addAll(srvSub.clientSubs);
                        break;
                    // Messages after a cancel reach no client; the closing reply frees the tag.
                    case STATE_PENDING_DISCONNECT:
                        assert srvSub.clientSubs.isEmpty();
                        if (msg.isClosed()) {
                            srvSub.state = SubscriptionState.STATE_DISCONNECTED;
                            srvSub.cancel();
                        }
                        break;
                    // No traffic is expected in the remaining states.
                    default:
                        LOG.severe("NOT POSSIBLE, investigate bad state (" + srvSub.state + ") ASAP M:" + msg);
                        if (!msg.isClosed()) {
                            LOG.warning("Sending a cancel for invalid tag: " + tag);
                            connection.addCancel(tag);
                        }
                }

                // The same message object goes to every queued client in turn, so changes made for
                // one client, such as filled-in unchanged fields, are seen by the next.
                while (!invokeQueue.isEmpty()) {
                    ClientSubscription clntSub = invokeQueue.remove();
                    try {
                        // Creates the cache if needed, so cachedMsg is non-null for the
                        // unchanged-field lookup below.
                        srvSub.applyToCache(msg);

                        for (RT_Filter filter : filtersList) {

                            if (filter.isActive()) {
                                 // filterOff returns true: filter is not allowed to filter
                                 if (filter.filterOff(clntSub, msg)) {
                                 } else {
                                     // A filter that handled the message and returned true has the
                                     // message applied to the cache again, unless it is an error
                                     // or stale.
                                     if (filter.onMessage(clntSub, msg) && !msg.isError() && !msg.isStale()) {
                                         srvSub.applyToCache(msg);
                                     }
                                 }
                            }
                        }


                        // fid 95 lists the unchanged fields, filled in from the cache
                        if (isSendUnchangedFields && msg.exists(FIDS.UNCHANGED_FIELDS)) {
                            String fields = msg.getField(FIDS.UNCHANGED_FIELDS);
                            // A comma-separated list of field ids; empty entries such as the
                            // middle of "3,,7" are skipped, and each id present in the cache is
                            // copied into the message.
                            String[] strAry = fields.split(",");
                            for(int i = 0; i < strAry.length; i++) {
                                if (!strAry[i].isEmpty()) {
                                    try {
                                        int fid = Integer.parseInt(strAry[i]);
                                        if (srvSub.cachedMsg.exists(fid))
                                            msg.setField(fid, srvSub.cachedMsg.getField(fid));
                                    } catch (Exception e) {
                                        LOG.severe("Exception in unchanged_fields :" + e);
                                    }
                                }
                            }
                            // Erasing the list means later clients of the same message find no
                            // list and skip this step.
                            msg.erase(FIDS.UNCHANGED_FIELDS);
                        }

                        // Handler exceptions reset inDispatch and are rethrown.
                        clntSub.handler.onMessage(clntSub, msg);

                    } catch (RuntimeException x) {
                        inDispatch = false;
                        throw x;
                    }
                }
            }
            // Reached when the connection is closed or a refill finds nothing; the result is the
            // connected flag.
            inDispatch = false;
            return isConnected;
        }
    }

    public void setSendUnchangedFields(Boolean sendUnchangedFields) {
        // Unboxing a null argument throws NullPointerException.
        isSendUnchangedFields = sendUnchangedFields;
    }

    public String[] getServices() {
        synchronized (this) {
            // A copy taken under the lock; HashSet gives no fixed order.
            return availableServices.toArray(new String[0]);
        }
    }

    public void setNotifyHandler(NotifyHandler notifyHandler) {
        if (notifyHandler == null) {
            throw new NullPointerException("handler cannot be null");
        }
        connection.setNotifyHandler(notifyHandler);
    }

    public void clearNotifyHandler() {
        connection.clearNotifyHandler();
    }


    /**
     * At most one filter per feature type: an existing one is started if inactive, otherwise a new
     * filter is created from the feature and started. The result is the filter's active state or
     * start() outcome.
     */
    public boolean enable(RT_Feature feature) {
        for (RT_Filter filter : filtersList) {
            if(filter.featureType().equals(feature.featureType())) {
                return filter.isActive() ? true : filter.start();
            }
        }
        RT_Filter newFltr = feature.createFilter(this);
        filtersList.add(newFltr);
        return newFltr.start();
    }

    public boolean disable(RT_Feature feature) {
        for (RT_Filter filter : filtersList) {
            if(filter.featureType().equals(feature.featureType())) {
                // true when no matching filter exists or it is already inactive; otherwise the
                // result of stop().
                return filter.isActive() ? filter.stop() : true;
            }
        }
        return true;
    }

    public boolean isActive(RT_Feature feature) {
        for (RT_Filter filter : filtersList) {
            if(filter.featureType().equals(feature.featureType())) {
                // false when no filter of that type was ever enabled.
                return filter.isActive();
            }
        }
        return false;
    }

    /**
     * Does nothing but log when not connected. The user part is taken from the connection info
     * before any '@', then before any ':'; "name:pw@host" gives "name". The request carries the
     * address list, and its reply goes to registerDeviceMsgHandler.
     */
    public void registerDevice(String ipAddresses){
        if(!isConnected()){
            LOG.severe("Connection is not established. Register Device can not be done");
            return;
        }
        // Takes the user part before any '@', and strips a ':password' suffix.
        String userNameWithSerial = connection.getConnectionInfo().split("@")[0];
        if(userNameWithSerial.contains(":"))
            userNameWithSerial = userNameWithSerial.split(":")[0];
        // Kept for the permission requests that registerDeviceMsgHandler and permpMsgHandler send
        // later.
        this.ipAddresses = ipAddresses;
        RT_Request request = new RT_Request("FDS_REGDEV",userNameWithSerial,false,"",this.ipAddresses);
        request(request,registerDeviceMsgHandler);
    }


    /**
     * Builds a TERMINATE control message from the error, runs it through handleControlMsg, which
     * calls the control handler and disconnect(true) unless that handler disconnected, then
     * disconnect() drops all subscriptions.
     */
    private void sendTerminate(RT_Message msg){
        RT_Message termMsg = RT_Message.getErrorMessage("TERMINATE", msg.getError(), msg.getErrorDescription());
        handleControlMsg(termMsg);
        disconnect();
    }

    /**
     * Result of getKeyAndCounter; the counter is already in decimal.
     */
    public static class KeyCounter{

        public KeyCounter(String key, String counter){
            this.key = key;
            this.counter = counter;
        }
        public String key;
        public String counter;
    }

    /**
     * One-shot handler: its subscription is cancelled on the first reply. Status "1" goes on to a
     * permission request; any other status or an error terminates.
     */
    private final MessageHandler registerDeviceMsgHandler = new MessageHandler(){

        @Override
        public void onMessage(Subscription subscription, RT_Message msg) {
            // Stays empty when the status field is missing, which leads to the terminate branch.
            String device_status = "";
            subscription.cancel();
            if(msg.isError()){
                System.err.println("Error while registering device: " + msg.getErrorDescription());
                sendTerminate(msg);
                return;
            }
            if(msg.exists(FIDS.USER_LOGIN_STATUS))
                device_status = msg.getField(FIDS.USER_LOGIN_STATUS);
            if(device_status.equals("1")){
                String userNameWithSerial = connection.getConnectionInfo().split("@")[0];
                if(userNameWithSerial.contains(":"))
                    userNameWithSerial = userNameWithSerial.split(":")[0];
                RT_Request request = new RT_Request("FDS_PERM",userNameWithSerial,false,"",ipAddresses);
               request(request, permpMsgHandler);
            }
            else{
                LOG.severe("Disconnect publisher (device can not be registered)");
                sendTerminate(msg);
            }
        }
    };

    /**
     * Handles permission replies. An error cancels and terminates. Status "0" cancels and either
     * registers the device again, for the two descriptions checked, or terminates. Any other
     * status leaves the subscription open.
     */
    private final MessageHandler permpMsgHandler = new MessageHandler(){

        @Override
        public void onMessage(Subscription subscription, RT_Message msg) {
            if(msg.isError()){
                System.err.println("Error: " + msg.getErrorDescription());
                subscription.cancel();
                sendTerminate(msg);
                return;
            }
            String perm_status = null;
            String perm_error_msg = null;
            if(msg.exists(FIDS.USER_LOGIN_STATUS)){
                perm_status = msg.getField(FIDS.USER_LOGIN_STATUS);
            }
            if(msg.exists(FIDS.DESCRIPTION)){
                perm_error_msg = msg.getField(FIDS.DESCRIPTION);
            }
            // Comparing from the literal side tolerates a missing status field.
            if("0".equals(perm_status)){
                subscription.cancel();
                if("Time expired".equals(perm_error_msg) || "Workstation logout".equals(perm_error_msg)){
                    String userNameWithSerial = connection.getConnectionInfo().split("@")[0];
                    if(userNameWithSerial.contains(":"))
                        userNameWithSerial = userNameWithSerial.split(":")[0];
                    RT_Request request = new RT_Request("FDS_REGDEV",userNameWithSerial,false,"",ipAddresses);
                    request(request,registerDeviceMsgHandler);
                }
                else{
                   sendTerminate(msg);
                }

            }
        }
    };

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(getConnectionInfo()).append(": ").append(isConnected() ? "CONNECTED" : "DISCONNECTED");
        sb.append(". Services:");
        String[] services = getServices();
        for(int i=0;i<services.length;i++){
            sb.append("\n  ").append(services[i]);
        }
        return sb.toString();
    }

    /**
     * Synchronized, so it waits while dispatch holds the monitor.
     */
    public synchronized int messageQueueSize(){
        return connection.getNumMessages();
    }

    /**
     * Queued messages are handled only when dispatch refills its local queue, ahead of the
     * connection's messages.
     */
    void produceMsg(RT_Message msg) {
        synchronized(this) {
            producedMessagesQueue.add(msg);
        }
    }

    /**
     * Lifecycle of a server subscription: EMPTY, then PENDING_SERVICE_ATTACH or PENDING_CONNECT,
     * then CONNECTED or STALE_CONNECTED, then PENDING_DISCONNECT and DISCONNECTED; clear() returns
     * it to EMPTY. STALE_DISCONNECTED marks a lost service whose clients wait for a resend.
     */
    private enum SubscriptionState {
        STATE_EMPTY,
        STATE_PENDING_SERVICE_ATTACH,
        STATE_PENDING_CONNECT,
        STATE_CONNECTED,
        STATE_STALE_CONNECTED,
        STATE_PENDING_DISCONNECT,
        STATE_STALE_DISCONNECTED,
        STATE_DISCONNECTED;
    }

    /**
     * One tagged request on the wire. The constructor takes the oldest freed tag, else appends a
     * new one; tags start at 1. Example: with tags 1 to 3 in use and tag 2 freed, the next new
     * subscription gets tag 2.
     */
    private class ServerSubscription
    {
        private ServerSubscription(String service, String key) {
            this.service = service;
            this.key = key;
            this.state = SubscriptionState.STATE_EMPTY;
            if (!freeSrvTags.isEmpty()) {
                tag = freeSrvTags.remove();
                srvSubList.set(tag - 1, this);
            } else {
                tag = srvSubList.size() + 1;
                srvSubList.add(this);
            }
        }

        boolean empty() {
            return this.state == SubscriptionState.STATE_EMPTY;
        }

        /**
         * Frees the tag for reuse; EMPTY lets handleServiceReconnect skip any client still
         * pointing here.
         */
        void clear() {
            assert srvSubList.get(tag-1) == this;
            clientSubs.clear();
            srvSubList.set(tag - 1, null); // null-out for easier visual verification of reuse
            freeSrvTags.add(tag);
            state = SubscriptionState.STATE_EMPTY;
        }

        /**
         * While the server holds the request, sends a cancel and waits for the closing reply in
         * dispatch; when the server holds nothing, frees the tag at once. EMPTY and
         * PENDING_DISCONNECT only log, so a second cancel sends nothing.
         */
        void cancel() {
            switch (state) {
                case STATE_PENDING_CONNECT:
                    state = SubscriptionState.STATE_PENDING_DISCONNECT;
                    connection.addCancel(tag);
                    break;
                case STATE_CONNECTED:
                case STATE_STALE_CONNECTED:
                    assert srvSubMap.get(getHashKey()) == this;
                    srvSubMap.remove(getHashKey());
                    state = SubscriptionState.STATE_PENDING_DISCONNECT;
                    connection.addCancel(tag);
                    break;
                case STATE_STALE_DISCONNECTED:
                case STATE_PENDING_SERVICE_ATTACH:
                case STATE_DISCONNECTED:
                    clear();
                    break;
                default:
                    LOG.warning("Check out this state: " + state + " tag: " + tag + " key: " + service + "::" + key);
            }
        }

        /**
         * Captures service and key at call time; dispatch updates key before putting the entry, so
         * map keys use the confirmed key.
         */
        HashKey getHashKey() {
            return this.new HashKey();
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append(this.getClass().getName());
            buf.append('[');
            buf.append("service=").append(service);
            buf.append(" key=").append(key);
            buf.append(']');
            return buf.toString();
        }

        // NOTE: this method does not clear the cache
        void applyToCache(RT_Message msg) {
            if (cachedMsg == null) {
                cachedMsg = new RT_Message(this.tag);
                cachedMsg.setKey(this.key);
            }
            if (msg.isError()) {
                cachedMsg.setStale(true, msg.getErrorDescription());
            } else {
                if (msg.isStale()) {
                    cachedMsg.setStale(true, msg.getStaleReason());
                } else {
                    cachedMsg.setStale(false, "");
                }
            }
            for (RT_FidField field : msg) {
                cachedMsg.setField(field.getFid(), field.getValue());
            }
        }

        final int tag;
        volatile SubscriptionState state;
        final List<ClientSubscription> clientSubs = new LinkedList<ClientSubscription>(); // can be > 1 when requests share service and key
        String service;
        String key;
        RT_Message cachedMsg;

        /**
         * Map key for srvSubMap: equal when service and key both match, hashed from both with the
         * usual 31 multiplier.
         */
        public final class HashKey {

            private final String service;
            private final String key;

            private HashKey() {
                this.service = ServerSubscription.this.service;
                this.key = ServerSubscription.this.key;
            }

            @Override
            public boolean equals(Object obj) {
                if(obj == this) {
                    return true;
                }
                if(!(obj instanceof HashKey)) {
                    return false;
                }
                HashKey other = (HashKey) obj;
                return this.key.equals(other.key) && this.service.equals(other.service);
            }

            @Override
            public int hashCode() {
                int hash = 17;
                hash = 31 * hash + this.service.hashCode();
                hash = 31 * hash + this.key.hashCode();
                return hash;
            }
        }
    }
}
