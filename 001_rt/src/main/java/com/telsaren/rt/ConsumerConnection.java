package com.telsaren.rt;

import com.telsaren.sdk.utils.authentication.ConfidentialClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.security.auth.login.LoginException;
import javax.xml.bind.DatatypeConverter;

/**
 * The internal worker class that deals with sending requests and processing
 * messages. The internal thread for communicating with the server is also in
 * this class.
 *
 */
abstract class ConsumerConnection implements Runnable {

    /**
     * The version of the wire protocol that this API uses.
     */
    protected static final int WIRE_PROTOCOL_VERSION = 3;

    /**
     * The port FactSet RT listens on.
     */
    private static final int RT_DEFAULT_CONSUMER_PORT = 6681;

    /**
     * The request message type.
     */
    private static final byte RT_REQ_MSG = 'Q';

    /**
     * The response message type.
     */
    private static final byte RT_RESP_MSG = 'R';

    /**
     * The control message type.
     */
    private static final byte RT_CTRL_MSG = 'C';

    /**
     * The extended request message type.
     */
    private static final byte RT_REQ_EXT_MSG = 'V';

    /**
     * The logger for all FactSet RT library loggers.
     */
    protected static final Logger logger = Logger.getLogger("com.telsaren.rt");

    /**
     * The number of expected components in an OAuth 2.0 access token
     */
    private static final int OAUTH_TOKEN_COMPONENTS = 3;

    /**
     * The key for the RT username in the OAuth 2.0 access token payload
     */
    private static final String OAUTH_USERNAME_KEY = "username";

    /**
     * The default reconnection time.
     */
    private static int CONNECT_RETRY_TIME = 15;

    /**
     * The time to complete the connection process.
     */
    private static final int CONNECT_WAIT_TIME = 60;

    /**
     * The maximum delay before requesting a keep alive message
     */
    private static final int MAX_IDLE_TIME = 15;

    /**
     * The maximum number of times a keep alive message should be sent before
     * just disconnecting
     */
    private static final int MAX_KEEPALIVE_STRIKES = 3;

    /**
     * Seconds to wait before the next connection attempt
     */
    private int connectRetryRemaining;

    /**
     * True if this consumer is open.
     */
    private boolean opened = false;

    /**
     * Flag to close the underlying thread.
     */
    private boolean shutdown = false;

    /**
     * The connection host:port.
     */
    protected final List<? extends ConnectionInfo> connectionInfoList;

    /**
     * Current connection host:port.
     */
    protected ConnectionInfo currentConnection;

    /**
     * The appId for one-time-passcode authentication
     */
    private String otpAppId;

    /**
     * The app id lock
     */
    private final Object appIdLock = new Object();

    /**
     * The config.
     */
    protected Properties config;

    /**
     * The HTTP proxy host.
     */
    private String proxyHost = "";

    /**
     * The HTTP proxy port.
     */
    private String proxyPort = "";

    /**
     * The HTTP proxy user.
     */
    private String proxyUser = "";

    /**
     * The HTTP proxy password.
     */
    private String proxyPw = "";

    /**
     * The notification handler. When a new message is received, the handler's
     * onNotify method will be called if there are no messages in the queue.
     */
    private NotifyHandler notifyHandler = null;

    /**
     * Lock for notify handler
     */
    private final Object notifyHandlerLock = new Object();

    /**
     * Server connection.
     */
    private volatile SocketChannel serverChannel = null;

    /**
     * Socket selector. Muxes over read, write, and connect availability
     */
    private Selector selector;

    /**
     * The byte buffer used to read from a server.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(82994);

    /**
     * The byte buffer used to read from the server's socket.
     */
    private final ByteBuffer sockInBuffer = ByteBuffer.allocateDirect(16 * 1024);

    /**
     * The size of the write buffers.
     */
    public static final int writeBufferSize = 64 * 1024;

    /**
     * The byte buffer used to write to a server.
     */
    private final ByteBuffer writeBuffer = ByteBuffer.allocate(writeBufferSize);

    /**
     * The byte buffer used to write to the server's socket.
     */
    private ByteBuffer sockOutBuffer = ByteBuffer.allocateDirect(writeBufferSize);

    /**
     * The byte buffer inflater.
     */
    private ByteBufferInflater inflater;

    /**
     * The background thread.
     */
    private Thread loopThread = null;

    /**
     * The new message add lock.
     */
    private final Object messageReady = new Object();

    /**
     * The message queue for this consumer.
     */
    private final BlockingQueue<RT_Message> messageQueue = new LinkedBlockingQueue<RT_Message>();

    /**
     * Outgoing request queue
     */
    private final Queue<WireRequest> requestQueue = new ConcurrentLinkedQueue<ConsumerConnection.WireRequest>();

    /**
     * The operating system name
     */
    protected final String os = System.getProperty("os.name");

    /**
     * The immutable information taken from the connection string.
     *
     */
    static class ConnectionInfo {

        /**
         * The username.
         */
        final String user;

        /**
         * The serial number.
         */
        final String serial;

        /**
         * The password.
         */
        final String pass;

        /**
         * The HostAddress containing the host name and port pair.
         */
        protected final InetSocketAddress hostAddress;

        /**
         * Instantiates a new connection info.
         *
         * @param user The username.
         * @param serial The serial number.
         * @param pass The password.
         * @param host The host name.
         * @param port The port number.
         */
        private ConnectionInfo(final String user, final String serial, final String pass, final String host, final int port) {
            this.user = user;
            this.serial = serial;
            this.pass = pass;
            this.hostAddress = new InetSocketAddress(host, port);
        }

        /**
         * Instantiates a new connection info.
         *
         * @param user The username.
         * @param serial The serial number.
         * @param pass The password.
         * @param address The HostAddress containing the host name and port
         * pair.
         */
        private ConnectionInfo(final String user, final String serial, final String pass, final InetSocketAddress address) {
            this.user = user;
            this.serial = serial;
            this.pass = pass;
            this.hostAddress = address;
        }

        /**
         * Helper function for extracting the fields.
         *
         * @param connectionInfo The connection info.
         * @return The Connection Info object.
         */
        public static ConnectionInfo getInstance(final String connectionInfo) {
            if (connectionInfo == null) {
                throw new NullPointerException("connectionInfo cannot be null");
            }
            String user = "";
            String serial = "";
            String pass = "";
            int port = RT_DEFAULT_CONSUMER_PORT;
            String hostPort;

            // Format is [user[-serial][:pass]@]host[:port]. For example "bob-7:pw@h:6681" gives
            // user bob, serial 7, pass pw, host h and port 6681. Without an '@' the whole string
            // is taken as host and port.
            final int hostPortIdx = connectionInfo.indexOf('@');
            if (hostPortIdx == -1) {
                hostPort = connectionInfo;
            } else {
                hostPort = connectionInfo.substring(hostPortIdx + 1);
                final String userSerialPass = connectionInfo.substring(0, hostPortIdx);
                final int passIdx = userSerialPass.indexOf(':');
                final String userSerial;
                if (passIdx == -1) {
                    userSerial = userSerialPass;
                } else {
                    userSerial = userSerialPass.substring(0, passIdx);
                    pass = userSerialPass.substring(passIdx + 1);
                }
                final int serialIdx = userSerial.indexOf('-');
                if (serialIdx == -1) {
                    user = userSerial;
                } else {
                    user = userSerial.substring(0, serialIdx);
                    serial = userSerial.substring(serialIdx + 1);
                }
            }

            final String host;
            final int portIdx = hostPort.indexOf(':');
            if (portIdx == -1) {
                host = hostPort;
            } else {
                // A port that is not a number throws NumberFormatException.
                port = Integer.parseInt(hostPort.substring(portIdx + 1));
                host = hostPort.substring(0, portIdx);
            }
            // Port 0 means a local workstation whose real port is found when the address is
            // resolved.
            if (port == 0) {
                return new WorkstationConnectionInfo(user, serial, pass, host);
            }
            return new ConnectionInfo(user, serial, pass, host, port);
        }

        /**
         * Helper function for extracting the fields.
         *
         * @param username The user's name
         * @param jsonWebKeyPath The path to the client's json web key
         * @param confidentialClient The client
         * @param host The host name
         * @param port The port number
         * @return The Connection Info object.
         */
        public static ConnectionInfo getInstance(final String username, final String jsonWebKeyPath, final ConfidentialClient confidentialClient, final String host, final int port) {
            if (host == null || host.isEmpty()) {
                throw new IllegalArgumentException("Host name not specified");
            }
            if (username == null || username.isEmpty()) {
                throw new IllegalArgumentException("User not specified");
            }
            if (confidentialClient == null) {
                throw new IllegalArgumentException("OAuth client not configured");
            }
            String user = username;
            String serial = "";
            final int serialIdx = user.indexOf('-');
            if (serialIdx > -1) {
                serial = user.substring(serialIdx + 1);
                user = user.substring(0, serialIdx);
            }
            return new ManagedOAuthConnectionInfo(user, serial, "", jsonWebKeyPath, confidentialClient, host, port);
        }

        /**
         * Helper function for extracting the fields.
         *
         * @param accessToken The access token
         * @param host The host name
         * @param port The port number
         * @return The Connection Info object.
         */
        public static ConnectionInfo getInstance(final String accessToken, final String host, final int port) {
            if (host == null || host.isEmpty()) {
                throw new IllegalArgumentException("Host name not specified");
            }
            if (accessToken == null || accessToken.isEmpty()) {
                throw new IllegalArgumentException("Access token not specified");
            }
            // A JWT has exactly three dot-separated parts, and the middle part is the base64url
            // payload. A payload that is not valid base64url throws IllegalArgumentException from
            // the decoder.
            final String[] accessTokenComponents = accessToken.split("\\.");
            if (accessTokenComponents.length != OAUTH_TOKEN_COMPONENTS) {
                throw new IllegalArgumentException("Access token is ill formed");
            }
            final String encodedPayload = accessTokenComponents[1];
            final Base64.Decoder decoder = Base64.getUrlDecoder();
            final String decodedPayload = new String(decoder.decode(encodedPayload));
            // The username is pulled from the decoded JWT payload with a regex, not a JSON parser.
            // It needs a quoted value followed by a comma; the value is the username key's own,
            // not a later field's.
            final String regex = "\"" + OAUTH_USERNAME_KEY + "\":[^\"]*\"([^\"]*)\",";
            final Pattern pattern = Pattern.compile(regex);
            final Matcher matcher = pattern.matcher(decodedPayload);
            if (!matcher.find()) {
                throw new IllegalArgumentException("Access token payload is ill formed");
            }
            String user = matcher.group(1);
            String serial = "";
            final int serialIdx = user.indexOf('-');
            if (serialIdx > -1) {
                serial = user.substring(serialIdx + 1);
                user = user.substring(0, serialIdx);
            }
            return new UnmanagedOAuthConnectionInfo(user, serial, "", accessToken, host, port);
        }

        /**
         * Helper function for setting the otp auth token and FDS session fields.
         *
         * @param connectionInfo The connection info string.
         * @param otpAuthToken The OTP auth token.
         * @param FDSSessionId The OTP FDS session id.
         */
        public static ConnectionInfo getInstance(final String connectionInfo, final String otpAuthToken, final String FDSSessionId) {
            final ConnectionInfo temp = getInstance(connectionInfo);
            return new UnmanagedOTPConnectionInfo(temp.user, temp.serial, temp.pass, temp.hostAddress, otpAuthToken, FDSSessionId);
        }

        /**
         * Helper function for extracting the fields.
         *
         * @param user The username, optionally followed by a dash and the serial number.
         * @param pass The password.
         * @param host The host name.
         * @param port The port number.
         * @return The Connection Info object.
         */
        public static ConnectionInfo getInstance(String user, String pass, String host, final int port) {
            if (user == null) {
                user = "";
            }
            if (pass == null) {
                pass = "";
            }
            if (host == null) {
                host = "";
            }
            String serial = "";
            final int serialIdx = user.indexOf('-');
            if (serialIdx > -1) {
                serial = user.substring(serialIdx + 1);
                user = user.substring(0, serialIdx);
            }
            if (port == 0) {
                return new WorkstationConnectionInfo(user, serial, pass, host);
            }
            return new ConnectionInfo(user, serial, pass, host, port);
        }

        /**
         * Helper function for setting the otp auth token and FDS session fields.
         *
         * @param user The username, optionally followed by a dash and the serial number.
         * @param pass The password.
         * @param host The host name.
         * @param port The port number.
         * @param otpAuthToken The OTP auth token.
         * @param FDSSessionId The OTP FDS session id.
         */
        public static ConnectionInfo getInstance(String user, String pass, String host, final int port, final String otpAuthToken, final String FDSSessionId) {
            final ConnectionInfo temp = getInstance(user, pass, host, port);
            return new UnmanagedOTPConnectionInfo(temp.user, temp.serial, temp.pass, temp.hostAddress, otpAuthToken, FDSSessionId);
        }

        /**
         * Helper function for setting the otp auth token and FDS session fields.
         *
         * @param info The user's ConnectionInfo.
         * @param otpAuthToken The OTP auth token.
         * @param FDSSessionId The OTP FDS session id.
         */
        protected static ConnectionInfo getInstance(final ConnectionInfo info, final String otpAuthToken, final String FDSSessionId) {
            return new UnmanagedOTPConnectionInfo(info.user, info.serial, info.pass, info.hostAddress, otpAuthToken, FDSSessionId);
        }

        /**
         * Helper function for extracting the fields.
         *
         * @param host The host name.
         * @param user The username.
         * @param identifier The arbitrary internal identifier.
         * @param key The OTP key in hex format.
         * @param counter The OTP counter.
         * @param directory The directory where the counter file and session files should be stored.
         * @param forceInput Override the current counter file. By default false.
         * @param machineAccount Whether or not the user is a machine account. By default false
         * @return The Connection Info object.
         */
        public static ConnectionInfo getInstance(String host, String user, String identifier, String key, String counter, String directory, boolean forceInput, boolean machineAccount) {
            if (host == null || host.isEmpty()) {
                throw new IllegalArgumentException("Host name not specified");
            }
            if (user == null || user.isEmpty()) {
                throw new IllegalArgumentException("User not specified");
            }
            if (identifier == null || identifier.isEmpty()) {
                throw new IllegalArgumentException("Identifier not specified");
            }
            // When forceInput is set, the caller's key and counter must be given, because they
            // replace whatever is in the counter file.
            if (forceInput && (counter == null || counter.isEmpty() || key == null || key.isEmpty())) {
                throw new IllegalArgumentException("OTP key and counter must be provided when forceInput is set to true");
            }
            if (directory == null) {
                directory = "";
            }
            int port = RT_DEFAULT_CONSUMER_PORT;
            if (!directory.isEmpty() && directory.charAt(directory.length() - 1) != '/') {
                directory = directory.concat("/");
            }

            // For example directory "d" and identifier "x" give "d/x.data" and "d/x-Session.data".
            // If canonicalization fails, the relative paths are kept.
            String counterFilePath = directory + identifier + ".data";
            String sessionFilePath = directory + identifier + "-Session.data";
            try {
                File f = new File(counterFilePath);
                counterFilePath = f.getCanonicalPath();
                f = new File(sessionFilePath);
                sessionFilePath = f.getCanonicalPath();
            } catch (IOException e) {
                logger.warning("Unable to canonicalize counter or session file path: " + e.getMessage());
            }
            // Load values from the counter file. If no file found, create a counter file from this information
            RT_Consumer.KeyCounter keyCounter;
            try {
                keyCounter = ManagedOTPConnectionInfo.readCounterFile(counterFilePath);
            } catch (IOException e) {
                keyCounter = null;
            }
            // Without forceInput, an existing readable counter file overrides the key and counter
            // passed in. An unreadable or incomplete file counts as missing.
            if (!forceInput && keyCounter != null) {
                logger.info("Found an existing counter file, using the value in the file instead of function input. If this is not desired, please set forceInput to true.");
                key = keyCounter.key;
                counter = keyCounter.counter;
            } else {
                if (counter == null || counter.isEmpty()) {
                    throw new IllegalArgumentException("OTP counter not provided");
                }
                if (key == null || key.isEmpty()) {
                    throw new IllegalArgumentException("OTP key not provided");
                }
                if (forceInput) {
                    logger.info("Flag forceInput is set to true, will use the inputted counter value and overwrite the value in the current counter file if it exists");
                } else {
                    logger.info("No existing counter file found");
                }
                logger.info("Created a new counter file " + counterFilePath);
            }
            // Write the key and counter to the counter file (either overwrite old file if it exists or create a new one)
            try {
                // The file is rewritten even when its own values were just read. A failed write is
                // only logged, and the returned object still uses the in-memory values.
                ManagedOTPConnectionInfo.writeCounterFile(key, counter, counterFilePath);
            } catch (IOException e) {
                logger.severe("Unable to write counter file: " + e.getMessage());
                logger.log(Level.SEVERE, e.getMessage(), e);
            }

            String serial = "";
            final int serialIdx = user.indexOf('-');
            if (serialIdx > -1) {
                serial = user.substring(serialIdx + 1);
                user = user.substring(0, serialIdx);
            }
            final int portIdx = host.indexOf(':');
            if (portIdx != -1) {
                port = Integer.parseInt(host.substring(portIdx + 1));
                host = host.substring(0, portIdx);
            }
            return new ManagedOTPConnectionInfo(user, serial, "", host, port, identifier, key, counter, counterFilePath, sessionFilePath, machineAccount);
        }

        /**
         * returns the resolved socket address or throws UnknownHostException
         *
         * @return The resolved socket address
         * @throws UnknownHostException If host name cannot be resolved
         */
        public InetSocketAddress resolve() throws UnknownHostException {
            // Ordinary hosts are resolved when the InetSocketAddress is built. An unresolved name
            // is therefore reported only here, when connecting.
            if (hostAddress.isUnresolved()) {
                throw new UnknownHostException(hostAddress.getHostName());
            }
            return hostAddress;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            if (!user.isEmpty()) {
                sb.append(user);
            }
            if (!serial.isEmpty()) {
                sb.append('-').append(serial);
            }
            if (sb.length() > 0) {
                sb.append('@');
            }
            sb.append(hostAddress.getHostName()).append(':').append(hostAddress.getPort());
            return sb.toString();
        }
    }

    /**
     * The special connection info for connecting to the workstation. The host
     * port will be read from the workstation's named pipe and the workstation
     * launched if necessary.
     *
     */
    final static class WorkstationConnectionInfo extends ConnectionInfo {

        /**
         * Registry key for locating the workstation's parent directory.
         */
        private static final String WS_FILE_LOCATIONS_KEY = "HKLM\\Software\\FactSet\\File Locations";

        /**
         * Registry data for locating the workstation's parent directory.
         */
        private static final String WS_REGISTRY_DATA = "ProgramDir";

        /**
         * The Workstation's executable name.
         */
        private static final String WS_EXE = "FDSRealTime.exe";

        /**
         * The workstation port file name.
         */
        private static final String WS_PORT_FILE = "df_ipc.tmp";

        /**
         * Prefix of the workstation's named pipe; the system user name is appended.
         */
        private static final String BASE_PIPE_NAME = "\\\\.\\pipe\\FDS_NamedPipe_DATAFEED_PIPE_";

        /**
         * Instantiates a new connection info.
         *
         * @param user The username.
         * @param serial The serial number.
         * @param pass The password.
         * @param host The host name.
         */
        private WorkstationConnectionInfo(final String user, final String serial, final String pass, final String host) {
            super(user, serial, pass, host, 0);
        }

        /**
         * Is the given process running.
         *
         * @param processName The name of the process to check.
         * @return True if the process was found in the task list.
         */
        private boolean isProcessRunning(final String processName) {
            // This is Windows-only. tasklist with an image-name filter prints a matching row only
            // when the process exists. Any failure to run it counts as not running.
            final ProcessBuilder taskList = new ProcessBuilder("tasklist.exe", "/fi", "\"ImageName eq " + processName + "\"", "/NH");
            taskList.redirectErrorStream(true);
            BufferedReader reader = null;
            boolean running;
            try {
                try {
                    final Process taskListProcess = taskList.start();
                    reader = new BufferedReader(new InputStreamReader(taskListProcess.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.indexOf(processName) != -1) {
                            running = true;
                            return running;
                        }
                    }
                    running = false;
                } catch (final IOException e) {
                    running = false;
                }
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (final IOException e) {
                }
            }
            return running;
        }

        /**
         * Read a registry entry from the system.
         *
         * @param key The key in the registry.
         * @param data The value of the key in the registry.
         * @param use64Bit Use the 64-bit Windows registry, if true.
         * @return The contents of the registry entry.
         */
        private String readRegistry(final String key, final String data, final boolean use64Bit) {
            String line = null;
            int dataIdx = -1;
            ProcessBuilder registryReader = null;
            if (use64Bit) {
                registryReader = new ProcessBuilder("reg", "query", "\"" + key + "\"", "/f", data, "/reg:64");
            } else {
                registryReader = new ProcessBuilder("reg", "query", "\"" + key + "\"", "/f", data, "/reg:32");
            }
            registryReader.redirectErrorStream(true);
            BufferedReader reader = null;
            try {
                try {
                    final Process registryReaderProcess = registryReader.start();
                    reader = new BufferedReader(new InputStreamReader(registryReaderProcess.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        dataIdx = line.indexOf(data);
                        if (dataIdx != -1) {
                            break;
                        }
                    }
                } catch (final IOException e) {
                }
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (final IOException e) {
                }
            }
            if (dataIdx != -1) {
                // reg query prints lines like "ProgramDir REG_SZ <value>". After the value name,
                // the first token is the type, and everything from the second token on is the
                // value, including spaces.
                line = line.substring(dataIdx + data.length()).trim();
                final String output[] = line.split("\\s+");
                if (output.length < 2) {
                    return null;
                }
                return line.substring(line.indexOf(output[1]));
            }
            return null;
        }

        /**
         * Read a registry entry from the system.
         *
         * @param key The key in the registry.
         * @param data The value of the key in the registry.
         * @return The contents of the registry entry.
         */
        private String readRegistry(final String key, final String data) {
            // The registry view that matches the JVM's bitness is tried first, then the other one.
            final boolean is64Bit = "64".equals(System.getProperty("sun.arch.data.model"));
            String val;
            val = readRegistry(key, data, is64Bit);
            if (val != null) {
                return val;
            }
            val = readRegistry(key, data, !is64Bit);
            return val;
        }

        /**
         * Check whether the local port is really a RT workstation
         *
         * @param port The port number to check.
         * @return A value indicating whether or not the port is valid.
         */
        private boolean isValidPort(final int port) {
            Selector socketSelector = null;
            SocketChannel sc = null;
            try {
                socketSelector = Selector.open();
                sc = SocketChannel.open();
                sc.configureBlocking(false);
                sc.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                sc.register(socketSelector, SelectionKey.OP_CONNECT);
                // The port read from the pipe is accepted only if a loopback connect succeeds
                // within 10 s. The probe channel and its selector are closed afterwards.
                final int ready = socketSelector.select(10000);
                if (ready > 0) {
                    for (final SelectionKey key : socketSelector.selectedKeys()) {
                        if (!key.isValid()) {
                            continue;
                        }
                        if (key.isConnectable()) {
                            sc.finishConnect();
                            return true;
                        }
                    }
                }
            } catch (final IOException e) {
                return false;
            } finally {
                try {
                    if (socketSelector != null) {
                        socketSelector.close();
                    }
                    if (sc != null) {
                        sc.close();
                    }
                } catch (final IOException e) {
                }
            }
            return false;
        }

        /**
         * Repeatedly asks the workstation's named pipe for its port until a
         * valid port is returned or the timeout expires.
         *
         * @param pipeName The named pipe to query.
         * @param timeout The timeout in milliseconds.
         * @return The workstation port.
         * @throws IOException If no valid port could be read in time.
         */
        private int getPortFromNamedPipe(final String pipeName, long timeout) throws IOException {
            timeout = TimeUnit.MILLISECONDS.toNanos(timeout);
            IOException lastException = new IOException("Failed to read port");
            final String request = "P";
            int port = -1;
            // Between pipe attempts the wait is at most 50 ms, or the whole timeout if that is
            // shorter. The timeout is compared in nanoseconds, but the sleep is in milliseconds.
            final long rest = Math.min(timeout, 50L);
            final long start = System.nanoTime();

            while (System.nanoTime() - start < timeout) {
                RandomAccessFile raf = null;

                try {
                    raf = new RandomAccessFile(pipeName, "rw");

                    raf.write(request.getBytes());
                    // The pipe protocol writes the one byte "P" and reads back a 4-byte big-endian
                    // port.
                    port = raf.readInt();
                    if (!isValidPort(port)) {
                        throw new IOException("Invalid port");
                    }
                    lastException = null;
                    break;

                } catch (final IOException ioe) {
                    lastException = ioe;
                } finally {
                    try {
                        if (raf != null) {
                            raf.close();
                        }
                    } catch (IOException e) {
                    }
                }

                if (lastException != null) {
                    try {
                        Thread.sleep(rest);
                    } catch (final InterruptedException e) {
                    }
                }
            }

            if (lastException != null) {
                throw lastException;
            }

            return port;
        }

        /**
         * Read the workstation port from its named pipe, launching the
         * workstation if necessary.
         *
         * @return The workstation port
         * @throws UnknownHostException If the port cannot be determined
         */
        private int getWorkstationPort() throws UnknownHostException {
            final String userName = System.getProperty("user.name");

            if (userName == null) {
                throw new UnknownHostException("Unable to determine workstation connection parameters with null system user name");
            }

            final String namedPipe = BASE_PIPE_NAME + userName;

            int port = -1;

            // A running workstation is asked first. If it does not answer within 10 s, it is
            // launched from the registry's program directory and given 60 s.
            if (isProcessRunning(WS_EXE)) {
                try {
                    port = getPortFromNamedPipe(namedPipe, 10000);
                    return port;
                } catch (final IOException ioe) {
                    logger.log(Level.WARNING, "Can't read its port because the workstation must have been killed/crashed/stopped before we could open the pipe. Don't do anything here since the port is -1: ", ioe);
                }
            }

            final String programDir = readRegistry(WS_FILE_LOCATIONS_KEY, WS_REGISTRY_DATA);

            if (programDir == null) {
                throw new UnknownHostException("Unable to determine workstation connection parameters");
            }

            final ProcessBuilder workstationProc = new ProcessBuilder(programDir + WS_EXE);

            try {
                workstationProc.start();

                port = getPortFromNamedPipe(namedPipe, 60000);
                return port;
            } catch (final IOException ioe) {
                final UnknownHostException uhe = new UnknownHostException("Unable to determine workstation connection parameters from named pipe:" + namedPipe);
                uhe.initCause(ioe);
                throw uhe;
            }
        }

        /* (non-Javadoc)
         * @see com.telsaren.rt.ConsumerConnection.ConnectionInfo#resolve()
         */
        @Override
        public InetSocketAddress resolve() throws UnknownHostException {
            final int port = getWorkstationPort();
            return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            if (!user.isEmpty()) {
                sb.append(user);
            }
            if (!serial.isEmpty()) {
                sb.append('-').append(serial);
            }
            if (sb.length() > 0) {
                sb.append('@');
            }
            sb.append("workstation");
            return sb.toString();
        }
    }

    static class UnmanagedOAuthConnectionInfo extends ConnectionInfo {

        String accessToken;

        private UnmanagedOAuthConnectionInfo(final String user, final String serial, final String pass, final String accessToken, final String host, final int port) {
            super(user, serial, pass, host, port);
            this.accessToken = accessToken;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            if (!user.isEmpty()) {
                sb.append(user);
            }
            if (sb.length() > 0) {
                sb.append('@');
            }
            sb.append(hostAddress.getHostName()).append(':').append(hostAddress.getPort());
            return sb.toString();
        }
    }

    static final class ManagedOAuthConnectionInfo extends UnmanagedOAuthConnectionInfo {

        final String jsonWebKeyPath;
        ConfidentialClient confidentialClient;

        private ManagedOAuthConnectionInfo(final String user, final String serial, final String pass, final String jsonWebKeyPath, final ConfidentialClient confidentialClient, final String host, final int port) {
            // The access token and password start empty for managed OAuth. The pass argument is
            // ignored.
            super(user, serial, "", "", host, port);
            this.jsonWebKeyPath = jsonWebKeyPath;
            this.confidentialClient = confidentialClient;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            if (!user.isEmpty()) {
                sb.append(user);
            }
            if (!jsonWebKeyPath.isEmpty()) {
                sb.append(":").append(jsonWebKeyPath);
            }
            if (sb.length() > 0) {
                sb.append('@');
            }
            sb.append(hostAddress.getHostName()).append(':').append(hostAddress.getPort());
            return sb.toString();
        }
    }

    static class UnmanagedOTPConnectionInfo extends ConnectionInfo {

        /**
         * Stored OTP Authentication Token.
         */
        final String otpAuthToken;

        /**
         * Stored OTP FDS Session ID.
         */
        final String otpFDSSessionId;

        /**
         * Instantiates a new connection info.
         *
         * @param user The username.
         * @param serial The serial number.
         * @param pass The password.
         * @param address The HostAddress containing the host name and port
         * pair.
         * @param otpAuthToken The OTP auth token.
         * @param otpFDSSessionId The OTP FDS session id.
         */
        private UnmanagedOTPConnectionInfo(final String user, final String serial, final String pass, final InetSocketAddress address, final String otpAuthToken, final String otpFDSSessionId) {
            super(user, serial, pass, address);
            this.otpAuthToken = otpAuthToken;
            this.otpFDSSessionId = otpFDSSessionId;
        }

        protected UnmanagedOTPConnectionInfo(final String user, final String serial, final String pass, final String host, final int port) {
            super(user, serial, pass, host, port);
            this.otpAuthToken = "";
            this.otpFDSSessionId = "";
        }

    }

    /**
     * The immutable information taken from the connection string.
     *
     */
    final static class ManagedOTPConnectionInfo extends UnmanagedOTPConnectionInfo {

        /**
         * The OTP key
         */
        final String key;

        /**
         * The OTP counter
         */
        String counter;

        /**
         * The OTP counter file path
         */
        final String counterFilePath;

        /**
         * The OTP session file path
         */
        final String sessionFilePath;

        /**
         * The OTP Identifier
         */
        final String identifier;

        /**
         * True if this is a machine account
         */
        final boolean machineAccount;

        /**
         * Instantiates a new connection info.
         *
         * @param user The username.
         * @param serial The serial number.
         * @param pass The password.
         * @param host The host name.
         * @param port The port number.
         * @param identifier The OTP Identifier
         * @param otpKey The OTP key
         * @param otpCounter The OTP counter
         * @param otpCounterFilePath The OTP counter file path
         * @param otpSessionFilePath The OTP session file path
         * @param machineAccountFlag True if this is a machine account
         */
        private ManagedOTPConnectionInfo(final String user, final String serial, final String pass, final String host, final int port, final String identifier, final String otpKey, final String otpCounter, final String otpCounterFilePath, final String otpSessionFilePath, final boolean machineAccountFlag) {
            super(user, serial, pass, host, port);
            this.key = otpKey;
            this.counter = otpCounter;
            this.counterFilePath = otpCounterFilePath;
            this.sessionFilePath = otpSessionFilePath;
            this.identifier = identifier;
            this.machineAccount = machineAccountFlag;
        }

        public TokenSessionDatetime readSessionFile() throws IOException {
            // The session file has three lines: auth token, session id and expiry. Fewer lines is
            // treated as an invalid file.
            try (final BufferedReader sessionFileIn = new BufferedReader(new FileReader(this.sessionFilePath))) {
                final String authToken = sessionFileIn.readLine();
                final String sessionId = sessionFileIn.readLine();
                final String expireDatetime = sessionFileIn.readLine();
                if (authToken == null || sessionId == null || expireDatetime == null) {
                    throw new IOException("Session file is invalid");
                }
                return new TokenSessionDatetime(authToken.trim(), sessionId.trim(), expireDatetime.trim());
            }
        }

        public void writeSessionFile(final String authToken, final String sessionId, final String otpExpireDatetime) throws IOException {
            try (final BufferedWriter sessionFileOut = new BufferedWriter(new FileWriter(this.sessionFilePath))) {
                sessionFileOut.write(authToken + "\n" +
                        sessionId + "\n" +
                        otpExpireDatetime);
            }
        }

        public static RT_Consumer.KeyCounter readCounterFile(final String path) throws IOException {
            try (final BufferedReader counterFileIn = new BufferedReader(new FileReader(path))) {
                final String key = counterFileIn.readLine();
                final String counter = counterFileIn.readLine();
                if (key == null || counter == null) {
                    throw new IOException("Counter file is missing key or counter");
                }
                return new RT_Consumer.KeyCounter(key.trim(), counter.trim());
            }
        }

        public static void writeCounterFile(final String key, final String counter, final String path) throws IOException {
            try (final BufferedWriter counterFileOut = new BufferedWriter(new FileWriter(path))) {
                counterFileOut.write(key + "\n" + counter);
            }
        }

        /**
         * Generate a one-time-password from given counter
         * @param counter The OTP counter
         * @return One-time-password OR null if the key is invalid
         */
        public String generateOTP(final long counter) {
            final ByteBuffer buf = ByteBuffer.allocate(8 /*Bytes*/);
            // The counter is hashed as an 8-byte big-endian value with HMAC-SHA512, and the result
            // is returned as uppercase hex with 128 characters. Bad hex in the key makes
            // parseHexBinary throw instead of returning null.
            buf.order(ByteOrder.BIG_ENDIAN);
            buf.putLong(counter);
            try {
                final Mac mac512 = Mac.getInstance("HmacSHA512");
                final byte key_bytes[] = DatatypeConverter.parseHexBinary(this.key);
                mac512.init(new SecretKeySpec(key_bytes, "HmacSHA512"));
                final byte hash[] = mac512.doFinal(buf.array());
                return DatatypeConverter.printHexBinary(hash);
            } catch (final InvalidKeyException e) {
                return null;
            } catch (final NoSuchAlgorithmException e) {
                return null;
            }
        }
    }

    /**
     * The request tag and request pair.
     *
     */
    final protected static class WireRequest {

        /**
         * The numeric tag for the request.
         */
        final int tag;

        /**
         * The request.
         */
        final RT_Request req;

        /**
         * Create a wire request object from the given request.
         *
         * @param tag The request tag.
         * @param req The request.
         */
        WireRequest(final int tag, final RT_Request req) {
            this.tag = tag;
            this.req = req;
        }
    }

    /**
     * A pair of an auth token and its associated session id.
     *
     */
    protected static class TokenSessionDatetime {
        public String authToken;
        public String sessionId;
        public String expireDatetime;

        /**
         * Create a new auth token and associated session id pair.
         *
         * @param token The authentication token.
         * @param session A consumer session id.
         * @param datetime The time the corresponding token expires.
         */
        public TokenSessionDatetime(final String token, final String session, final String datetime) {
            authToken = token;
            sessionId = session;
            expireDatetime = datetime;
        }
    }

    /**
     * Create a new consumer connection object.
     *
     * @param infoList The list of servers to try to connect to.
     * @param config A properties object containing the configuration parameters
     * for this consumer.
     */
    protected ConsumerConnection(final List<ConnectionInfo> infoList, final Properties config) {
        this.config = config;
        this.connectionInfoList = Collections.unmodifiableList(infoList);
    }

    /**
     * Gets a formatted connection info string.
     *
     * @return The connection info string.
     */
    String getConnectionInfo() {
        return connectionInfoList.get(0).toString();
    }

    /**
     * Gets the authentication credentials.
     *
     * @return The authentication credentials.
     */
    public Map<String, String> getAuthenticationCredentials() {
        return new HashMap<String, String>();
    }

    /**
     * Sets the OTP App Id.
     *
     * @param appId The Application Id to be used for OTP testing.
     */
    public void setOtpAppId(String appId) {
        synchronized (appIdLock) {
            this.otpAppId = appId;
        }
        // The value is stored either way. Only ManagedOTPConsumerConnection is expected to read
        // it.
        if (!(this instanceof ManagedOTPConsumerConnection)) {
            logger.warning("OTP App Id was set for a connection that is no using OTP, so the value will never be read");
        }
    }

    /**
     * Gets the OTP App Id to be sent with the OTP service calls
     *
     * @return The OTP App Id.
     */
    public String getOtpAppId() {
        synchronized (appIdLock) {
            // A null or empty app id falls back to the DEFAULT_OTP_APP_ID config property.
            if (otpAppId == null || otpAppId.isEmpty()) {
                return this.config.getProperty("DEFAULT_OTP_APP_ID");
            }
            return this.otpAppId;
        }
    }

    /**
     * Sends a REST HTTPS call to the OTP service specifically in the case of passcode requests
     *
     * @param user The username.
     * @param serial The serial number.
     * @throws IOException the IO exception
     */
    public void requestPasscode(final String user, final String serial) throws IOException {
        String passcodeRequest = "";
        passcodeRequest += "{";
        passcodeRequest += "\"appId\":\"" + getOtpAppId() + "\",";
        passcodeRequest += "\"username\":\"" + user + "\",";
        passcodeRequest += "\"serial\":\"" + serial + "\",";
        passcodeRequest += "\"deviceId\":\"00000000-0000-0000-0000-000000000000\"";
        passcodeRequest += "}";
        makeHttpsPostRequest(this.config.getProperty("OTP_INDIV_SERVICE_HOST") + this.config.getProperty("OTP_INDIV_PASSCODE_PATH"), passcodeRequest);
    }

    /**
     * Sends a REST HTTPS call to the OTP service specifically in the case of key and counter requests
     *
     * @param user The username.
     * @param serial The serial number.
     * @param passcode The passcode.
     * @return Pair of key and counter returned by OTP backend. The counter is in decimal format.
     * @throws IOException the IO exception
     */
    public RT_Consumer.KeyCounter getKeyAndCounter(final String user, final String serial, final String passcode) throws IOException {
        String otpKeyRequest = "";
        otpKeyRequest += "{";
        otpKeyRequest += "\"appId\":\"" + getOtpAppId() + "\",";
        otpKeyRequest += "\"username\":\"" + user + "\",";
        otpKeyRequest += "\"serial\":\"" + serial + "\",";
        otpKeyRequest += "\"deviceId\":\"00000000-0000-0000-0000-000000000000\",";
        otpKeyRequest += "\"passcode\":\"" + passcode + "\"";
        otpKeyRequest += "}";
        final String keyResponse = makeHttpsPostRequest(this.config.getProperty("OTP_INDIV_SERVICE_HOST") + this.config.getProperty("OTP_INDIV_KEY_PATH"), otpKeyRequest);
        final String keyLabel = "key\":\"";
        final int keyLabelIdx = keyResponse.indexOf(keyLabel);
        final int keyStart = keyLabelIdx == -1 ? -1 : keyLabelIdx + keyLabel.length();
        final int keyEnd = keyStart == -1 ? -1 : keyResponse.indexOf("\"", keyStart);
        if (keyStart == -1 || keyEnd == -1) throw new IOException("No key returned in response JSON");
        final String key = keyResponse.substring(keyStart, keyEnd);
        final String counterLabel = "counter\":\"";
        final int counterLabelIdx = keyResponse.indexOf(counterLabel);
        final int counterStart = counterLabelIdx == -1 ? -1 : counterLabelIdx + counterLabel.length();
        final int counterEnd = counterStart == -1 ? -1 : keyResponse.indexOf("\"", counterStart);
        if (counterStart == -1 || counterEnd == -1) throw new IOException("No counter returned in response JSON");
        final String counter = keyResponse.substring(counterStart, counterEnd);
        // The OTP service returns the counter in hex, we have to convert it to decimal
        final long counterDecimal = new BigInteger(counter, 16).longValue();
        return new RT_Consumer.KeyCounter(key, String.valueOf(counterDecimal));
    }

    /**
     * Make the https request to the OTP services.
     *
     * @param hostPath The host name and endpoint of the REST call.
     * @param payload The payload of the REST call.
     * @return Contents of the OTP service's response
     * @throws IOException the IO exception
     */
    private String makeHttpsPostRequest(final String hostPath, final String payload) throws IOException {
        final URL passcodeURL = new URL("https://" + hostPath);
        final HttpsURLConnection con = (HttpsURLConnection) getConnection(passcodeURL);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setDoOutput(true);
        try (final DataOutputStream out = new DataOutputStream(con.getOutputStream())) {
            out.writeBytes(payload);
        }
        // The response code is read so the request completes before the body is read. An HTTP
        // error status makes getInputStream throw IOException.
        con.getResponseCode();
        try (final BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
            String respLine = "";

            final StringBuilder response = new StringBuilder();

            while ((respLine = in.readLine()) != null) {
                response.append(respLine);
            }
            return response.toString();
        }
    }

    /**
     * Gets an array of connection info strings.
     *
     * @return The connection info array.
     */
    String[] getConnectionInfoArray() {
        final String[] infoStrings = new String[connectionInfoList.size()];
        int i = 0;
        for (final ConnectionInfo info : connectionInfoList) {
            infoStrings[i] = info.toString();
            i++;
        }
        return infoStrings;
    }

    /**
     * Gets the connected host name.
     *
     * @return The connected host name.
     */
    String getConnectedHost() {
        return currentConnection.hostAddress.getHostName();
    }

    /**
     * Gets the connected port number.
     *
     * @return The connected port number.
     */
    int getConnectedPort() {
        return currentConnection.hostAddress.getPort();
    }

    /**
     * The message ready object.
     *
     * @return The message ready lock object.
     */
    Object getMessageReady() {
        return messageReady;
    }

    /**
     * Open the consumer.
     *
     * @param async Asynchronous connection attempt if true.
     * @return The consumer RT_Message object.
     * @throws IOException the IO exception
     * @throws LoginException If the user passes in an invalid authentication
     * token.
     */
    RT_Message open(final boolean async) throws IOException, LoginException {
        synchronized (this) {
            if (opened) {
                return null;
            }
            messageQueue.clear();
            assert requestQueue.isEmpty() &&
                    messageQueue.isEmpty() &&
                    readBuffer.position() == 0 &&
                    writeBuffer.position() == 0 &&
                    sockInBuffer.position() == 0 &&
                    sockOutBuffer.position() == 0;
            assert !connectionInfoList.isEmpty();
            selector = Selector.open();
            // 2047 matches the largest packet payload the 11-bit header field allows.
            inflater = new ByteBufferInflater(2047);

            RT_Message loginMsg = null;
            if (!async) {
                try {
                    loginMsg = connect();
                } catch (final IOException e) {
                    logger.log(Level.SEVERE, "Connection attempt failed: " + currentConnection, e);
                    selector.close();
                    inflater.end();
                    throw e;
                } catch (final LoginException e) {
                    logger.severe("Authentication failure: " + e.getMessage() + " for " + currentConnection);
                    selector.close();
                    inflater.end();
                    throw e;
                }
                // After a successful synchronous login, a later reconnect waits the normal retry
                // interval. In async mode it is zero, so the loop thread connects at once.
                connectRetryRemaining = CONNECT_RETRY_TIME;
                assert loginMsg.getError() == 0;
            } else {
                this.connectRetryRemaining = 0;
            }

            loopThread = new Thread(this, "ConsumerConnection");
            loopThread.start();
            opened = true;
            return loginMsg;
        }
    }

    /**
     * Closes the consumer.
     */
    void close() {
        synchronized (this) {
            if (!opened) {
                return;
            }
            // The flag is set under the lock, and the selector wakeup makes the loop thread leave
            // a blocking select and see it.
            shutdown = true;
            selector.wakeup();
        }

        // The join repeats until the thread has really ended, even if the caller is interrupted,
        // so the cleanup below never runs alongside the loop thread.
        while (loopThread.isAlive()) {
            try {
                loopThread.join();
            } catch (final InterruptedException e) {
            }
        }

        synchronized (this) {
            disconnect();
            try {
                selector.close();
            } catch (final IOException e) {
                logger.log(Level.WARNING, "closing selector threw", e);
            }
            inflater.end();
            opened = false;
            shutdown = false;
            messageQueue.clear();
            // Add the final message
            addMessage(RT_Message.EOS_MESSAGE);
        }
    }

    /**
     * Is the consumer opened or not.
     *
     * @return A value indicating whether the consumer is opened (true) or not
     * (false).
     */
    boolean isOpened() {
        return opened;
    }

    /**
     * Write the request.
     *
     * @param tag The tag for the request.
     * @param req The request.
     */
    synchronized void addRequest(final int tag, final RT_Request req) {
        // Requests made while disconnected are dropped silently. The queue is also cleared on
        // every disconnect, so nothing survives a reconnect.
        if (serverChannel != null) {
            requestQueue.add(new WireRequest(tag, req));
            selector.wakeup();
        }
    }

    /**
     * Add a cancel to the request queue.
     *
     * @param tag The tag for the request.
     */
    void addCancel(final int tag) {
        addRequest(tag, RT_Request.CANCEL_REQUEST);
    }

    /**
     * Returns the next RT_Message object from the consumer.
     *
     * @param timeout Maximum milliseconds to wait before returning
     * @return The next RT_Message, or null if none is ready
     */
    RT_Message getMessage(final int timeout) {
        try {
            // A timeout of 0 polls without waiting and -1 blocks until a message arrives; any
            // other value waits up to that many milliseconds. An interrupt returns null.
            if (timeout == 0) {
                return messageQueue.poll();
            }
            if (timeout == -1) {
                return messageQueue.take();
            }
            return messageQueue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (final InterruptedException e) {
            return null;
        }
    }

    /**
     * Returns the next RT_Message object from the consumer.
     *
     * @return The next RT_Message, or null if none is ready
     */
    RT_Message getMessage() {
        return messageQueue.poll();
    }

    /**
     * Gets the thread that is reading the RT_Message objects.
     *
     * @return The RT_Message thread that is reading the RT_Message objects.
     */
    Thread getLoopThread() {
        return loopThread;
    }

    /**
     * Sets the notification handler.
     *
     * @param nHandler The provided notification handler.
     */
    void setNotifyHandler(final NotifyHandler nHandler) {
        synchronized (notifyHandlerLock) {
            notifyHandler = nHandler;
        }
    }

    /**
     * Clears the notification handler.
     */
    void clearNotifyHandler() {
        synchronized (notifyHandlerLock) {
            notifyHandler = null;
        }
    }

    /**
     * Connects to the requested server. Tries the configured servers in turn,
     * moving on to the next one after a connection or authentication failure.
     *
     * @return The RT_Message containing the response from an authentication
     * request.
     * @throws IOException the IO exception
     * @throws LoginException If the user passes in an invalid authentication
     * token.
     */
    protected RT_Message connect() throws IOException, LoginException {
        RT_Message loginMsg = null;
        // Servers are tried in list order. An I/O or login failure moves on to the next one; the
        // last server's exception is thrown.
        for (final Iterator<? extends ConnectionInfo> it = connectionInfoList.iterator(); it.hasNext();) {
            currentConnection = it.next();
            try {
                loginMsg = establishConnection();
            } catch (final IOException | LoginException e) {
                if (!it.hasNext()) {
                    throw e;
                }
                continue;
            }
            break;
        }
        return loginMsg;
    }

    /**
     * Update the FDS Session ID of an UnmanagedOTPConnectionInfo object
     * @param otpAuthToken The AuthToken to be sent with the OTP password
     * @param otpFDSSessionId The new SessionID corresponding with the AuthToken
     */
    protected void renewOTPSession(final String otpAuthToken, final String otpFDSSessionId) {
        logger.warning("OTP Session was set for a connection that is not using unmanaged OTP, so the value will never be read");
    }

    /**
     * Connect to the server.
     *
     * @return The Login RT_Message
     * @throws IOException the IO exception
     * @throws LoginException If the user passes in an invalid authentication
     * token.
     */
    protected RT_Message establishConnection() throws IOException, LoginException {
        boolean loginReqWritten = false;
        WireRequest loginRequest = null;
        RT_Message initMsg = null;
        RT_Message loginMsg = null;
        try {
            int connectTimeRemaining;
            synchronized (this) {
                // The shutdown check happens under the same lock close() uses to set the flag. A
                // connect that races with close returns null instead of opening a new channel.
                if (shutdown) {
                    return null;
                }
                connectTimeRemaining = CONNECT_WAIT_TIME;
                final InetSocketAddress serverAddr = currentConnection.resolve();
                assert serverChannel == null;
                serverChannel = SocketChannel.open();
                serverChannel.configureBlocking(false);
                serverChannel.connect(serverAddr);
                serverChannel.register(selector, SelectionKey.OP_CONNECT);
            }

            while (loginMsg == null) {
                final long startTime = System.nanoTime();
                // The connect phase has a budget of CONNECT_WAIT_TIME seconds for the TCP connect,
                // the server's first message and the login reply together. Each select subtracts
                // the whole seconds that actually passed, so wakeups of under a second are not
                // charged.
                selector.select(connectTimeRemaining * 1000);
                final long timeElapsed = System.nanoTime() - startTime;
                connectTimeRemaining -= TimeUnit.NANOSECONDS.toSeconds(timeElapsed);

                /*
                 * Select returned because of a timeout. Close the socket and try
                 * again.
                 */
                if (connectTimeRemaining <= 0) {
                    throw new IOException("Connection timed out");
                }

                synchronized (this) {
                    if (shutdown) {
                        return null;
                    }
                    final Iterator<SelectionKey> keyIt = selector.selectedKeys().iterator();
                    while (keyIt.hasNext()) {
                        final SelectionKey key = keyIt.next();
                        keyIt.remove();
                        if (!key.isValid()) {
                            continue;
                        }
                        if (key.isConnectable()) {
                            serverChannel.finishConnect();
                            logger.finer("Connection esablished");
                            key.interestOps(SelectionKey.OP_READ);
                        } else if (key.isReadable()) {
                            // The first message from the server is its greeting. The subclass
                            // builds the login request from it, and the next complete message is
                            // taken as the login reply.
                            if (initMsg == null) {
                                initMsg = readSingleMessage();
                                if (initMsg != null) {
                                    loginRequest = buildLoginRequest(initMsg);
                                    assert loginRequest != null;
                                    key.interestOps(SelectionKey.OP_WRITE);
                                }
                            } else {
                                loginMsg = readSingleMessage();
                            }
                        } else if (key.isWritable()) {
                            if (!loginReqWritten && loginRequest != null) {
                                writeRequest(loginRequest.tag, loginRequest.req);
                                loginReqWritten = true;
                            } else {
                                flushSocket();
                            }
                            // Write interest is dropped once both buffers are empty, so select
                            // does not spin on a socket that is always writable.
                            if (sockOutBuffer.position() == 0 && writeBuffer.position() == 0) {
                                key.interestOps(SelectionKey.OP_READ);
                            }
                        }
                    }
                }
            }

            if (loginMsg.getError() != 0) {
                // Error -64 is treated as bad credentials and raised as LoginException, which lets
                // connect() try the next server. Any other nonzero error is an IOException and
                // stops the attempt.
                if (loginMsg.getError() == -64) {
                    logger.severe("Authentication failure: " + currentConnection);
                    throw new LoginException(loginMsg.getErrorDescription());
                } else {
                    logger.severe("Unknown login msg error: " + loginMsg);
                    throw new IOException("Server sent unknown login error: " + loginMsg.getError());
                }
            }
        } catch (final IOException e) {
            disconnect();
            throw e;
        } catch (final LoginException e) {
            disconnect();
            throw e;
        }
        assert requestQueue.isEmpty();
        return loginMsg;
    }

    /**
     * Get connection based on desired proxy settings
     *
     * @param url The URL to open.
     * @return the URL connection
     */
    protected URLConnection getConnection(final URL url) throws IOException {
        URLConnection connection = null;

        if (!this.proxyHost.isEmpty() && !this.proxyPort.isEmpty()) {

            if (!this.proxyUser.isEmpty()) {
                // The Authenticator is set for the whole JVM, so it answers authentication
                // requests from every URL connection in the process, not just this one.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    public PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(ConsumerConnection.this.proxyUser, ConsumerConnection.this.proxyPw.toCharArray());
                    }
                });

                logger.info("using HTTP proxy [" + this.proxyHost + ":" + this.proxyPort + ":" + this.proxyUser + "]");
            } else {
                logger.info("using HTTP proxy [" + this.proxyHost + ":" + this.proxyPort + "]");
            }

            // A proxy port that is not numeric throws NumberFormatException here, not when it is
            // set.
            final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(this.proxyHost, Integer.parseInt(this.proxyPort)));
            connection = url.openConnection(proxy);

        } else {
            connection = url.openConnection(Proxy.NO_PROXY);
        }
        return connection;
    }

    /**
     * Build the login request.
     *
     * @param initMsg The initial message received by the server.
     * @return The login request
     */
    protected abstract WireRequest buildLoginRequest(RT_Message initMsg) throws LoginException, IOException;

    /**
     * Disconnect from the server and flush the read and write buffers. This
     * should only be called when no writes are pending
     */
    protected void disconnect() {
        if (serverChannel != null) {
            try {
                serverChannel.close();
            } catch (final IOException e) {
                logger.log(Level.WARNING, "closing serverChannel threw", e);
            } finally {
                serverChannel = null;
            }
        }

        inflater.reset();
        requestQueue.clear();
        readBuffer.clear();
        sockInBuffer.clear();
        writeBuffer.clear();
        sockOutBuffer.clear();
    }

    /**
     * Add the message to the queue. Also notify the
     * <code>messageReady</code> object that the
     * <code>messageQueue</code> is ready.
     *
     * @param msg The new message
     */
    private void addMessage(final RT_Message msg) {
        messageQueue.add(msg);
        synchronized (messageReady) {
            try {
                messageReady.notify();
            } catch (final IllegalMonitorStateException e) {
                logger.severe("Error notifying new message added: " + e.getMessage());
            }
        }

        // The handler is called only when the queue changes from empty to one message. It is not
        // called again until the consumer drains the queue.
        if (messageQueue.size() == 1) {
            synchronized (notifyHandlerLock) {
                if (notifyHandler != null) {
                    notifyHandler.onNotify();
                }
            }
        }
    }

    /**
     * Read the packet from the server.
     *
     * @throws IOException the IO exception
     */
    private void readSocket() throws IOException {
        if (sockInBuffer.remaining() < 2049) {
            logger.warning("sockInBuffer only has " + sockInBuffer.remaining() + " bytes remaining");
        }
        final int numRead = serverChannel.read(sockInBuffer);
        if (numRead < 0) {
            throw new IOException("Server closed connection");
        }
        if (sockInBuffer.position() < 2) {
            return;
        }
        sockInBuffer.flip();
        while (sockInBuffer.remaining() >= 2) {
            final short packetHeader = sockInBuffer.getShort(sockInBuffer.position());
            // The low 11 bits of the 2-byte packet header hold the payload length, so one packet
            // carries at most 2047 bytes. Bit 0x0800 marks a deflate-compressed payload, and the
            // bits above it are ignored here.
            final int packetLen = packetHeader & 0x07ff;
            // A partial packet stays in the buffer until more bytes arrive. The header is only
            // peeked with an absolute get, so the position is left on the header and the read can
            // resume there.
            if (packetLen > sockInBuffer.remaining() - 2) {
                break;
            }
            sockInBuffer.position(sockInBuffer.position() + 2);
            if ((packetHeader & 0x0800) > 0) {
                // packet is compressed
                int inflatedLen = 0;
                inflater.setInput(sockInBuffer, packetLen);
                // One compressed packet may inflate to more bytes than fit in readBuffer at once,
                // so inflate repeats until the inflater has consumed all of the packet's input.
                while (inflater.getRemaining() > 0) {
                    try {
                        inflatedLen = inflater.inflate(readBuffer);
                    } catch (final DataFormatException e) {
                        throw new IOException("Data decompression failed", e);
                    }
                    readBuffer.position(readBuffer.position() + inflatedLen);
                    // A full readBuffer doubles, for example from 82994 to 165988 bytes, and its
                    // contents are copied across. The inflater can then keep writing without
                    // losing output for the rest of the packet.
                    if (!readBuffer.hasRemaining()) {
                        logger.info("Reallocating readBuffer: " + (readBuffer.capacity() * 2));
                        final ByteBuffer newBuffer = ByteBuffer.allocate(readBuffer.capacity() * 2);
                        readBuffer.flip();
                        newBuffer.put(readBuffer);
                        readBuffer = newBuffer;
                    }
                }
                assert inflater.getRemaining() == 0;
                assert inflater.needsInput();
            } else {
                // packet isn't compressed
                final ByteBuffer transferBuffer = sockInBuffer.slice();
                transferBuffer.limit(packetLen);
                assert readBuffer.remaining() >= transferBuffer.remaining();
                readBuffer.put(transferBuffer);
                sockInBuffer.position(sockInBuffer.position() + packetLen);
            }
        }
        // Position 0 means not one full packet was consumed. The buffer is switched back to fill
        // mode without moving any data, so a compact of an untouched buffer is avoided.
        if (sockInBuffer.position() == 0) {
            sockInBuffer.position(sockInBuffer.limit());
            sockInBuffer.limit(sockInBuffer.capacity());
        } else if (!sockInBuffer.hasRemaining()) {
            sockInBuffer.clear();
        } else {
            sockInBuffer.compact();
        }
    }

    /**
     * Read a single message from the server.
     *
     * @return A single message from the server
     * @throws IOException the IO exception
     */
    private RT_Message readSingleMessage() throws IOException {
        readSocket();
        if (readBuffer.position() < 4) {
            return null;
        }
        // The first 4 bytes of each message hold the type in the top byte and a 24-bit body
        // length, so masking with 0x00ffffff gives the length. For example 0x52000010 is a 'R'
        // message with a 16-byte body.
        final int msgLength = readBuffer.getInt(0) & 0x00ffffff;
        // The message is returned only once the full body plus its 4-byte header is buffered;
        // otherwise null tells the caller to wait for more data.
        if (readBuffer.position() < msgLength + 4) {
            return null;
        }
        // Flip and skip the 4-byte header so deserialize reads only the body. Compact then keeps
        // any bytes of the following message.
        readBuffer.flip();
        readBuffer.position(4);
        final RT_Message msg = RT_Message.deserialize(readBuffer);
        readBuffer.compact();
        return msg;
    }

    /**
     * Read message from the server.
     *
     * @throws IOException the IO exception
     */
    private void readMessages() throws IOException {
        readSocket();
        if (readBuffer.position() < 4) {
            return;
        }
        readBuffer.flip();
        while (readBuffer.remaining() >= 4) {
            final byte msgType = readBuffer.get(readBuffer.position());
            final int msgLength = readBuffer.getInt(readBuffer.position()) & 0x00ffffff;
            // A message that is not yet complete stops the loop. Its header stays unread so it is
            // parsed again after the next socket read.
            if (msgLength > readBuffer.remaining() - 4) {
                break;
            }
            readBuffer.position(readBuffer.position() + 4);
            if (msgType == RT_RESP_MSG) {
                final RT_Message msg = RT_Message.deserialize(readBuffer);
                addMessage(msg);
            } else if (msgType == RT_CTRL_MSG) {
                final RT_Message msg = RT_Message.deserialize(readBuffer);
                handleLineControlMessage(msg);
            } else {
                logger.warning("Bad protocol, dropping message. Msg type: " + (char) msgType);
                // Unknown message types are skipped by their declared length, which keeps the
                // stream aligned on the next message header.
                readBuffer.position(readBuffer.position() + msgLength);
            }
        }
        // When no whole message was consumed, restore fill mode instead of compacting.
        if (readBuffer.position() == 0) {
            readBuffer.position(readBuffer.limit());
            readBuffer.limit(readBuffer.capacity());
        } else {
            readBuffer.compact();
        }
    }

    /**
     * Handle a line control message.
     *
     * @param msg The line controlled message.
     * @throws IOException the IO exception
     */
    private void handleLineControlMessage(final RT_Message msg) throws IOException {
        final String ctrlType = msg.getKey();
        if (ctrlType.equals("KA_REQ")) {
            logger.fine("Received a keepalive request");
            try {
                writeKeepaliveResponse(msg);
            } catch (final IOException e) {
                logger.severe("Writing keepalive response failed");
                throw e;
            }
        } else if (ctrlType.equals("KA_RESP")) {
            logger.fine("Received a keepalive response:" + msg);
        } else if (ctrlType.equals("RECONNECT")) {
            logger.info("Received a RECONNECT control message");
            // For RECONNECT the error field carries the delay in seconds. Throwing makes the loop
            // disconnect, and connectLoop then waits that delay first. Its finally block resets
            // the delay to CONNECT_RETRY_TIME after each attempt.
            connectRetryRemaining = msg.getError();
            throw new IOException("Server sent reconnect. Reconnecting in " + connectRetryRemaining + " seconds");
        } else if (ctrlType.equals("KILL")) {
            logger.severe("Received a KILL message");
        } else {
            logger.warning("Ignoring unknown control message type: " + ctrlType);
        }
    }

    /**
     * Write the data on the socket data buffer to the server.
     *
     * @throws IOException the IO exception
     */
    private void flushSocket() throws IOException {
        sockOutBuffer.flip();
        final int numWritten = serverChannel.write(sockOutBuffer);
        if (numWritten > 0) {
            sockOutBuffer.compact();
        } else {
            // When nothing was written, the flipped buffer is put back into fill mode without
            // changes, so the pending bytes stay at the front.
            sockOutBuffer.position(sockOutBuffer.limit());
            sockOutBuffer.limit(sockOutBuffer.capacity());
        }
    }

    /**
     * Write the data on the buffered data to the server.
     *
     * @throws IOException the IO exception
     */
    private void writeSocket() throws IOException {
        while (writeBuffer.hasRemaining()) {
            // Outgoing data is split into packets of at most 2047 bytes, the largest length the
            // 11-bit header field can hold. The length is written uncompressed, with the
            // compression bit clear.
            final int packetLen = (writeBuffer.remaining() > 2047) ? 2047 : writeBuffer.remaining();
            // sockOutBuffer doubles when the next packet plus its 2-byte header does not fit.
            // Unsent data from an earlier partial write is kept, so a slow socket grows this
            // buffer without bound.
            if (sockOutBuffer.remaining() < packetLen + 2) {
                logger.info("Reallocating sockOutBuffer: " + (sockOutBuffer.capacity() * 2));
                final ByteBuffer newBuffer = ByteBuffer.allocateDirect(sockOutBuffer.capacity() * 2);
                sockOutBuffer.flip();
                newBuffer.put(sockOutBuffer);
                sockOutBuffer = newBuffer;
            }
            sockOutBuffer.putShort((short) packetLen);
            sockOutBuffer.put(writeBuffer.array(), writeBuffer.position(), packetLen);
            writeBuffer.position(writeBuffer.position() + packetLen);
        }
        writeBuffer.clear();
        flushSocket();
    }

    /**
     * Write the request.
     *
     * @param tag The tag for the request.
     * @param req The request to write.
     * @throws IOException the IO exception
     */
    private void writeRequest(final int tag, final RT_Request req) throws IOException {

        final boolean isExtended = req.isExtendedRequest();

        // Serialize the request, and set the first 4 bytes to size + message type
        final int beforeMsg = writeBuffer.position();
        if (!isExtended) {
            writeBuffer.putInt(req.size());
            writeBuffer.put(beforeMsg, RT_REQ_MSG);
        } else {
            writeBuffer.putInt(req.size());
            // Extended requests carry an extra 4-byte count after the header, which is always 1
            // here.
            writeBuffer.putInt(1); // Number of requests in this packet
            writeBuffer.put(beforeMsg, RT_REQ_EXT_MSG);
        }

        assert (req.size() <= writeBuffer.remaining());

        if (!isExtended) {
            req.serialize(tag, writeBuffer);
        } else {
            req.serializeExtended(writeBuffer);
        }
        // writeBuffer is flipped so writeSocket frames exactly the bytes just serialized;
        // writeSocket clears it afterwards.
        writeBuffer.flip();
        writeSocket();
    }

    /**
     * Write the line control message.
     *
     * @param msg The line controlled message.
     * @throws IOException the IO exception
     */
    private void writeControlMessage(final RT_Message msg) throws IOException {
        final int beforeMsg = writeBuffer.position();
        // Room is reserved for the 4-byte header, which is filled in after serializing once the
        // body size is known. The type byte is then written over the size's top byte.
        writeBuffer.position(writeBuffer.position() + 4);
        final int msgSize = msg.serialize(writeBuffer);
        writeBuffer.putInt(beforeMsg, msgSize);
        writeBuffer.put(beforeMsg, RT_CTRL_MSG);
        writeBuffer.flip();
        writeSocket();
    }

    /**
     * Write the keepalive request
     *
     * @throws IOException the IO exception
     */
    private void writeKeepaliveRequest() throws IOException {
        final RT_Message kaReq = RT_Message.getKeepaliveMessage("KA_REQ", currentConnection.user + ":" + currentConnection.hostAddress.getHostName());
        writeControlMessage(kaReq);
    }

    /**
     * Write the keepalive response
     *
     * @param kaReq The keepalive request to respond to.
     * @throws IOException the IO exception
     */
    private void writeKeepaliveResponse(final RT_Message kaReq) throws IOException {
        final RT_Message kaResp = RT_Message.getKeepaliveMessage("KA_RESP", kaReq.getPermissions());
        writeControlMessage(kaResp);
    }

    /**
     * Connect loop.
     *
     * @param postCtrlMsg Post control message if true.
     */
    private void connectLoop(boolean postCtrlMsg) {
        RT_Message loginMsg = null;
        // Retry connection logic
        do {
            // The wait uses select instead of sleep, so close() can cut it short through
            // selector.wakeup().
            if (connectRetryRemaining > 0) {
                try {
                    selector.select(connectRetryRemaining * 1000);
                } catch (final IOException e) {
                    logger.log(Level.SEVERE, "select() threw", e);
                }
            }

            assert requestQueue.isEmpty();
            try {
                loginMsg = connect();
                break;
            } catch (final IOException e) {
                synchronized (this) {
                    if (shutdown) {
                        return;
                    }
                    logger.log(Level.SEVERE, "Connect retry failed", e);
                    // Only the first failed attempt in a run posts a DISCONNECTED message, so
                    // repeated retries do not flood the queue.
                    if (postCtrlMsg) {
                        final RT_Message errMsg = RT_Message.getErrorMessage("DISCONNECTED", (short) -61, e.getMessage());
                        addMessage(errMsg);
                        postCtrlMsg = false;
                    }
                }
            } catch (final LoginException e) {
                synchronized (this) {
                    if (shutdown) {
                        return;
                    }
                    logger.log(Level.SEVERE, "Connect retry failed", e);
                    if (postCtrlMsg) {
                        final RT_Message errMsg = RT_Message.getErrorMessage("DISCONNECTED", (short) -64, e.getMessage());
                        addMessage(errMsg);
                        postCtrlMsg = false;
                    }
                }
            } finally {
                connectRetryRemaining = CONNECT_RETRY_TIME;
            }
        } while (true); //retry should never stop
        synchronized (this) {
            if (!shutdown) {
                assert loginMsg.getError() == 0;
                addMessage(loginMsg);
            }
        }
    }

    /**
     * The background thread reading messages from the server.
     */
    @Override
    public void run() {
        int currentTime, lastReadTime, kaStrikes = 0;
        lastReadTime = currentTime = (int) (System.currentTimeMillis() / 1000L);
        // When open was async there is no connection yet, so the first failure in connectLoop is
        // reported to the consumer.
        boolean postCtrlMsg = serverChannel == null;
        while (true) {
            /*
             * Reconnect if there is no connection.
             */
            if (serverChannel == null) {
                connectLoop(postCtrlMsg);
                postCtrlMsg = false;
                lastReadTime = (int) (System.currentTimeMillis() / 1000L);
                kaStrikes = 0;
            }

            synchronized (this) {
                if (shutdown) {
                    break;
                }

                assert serverChannel != null;

                /*
                 * Add the pending request, if necessary.
                 */
                try {
                    WireRequest req;
                    while ((req = requestQueue.poll()) != null) {
                        writeRequest(req.tag, req.req);
                    }
                } catch (final IOException e) {
                    logger.log(Level.SEVERE, "Error during write", e);
                    disconnect();
                    addMessage(RT_Message.getErrorMessage("DISCONNECTED", (short) -61, "Error during write: " + e.getMessage()));
                    continue;
                }

                // Write interest is requested only while bytes are still waiting after a partial
                // write.
                if (sockOutBuffer.position() > 0) {
                    serverChannel.keyFor(selector).interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                } else {
                    serverChannel.keyFor(selector).interestOps(SelectionKey.OP_READ);
                }
            }

            /*
             * Read the messages.
             */
            try {
                // The select timeout of MAX_IDLE_TIME seconds makes sure the idle check below runs
                // even when no traffic arrives.
                selector.select(MAX_IDLE_TIME * 1000);
            } catch (final IOException e) {
                logger.log(Level.SEVERE, "select() threw", e);
                continue;
            }

            synchronized (this) {
                if (shutdown) {
                    break;
                }

                currentTime = (int) (System.currentTimeMillis() / 1000L);
                Iterator<SelectionKey> keyIt = selector.selectedKeys().iterator();
                // Only one key is handled per pass, since just the server channel is registered
                // with this selector.
                if (keyIt.hasNext()) {
                    final SelectionKey key = keyIt.next();
                    keyIt.remove();
                    if (key.isReadable()) {
                        try {
                            readMessages();
                            lastReadTime = currentTime;
                            kaStrikes = 0;
                        } catch (final IOException e) {
                            logger.log(Level.SEVERE, "Error during read", e);
                            disconnect();
                            addMessage(RT_Message.getErrorMessage("DISCONNECTED", (short) -61, "Error during read: " + e.getMessage()));
                            continue;
                        }
                    }
                    if (key.isWritable()) {
                        assert sockOutBuffer.position() > 0;
                        try {
                            flushSocket();
                        } catch (final IOException e) {
                            logger.log(Level.SEVERE, "Error during write", e);
                            disconnect();
                            addMessage(RT_Message.getErrorMessage("DISCONNECTED", (short) -61, "Error during write: " + e.getMessage()));
                            continue;
                        }
                    }
                }

                // After MAX_IDLE_TIME seconds without data a keepalive request is sent, and each
                // unanswered one counts as a strike. With 15 seconds and 3 strikes, the link is
                // dropped about 60 seconds after the last read. Any read resets the count.
                if (currentTime >= (lastReadTime + MAX_IDLE_TIME)) {
                    if (kaStrikes >= MAX_KEEPALIVE_STRIKES) {
                        logger.severe("Idle connection timeout");
                        disconnect();
                        addMessage(RT_Message.getErrorMessage("DISCONNECTED", (short) -61, "Idle connection timeout"));
                        continue;
                    }
                    try {
                        writeKeepaliveRequest();
                        kaStrikes++;
                    } catch (final IOException e) {
                        logger.log(Level.SEVERE, "Error writing keepalive request", e);
                        disconnect();
                        addMessage(RT_Message.getErrorMessage("DISCONNECTED", (short) -61, "Error writing keepalive request" + e.getMessage()));
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Gets the number of messages.
     *
     * @return The message queue size.
     */
    public synchronized int getNumMessages() {
        return messageQueue.size();
    }

    /**
     * Moves all messages in the queue to the target container.
     *
     * @param targetContainer The target container for the messages.
     */
    public void getAllMessages(final BlockingQueue<RT_Message> targetContainer) {
        messageQueue.drainTo(targetContainer);
    }

    /**
     * Sets the http proxy configuration.
     *
     * @param hostport The hostname and port number in the format of host:port.
     * @return If the host port information was valid.
     */
    public boolean setHttpProxy(final String hostport) {
        // Input without exactly one ':' is rejected, so IPv6 literals cannot be given as the host.
        final String[] hostSplit = hostport.split(":");
        if (hostSplit.length != 2) {
            logger.warning("proxy host [" + hostport + "] should be of format host:port");
            return false;
        }

        logger.info("Setting HTTP proxy to [" + hostport + "]");
        proxyHost = hostSplit[0];
        proxyPort = hostSplit[1];
        return true;
    }

    /**
     * Sets the http proxy configuration.
     *
     * @param hostport The hostname and port number in the format of host:port.
     * @param username The username
     * @param password The password
     * @return If the host port information was valid.
     */
    public boolean setHttpProxy(final String hostport, final String username, final String password) {
        final String[] hostSplit = hostport.split(":");
        if (hostSplit.length != 2) {
            logger.warning("proxy host [" + hostport + "] should be of format host:port");
            return false;
        }

        logger.info("Setting HTTP proxy to [" + hostport + ":" + username + "] (password redacted)");
        proxyHost = hostSplit[0];
        proxyPort = hostSplit[1];
        proxyUser = username;
        proxyPw = password;
        return true;
    }

    /**
     * Clears the message queue.
     */
    public synchronized void clearQueue() {
        messageQueue.clear();
    }

    /**
     * Set the timeout interval for trying to reconnect after an unexpected
     * disconnection
     *
     * @param interval The interval in seconds between unexpected disconnection
     * and trying to reconnect. Dependent on reconnect being enabled when the
     * Consumer was opened.
     * @throws IllegalArgumentException The interval was set to zero or below
     */
    public static void setConnectionRetryInterval(final int interval) throws IllegalArgumentException {
        if (interval <= 0) {
            throw new IllegalArgumentException("interval must be greater than zero");
        }
        // The interval is static, so it changes every connection in the JVM. It takes effect the
        // next time a retry delay is reset.
        CONNECT_RETRY_TIME = interval;
    }
}
