package com.telsaren.rt;

import com.telsaren.sdk.utils.authentication.ConfidentialClient;
import com.telsaren.sdk.utils.exceptions.AuthServerMetadataContentException;
import com.telsaren.sdk.utils.exceptions.AuthServerMetadataException;
import com.telsaren.sdk.utils.exceptions.ConfigurationException;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Variant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.Instant;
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
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

public final class RT_Consumer {
    protected Properties config;

    public enum OAuth2Flow {
        CONFIDENTIAL_CLIENT,
    }

    private ControlHandler controlHandler = null; // notification handler for control messages (connect,
                                           // disconnect and terminate)
    private final ConsumerConnection connection;
    private final Set<String> availableServices = new HashSet<String>();
    private final Map<ServerSubscription.HashKey, Set<ServerSubscription>> srvSubMap = new HashMap<ServerSubscription.HashKey, Set<ServerSubscription>>();
    private final List<ServerSubscription> srvSubList = new ArrayList<ServerSubscription>();

    private final Collection<ClientSubscription> clntSubList = new LinkedHashSet<ClientSubscription>();
    private final Collection<BulkSubscription> bulkSubList = new LinkedHashSet<BulkSubscription>();
    private final Queue<Integer> freeSrvTags = new LinkedList<Integer>();
    private final List<RT_Filter> filtersList = new ArrayList<RT_Filter>(); // list of all registered filters; only
                                                                      // active ones are called
    private final Queue<ClientSubscription> invokeQueue = new LinkedList<ClientSubscription>();
    private final BlockingQueue<RT_Message> producedMessagesQueue = new LinkedBlockingQueue<RT_Message>(); // updated by the producer
    private final BlockingQueue<RT_Message> filteredMessagesQueue = new LinkedBlockingQueue<RT_Message>(); //updated by the consumer itself and handled by dispatch logic
    private Object messageReady = null;
    private
    String defaultService = "FDS1";
    private boolean isConnected = false;
    private boolean inDispatch = false;
    private boolean isSendUnchangedFields = false; // sending unchanged fields is disabled by default.
    private boolean clear_local = false; //flag used to clear the datastructures of  consumer from dispatch during clear queue command recived from producer.
    
    private int numDisconnects = 0;
    private String ipAddresses = "";

    private static final Logger logger = Logger.getLogger("com.telsaren.rt");
    private final static String DEFAULT_CONFIG_PATH = "etc/fdsrt.cfg"; // default config file path
    private long highWaterMark = 0;

    class ClientSubscription implements Subscription {
        volatile boolean cancelled = false;
        ServerSubscription srvSub;
        BulkSubscription bulkSub;
        final MessageHandler handler; // handler called by dispatch

        RT_Request req;

        ClientSubscription(ServerSubscription srvSub, BulkSubscription bulkSub, MessageHandler handler, RT_Request req) {
            this.srvSub = srvSub;
            this.bulkSub = bulkSub;
            this.handler = handler;
            this.req = req;
            // Each client subscription adds itself to clntSubList when it is constructed.
            clntSubList.add(this);
        }

        void clear() {
            srvSub = null;
            req = null;
            cancelled = true;
        }

        void applyToCache(RT_Message msg) {
            srvSub.applyToCache(msg);
        }

        /*
         * Used to cancel the Subscription handled by this ClientSubscription. If there are no client subscriptions associated with the
         * underlying ServerSubscription then cancel it as well.
         */
        public void cancel() {
            // This locks the consumer, the same monitor used by dispatch and request, so
            // cancelling from inside a handler during dispatch re-enters the lock rather than
            // blocking.
            synchronized (RT_Consumer.this) {
                // Cancelling twice has no effect.
                if (cancelled) {
                    return;
                }

                // Remove from sub list the current item.
                srvSub.clientSubs.remove(this);
                // Invoke ServerSubscription.cancel() only if there are no more ClientSubscriptions associated with it.
                if (srvSub.clientSubs.isEmpty()) {
                    // The server stream is cancelled only when its last client leaves. Other
                    // clients on a merged subscription keep receiving data.
                    srvSub.cancel();
                }

                // Remove current subscription from the bulk request subscription list
                if (bulkSub != null) {
                    bulkSub.subs.remove(this);
                    if (bulkSub.subs.isEmpty()) {
                        bulkSub.cancel();
                    }
                }

                // Remove current subscription from the pending dispatch list
                if (!invokeQueue.isEmpty()) {
                    invokeQueue.remove(this);
                }

                // Remove current subscription from the active client subscription list
                clntSubList.remove(this);

                // Send cancel event to all active filters.
                for (RT_Filter filter : filtersList) {
                    if (filter.isActive()) {
                        filter.onCancel(this);
                    }
                }

                // clear() sets srvSub and req to null, so the accessors below guard with
                // cancelled.
                clear();
            }
        }

        /*
         * Used to determine if the current ClientSubscription is pending.
         */
        public boolean isPending() {
            // A cancelled subscription has no server subscription, so its state cannot be read.
            if (cancelled) {
                return (false);
            }

            return (srvSub.state == SubscriptionState.STATE_PENDING_SERVICE_ATTACH);
        }

        /*
         * Used to determine if the current ClientSubscription is cancelled.
         */
        public boolean isCancelled() {
            return (cancelled);
        }

        public String getRequestedSymbol() {
            return cancelled ? null : req.getKey();
        }

        public RT_Message getCachedMsg() {
            return cancelled ? null : srvSub.cachedMsg;
        }

        public String toString() {
            if (cancelled) {
                return ("ClientSubscription[pending=false cancelled=true]");
            }
            StringBuilder s = new StringBuilder();
            s.append("ClientSubscription")
                    .append("[symbol=" + getRequestedSymbol())
                    .append(" pending=").append(isPending())
                    .append(" cancelled=").append(isCancelled())
                    .append(']');
            return s.toString();
        }

    }

    /**
     * Class used for supporting bulk requests handling
     */
    public class BulkSubscription implements Subscription {
        volatile boolean cancelled = false;
        Collection<ClientSubscription> subs = new LinkedHashSet<ClientSubscription>();

        RT_Request req;

        BulkSubscription(RT_Request req) {
            this.req = req;
            bulkSubList.add(this);
        }

        synchronized boolean addSub(ClientSubscription sub) {
            return subs.add(sub);
        }

        public List<Subscription> getSubscriptions() {
            return new ArrayList<Subscription>(subs);
        }

        void clear() {
            subs = null;
            req = null;
            cancelled = true;
        }

        /**
         * Each member is cancelled here directly rather than through its own cancel(). That
         * cancel() would remove the member from subs while this loop is still walking it.
         */
        public void cancel() {
            synchronized (RT_Consumer.this) {
                if (cancelled) {
                    return;
                }
                // For every member, the server stream is released when it loses its last client,
                // the member is removed from the client list, and the active filters are told.
                for (ClientSubscription sub : subs) {
                    /*
                     * Basically, a combination of ClientSubscription.cancel() and the portion of
                     * it that clears ServerSubscription data structures that would be affected
                     * by just doing sub.cancel()
                     */
                    sub.srvSub.clientSubs.remove(sub);
                    if (sub.srvSub.clientSubs.isEmpty()) {
                        sub.srvSub.cancel();
                    }
                    clntSubList.remove(sub);
                    for (RT_Filter filter : filtersList)
                        if (filter.isActive())
                            filter.onCancel(sub);
                    sub.clear();
                }
                if (!invokeQueue.isEmpty()) {
                    invokeQueue.removeIf(sub -> subs.contains(sub));
                }
                subs.clear();
                bulkSubList.remove(this);
                cancelled = true;
            }

        }

        public boolean isPending() {
            // Pending is judged from the first member only. All members are created with the same
            // starting state.
            if (cancelled || subs.isEmpty())
                return false;
            Iterator<ClientSubscription> it = subs.iterator();
            if (it.hasNext()) {
                ServerSubscription srvSub = it.next().srvSub;
                return srvSub.state == SubscriptionState.STATE_PENDING_SERVICE_ATTACH;
            }
            return false;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append("BulkSubscription")
                    .append("[pending=").append(isPending())
                    .append(" cancelled=").append(isCancelled())
                    .append(']');
            if (!isCancelled()) {
                s.append(" [subs=");
                for (Iterator<ClientSubscription> it = subs.iterator(); it.hasNext();) {
                    s.append(it.next().toString());
                    if (it.hasNext()) {
                        s.append(", ");
                    }
                }
            }
            s.append(']');
            return s.toString();
        }

        @Override
        public String getRequestedSymbol() {
            return (req.getKey());
        }

        @Override
        public RT_Message getCachedMsg() {
            return null;
        }
    }

    // Internal states to track of subscriptions and their statuses.
    private enum SubscriptionState {
        STATE_EMPTY, // container is empty
        STATE_PENDING_SERVICE_ATTACH, // waiting for required service to come up
        STATE_PENDING_CONNECT, // waiting for CONNECT
        STATE_CONNECTED, // connected without stale
        STATE_STALE_CONNECTED, // connected with stale
        STATE_PENDING_DISCONNECT, // waiting for consumer disconnect
        STATE_STALE_DISCONNECTED, // terminated with server or service disconnect
        STATE_DISCONNECTED, // completely disconnected
    }

    private enum SubscriptionType {
        CONSOLIDATED,
        NONCONSOLIDATED
    };

    /**
     * An IVWAP option makes the subscription NONCONSOLIDATED, so it is never merged with other
     * requests for the same key.
     */
    private SubscriptionType determineSubscriptionType(RT_Request req) {
        if (req.getFeatureOptions(RT_Request.FeatureOptionsType.IVWAP) != null) {
            return SubscriptionType.NONCONSOLIDATED;
        } else {
            return SubscriptionType.CONSOLIDATED;
        }
    }

    private class ServerSubscription {
        public final SubscriptionType type;
        final int tag;
        volatile SubscriptionState state;

        /**
         * Map key identifying a server subscription by its service and key. Instances are created
         * through ServerSubscription.getHashKey.
         */
        public final class HashKey {
            private final String service;
            private final String key;

            private HashKey() {
                service = ServerSubscription.this.service;
                key = ServerSubscription.this.key;
            }

            @Override
            public boolean equals(Object obj) {
                if (obj == this) {
                    return true;
                }

                if (!(obj instanceof HashKey)) {
                    return false;
                }

                HashKey hk = (HashKey) obj;
                return (key.equals(hk.key) && service.equals(hk.service));
            }

            @Override
            public int hashCode() {
                int result = 17;
                result = 31 * result + service.hashCode();
                result = 31 * result + key.hashCode();
                return result;
            }
        }

        // List used to keep track of all client subscriptions that reference the current server subscription.
        final List<ClientSubscription> clientSubs = new LinkedList<ClientSubscription>();

        String service;
        String key;
        RT_Message cachedMsg; // accumulated image of all messages received for this subscription

        /**
         * Freed tags are reused first, and their slot in srvSubList is overwritten. Otherwise a
         * new tag is added at the end. For example, with three slots and no free tags, the new tag
         * is 4 and is stored at index 3.
         */
        private ServerSubscription(String service, String key, SubscriptionType type) {
            this.service = service;
            this.key = key;
            this.type = type;
            state = SubscriptionState.STATE_EMPTY;
            if (!freeSrvTags.isEmpty()) {
                tag = freeSrvTags.remove();
                srvSubList.set(tag - 1, this);
            } else {
                tag = srvSubList.size() + 1;
                srvSubList.add(this);
            }
            cachedMsg = new RT_Message(tag); // create an empty message to be used as cached.
            cachedMsg.setKey(key);
        }

        boolean empty() {
            return state == SubscriptionState.STATE_EMPTY;
        }

        /**
         * The slot is set to null rather than removed, so the positions, and therefore the tags,
         * of all other subscriptions stay the same. The tag goes back on the free queue.
         */
        void clear() {
            assert (RT_Consumer.this.srvSubList.get(tag - 1) == this);
            clientSubs.clear();
            RT_Consumer.this.srvSubList.set(tag - 1, null);
            RT_Consumer.this.freeSrvTags.add(tag);
            state = SubscriptionState.STATE_EMPTY;
        }

        /**
         * Live streams move to PENDING_DISCONNECT and wait for the server's close before their tag
         * is freed. Subscriptions the server never knew of, or that are already dead, are cleared
         * at once. An EMPTY or PENDING_DISCONNECT subscription only logs a warning.
         */
        void cancel() {
            switch (state) {
                case STATE_PENDING_CONNECT:
                    state = SubscriptionState.STATE_PENDING_DISCONNECT;
                    connection.addCancel(tag);
                    break;
                case STATE_CONNECTED:
                case STATE_STALE_CONNECTED:
                    assert (srvSubMap.containsKey(getHashKey()) && srvSubMap.get(getHashKey()).contains(this));
                    // Connected subscriptions are unmapped before the cancel, so nothing merges
                    // onto them while the close is pending.
                    removeServerSubscription(this);

                    state = SubscriptionState.STATE_PENDING_DISCONNECT;
                    connection.addCancel(tag);
                    break;
                case STATE_STALE_DISCONNECTED:
                case STATE_PENDING_SERVICE_ATTACH:
                case STATE_DISCONNECTED:
                    clear();
                    break;
                default:
                    logger.warning("Check out this state: " + state + " tag: " + tag + " key: " + service + "::" + key);
            }
        }

        HashKey getHashKey() {
            return this.new HashKey();
        }

        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append(getClass().getName())
                    .append("[service=").append(service);
            s.append(" key=").append(key)
                    .append(']');
            return s.toString();
        }

        void applyToCache(RT_Message msg) {
            // The cache is rebuilt if it was cleared, so updates are never applied to null.
            if (cachedMsg == null) {
                cachedMsg = new RT_Message(tag); // create an empty message to be used as cached.
                cachedMsg.setKey(key);
            }
            // Errors and stale messages mark the cache stale with their reason. Any other message
            // clears stale with an empty reason. Fields are then merged, with later values
            // overwriting earlier ones.
            if (msg.isError())
                // errors mark the cached message as stale
                cachedMsg.setStale(true, msg.getErrorDescription());
            else if (msg.isStale())
                cachedMsg.setStale(true, msg.getStaleReason());
            else
                cachedMsg.setStale(false, "");
            for (RT_FidField field : msg) {
                cachedMsg.setField(field.getFid(), field.getValue());
            }
        }
    }

    /*
     * Removes the specified ServerSubscription from the underlying map.
     */
    private void removeServerSubscription(ServerSubscription srvSub) {
        ServerSubscription.HashKey hashKey = srvSub.getHashKey();
        Set<ServerSubscription> srvSubSet = srvSubMap.get(hashKey);
        if (srvSubSet == null) {
            logger.warning("Can't remove subscription (does not exist) with key: " + hashKey);
        } else if (!(srvSubSet.remove(srvSub))) {
            logger.warning("Can't remove subscription (does not exist) with key: " + hashKey);
        } else if (srvSubSet.isEmpty()) {
            srvSubMap.remove(hashKey);
        }
    }

    private static List<ConsumerConnection.ConnectionInfo> makeInfoList(
            ConsumerConnection.ConnectionInfo info) {
        List<ConsumerConnection.ConnectionInfo> infoList = new ArrayList<ConsumerConnection.ConnectionInfo>();
        infoList.add(info);
        return infoList;
    }

    private static List<ConsumerConnection.ConnectionInfo> makeInfoList(String[] uris) {
        if (uris == null) {
            throw new NullPointerException("connectionInfoArray cannot be null");
        }
        if (uris.length == 0) {
            throw new IllegalArgumentException("connectionInfoArray cannot be empty");
        }

        List<ConsumerConnection.ConnectionInfo> infoList = new ArrayList<ConsumerConnection.ConnectionInfo>();
        for (String uri : uris) {
            infoList.add(ConsumerConnection.ConnectionInfo.getInstance(uri));
        }
        return infoList;
    }

    /**
     * Constructs a new RT_Consumer connection with the given connection info/uri.
     * 
     * @param connectionInfo
     *            the uri identifying the connection
     */
    public RT_Consumer(String connectionInfo) {
        // The config has to be loaded before the connection is built, because the connection
        // constructors receive it.
        initialize();
        ConsumerConnection.ConnectionInfo conn = ConsumerConnection.ConnectionInfo.getInstance(connectionInfo);
        if (conn instanceof ConsumerConnection.WorkstationConnectionInfo) {
            connection = new WorkstationConsumerConnection(makeInfoList(conn), config);
        } else {
            connection = new BasicAuthConsumerConnection(makeInfoList(conn), config);
        }
        postConnectionInitialize();
    }

    /**
     * Constructs a new RT_Consumer connection with the given connection info, and using OTP with the specified
     * auth token and session id.
     * 
     * @param connectionInfo
     *            the uri identifying the connection
     * @param otpAuthToken
     *            The auth token used to authorize the user and generate the otpID
     * @param otpSessionId
     *            Session id to identify the OTP session
     */
    public RT_Consumer(String connectionInfo, String otpAuthToken, String otpSessionId) {
        initialize();
        connection = new UnmanagedOTPConsumerConnection(makeInfoList(ConsumerConnection.ConnectionInfo.getInstance(connectionInfo, otpAuthToken, otpSessionId)), config);
        postConnectionInitialize();
    }

    /**
     * Constructs a new RT_Consumer connection with the given OAuth access token/host/port.
     * 
     * @param accessToken
     *            The OAuth access token for the connection
     * @param host
     *            The host to connect to
     * @param port
     *            The port on the host to connect to
     */
    public RT_Consumer(String accessToken, String host, int port) {
        initialize();
        connection = new UnmanagedOAuthConsumerConnection(makeInfoList(ConsumerConnection.ConnectionInfo.getInstance(accessToken, host, port)), config);
        postConnectionInitialize();
    }

    /**
     * Constructs a new RT_Consumer connection with the given username/host/port, using OAuth to fetch an
     * access token.
     * 
     * @param user
     *            The username for the connection
     * @param path
     *            the path to the confidential client configuration
     * @param host
     *            The host to connect to
     * @param port
     *            The port on the host to connect to
     * @param oauth2Flow
     *            the OAuth 2.0 flow to use
     */
    public RT_Consumer(String user, String path, String host, int port, OAuth2Flow oauth2Flow) {
        initialize();

        if (oauth2Flow.equals(OAuth2Flow.CONFIDENTIAL_CLIENT)) {
            ConfidentialClient client = null;
            try {
                client = new ConfidentialClient(path);
            } catch (AuthServerMetadataContentException | AuthServerMetadataException | ConfigurationException e) {
                throw new IllegalArgumentException(
                        "Attempt to construct confidential client resulted in: " + e.getMessage());
            }

            connection = new ManagedOAuthConsumerConnection(
                    makeInfoList(ConsumerConnection.ConnectionInfo.getInstance(user, path, client, host, port)),
                    config);

            postConnectionInitialize();
        } else {
            throw new IllegalArgumentException("Unsupported OAuth 2 Flow " + oauth2Flow.toString());
        }
    }

    /**
     * Constructs a new RT_Consumer connection with the described parameters.
     * 
     * @param userName
     *            The username for the connection
     * @param password
     *            The password for the connection
     * @param host
     *            The host to connect to
     * @param port
     *            The port on the host to connect to
     */
    public RT_Consumer(String userName, String password, String host, int port) {
        initialize();
        ConsumerConnection.ConnectionInfo conn = ConsumerConnection.ConnectionInfo.getInstance(userName, password, host, port);
        if (conn instanceof ConsumerConnection.WorkstationConnectionInfo) {
            connection = new WorkstationConsumerConnection(makeInfoList(conn), config);
        } else {
            connection = new BasicAuthConsumerConnection(makeInfoList(conn), config);
        }
        postConnectionInitialize();
    }

    /**
     * Constructs a new RT_Consumer connection with the given username/host/port, and using OTP with the specified
     * auth token and session id.
     * 
     * @param userName
     *            The username for the connection
     * @param password
     *            The password for the connection
     * @param host
     *            The host to connect to
     * @param port
     *            The port on the host to connect to
     * @param otpAuthToken
     *            The auth token used to authorize the user and generate the otpID
     * @param otpSessionId
     *            Session id to identify the OTP session
     */
    public RT_Consumer(String userName, String password, String host, int port, String otpAuthToken, String otpSessionId) {
        initialize();
        connection = new UnmanagedOTPConsumerConnection(makeInfoList(ConsumerConnection.ConnectionInfo.getInstance(userName, password, host, port, otpAuthToken, otpSessionId)), config);
        postConnectionInitialize();
    }

    /**
     * Constructs a new RT_Consumer connection with the described parameters, using managed OTP.
     * 
     * @param host
     *            The host to connect to
     * @param user
     *            The username used to make the connection
     * @param identifier
     *            The identifier of the authentication device or OTP token
     * @param key
     *            The OTP key
     * @param counter
     *            The OTP counter
     * @param path
     *            The path used for the OTP data
     * @param forceInput
     *            When true, input of the credentials is required.
     * @param machineAccount
     *            When true, a machine account is used.
     * @param configPath
     *            The path to the the fdsrt configuration file.
     */
    public RT_Consumer(String host, String user, String identifier, String key, String counter, String path, boolean forceInput, boolean machineAccount, String configPath) {
        initialize(configPath);
        connection = new ManagedOTPConsumerConnection(makeInfoList(ConsumerConnection.ConnectionInfo.getInstance(host, user, identifier, key, counter, path, forceInput, machineAccount)), config);
        postConnectionInitialize();
    }

    /**
     * Constructs a new RT_Consumer connection with the described parameters, using managed OTP and the
     * default configuration file.
     * 
     * @param host
     *            The host to connect to
     * @param user
     *            The username used to make the connection
     * @param identifier
     *            The identifier of the authentication device or OTP token
     * @param key
     *            The OTP key
     * @param counter
     *            The OTP counter
     * @param path
     *            The path used for the OTP data
     * @param forceInput
     *            When true, input of the credentials is required.
     * @param machineAccount
     *            When true, a machine account is used.
     */
    public RT_Consumer(String host, String user, String identifier, String key, String counter, String path, boolean forceInput, boolean machineAccount) {
        this(host, user, identifier, key, counter, path, forceInput, machineAccount, DEFAULT_CONFIG_PATH);
    }

    /**
     * Constructs a new RT_Consumer connection with the described parameters, using managed OTP with a
     * machine account and the default configuration file.
     * 
     * @param host
     *            The host to connect to
     * @param user
     *            The username used to make the connection
     * @param identifier
     *            The identifier of the authentication device or OTP token
     * @param key
     *            The OTP key
     * @param counter
     *            The OTP counter
     * @param path
     *            The path used for the OTP data
     * @param forceInput
     *            When true, input of the credentials is required.
     */
    public RT_Consumer(String host, String user, String identifier, String key, String counter, String path, boolean forceInput) {
        this(host, user, identifier, key, counter, path, forceInput, true);
    }

    /**
     * Constructs a new RT_Consumer connection from several connection infos.
     * 
     * @param connectionInfoArray
     *            Array of uris identifying the connection
     */
    public RT_Consumer(String[] connectionInfoArray) {
        initialize();
        List<ConsumerConnection.ConnectionInfo> infos = makeInfoList(connectionInfoArray);
        if (infos.size() > 0 && infos.get(0) instanceof ConsumerConnection.WorkstationConnectionInfo) {
            connection = new WorkstationConsumerConnection(infos, config);
        } else {
            connection = new BasicAuthConsumerConnection(infos, config);
        }
        postConnectionInitialize();
    }

    /**
     * Initializes RTSDK functionality not dependent on proxy connection info
     */
    private void initialize() {
        initialize(DEFAULT_CONFIG_PATH);
    }

    /**
     * Initializes RTSDK functionality not dependent on proxy connection info
     * @param configPath The path to the configuration file.
     */
    private void initialize(String configPath) {
        // If the config file cannot be read, a warning is logged and the built-in OTP defaults are
        // used instead, so construction never fails on the file.
        try {
            File f = new File(configPath);
            loadConfig(f.getCanonicalPath());
        } catch (IOException e) {
            logger.warning("Unable to load config file from path " + configPath + ": " + e.getMessage());
            setMissingCfgDefaults();
        }
        /* configure cookie manager to accept all cookies */
        CookieHandler handler = CookieHandler.getDefault();
        // An existing CookieManager is left as it is. Any other default handler, or none, is
        // replaced process-wide with one that accepts all cookies.
        if (handler == null || !(handler instanceof CookieManager)) {
            CookieManager manager = new CookieManager();
            manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(manager);
        }
    }

    /**
     * Initializes RTSDK functionality dependent on proxy connection info
     */
    private void postConnectionInitialize() {
        // The wait monitor is taken from the connection that was just built. Dispatch waits on it
        // when a timeout is given.
        messageReady = connection.getMessageReady();
    }

    /**
     * Creates a new RT_Consumer instance from a workstation, if available. On Non-Windows
     * environments the method throws an {@link UnsupportedOperationException}
     * 
     * @return A new instance of RT_Consumer, or null if no workstation user was found within 60 seconds
     * @throws UnsupportedOperationException
     *             On Non-Windows environments
     */
    public static RT_Consumer newWorkstationInstance() {
        if (!System.getProperty("os.name").contains("Windows")) {
            throw new UnsupportedOperationException("This method is only supported in Windows environments");
        }

        // Waits up to 60 s, that is 60000 ms, for the workstation to report a user. Returns null
        // if it does not.
        String user = getWorkstationUser(60000); // wait no more than 60s for Workstation user

        if (user == null) {
            return null;
        }
        return newWorkstationInstance(user);
    }

    /**
     * Creates a new RT_Consumer instance from a workstation. On Non-Windows environments, the method
     * throws an {@link UnsupportedOperationException}
     * 
     * @return A new instance of RT_Consumer.
     * @throws UnsupportedOperationException
     *             On Non-Windows environments
     */
    public static RT_Consumer newWorkstationInstance(String userName) {
        if (!System.getProperty("os.name").contains("Windows")) {
            throw new UnsupportedOperationException("This method is only supported in Windows environments");
        }
        // A null password and host with port 0 are passed through. The ConnectionInfo factory
        // decides the connection type from these values.
        return new RT_Consumer(userName, null, null, 0);
    }

    /**
     * Creates a new RT_Consumer instance from a workstation. On Non-Windows environments, the method
     * throws an {@link UnsupportedOperationException}
     * 
     * @return A new instance of RT_Consumer.
     * @throws UnsupportedOperationException
     *             On Non-Windows environments
     * @deprecated use {@link #newWorkstationInstance(String)}
     */
    @Deprecated
    public static RT_Consumer newWorkstationInstance(String userName, String password) {
        if (!System.getProperty("os.name").contains("Windows")) {
            throw new UnsupportedOperationException("This method is only supported in Windows environments");
        }
        return new RT_Consumer(userName, password, "", 0);
    }

    /**
     * Used for one-time passwords. sets the unique identifier for the Consumer app on the OTP
     * server.
     * 
     * @param appId
     *            the new app ID.
     */
    public void setOtpAppId(String appId) {
        connection.setOtpAppId(appId);
    }

    /**
     * If the consumer was constructed using UnmanagedOTPConsumerConnection, use this method to set a
     * new 2-factor PIN when needed.
     * 
     * @param otpAuthToken
     *            Auth token (2-factor PIN) used to renew session.
     * @param otpFDSSessionId
     *            Session id of the OTP session.
     */
    public void renewOTPSession(String otpAuthToken, String otpFDSSessionId) {
        connection.renewOTPSession(otpAuthToken, otpFDSSessionId);
    }

    /**
     * Load RT_Consumer settings from a configuration file
     * 
     * @param filepath
     *            path of the config file to be parsed
     * @throws IOException
     *            if the method cannot load the path
     * 
     */
    public void loadConfig(String filepath) throws IOException {
        config = new Properties();
        try (FileInputStream in = new FileInputStream(filepath)) {
            config.load(in);
        }
        // Double quotes are removed from every value. For example, "abc" becomes abc.
        for (String k : config.stringPropertyNames()) {
            String v = config.getProperty(k);
            config.setProperty(k, v.replaceAll("\"", ""));
        }

        setMissingCfgDefaults();
        if (connection != null) {
            connection.config = config; // the connection reads its own reference, set when it was built
        }
    }

    /**
     * Fills in default values for the OTP settings missing from the configuration.
     */
    private void setMissingCfgDefaults() {
        // config can be null here when loading failed before a Properties object was assigned.
        if (config == null) {
            config = new Properties();
        }

        if (!config.containsKey("OTP_INDIV_SERVICE_HOST")) {
            config.put("OTP_INDIV_SERVICE_HOST", "login.vendor.example");
        }
        if (!config.containsKey("OTP_INDIV_PASSCODE_PATH")) {
            config.put("OTP_INDIV_PASSCODE_PATH", "/services/Passcode");
        }
        if (!config.containsKey("OTP_INDIV_KEY_PATH")) {
            config.put("OTP_INDIV_KEY_PATH", "/services/OtpKey");
        }

        if (!config.containsKey("OTP_INDIV_AUTH_HOST")) {
            config.put("OTP_INDIV_AUTH_HOST", "otp.vendor.example");
        }
        if (!config.containsKey("OTP_INDIV_AUTH_PATH")) {
            config.put("OTP_INDIV_AUTH_PATH", "/otpv1");
        }
        if (!config.containsKey("OTP_INDIV_TOKEN_HEADER")) {
            config.put("OTP_INDIV_TOKEN_HEADER", "X-Datadirect-Auth-Token");
        }

        if (!config.containsKey("OTP_MACHINE_AUTH_HOST")) {
            config.put("OTP_MACHINE_AUTH_HOST", "auth.vendor.example");
        }
        if (!config.containsKey("OTP_MACHINE_AUTH_PATH")) {
            config.put("OTP_MACHINE_AUTH_PATH", "/fetchotpv1");
        }
        if (!config.containsKey("OTP_MACHINE_TOKEN_HEADER")) {
            config.put("OTP_MACHINE_TOKEN_HEADER", "X-Fds-Auth-Token");
        }
        if (!config.containsKey("DEFAULT_OTP_APP_ID")) {
            config.put("DEFAULT_OTP_APP_ID", "OTP_APP_ID_PLACEHOLDER");
        }
    }

    /**
     * Public class used to contain the key and counter generated from the detail page after a
     * successful passcode request.
     */
    public static class KeyCounter {
        public String key;
        public String counter;

        public KeyCounter(String key, String counter) {
            this.key = key;
            this.counter = counter;
        }
    }

    /**
     * Requests a passcode for the given user and device.
     * 
     * @param user
     *            The username used to make the connection
     * @param serial
     *            The identifier of the device or OTP token.
     * @throws IOException
     */
    public void requestPasscode(String user, String serial) throws IOException {
        connection.requestPasscode(user, serial);
    }

    /**
     * Makes a call on to the server to obtain the key and counter for the given user and device.
     * 
     * @param user
     *            The username used for the connection
     * @param serial
     *            The unique identifier of the device or OTP token.
     * @param passcode
     *            The verification passcode.
     * @throws IOException
     * @return A new instance of the KeyCounter struct. The key is used for authentication and
     *         counter is used to keep track of how many auth requests were made.
     */
    public KeyCounter getKeyAndCounter(String user, String serial, String passcode) throws IOException {
        return connection.getKeyAndCounter(user, serial, passcode);
    }

    private void insertServices(RT_Message msg) {
        // Every field with id 9000 in the message names a service.
        for (RT_FidField field : msg) {
            if (field.getFid() == FIDS.SERVICE_NAME) {
                logger.info("Service: " + field.getValue() + " connected and ready");
                availableServices.add(field.getValue());
            }
        }
        String defServ = msg.getField(FIDS.DEFAULT_SERVICE);
        // An empty field 9010 keeps the current defaultService.
        if (defServ.length() > 0) {
            defaultService = defServ;
        }
    }

    private void removeServices(RT_Message msg) {
        for (RT_FidField field : msg) {
            if (field.getFid() == FIDS.SERVICE_NAME) {
                logger.info("Service: " + field.getValue() + " is disabled or disconnected");
                availableServices.remove(field.getValue());
            }
        }
    }

    private void reconnectServices(RT_Message msg) {
        for (RT_FidField field : msg) {
            if (field.getFid() == FIDS.SERVICE_NAME) {
                handleServiceReconnect(field.getValue());
            }
        }
    }

    private void disconnectServices(RT_Message msg) {
        for (RT_FidField field : msg) {
            if (field.getFid() == FIDS.SERVICE_NAME) {
                handleServiceDisconnect(field.getValue());
            }
        }
    }

    /**
     * A null service name means the whole connection went down. In that case every map entry is
     * dropped at once rather than one at a time.
     */
    private void handleServiceDisconnect(String serviceName) {
        assert (invokeQueue.isEmpty());
        boolean disconnectAll = false;
        if (serviceName == null) {
            disconnectAll = true;
            srvSubMap.clear();
        }
        logger.severe("Service: " + (disconnectAll ? "ALL" : serviceName) + " is disconnected");
        // iterate through all the active server subscriptions and handle service disconnect based
        // on their state.
        for (ServerSubscription srvSub : srvSubList) {
            // Null slots are tags that have been freed.
            if (srvSub == null) {
                continue;
            }
            switch (srvSub.state) {
                case STATE_STALE_DISCONNECTED:
                    // Always ignore already disconnected subscription.
                    continue;
                case STATE_PENDING_CONNECT:
                    assert (srvSub.clientSubs.size() == 1);
                    // Skip subscriptions of other services unless the entire connection is
                    // disconnected.
                    if (!disconnectAll && !srvSub.service.equals(serviceName)) {
                        continue;
                    }
                    ClientSubscription clntSub = srvSub.clientSubs.get(0);
                    // TODO we need to see if we want to retry the request to recover on pending
                    // requests. Before service restore we do not know what type of services are
                    // currently available to handle the request.
                    if (inDispatch) {
                        invokeQueue.add(clntSub);
                    }
                    srvSub.state = SubscriptionState.STATE_STALE_DISCONNECTED;
                    break;
                case STATE_CONNECTED: // Connected server sub with no stale
                case STATE_STALE_CONNECTED: // Connected server sub with stale
                    // Skip subscriptions of other services unless the entire connection is
                    // disconnected.
                    if (!disconnectAll && !srvSub.service.equals(serviceName)) {
                        continue;
                    }
                    if (inDispatch) {
                        invokeQueue.addAll(srvSub.clientSubs);
                    }
                    srvSub.state = SubscriptionState.STATE_STALE_DISCONNECTED;
                    // Remove current subscription from the mapping. The subscription could be added
                    // in the future.
                    if (!disconnectAll) {
                        assert (srvSub.key.length() > 0);
                        removeServerSubscription(srvSub);
                    }
                    break;
                case STATE_PENDING_DISCONNECT:
                    // Skip subscriptions of other services unless the entire connection is
                    // disconnected.
                    if (!disconnectAll && !srvSub.service.equals(serviceName)) {
                        continue;
                    }
                    assert (srvSub.clientSubs.isEmpty());
                    // The state is set to DISCONNECTED so that cancel() frees the tag locally
                    // instead of sending a cancel on a dead link.
                    srvSub.state = SubscriptionState.STATE_DISCONNECTED;
                    srvSub.cancel();
                    break;
                default:
                    // nothing to do
                    break;
            }
        }
        // fire stale messages and remove appropriate sub from mapping
        if (!invokeQueue.isEmpty()) {
            String staleReason;
            if (disconnectAll) {
                staleReason = "Server Closed Connection";
            } else {
                staleReason = "Service Closed Connection";
            }
            while (!invokeQueue.isEmpty()) {
                ClientSubscription clntSub = invokeQueue.remove();
                // Each queued client gets a synthetic stale message. It goes into the cache first,
                // then through the active filters, and then to the handler.
                final RT_Message staleMsg = RT_Message.getStaleMessage(clntSub.srvSub.key, staleReason);
                clntSub.applyToCache(staleMsg);

                try {
                    for (RT_Filter filter : filtersList) {
                        if (filter.isActive() && !filter.filterOff(clntSub, staleMsg)) {
                            filter.onMessage(clntSub, staleMsg);
                        }
                    }
                    clntSub.handler.onMessage(clntSub, staleMsg);
                } catch (RuntimeException e) {
                    inDispatch = false;
                    throw e;
                }
            }
        }
    }

    /*
     * Logic for handling reconnection to a service.
     */
    private void handleServiceReconnect(String servName) {
        // This walks the client subscriptions rather than the server subscriptions, so a shared
        // stale server subscription is visited once for each of its clients.
        for (ClientSubscription clntSub : clntSubList) {
            ServerSubscription srvSub = clntSub.srvSub;
            if (srvSub.empty()) {
                continue;
            }
            if (srvSub.service.equals(servName)) {
                switch (srvSub.state) {
                    case STATE_STALE_DISCONNECTED: // The single subscription for this client sub
                                                   // has disconnected from the server
                        // if we have more than just the
                        // the current client sub on that request
                        // move the current client sub to a new server sub
                        if (srvSub.clientSubs.size() > 1) {
                            srvSub.clientSubs.remove(clntSub);
                            // create a duplicate server subscription
                            SubscriptionType subType = determineSubscriptionType(clntSub.req);
                            ServerSubscription newSrvSub = new ServerSubscription(srvSub.service, srvSub.key, subType);
                            newSrvSub.clientSubs.add(clntSub);
                            clntSub.srvSub = newSrvSub;
                            srvSub = newSrvSub;
                        }

                        logger.fine("Recovering request:" + clntSub.req);

                        // Received reconnect for disconnected state.
                        srvSub.state = SubscriptionState.STATE_PENDING_CONNECT;
                        connection.addRequest(srvSub.tag, clntSub.req);
                        break;
                    // Requests made while the service was missing were never sent. They are sent
                    // now with their original tag.
                    case STATE_PENDING_SERVICE_ATTACH: // trivial case from singleRequest
                        assert (srvSub.clientSubs.size() == 1);
                        // Received reconnect in pending state. Send the request that was initially
                        // held.
                        srvSub.state = SubscriptionState.STATE_PENDING_CONNECT;
                        logger.fine("Sending held request:" + clntSub.req);

                        connection.addRequest(srvSub.tag, clntSub.req);
                        break;
                    default:
                        // nothing to do
                        break;
                }
            }
        }
    }

    /*
     * logic for handling control messages
     */
    private boolean handleControlMsg(RT_Message msg) {
        logger.info("CTRL message: " + msg);
        String ctrlType = msg.getKey();
        // Consumer state such as services and connection flags is updated before the control
        // handler runs, so the handler sees the new state. Subscriptions are recovered or made
        // stale only after the handler returns.
        if (ctrlType.equals("DISCONNECTED")) {
            // Connection disconnected
            logger.severe("RT_Consumer: Server TCP Disconnect");
            isConnected = false;
            availableServices.clear();
        } else if (ctrlType.equals("CONNECTED")) {
            isConnected = true;
            // New connection established
            logger.info("RT_Consumer: Server TCP Reconnect");
            insertServices(msg);
        } else if (ctrlType.equals("SERVICE_ENABLE")) {
            // new service is available
            insertServices(msg);
        } else if (ctrlType.equals("SERVICE_DISCONNECT")) {
            // service is lost
            removeServices(msg);
        } else if (ctrlType.equals("SERVICE_DISABLE")) {
            removeServices(msg);
        } else if (ctrlType.equals("TERMINATE")) {
            logger.severe("Received a TERMINATE message");
            if (msg.getError() != 0) {
                logger.severe("TERMINATE reason: " + msg.getErrorDescription() + "; err: " + msg.getError());
            }
        }
        // The disconnect count is taken before the user callback. If the callback calls
        // disconnect() itself, the count changes and the automatic disconnect for TERMINATE below
        // is skipped, so the connection is not closed twice.
        int numDisconnectsBeforeCB = numDisconnects;
        if (controlHandler != null) {
            controlHandler.onControl(isConnected, msg);
        }

        if (ctrlType.equals("DISCONNECTED")) {
            handleServiceDisconnect(null);
        } else if (ctrlType.equals("CONNECTED")) {
            reconnectServices(msg);
        } else if (ctrlType.equals("SERVICE_ENABLE")) {
            reconnectServices(msg);
        } else if (ctrlType.equals("SERVICE_DISCONNECT")) {
            disconnectServices(msg);
        } else if (ctrlType.equals("TERMINATE") && numDisconnectsBeforeCB == numDisconnects) {
            // On TERMINATE the subscriptions are kept and marked stale rather than dropped.
            disconnect(true);
            return false;
        }
        return true;
    }

    /**
     * Sets the ControlHandler. The ControlHandler is executed by {@link #dispatch()}. Use
     * {@link #clearControlHandler()} to remove it.
     * 
     * @throws NullPointerException
     *             if handler is null
     */
    public void setControlHandler(ControlHandler handler) {
        synchronized (this) {
            if (handler == null) {
                throw new NullPointerException("handler cannot be null");
            }
            controlHandler = handler;
        }
    }

    /**
     * Clears the ControlHandler.
     */
    public void clearControlHandler() {
        synchronized (this) {
            if (controlHandler != null) {
                controlHandler = null;
            }
        }
    }

    public String getConnectionInfo() {
        return connection.getConnectionInfo();
    }

    public String[] getConnectionInfoArray() {
        return connection.getConnectionInfoArray();
    }

    String getConnectedHost() {
        return connection.getConnectedHost();
    }

    public void connect() throws UnknownHostException, IOException, LoginException {
        synchronized (this) {
            logger.fine("com.telsaren.rt version 5.9");
            RT_Message authMsg = connection.open(false);

            if (authMsg != null) {
                // Add to the services available with the Autentication message.
                insertServices(authMsg);
                reconnectServices(authMsg);
            }

            isConnected = true;
            logger.info("connected to server " + connection.getConnectedHost() + ":" + String.valueOf(connection.getConnectedPort()));
        }
    }

    /**
     * opens the connection but does not wait for any authorization request to actually be sent or responded to.
     * @throws IOException
     */
    public void asyncConnect() throws IOException {
        logger.fine("com.telsaren.rt version 5.9");
        try {
            connection.open(true);
        } catch (LoginException e) {
            // ignored for an asynchronous connect
        }
    }


    /**
     * Closes connections to underlying proxy servers and underlying data structures
     */
    public void disconnect() {
        disconnect(false);
    }

    /**
     * Closes connections to underlying proxy servers.
     * 
     * @param keepSubscriptions
     *            when true and the connection was open, subscriptions are kept and marked stale;
     *            otherwise all subscriptions are cleared
     */
    public void disconnect(boolean keepSubscriptions) {
        // A disconnect is counted even when the connection was already closed. handleControlMsg
        // uses the count to detect a disconnect made inside a callback.
        synchronized (this) {
            boolean wasOpen = connection.isOpened();
            connection.close();
            isConnected = false;
            numDisconnects++;
            availableServices.clear();

            // Subscriptions are kept only if the connection had actually been open. Otherwise
            // every collection is emptied, tags start again from 1, and the filters are cleared.
            if (keepSubscriptions && wasOpen) {
                handleServiceDisconnect(null);
            } else {
                for (Iterator<ClientSubscription> it = clntSubList.iterator(); it.hasNext();) {
                    ClientSubscription clntSub = it.next();
                    clntSub.clear();
                    it.remove();
                }

                for (Iterator<BulkSubscription> it = bulkSubList.iterator(); it.hasNext();) {
                    BulkSubscription bulkSub = it.next();
                    bulkSub.clear();
                    it.remove();
                }
                for (RT_Filter filter : filtersList)
                    filter.clear();
                invokeQueue.clear();
                srvSubList.clear();
                freeSrvTags.clear();
                srvSubMap.clear();
            }
        }
    }

    /**
     * checks if proxy connection is in place
     * 
     * @return {@code true} iff the connection is active
     */
    public boolean isConnected() {
        return isConnected;
    }

    private boolean processRequestInFilters(ClientSubscription clntSub, RT_Request req) {
        for (RT_Filter filter : filtersList) {
            try {
                if (filter.isActive()) {
                    filter.onRequest(clntSub, req);
                }
            } catch (IllegalArgumentException e) {
                for (RT_Filter cancelFilter : filtersList) {
                    if (cancelFilter.isActive()) {
                        cancelFilter.onCancel(clntSub);
                    }
                }
                logger.severe("Invalid request to " + filter.featureType() + ": " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * The whole request is built under the consumer lock, so dispatch cannot see a tag before its
     * subscription is complete.
     */
    private Subscription singleRequest(RT_Request req, MessageHandler handler) throws IllegalArgumentException {
        ClientSubscription clntSub;
        synchronized (this) {
            SubscriptionType subType = determineSubscriptionType(req);
            // Creating the ServerSubscription reserves a tag at once, before the service is known
            // to be available.
            ServerSubscription srvSub = new ServerSubscription(req.getService(), req.getKey(), subType);
            clntSub = new ClientSubscription(srvSub, null, handler, req);
            srvSub.clientSubs.add(clntSub);
            // filters are cancelled only if one of them rejects the request
            try{
                for (RT_Filter filter : filtersList) {
                    if (filter.isActive()) {
                        filter.onRequest(clntSub, req);
                    }
                }
            } catch (IllegalArgumentException e){
                for (RT_Filter filter : filtersList) {
                    if (filter.isActive()) {
                        filter.onCancel(clntSub);
                    }
                }
                throw e;
            }
            // if this is not a pending request, connect the server subscription
            if (availableServices.contains(srvSub.service)) {

                srvSub.state = SubscriptionState.STATE_PENDING_CONNECT;
                connection.addRequest(srvSub.tag, req);
            } else {
                srvSub.state = SubscriptionState.STATE_PENDING_SERVICE_ATTACH;
                logger.info("Requested service is not available.");
            }
        }
        return clntSub;
    }

    /**
     * Sends a request to the proxy servers
     */
    public Subscription request(RT_Request req, MessageHandler handler) {
        if (req == null)
            throw new NullPointerException("req cannot be null");
        if (handler == null)
            throw new NullPointerException("handler cannot be null");

        // An empty service name is replaced by defaultService. That value can be changed by field
        // 9010 of CONNECTED, SERVICE_ENABLE or authentication messages.
        if (req.getService().length() == 0) {
            req = new RT_Request(defaultService, req.getKey(), req.isSnapshot(), req.getAuthToken(), req.getOptions());
        }

        if (!req.isExtendedRequest()) {
            return singleRequest(req, handler);
        } else{
            List<String> rawKeys = RT_Request.decodeKey(req.getKey());
            if (rawKeys.isEmpty()) {
                logger.severe("There are no valid keys in bulk request. Failed to send the request!");
                return null;
            }

            List<String> keys = new ArrayList<String>();
            boolean isUnsupportedSymbolFound = false;
            //remove Option and Level 2 keys from the bulk request
            String optionPattern = "#";
            String level2Pattern = ":l2"; // i.e. IBM:l2
            for (String symbol : rawKeys) {
                if ((symbol.indexOf(optionPattern) == -1) && (symbol.indexOf(level2Pattern) == -1) && (symbol.indexOf(level2Pattern.toUpperCase()) == -1)) {
                    keys.add(symbol);
                } else {
                    isUnsupportedSymbolFound = true;
                }
            }
            if (keys.isEmpty()) {
                logger.severe("All requested symbols are unsupported symbols. Option symbols and Level II (total view) symbols are currently not supported in bulk subscription request.");
                return null;
            }
            if (isUnsupportedSymbolFound) {
                logger.warning("Option symbols and Level II (total view) are found and removed from the request. Option symbols and Level II (total view) are currently not supported in bulk subscription request.");
            }

            // contentSize is not read anywhere below.
            int contentSize = 5000;
            int maxKeySize = 60536;
            SubscriptionState svcState;
            if (availableServices.contains(req.getService())) {
                svcState = SubscriptionState.STATE_PENDING_CONNECT;
            } else {
                svcState = SubscriptionState.STATE_PENDING_SERVICE_ATTACH;
                logger.info("Requested service is not available.");
            }

            List<String> cur_keys = new ArrayList<String>();
            int size_sum = 0;
            // The constructor adds this object to bulkSubList.
            BulkSubscription bulkSub = new BulkSubscription(req);

            synchronized (this) {
                for (int i = 0; i < keys.size(); i++) {
                    if (keys.get(i).length() > maxKeySize) {
                        logger.warning("The length of the key with index " + String.valueOf(i) + " is greater than the maximum allowed length " + String
                                .valueOf(maxKeySize) + ", the key is ignored");
                        continue;
                    }

                    // Each key counts as its length plus 5 towards the batch size. For example,
                    // "IBM" adds 3 + 1 + 4 = 8.
                    size_sum += keys.get(i).length() + 1 + 4;
                    cur_keys.add(keys.get(i));

                    // send the collected keys once the next key would exceed the maximum size
                    if (i == keys.size() -1 || size_sum + keys.get(i+1).length() > maxKeySize) {
                        String keyModified = RT_Request.encodeKey(cur_keys);
                        RT_Request reqModified = new RT_Request(req.getService(), keyModified, req.isSnapshot(), req.getAuthToken(),
                                req.getOptions());
                        List<RT_Request> reqs = reqModified.split();
                        // When a batch splits into no valid requests, it is dropped and collecting
                        // starts again from an empty batch.
                        if (reqs.isEmpty()) {
                            logger.warning("No valid keys found in the range of decoded keys with size of " + String
                                    .valueOf(cur_keys.size()) + " and ending at index " + String.valueOf(i) + ".");

                            cur_keys.clear();
                            size_sum = 0;
                            continue;
                        }
                        List<Integer> tags = new ArrayList<Integer>();
                        for (RT_Request r : reqs) {
                            // The type is taken from the original bulk request, so every member
                            // shares its IVWAP option.
                            SubscriptionType subType = determineSubscriptionType(req);
                            ServerSubscription srvSub =
                                    new ServerSubscription(
                                            r.getService(),
                                            r.getKey(),
                                            subType);
                            ClientSubscription memberSub =
                                    new ClientSubscription(srvSub, bulkSub, handler, r);
                            // The filters see the original bulk request, not the member request r.
                            // A member rejected by the filters keeps its tag and subscription
                            // objects but is not added to the bulk subscription.
                            if(processRequestInFilters(memberSub, req)){
                                srvSub.clientSubs.add(memberSub);
                                srvSub.state = svcState;

                                tags.add(srvSub.tag);
                                bulkSub.addSub(memberSub);
                            }
                            else{
                                logger.severe("Request with Key "+ r.getKey()+ "failed to be processed by active filters, key will be ignored");
                            }
                        }
                        // only send the request if at least one key was accepted by the filters
                        if (tags.size() > 0) {
                            reqModified.setTags(tags);
                            // One wire request carries all accepted tags. It is queued under the
                            // first tag, and setTags lists the rest.
                            connection.addRequest(tags.get(0), reqModified);
                        }
                        cur_keys.clear();
                        size_sum = 0;
                    }
                }
            }

            // null is returned when no member was accepted, even though the BulkSubscription has
            // already registered itself in bulkSubList.
            return bulkSub.subs.size() > 0 ? bulkSub : null;
        }
    }

    /**
     * Dispatch method. dispatch should be invoked from the main application thread after invoking connect and a
     * successful request.
     * 
     * The method calls the MessageHandler and ControlHandler handlers set on succesful requests
     * and connection events such as disconnect, reconnect, TERMINATE, service reconnected, etc...
     * 
     * Dispatch keeps processing messages while any are available, so it does not return as long as messages
     * arrive faster than they are processed. Applications should register a {@link NotifyHandler} with
     * setNotifyHandler, or check {@link #messageQueueSize()} for a non-zero value before invoking {@code dispatch}.
     * 
     * The method throws an IllegalStateException if it is invoked concurrently, from the onNotify method of a
     * NotifyHandler, or before a successful connect.
     * 
     * @return false if no connection to server is present
     * @throws IllegalStateException
     *             on dispatch being invoked before a successful connect, invoked concurrently,
     *             or invoked from the onNotify method of a NotifyHandler.
     */
    public boolean dispatch() {
        return dispatch(0);
    }

    /**
     * Dispatch method with interface to limit the amount of time the thread calling dispatch waits for a message
     * to be received. A non-zero timeout will block until there's a message to be dispatched or until the
     * timeout has expired.
     *
     * The notification can be spurious and no messages will be waiting -- dispatch should then safely have
     * "nothing" to dispatch.
     *
     * @param timeout in milliseconds; a negative value waits indefinitely, zero does not wait
     *
     */
    public boolean dispatch(int timeout) {

        // The three checks and the setting of inDispatch run under one lock so that two threads
        // cannot both pass the re-entrancy test. Calls from the connection's loop thread are
        // refused, because that is the thread that runs NotifyHandler.onNotify, and dispatching
        // from it would block that loop.
        synchronized (this) {
            if (Thread.currentThread() == connection.getLoopThread())
                throw new IllegalStateException("dispatch has been invoked from the onNotify method of a NotifyHandler instance");
            if (!connection.isOpened())
                throw new IllegalStateException("connect must be successfully invoked before invocation of dispatch");
            if (inDispatch)
                throw new IllegalStateException("dispatch has been invoked concurrently");
            inDispatch = true;
        }

        // block if timeout
        RT_Message tmp = null;
        BlockingQueue<RT_Message> messages = new LinkedBlockingQueue<RT_Message>();
        // A timeout of zero skips waiting entirely. A negative timeout waits until notified, and a
        // positive one waits for at most that many milliseconds in total across wake-ups.
        if (timeout != 0) {
            synchronized(messageReady) {
                Instant start = null;
                int waitTimeOut = timeout;
                for (;;) {
                    // A message taken while checking is kept in tmp and added to the batch later,
                    // so it is not lost.
                    if (!filteredMessagesQueue.isEmpty())
                        break;
                    else
                        if ((tmp = connection.getMessage(0)) != null )
                            break;
                    start = Instant.now();
                    try {
                        if (timeout < 0)
                            messageReady.wait(); // waiting forever...
                        else if (timeout > 0)
                            messageReady.wait(waitTimeOut);
                    } catch (IllegalArgumentException e) {
                        logger.warning("Dispatch encountered invalid timeout " + waitTimeOut + ": " +
                                                                e.getMessage());
                        break;
                    } catch (IllegalMonitorStateException e) {
                        logger.severe("Dispatch encountered error receiving notification of new message, "+
                                                                "error: " + e.getMessage());
                        break;
                    } catch (InterruptedException e) {
                        logger.fine("Dispatch interrupted receiving notification of new message: " +
                                                                e.getMessage());
                        Thread.currentThread().interrupt();
                        break;
                    } catch (Exception e) {
                        logger.severe("Dispatch encountered error: " + e.getMessage());
                    }
                    // The time already spent is taken off the remaining budget, so repeated or
                    // spurious wake-ups do not extend the wait. For example, with a timeout of 100
                    // and a wake-up after 40 ms, the next wait is 60 ms.
                    waitTimeOut -= Duration.between(start, Instant.now()).toMillis();
                    if (timeout > 0 && waitTimeOut <= 0) {
                        break;
                    }
                }
            }
        }
        BlockingQueue<RT_Message> filteredMessages = new LinkedBlockingQueue<RT_Message>();
        synchronized (this) {
            while (connection.isOpened()) {
                // Messages re-queued by filters are drained first and are handled before new
                // produced or connection messages.
                if (filteredMessages.isEmpty())
                    filteredMessagesQueue.drainTo(filteredMessages);
                // New input is collected only when both local batches are empty. Messages produced
                // in-process come first, then the message held in tmp, then the connection's
                // queue. An empty result ends the loop.
                if (filteredMessages.isEmpty() && messages.isEmpty()) {
                    producedMessagesQueue.drainTo(messages);
                    if (tmp != null) {
                        messages.add(tmp);
                        tmp = null;
                    }
                    connection.getAllMessages(messages);
                    if (messages.isEmpty())
                        break;
                }
                else 
                    if (clear_local) {
                        messages.clear();
                        filteredMessages.clear();
                        clear_local = false;
                        continue;
                    }

                // HIGH_WATER is sent only when a control handler is set and the mark is positive.
                // It is re-sent for every message while the queue stays at or above the mark. If
                // inDispatch has been cleared during the callback, dispatch returns false at once.
                if (controlHandler != null && highWaterMark > 0 && messageQueueSize() >= highWaterMark) {
                    RT_Message high_water_message = new RT_Message();
                    high_water_message.setKey("HIGH_WATER");
                    try {
                        controlHandler.onControl(isConnected, high_water_message);
                    } catch (RuntimeException e) {
                        inDispatch = false;
                        throw e;
                    }

                    if (!inDispatch)
                        return false;
                }
                RT_Message msg = null;
                if (filteredMessages.isEmpty())
                    msg = messages.poll();
                else
                    msg = filteredMessages.poll();
                
                // Tags are 1-based indexes into srvSubList, and tag 0 is reserved for control
                // messages. For example, tag 3 is looked up at srvSubList.get(2).
                int srvTag = msg.getTag();

                // A tag beyond the list cannot map to any subscription. The stream is cancelled
                // unless the message already closes it, so no second cancel is sent for a closed
                // stream.
                if (srvTag > srvSubList.size()) {
                    logger.severe("NOT POSSIBLE (tag outside valid range), investigate ASAP M:" + msg);

                    // Sending a cancel for this tag in order to terminate this stream.
                    if (!msg.isClosed()) {
                        logger.warning("Sending a cancel for invalid tag: " + srvTag);
                        connection.addCancel(srvTag);
                    }
                } else if (srvTag == 0) {
                    // control messages
                    try {
                        if (!handleControlMsg(msg)) {
                            inDispatch = false;
                            return false;
                        }
                    } catch (RuntimeException e) {
                        inDispatch = false;
                        throw e;
                    }
                } else {

                    // normal messages
                    ServerSubscription srvSub = srvSubList.get(srvTag - 1);
                    // A null slot means the tag was released by ServerSubscription.clear() and may
                    // not be reused yet. Messages still arriving on it are answered with a cancel,
                    // as in the out-of-range case.
                    if (srvSub == null) {
                        logger.severe("NOT POSSIBLE (srvSub is null), investigate ASAP M:" + msg);
                        // Sending a cancel for this tag in order to terminate this stream.
                        if (!msg.isClosed()) {
                            logger.warning("Sending a cancel for invalid tag: " + srvTag);
                            connection.addCancel(srvTag);
                        }
                    } else {
                        assert (invokeQueue.isEmpty());
                        // oldState is kept so that the skipProcessing branch below can undo a
                        // disconnect caused by a cancel from inside a filter.
                        SubscriptionState oldState = srvSub.state;
                        switch (srvSub.state) {
                            case STATE_PENDING_CONNECT :
                                assert (srvSub.clientSubs.size() == 1);
                                ClientSubscription clntSub = srvSub.clientSubs.get(0);
                                assert (clntSub.srvSub == srvSub);
                                if (msg.isComplete() || msg.isClosed()) {
                                    // A closed reply gives DISCONNECTED, a stale reply gives
                                    // STALE_CONNECTED, and anything else gives CONNECTED. Only
                                    // complete or closed replies leave PENDING_CONNECT; partial
                                    // replies are still delivered to the client but keep the
                                    // pending state.
                                    srvSub.state = msg.isClosed() ? SubscriptionState.STATE_DISCONNECTED
                                            : msg.isStale() ? SubscriptionState.STATE_STALE_CONNECTED : SubscriptionState.STATE_CONNECTED;

                                    if (srvSub.state != SubscriptionState.STATE_DISCONNECTED) {
                                        assert (srvSub.service != null && srvSub.service.length() > 0);
                                        // The key is replaced by the one the server returned
                                        // before the map lookup. This matters because HashKey
                                        // copies service and key when it is created, so every
                                        // getHashKey() after this line uses the new key.
                                        srvSub.key = msg.getKey();
                                        Set<ServerSubscription> srvSubSet = srvSubMap.get(srvSub.getHashKey());
                                        ServerSubscription dupSub = null;
                                        if (srvSubSet == null) {
                                            Set<ServerSubscription> currSrvSubSet = new HashSet<ServerSubscription>();
                                            currSrvSubSet.add(srvSub);
                                            srvSubMap.put(srvSub.getHashKey(), currSrvSubSet);
                                        } else {
                                            // Only CONSOLIDATED subscriptions are merged. When a
                                            // connected subscription of the same type already
                                            // exists for this service and key, the client moves
                                            // onto it and the new stream is dropped.
                                            if (srvSub.type == SubscriptionType.CONSOLIDATED) {
                                                for (ServerSubscription currSrvSub : srvSubSet) {
                                                    if (currSrvSub.type == srvSub.type) {
                                                        dupSub = currSrvSub;
                                                        break;
                                                    }
                                                }
                                                if (dupSub != null) {
                                                    assert (dupSub.state == SubscriptionState.STATE_STALE_CONNECTED || dupSub.state == SubscriptionState.STATE_CONNECTED);
                                                    // Reuse the existing subscription
                                                    if (srvSub.state != dupSub.state) {
                                                        logger.warning("TODO: check state: new=" + srvSub.state + " old=" + dupSub.state);
                                                    }
                                                    clntSub.srvSub = dupSub;
                                                    dupSub.clientSubs.add(clntSub);

                                                    // Inactive ServerSubscription will be cleared and
                                                    // cancelled at this point.
                                                    srvSub.clientSubs.clear();
                                                    // The state is forced back to PENDING_CONNECT so
                                                    // that cancel() takes the branch that sends a cancel
                                                    // for this tag. Any other state would clear the slot
                                                    // without telling the server.
                                                    srvSub.state = SubscriptionState.STATE_PENDING_CONNECT;
                                                    // Clear reference to the current subscription.
                                                    srvSub.cancel();
                                                    // From here on the rest of dispatch works on the
                                                    // surviving subscription, so the client handler sees
                                                    // the shared cache.
                                                    srvSub = dupSub;
                                                }
                                            }

                                            // A NONCONSOLIDATED subscription is always added to
                                            // the set, even when it has the same key as another,
                                            // so one HashKey can map to several server
                                            // subscriptions.
                                            if (dupSub == null || srvSub.type == SubscriptionType.NONCONSOLIDATED) {
                                                srvSubSet.add(srvSub);
                                            }
                                        }
                                    }
                                    // The client is queued on both branches so that the reply,
                                    // including a closed or partial one, is always delivered.
                                    invokeQueue.add(clntSub);
                                } else {
                                    invokeQueue.add(clntSub);
                                }

                                break;
                            case STATE_CONNECTED:
                            case STATE_STALE_CONNECTED:
                                // Fill in the subscription key when the update doesn't carry one.
                                if (msg.getKey().length() == 0) {
                                    msg.setKey(srvSub.key);
                                }

                                srvSub.state = msg.isClosed() ? SubscriptionState.STATE_DISCONNECTED
                                        : msg.isStale() ? SubscriptionState.STATE_STALE_CONNECTED : SubscriptionState.STATE_CONNECTED;
                                // Remove the subscription from the server subscription mapping if
                                // it was disconnected as we do not know when or if it will ever
                                // reconnect.
                                if (srvSub.state == SubscriptionState.STATE_DISCONNECTED) {
                                    // A disconnected subscription leaves the map so that later
                                    // requests for the same key do not merge onto a dead stream.
                                    removeServerSubscription(srvSub);
                                }
                                invokeQueue.addAll(srvSub.clientSubs);
                                break;

                            // A cancel is in flight. Only the server's close completes it; other
                            // messages for the tag are dropped.
                            case STATE_PENDING_DISCONNECT:
                                assert (srvSub.clientSubs.isEmpty());
                                // ignore anything else but disconnect
                                if (msg.isClosed()) {
                                    srvSub.state = SubscriptionState.STATE_DISCONNECTED;

                                    // Clear reference to the current subscription.
                                    srvSub.cancel();
                                }
                                break;
                            default:
                                logger.severe("NOT POSSIBLE, investigate bad state (" + srvSub.state + ") ASAP M:" + msg);
                                if (!msg.isClosed()) {
                                    logger.warning("Sending a cancel for invalid tag: " + srvTag);
                                    connection.addCancel(srvTag);
                                }
                        }
                        while (!invokeQueue.isEmpty()) {
                            ClientSubscription clntSub = invokeQueue.remove();
                            try {
                                boolean skipProcessing = false;
                                for (RT_Filter filter : filtersList) {
                                    // A filter is skipped when it is inactive or when it excludes
                                    // this client and message. The first filter that returns
                                    // QUEUED stops both the remaining filters and delivery, since
                                    // that filter now owns the message.
                                    if ( !filter.isActive() || filter.filterOff(clntSub,msg) ) {
                                        continue;
                                    }
                                    RT_Filter.MessageState state = filter.onMessage(clntSub, msg);
                                    if (state.equals(RT_Filter.MessageState.QUEUED)) {
                                        skipProcessing = true; //skip processing if on message request is queued out
                                        break;
                                    }
                                }
                                // Current ServiceSubscription is no longer needed by its respective
                                // ClientSubscription. This happens for non-consolidated
                                // subscription when the client has cancelled the subscription at
                                // the point of handling a queued messages.
                                if (skipProcessing && srvSub.state == SubscriptionState.STATE_DISCONNECTED) {
                                    assert (srvSub.type == SubscriptionType.NONCONSOLIDATED);
                                    assert (invokeQueue.isEmpty());

                                    // Restore state to previous. At this point
                                    // ClientSubscription.cancel() had changed the state to
                                    // disconnect.
                                    srvSub.state = oldState;
                                    if (srvSub.state == SubscriptionState.STATE_CONNECTED) {
                                        Set<ServerSubscription> srvSubSet = srvSubMap.get(srvSub.getHashKey());
                                        if (srvSubSet == null) {
                                            srvSubSet = new HashSet<ServerSubscription>();
                                            srvSubMap.put(srvSub.getHashKey(), srvSubSet);
                                        }
                                        srvSubSet.add(srvSub);
                                    }
                                }
                                if (skipProcessing == false) {
                                    // The cache is updated before unchanged fields are filled in,
                                    // so the fill below reads values that include this message's
                                    // own fields.
                                    srvSub.applyToCache(msg);
                                    // handle sending unchanged fields
                                    if(isSendUnchangedFields && msg.exists(FIDS.UNCHANGED_FIELDS)) {
                                        String fields = msg.getField(FIDS.UNCHANGED_FIELDS);
                                        String[] tokens = fields.split(",");
                                        for(int i =0; i < tokens.length; i++) {
                                            if(!tokens[i].isEmpty()) {
                                                try {
                                                    int fid = Integer.parseInt(tokens[i]);
                                                    if(srvSub.cachedMsg.exists(fid)) {
                                                        msg.setField(fid, srvSub.cachedMsg.getField(fid));
                                                    }
                                                } catch (Exception ex) {
                                                    logger.severe("Exception in unchanged_fields :" + ex);
                                                }
                                            }
                                        }
                                        msg.erase(FIDS.UNCHANGED_FIELDS);
                                    }
                                    
                                    clntSub.handler.onMessage(clntSub, msg);
                                }
                            } catch (RuntimeException e) {
                                inDispatch = false;
                                throw e;
                            }
                        }
                    }
                }
            }

            inDispatch = false;
            return isConnected;
        }
    }

    /**
     * Method used to enable/disable filling in unchanged fields from the cached message. Disabling(false) is the default.
     * @param enable
     */
    public void setSendUnchangedFields(Boolean enable) {
        isSendUnchangedFields = enable;
    }

    /**
     * Sets the proxy server address used for socket connections to RT proxies
     * 
     * @param host
     *            the host address
     * @return true for success, false for failure
     */
    public boolean setHttpProxy(String host) {
        // Both overloads return false for an empty host without calling the connection.
        if (host.isEmpty()) {
            return false;
        }
        return connection.setHttpProxy(host);
    }

    /**
     * Sets the proxy server address used for socket connections to RT proxies
     * 
     * @param host
     *            the host address
     * @param username
     *            the username to authenticate to the proxy
     * @param password
     *            the password to authenticate to the proxy
     * @return true for success, false for failure
     */
    public boolean setHttpProxy(String host, String username, String password) {
        if (!host.isEmpty() && !username.isEmpty()) {
            return connection.setHttpProxy(host, username, password);
        } else {
            return false;
        }

    }

    /**
     * Method used to retrieve all available services
     * 
     * @return the names of the currently available services
     */
    public String[] getServices() {
        synchronized (this) {
            return availableServices.toArray(new String[0]);
        }
    }

    /**
     * Sets the NotifyHandler, which is called on message production. The host application should
     * dispatch any pending messages from the RTSDK local queue when this handler method is invoked.
     * 
     * @param handler
     *            the new NotifyHandler
     * @throws NullPointerException
     *             if handler is null
     */
    public void setNotifyHandler(NotifyHandler handler) {
        if (handler == null)
            throw new NullPointerException("handler cannot be null");
        connection.setNotifyHandler(handler);
    }

    /**
     * Set the high water mark for the message queue. When this high water mark is reached during
     * dispatch the ControlHandler is invoked with the control message "HIGH_WATER".
     * 
     * @param highWaterMark
     *            the number at which the "HIGH_WATER" control message will be generated for this
     *            connection. The value 0 (the default) will disable this control message.
     */
    public void setHighWaterMark(long highWaterMark) {
        this.highWaterMark = highWaterMark;
    }

    /**
     * Get the high water mark value set for this consumer.
     * 
     * @return the high water mark.
     */
    public long getHighWaterMark() {
        return highWaterMark;
    }


    /**
     * The flag is only read by dispatch. It makes dispatch drop the batches it is currently
     * holding.
     */
    void clearQueue() {
        clear_local = true;
        connection.clearQueue();
    }

    /**
     * Deletes the NotifyHandler set by the setNotifyHandler method
     */
    public void clearNotifyHandler() {
        connection.clearNotifyHandler();
    }

    /**
     * Method used to start a filter, creating it on first use.
     * 
     * @param feature
     *            to enable
     * @see RT_Filter
     * @return true if the filter is active
     */
    public boolean enable(RT_Feature feature) {
        // Each feature type has only one filter. An existing filter is restarted rather than
        // replaced.
        for (RT_Filter filter : filtersList) {
            if (filter.featureType().equals(feature.featureType())) {
                return filter.isActive() ? true : filter.start();
            }
        }

        // Create new filter
        RT_Filter filter = feature.createFilter(this, connection, filteredMessagesQueue);
        filtersList.add(filter);
        return filter.start();
    }

    /**
     * Method used to stop a filter
     * 
     * @param feature
     *            to disable
     * @see RT_Filter
     * @return the result of stopping the filter, or true if it was not active
     */
    public boolean disable(RT_Feature feature) {
        for (RT_Filter filter : filtersList) {
            if (filter.featureType().equals(feature.featureType())) {
                // Stops the filter; it stays in the filter list.
                return filter.isActive() ? filter.stop() : true;
            }
        }

        return true;
    }

    /**
     * Method used to check if a particular filter is active
     * 
     * @param feature
     *            the feature
     * @see RT_Filter
     * @return true if the filter is active
     */
    public boolean isActive(RT_Feature feature) {
        for (RT_Filter filter : filtersList) {
            if (filter.featureType().equals(feature.featureType())) {
                return filter.isActive();
            }
        }
        // Filter was never active.
        return false;
    }

    /**
     * Method used to register a device (used for fds_permp functionality).
     * 
     * @param userIps
     *            the IP addresses of the user
     */
    public void registerDevice(String userIps) {
        if (!isConnected()) {
            logger.severe("Connection is not established. Register Device can not be done");
            return;
        }
        String connectionInfo = connection.getConnectionInfo();
        // The user name is the text before the first "@", and then before the first ":". For
        // example, "a:b@c" gives "a".
        String userNameWithSerial = connectionInfo.split("@")[0];
        if (userNameWithSerial.contains(":")) {
            userNameWithSerial = userNameWithSerial.split(":")[0];
        }
        ipAddresses = userIps;
        RT_Request req = new RT_Request("FDS_REGDEV", userNameWithSerial, false, "", ipAddresses);

        request(req, registerDeviceMsgHandler);
    }

    /**
     * Obtains a workstation user from the FactSet client app
     * 
     * @param timeout
     *            maximum time to wait for the workstation app, in milliseconds
     * @return username and serial, or null if none was found
     * @see ComLoader#isLoaded()
     */
    private static String getWorkstationUser(long timeout) {
        if (!ComLoader.isLoaded()) {
            return null;
        }

        // The timeout is compared in nanoseconds. For example, 60000 ms becomes 60,000,000,000 ns.
        // The poll pause is min(timeout, 50), which comes out as a 50 ms sleep for any timeout of
        // at least 50 ns.
        timeout = TimeUnit.MILLISECONDS.toNanos(timeout);
        long rest = Math.min(timeout, 50);
        long start = System.nanoTime();

        String credentials = null;

        ActiveXComponent ax = new ActiveXComponent("FactSet.FactSet_API");

        while (((System.nanoTime() - start) < timeout) && !Thread.interrupted()) {
            Variant userVariant = ax.invoke("PeekFDSW", "<fdsw_username/>");
            Variant serialVariant = ax.invoke("PeekFDSW", "<fdsw_serial/>");

            if (userVariant != null && serialVariant != null) {
                String user = userVariant.getString();
                String serial = serialVariant.getString();

                // Credentials are used only when both user and serial are non-empty. They are
                // combined as "user-serial".
                if (!user.isEmpty() && !serial.isEmpty()) {
                    credentials = user + "-" + serial;
                }
            }
            if (credentials != null)
                break;

            try {
                Thread.sleep(rest);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, which ends the loop at the next check.
                Thread.currentThread().interrupt();
            }
        }

        // The COM object is released on every return path, including when no user was found.
        ax.safeRelease();

        return credentials;
    }

    /**
     * Makes the onControl callback to report failure to register device and disconnect.
     * @param msg The original terminate message
     */
    private void sendTerminate(RT_Message msg) {
        // A TERMINATE is built and sent through the normal control path, so the control handler is
        // told. The session is then fully disconnected, and all subscriptions are cleared.
        RT_Message ctrlMsg = RT_Message.getErrorMessage("TERMINATE", msg.getError(), msg.getErrorDescription());
        handleControlMsg(ctrlMsg);
        disconnect();
    }

    private final MessageHandler registerDeviceMsgHandler = new MessageHandler() {
        @Override
        public void onMessage(Subscription sub, RT_Message msg) {
            String is_logged_in = "";

            // Registration is a one-shot request, so it is cancelled as soon as the first reply
            // arrives.
            sub.cancel();
            if (msg.isError()) {
                System.err.println("Error while registering device: " + msg.getErrorDescription());
                sendTerminate(msg);
                return;
            }
            if (msg.exists(FIDS.USER_LOGIN_STATUS))
                is_logged_in = msg.getField(FIDS.USER_LOGIN_STATUS);

            // Field 9221 equal to "1" moves on to the FDS_PERM request. A missing field or any
            // other value terminates the session.
            if (is_logged_in.equals("1")) {
                String connectionInfo = connection.getConnectionInfo();
                String userNameWithSerial = connectionInfo.split("@")[0];
                if (userNameWithSerial.contains(":")) {
                    userNameWithSerial = userNameWithSerial.split(":")[0];
                }
                RT_Request req = new RT_Request("FDS_PERM", userNameWithSerial, false, "", ipAddresses);
                request(req, permpMsgHandler);
            } else {
                logger.severe("Disconnect publisher (device can not be registered)");
                sendTerminate(msg);
            }
        }

    };

    private final MessageHandler permpMsgHandler = new MessageHandler() {
        @Override
        public void onMessage(Subscription sub, RT_Message msg) {
            if (msg.isError()) {
                System.err.println("Error: " + msg.getErrorDescription());
                sub.cancel();
                sendTerminate(msg);
                return;
            }

            String login_status = null;
            String disconnect_description = null;

            if (msg.exists(FIDS.USER_LOGIN_STATUS))
                login_status = msg.getField(FIDS.USER_LOGIN_STATUS);

            if (msg.exists(FIDS.DESCRIPTION))
                disconnect_description = msg.getField(FIDS.DESCRIPTION);
            // Field 9221 equal to "0" ends the permission stream. The reasons "Time expired" and
            // "Workstation logout" in field 2029 trigger a new registration; any other reason
            // terminates.
            if (login_status != null && login_status.equals("0")) {
                sub.cancel();
                if (disconnect_description != null && (disconnect_description.equals("Time expired") || disconnect_description.equals("Workstation logout"))) {
                    String connectionInfo = connection.getConnectionInfo();
                    String userNameWithSerial = connectionInfo.split("@")[0];
                    if (userNameWithSerial.contains(":")) {
                        userNameWithSerial = userNameWithSerial.split(":")[0];
                    }
                    RT_Request req = new RT_Request("FDS_REGDEV", userNameWithSerial, false, "", ipAddresses);
                    request(req, registerDeviceMsgHandler);
                } else {
                    sendTerminate(msg);
                }
            }
        }
    };

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(getConnectionInfo())
                .append(": ")
                .append(isConnected() ? "CONNECTED" : "DISCONNECTED")
                .append('.')
                .append(" Services:");
        String[] services = getServices();
        for (int i = 0; i < services.length; i++)
            s.append("\n  ").append(services[i]);
        return s.toString();
    }

    public synchronized int messageQueueSize() {
        return connection.getNumMessages();
    }

    void produceMsg(RT_Message msg) {
        synchronized (this) {
            producedMessagesQueue.add(msg);
        }
    }

    void setConnectionRetryInterval(int interval) throws IllegalArgumentException {
        ConsumerConnection.setConnectionRetryInterval(interval);
    }

    public interface Subscription {
        /**
         * Cancels the request
         */
        public void cancel();

        /**
         * @return true if the subscription is pending an available service
         * @see #cancel()
         */
        public boolean isPending();

        /**
         * @return true if the subscription was cancelled
         * @see #cancel()
         */
        public boolean isCancelled();

        /**
         * @return the requested symbol
         */
        public String getRequestedSymbol();


        /**
         * @return the underlying cached message maintained by RTSDK that is populated with all messages coming
         *         from the server.
         */
        public RT_Message getCachedMsg();

    }
}
