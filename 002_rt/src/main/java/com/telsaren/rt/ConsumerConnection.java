package com.telsaren.rt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.login.LoginException;
import javax.xml.bind.DatatypeConverter;

/** Implements a connection to an RT server. It handles establishing and maintaining the connection,
 * and exposes a mechanic to queue up Requests to be sent and read the resulting Messages
 */
final class ConsumerConnection implements Runnable {

	/**The current version of the Lima wire protocol */
	private static final int WIRE_PROTOCOL_VERSION = 3;

	/**The TCP port used by the RT client */
	private static final int RT_DEFAULT_CONSUMER_PORT = 6681;
	private static final int OTP_AUTH_MAX_RETRY = 5;
	/**
	 * 60 * 60 * 12 - 1 = 43199 seconds. This is used as the renewal delay when the server gives no
	 * expiry.
	 */
	private static final int OTP_SESSION_DURATION_SEC = 60 * 60 * 12 - 1;	// just under 12 hours

	/** An RtRequestType::REQ indicating a normal data sending request */
	private static final byte RT_REQ_MSG = 'Q';

	/** An RtRequestType::RESP indicating a normal data receiving response */
	private static final byte RT_RESP_MSG = 'R';

	/** An RtRequestType::MSG indicating a control message */
	private static final byte RT_CTRL_MSG = 'C';

	/** An RtRequestType::REQ_EXT indicating an extended data sending request */
	private static final byte RT_REQ_EXT_MSG = 'V';

	private static final Logger logger = Logger.getLogger("com.telsaren.rt");

	/** number of seconds to wait between reconnect attempts */
	private static final int CONNECT_RETRY_TIME = 15;

	/** number of seconds to wait for a connection to succeed before giving up */
	private static final int CONNECT_WAIT_TIME = 60;

	/** number of seconds with no activity before the connection is deemed lost */
	private static final int MAX_IDLE_TIME = 15;

	/** number of keepalive requests to go unanswered before the connection is deemed lost */
	private static final int MAX_KEEPALIVE_STRIKES = 3;

	private static class TokenSessionDatetime {
		public String authToken;
		public String sessionId;
		public String expireDatetime;

		public TokenSessionDatetime(String authToken, String sessionId, String expireDatetime) {
			this.authToken = authToken;
			this.sessionId = sessionId;
			this.expireDatetime = expireDatetime;
		}
	}

	/**
	 * For login requests the tag slot carries the value chosen by the builder, not a request tag.
	 */
	private static final class WireRequest {
		final int tag;
		final RT_Request req;
		WireRequest(final int tag, final RT_Request req) {
			this.tag = tag;
			this.req = req;
		}
	}

	private static final class ConnectionInfo {
		final String user;
		final String serial;
		final String pass;
		private final InetSocketAddress hostAddress;
		final String key;
		/**
		 * This field is not final: buildOTPRequest updates it after each counter use.
		 */
		String counter;
		final String counterFilePath;
		final String sessionFilePath;
		final String identifier;
		final boolean machineAccount;

		private ConnectionInfo(final String user, final String serial,
				final String pass, final String host, final int port,
				final String identifier, final String key, final String counter,
				final String counterFilePath, final String sessionFilePath, final boolean machineAccount) {
			this.user = user;
			this.serial = serial;
			this.pass = pass;
			this.hostAddress = new InetSocketAddress(host, port);
			this.key = key;
			this.counter = counter;
			this.counterFilePath = counterFilePath;
			this.sessionFilePath = sessionFilePath;
			this.identifier = identifier;
			this.machineAccount = machineAccount;
		}

		/** Construct a ConnectionInfo from a connection string in the form "user[-serial][:pass@]host[:port]".
		 Apostrophes are currently not supported as escape characters.
		*/
		public static ConnectionInfo getInstance(final String connStr) {
			// Splits on the first '@' and, before it, on the first ':' and then the first '-'. For
			// example, "usr-7:pw@host:6682" gives user usr, serial 7, pass pw, host host, port
			// 6682. A password containing '@' cannot be given in this form. A port that is not
			// numeric throws NumberFormatException.
			String user;
			final String serial, pass;
			String host;
			int port = RT_DEFAULT_CONSUMER_PORT;

			//check if it contains a '@' (symbol) to distinguish if user is specified
			final int atPos = connStr.indexOf('@');
			if (atPos == -1) { //if it doesn't contain '@'
				user = ""; serial = ""; pass = "";
				host = connStr;
			} else {	//if it does contain '@'
				host = connStr.substring(atPos + 1);
				// parse user [& serial]/pass from user[-serial][:pass]
				final String userStr = connStr.substring(0, atPos);

				final int colonPos = userStr.indexOf(':');
				// check for password
				if (colonPos == -1) {
					user = userStr;
					pass = "";
				} else {
					user = userStr.substring(0, colonPos);
					pass = userStr.substring(colonPos + 1);
				}
				// check for serial
				final int dashPos = user.indexOf('-');
				if (dashPos == -1) {
					serial = "";
				} else {
					final String tmp = user.substring(0, dashPos);
					serial = user.substring(dashPos + 1);
					user = tmp;
				}
			}

			final int portPos = host.indexOf(':');
			if (portPos == -1) {
				// default port
			} else {
				port = Integer.parseInt(host.substring(portPos + 1));
				host = host.substring(0, portPos);
			}

			return new ConnectionInfo(user, serial, pass, host, port, "", "", "", "", "", false);
		}

		/**
		 * Creates a ConnectionInfo object when a user/pass may contain an '@'. Instead of needing a dash (-) or a
		 * colon(:) before an '@' (symbol) to parse the info, this function explicitly takes in the user/pass as
		 * parameters which would separate the user/pass from the host/port correctly.
		 * @param user username (can contain dash to separate user and serial)
		 * @param pass password
		 * @param host host name
		 * @param port port number
		 * @return ConnectionInfo object
		 */
		public static ConnectionInfo getInstance(final String user, final String pass, final String host, final int port) {
			String out_user, serial, out_host, out_pass;

			out_user = (user == null) ? "" : user;
			out_pass = (pass == null) ? "" : pass;
			out_host = (host == null) ? "" : host;
			serial = "";
			final int dashPos = out_user.indexOf('-');
			if (dashPos > -1) {
				serial = out_user.substring(dashPos + 1);
				out_user = out_user.substring(0, dashPos);
			}

			return new ConnectionInfo(out_user, serial, out_pass, out_host, port, "", "", "", "", "", false);
		}

		/** Construct a ConnectionInfo from a connectionHost, user, and OTP key and counter
		 * @param host RT server hostname [:port]
		 * @param user RT username or RT Connection Name [-serial]
		 * @param identifier the information used to create the counter file name
		 * @param key OTP key
		 * @param counter OTP counter
		 * @param dirPath Directory path to where the tokens/sessions counter info is/will be stored
		 * @param forceInput Flag to indicate whether user function input key and counter values or
		 *                   read in the existing counter file. If set to true, key and counter
		 *                   values cannot be null or empty. If set to false, but there is no
		 *                   existing counter file, an error is thrown if key and counter values
		 *                   are null or empty
                 * @param machineAccount Flag to indicate whether the user is going to connect to an individual
                 *                       account or a machine account to be used with a bot
		 */
		public static ConnectionInfo getInstance(final String host,
				final String user, final String identifier, final String key, final String counter, final String dirPath,
				final boolean forceInput, final boolean machineAccount) {
			// Don't proceed if the host, user, or identifier is not set
			if (host == null || host.isEmpty())  {
				throw new IllegalArgumentException("Host name not specified");
			}
			if (user == null || user.isEmpty()) {
				throw new IllegalArgumentException("User not specified");
			}

			if (identifier == null || identifier.isEmpty()) {
				throw new IllegalArgumentException("Identifier not specified");
			}

			// Don't proceed if the user has not changed the forceInput to true and the key and counter value are not present
			if (forceInput && (counter == null || counter.isEmpty()
					|| key == null || key.isEmpty())) {
				throw new IllegalArgumentException("OTP key and counter must be provided when forceInput is set to true");
			}
			String otpKey = key;
			String otpCounter = counter;
			String outputDirPath = dirPath;
			if (outputDirPath == null) {
				outputDirPath = "";
			}
			String outputCounterFilePath;
			String outputSessionFilePath;
			String serial, outHost;
			int port = RT_DEFAULT_CONSUMER_PORT;

			// make sure a non-empty directory path ends with a slash
			if (!outputDirPath.isEmpty() && outputDirPath.charAt(outputDirPath.length() - 1) != '/') {
				// For example, dirPath "/var/rt" with identifier "id1" gives /var/rt/id1.data and
				// /var/rt/id1-Session.data. An empty dirPath leaves the names relative to the
				// working directory.
				outputDirPath += "/";
			}
			outputCounterFilePath = outputDirPath + identifier + ".data";
			outputSessionFilePath = outputDirPath + identifier + "-Session.data";

			// canonicalize the paths so that we can uniquify multiple ways of referencing them
			try {
				outputCounterFilePath = new File(outputCounterFilePath).getCanonicalPath();
				outputSessionFilePath = new File(outputSessionFilePath).getCanonicalPath();
			} catch (IOException e) {
				logger.warning("Unable to canonicalize counter or session file path: " + e.getMessage());
			}
			RT_Consumer.KeyCounter counterDataFromFile = null;
			try {
				counterDataFromFile = readCounterFile(outputCounterFilePath);
			} catch (IOException e) {
			}
			// If the flag is not set to true and there exist an existing counter file, read from the counter file for the
			// key and counter value
			if (!forceInput && counterDataFromFile != null) {
				// An existing counter file takes priority over the key and counter arguments
				// unless forceInput is set.
				logger.info("Found an existing counter file, using the value in the file instead of function input. If this is not desired, please set forceInput to true.");
				otpKey = counterDataFromFile.key;
				otpCounter = counterDataFromFile.counter;
			}
			// Don't proceed if there is no existing counter or input key and counter is null or empty
			else if (otpCounter == null || otpCounter.isEmpty()) {
				throw new IllegalArgumentException("OTP counter not provided");
			} else if (otpKey == null || otpKey.isEmpty()) {
				throw new IllegalArgumentException("OTP key not provided");
			} else {
				if (forceInput) {
					logger.info("Flag forceInput is set to true, will use the inputted counter value and overwrite the value in the current counter file if it exists");
				} else {
					logger.info("No existing counter file found");
				}
				logger.info("Created a new counter file " + outputCounterFilePath);
			}
			// Create the new counter file with the newly inputted key and counter
			try {
				// The counter file is rewritten even when its values were just read from it. An
				// empty or unreadable file therefore gets the argument values.
				writeCounterFile(otpKey, otpCounter, outputCounterFilePath);
			} catch (IOException e) {
				logger.severe("Unable to write counter file: " + e.getMessage());
			}

			String outUser = user;
			final int dashPos = user.indexOf('-');
			if (dashPos == -1) {
				serial = "";
			} else {
				final String tmp = user.substring(0, dashPos);
				serial = user.substring(dashPos + 1);
				outUser = tmp;
			}

			final int portPos = host.indexOf(':');
			outHost = host;
			if (portPos == -1) {
				// default port
			} else {
				port = Integer.parseInt(host.substring(portPos + 1));
				outHost = host.substring(0, portPos);
			}

			return new ConnectionInfo(outUser, serial, "", outHost, port, identifier, otpKey, otpCounter,
					outputCounterFilePath, outputSessionFilePath, machineAccount);
		}

		/** @return InetSocketAddress for this ConnectionInfo
		 * if it is a workstation connection, determine the connection parameters, else attempt to resolve the host
		 * @throws UnknownHostException
		 */
		public InetSocketAddress resolve() throws UnknownHostException {
			// A port of 0 marks a workstation connection. Its real port is read from the first 4
			// bytes of %TMP%\df_ipc.tmp as a little-endian int. For example, 41 1A 00 00 gives
			// 6721.
			if (this.isWorkstationConnection()) {
				//we read the file to determine port num
				final String tmpDir = System.getenv("TMP");
				if (tmpDir == null)
					throw new UnknownHostException("Unable to determine workstation connection parameters");
				int port = -1;
				RandomAccessFile file = null;
				try {
					file = new RandomAccessFile(tmpDir+"\\df_ipc.tmp", "r");
					port = Integer.reverseBytes(file.readInt());
				} catch (IOException e) {
					UnknownHostException e1 = new UnknownHostException("Unable to determine workstation connection parameters");
					e1.initCause(e);
					throw e1;
				} finally {
					try {
						if (file != null)
							file.close();
					} catch (IOException e) {}
				}
				return new InetSocketAddress("", port);
			} else if (this.hostAddress.isUnresolved()) {
				// hostAddress was resolved once, when it was constructed. A failed lookup then
				// stays failed for this object.
				throw new UnknownHostException(this.hostAddress.getHostName());
			} else {
				return this.hostAddress;
			}
		}

		public boolean isWorkstationConnection() {
			return this.hostAddress.getPort() == 0;
		}

		public boolean isOTPConnection() {
			return !this.key.isEmpty();
		}

		/**
		 * The OTP is HMAC-SHA512 over the counter as 8 big-endian bytes, returned as 128 hex
		 * characters. key must be hex text with an even number of digits, because parseHexBinary
		 * throws IllegalArgumentException otherwise. A bad key or a missing algorithm gives null.
		 */
		public String generateOTP(long counter) {
			ByteBuffer b = ByteBuffer.allocate(8);
			b.order(ByteOrder.BIG_ENDIAN);
			b.putLong(counter);
			try {
				Mac sha = Mac.getInstance("HmacSHA512");
				byte[] binKey = DatatypeConverter.parseHexBinary(key);
				Key signKey = new SecretKeySpec(binKey, "HmacSHA512");
				sha.init(signKey);
				return DatatypeConverter.printHexBinary(sha.doFinal(b.array()));
			} catch (InvalidKeyException e) {
			} catch (NoSuchAlgorithmException e) {
			}
			return null;
		}

		/**
		 * The session file holds three lines: auth token, session id and expiry. Fewer lines cause
		 * IOException, and the caller then logs in afresh.
		 */
		public TokenSessionDatetime readSessionFile() throws IOException {
			BufferedReader br = new BufferedReader(new FileReader(sessionFilePath));
			String authToken = br.readLine();
			String sessionId = br.readLine();
			String expireDatetime = br.readLine();
			br.close();
			if (authToken == null || sessionId == null || expireDatetime == null) {
				throw new IOException("Session file is invalid");
			}
			return new TokenSessionDatetime(authToken.trim(), sessionId.trim(), expireDatetime.trim());
		}

		public void writeSessionFile(String token, String sessionId, String expireDateTime) throws IOException {
			BufferedWriter bw = new BufferedWriter(new FileWriter(sessionFilePath));
			String contents = token + "\n" + sessionId + "\n" + expireDateTime;
			bw.write(contents);
			bw.close();
		}

		/**
		 * Reads the contents of the input counter file path on disk into a
		 * KeyCounter object.
		 *
		 * @param counterFilePath The path to the counter file to read in
		 * @return A KeyCounter object containing key and counter data from the
		 * counter file
		 * @throws IOException
		 */
		public static RT_Consumer.KeyCounter readCounterFile(String counterFilePath) throws IOException {
			// The counter file holds two lines, the hex key and then the decimal counter. Both are
			// trimmed.
			BufferedReader br = new BufferedReader(new FileReader(counterFilePath));
			String key = br.readLine();
			String counter = br.readLine();
			br.close();
			if (key == null || counter == null) {
				throw new IOException("Counter file is missing key or counter");
			}
			return new RT_Consumer.KeyCounter(key.trim(), counter.trim());
		}

		/**
		 * Writes a file to disk containing the input key and counter values
		 *
		 * @param key The otp key
		 * @param counter The otp counter
		 * @param counterFilePath The path to the counter file to write to
		 * @throws IOException
		 */
		public static void writeCounterFile(String key, String counter, String counterFilePath) throws IOException {
			BufferedWriter bw = new BufferedWriter(new FileWriter(counterFilePath));
			String contents = key + "\n" + counter;
			bw.write(contents);
			bw.close();
		}

		@Override
		public String toString() {
			final StringBuilder str = new StringBuilder();
			if (!user.isEmpty())
				str.append(user);
			if (!serial.isEmpty())
				str.append('-').append(serial);
			if (!pass.isEmpty())
				str.append(':').append(pass);
			if (str.length() > 0)
				str.append('@');
			if (this.isWorkstationConnection())
				str.append("workstation");
			else
				str.append(this.hostAddress.getHostName()).append(':').append(this.hostAddress.getPort());
			return str.toString();
		}

		/** @return the connection string with the password masked, for logging */
		String toLogString() {
			if (pass.isEmpty())
				return toString();
			// The password is masked only where it sits between ':' and '@', as in toString().
			return toString().replace(":" + pass + "@", ":****@");
		}
	}

	private boolean opened = false;
	private boolean shutdown = false;

	private final List<ConnectionInfo> connectionInfoList;
	private ConnectionInfo currentConnection;
	private int connectRetryRemaining;
	private String otpAuthToken;
	private String otpFDSSessionId;
	private String otpExpireDatetime;
	private long otpExpireTimerId;
	private Properties config;

	Timer timer;
	TimerTask reconnectTask;

	private NotifyHandler notifyHandler = null;
	private final Object notifyHandlerLock = new Object();

	private volatile SocketChannel serverChannel = null;
	private Selector selector;
	private ByteBuffer readBuffer = ByteBuffer.allocate(82994); //buffer to hold uncompressed messages
	/**
	 * sockInBuffer is fixed at 16384 bytes and never grows. readBuffer and sockOutBuffer grow by
	 * doubling.
	 */
	private final ByteBuffer sockInBuffer = ByteBuffer.allocateDirect(0x4000); //buffer to hold compressed messages only
	/**
	 * 2 << 15 = 65536 bytes. This is also used for the socket send and receive buffer sizes.
	 */
	public final static int writeBufferSize = (2 << 15); private final ByteBuffer writeBuffer = ByteBuffer.allocate(writeBufferSize); //TODO: static buffer for building messages
	private ByteBuffer sockOutBuffer = ByteBuffer.allocateDirect(writeBufferSize);
	private ByteBufferInflater inflater;
	private Thread loopThread = null;

	private final BlockingQueue<RT_Message> messageQueue = new LinkedBlockingQueue<RT_Message>(); //slight overhead vs doing it ourselves?
	private final Queue<WireRequest> requestQueue = new ConcurrentLinkedQueue<WireRequest>(); //allows adding requests without acquiring a lock
	private final String os = System.getProperty("os.name");

	@SuppressWarnings("deprecation")
	ConsumerConnection(final String connectionInfo) {
		final List<ConnectionInfo> tmpList = new ArrayList<ConnectionInfo>();
		tmpList.add(ConnectionInfo.getInstance(connectionInfo));
		connectionInfoList = Collections.unmodifiableList(tmpList);
	}

	ConsumerConnection(String user, String pass, String host, int port) {
		final List<ConnectionInfo> tmpList = new ArrayList<ConnectionInfo>();
		tmpList.add(ConnectionInfo.getInstance(user, pass, host, port));
		connectionInfoList = Collections.unmodifiableList(tmpList);
	}

	/** Construct a ConsumerConnection for an OTP connection from a connectionHost, user, and OTP key and counter
	 * @param host RT server hostname [:port]
	 * @param user RT username or RT Connection Name [-serial]
	 * @param identifier the information used to create the counter file name
	 * @param key OTP key
	 * @param counter OTP counter
	 * @param dirPath Directory path to where the tokens/sessions counter info is/will be stored
	 * @param forceInput Flag to indicate whether user function input key and counter values or
	 *                   read in the existing counter file. If set to true, key and counter values cannot be null
	 *                   or empty. If set to false, but there is no existing counter file, an
	 *                   error is thrown if the key and counter values are null or empty.
	 * @param machineAccount Flag to indicate whether the user connects to an individual account or a machine account
	 * @param config Properties containing host, path endpoints used to connect and authenticate against
	 */
	@SuppressWarnings("deprecation")
	ConsumerConnection(String host, String user, String identifier, String key, String counter, String dirPath, boolean forceInput,
                        boolean machineAccount, Properties config) {
		timer = new Timer(true); // a daemon, so the renewal timer does not keep a closed program running
		this.config = config;
		final List<ConnectionInfo> tmpList = new ArrayList<ConnectionInfo>();
		tmpList.add(ConnectionInfo.getInstance(host, user, identifier, key, counter, dirPath, forceInput, machineAccount));
		connectionInfoList = Collections.unmodifiableList(tmpList);
	}

	ConsumerConnection(final String[] connectionInfos) {
		final List<ConnectionInfo> tmpList = new ArrayList<ConnectionInfo>();
		for (String s : connectionInfos)
			tmpList.add(ConnectionInfo.getInstance(s));
		connectionInfoList = Collections.unmodifiableList(tmpList);
	}

	@SuppressWarnings("deprecation")
	String getConnectionInfo() { return connectionInfoList.get(0).toString(); }

	@SuppressWarnings("deprecation")
	String[] getConnectionInfoArray() {
		final String[] out = new String[connectionInfoList.size()];
		int i = 0;
		for (ConnectionInfo c : connectionInfoList)
			out[i++] = c.toString();
		return out;
	}

	String getConnectedHost() {
		return this.currentConnection.hostAddress.getHostName();
	}

	RT_Message open(boolean workstationless) throws IOException, LoginException {
		// Connects and logs in on the caller's thread, so the login response (or its failure)
		// comes back from this call. Only afterwards is the loop thread started. A second open()
		// while opened returns null.
		RT_Message result = null;
		synchronized (this) {
			if (opened)
				return null;
			messageQueue.clear();
			assert requestQueue.isEmpty() && messageQueue.isEmpty() && readBuffer.position() == 0
					&& writeBuffer.position() == 0 && sockInBuffer.position() == 0 && sockOutBuffer.position() == 0;
			assert !connectionInfoList.isEmpty();
			selector = Selector.open();
			inflater = new ByteBufferInflater(0x0800 - 1);

			//connect and log in here, before the loop thread starts
			//note that calling connect on an InetSocketAddress may result in a DNS lookup, so getting the serverSocket should occur in the loop
			// If workstationless mode, don't connect to local RT

			if (!workstationless) {
				try {
					// CONNECT
					result = connect();
				} catch (IOException e) {
					logger.log(Level.SEVERE, "Connection attempt failed: " + currentConnection.toLogString(), e);
					// The selector and inflater are released on failure so that open() can be
					// called again.
					selector.close();
					inflater.end();
					throw e;
				} catch (LoginException e) {
					logger.severe("Authentication failure: " + e.getMessage() + " for " + currentConnection.toLogString());
					selector.close();
					inflater.end();
					throw e;
				}
				// A later drop waits CONNECT_RETRY_TIME before reconnecting. The workstationless
				// branch uses 0, so the loop thread's first connect is immediate.
				connectRetryRemaining = CONNECT_RETRY_TIME;
				assert result.getError() == 0;
			} else {
				connectRetryRemaining = 0;
			}

			this.loopThread = new Thread(this, "ConsumerConnection");
			loopThread.start();
			opened = true;
			return result;
		}
	}

	void close() {
		synchronized (this) {
			if (!opened)
				return;
			// Only the flag is set under the lock. The loop must take the same lock to see it, so
			// the join has to happen outside.
			shutdown = true;
			selector.wakeup();
		}
		while (loopThread.isAlive()) { //can't interrupt a thread that never sleeps in here
			try {
				loopThread.join();
			} catch (InterruptedException e) {}
		}
		synchronized (this) {
			disconnect();
			try {
				selector.close();
			} catch (IOException e) {
				logger.log(Level.WARNING, "closing selector threw", e);
			}
			inflater.end();
			opened = false;
			shutdown = false;
			messageQueue.clear(); //clear old messages
			// A caller blocked in getMessage(-1) gets EOS_MESSAGE instead of waiting forever.
			messageQueue.add(RT_Message.EOS_MESSAGE);
		}
	}

	boolean isOpened() { return opened; }

	synchronized void addRequest(final int tag, final RT_Request request) {
		// Requests are dropped without notice while there is no channel, for example between a
		// disconnect and the next successful login.
		if (serverChannel != null) {
			//TODO: need to deal with tag rolling over?
			requestQueue.add(new WireRequest(tag, request));
			selector.wakeup();
		}
	}

	void addCancel(final int tag) {
		addRequest(tag, RT_Request.CANCEL_REQUEST);
	}

	//if timeout == 0 return immediately
	//if timeout == -1 wait forever
	//otherwise wait up to timeout milliseconds
	RT_Message getMessage(int timeout) {
		try {
			if (timeout == 0)
				return messageQueue.poll();
			else if (timeout == -1)
				return messageQueue.take();
			else
				return messageQueue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt(); //keep the interrupt for the caller
			return null;
		}
	}

	RT_Message getMessage() {
		return messageQueue.poll();
	}

	Thread getLoopThread() { return loopThread; }

	void setNotifyHandler(NotifyHandler notifyHandler) {
		synchronized (notifyHandlerLock) {
			this.notifyHandler = notifyHandler;
		}
	}

	void clearNotifyHandler() {
		synchronized (notifyHandlerLock) {
			this.notifyHandler = null;
		}
	}

	//connect and send login message
	private RT_Message connect() throws IOException, LoginException {
		// Tries each ConnectionInfo in list order and stops at the first that logs in. An OTP
		// entry whose first attempt hits an IOException is retried once with a fresh OTP login. An
		// exception propagates only from the last entry. null is returned only if
		// establishConnection saw shutdown.
		RT_Message rt_msg = null;
		final Iterator<ConnectionInfo> it = this.connectionInfoList.iterator();
		while (it.hasNext()) {
			currentConnection = it.next();
			try {
				rt_msg = establishConnection();
				break;
			} catch (IOException e) {
				try {
					// Try and establish Connection using OTP if it is an OTP connection
					if (currentConnection.isOTPConnection()) {
						rt_msg = establishConnection(true);
					} else {
						throw e;
					}
				} catch (IOException e2) {
					if (!it.hasNext())
						throw e2;
				}
			} catch (LoginException e) {
				if (!it.hasNext())
					throw e;
			}
		}
		return rt_msg;
	}

	private RT_Message establishConnection() throws IOException, LoginException {
		return establishConnection(false);
	}

	/**
	 * Connects and runs the login handshake on the caller's thread. The steps are: OP_CONNECT,
	 * then read the server's init message, build the login request from it, write it (flushing
	 * across several writable events if needed), then read the login response. Any failure calls
	 * disconnect(), so serverChannel is null again for the next attempt.
	 */
	private RT_Message establishConnection(boolean forceOTPLogin) throws IOException, LoginException {
		boolean writeFlag = false;
		WireRequest loginRequest = null;
		RT_Message initMessage = null, loginMessage = null;
		try {
			int connectWait = CONNECT_WAIT_TIME;
			synchronized (this) { //need to avoid starting a connection after a shutdown signal
				if (shutdown)
					return null;
				final InetSocketAddress socketAddress = currentConnection.resolve();
				assert serverChannel == null;
				serverChannel = SocketChannel.open();
				serverChannel.configureBlocking(false);
				serverChannel.socket().setSendBufferSize(writeBufferSize);
				serverChannel.socket().setReceiveBufferSize(writeBufferSize);
				serverChannel.connect(socketAddress);
				serverChannel.register(selector, SelectionKey.OP_CONNECT);
			}

			while (loginMessage == null) {
				long startTime = System.nanoTime();
				selector.select(connectWait * 1000);
				long elapsedTime = System.nanoTime() - startTime;
				// Elapsed time is truncated to whole seconds, so only selects lasting a second or
				// more reduce the 60-second budget. For example, a 2.7 s wait takes off 2.
				connectWait -= TimeUnit.NANOSECONDS.toSeconds(elapsedTime);
				if (connectWait <= 0)
					throw new IOException("Connection timed out");
				synchronized (this) {
					if (shutdown)
						return null;
					Iterator<SelectionKey> it = selector.selectedKeys().iterator();
					while (it.hasNext()) {
						SelectionKey key = it.next();
						it.remove();
						if (!key.isValid())
							continue;
						if (key.isConnectable()) {
							serverChannel.finishConnect();
							logger.finer("Connection esablished");
							key.interestOps(SelectionKey.OP_READ);
						} else if (key.isReadable()) {
							if (initMessage == null) {
								initMessage = readSingleMessage();
								if (initMessage != null) {
									if (currentConnection.isWorkstationConnection()) {
										loginRequest = buildLoginRequestDH(initMessage);
									}
									else if (forceOTPLogin && currentConnection.isOTPConnection()) {
										// Skip checking the saved token and session
										buildLoginRequestOTP();
										loginRequest = buildLoginRequestLima(initMessage, true);
									}
									else if (currentConnection.isOTPConnection()) {
										try {
											final TokenSessionDatetime tokenSessionDatetime = currentConnection.readSessionFile();
											otpAuthToken = tokenSessionDatetime.authToken;
											otpFDSSessionId = tokenSessionDatetime.sessionId;
											otpExpireDatetime = tokenSessionDatetime.expireDatetime;
											// setupOTPSessionRenew returns false when it had to
											// fill in a default expiry. The file is rewritten so
											// the next start reads that expiry. If the saved
											// session has already expired it throws, which falls
											// through to a fresh OTP login below.
											if (!setupOTPSessionRenew()) {
												currentConnection.writeSessionFile(otpAuthToken, otpFDSSessionId, otpExpireDatetime);
											}
											loginRequest = buildLoginRequestLima(initMessage, true);
										} catch (IOException | LoginException e) {
											// Session file cannot be read e.g. doesn't exist/wrongly formatted, or its session is refused
											buildLoginRequestOTP();
											loginRequest = buildLoginRequestLima(initMessage, true);
										}
									} else {
										try {
											loginRequest = buildLoginRequestLima(initMessage);
										} catch (IOException e) { //no fallback to the old auth scheme: its unauthenticated key exchange would expose the password
											logger.log(Level.WARNING,
													"Error authenticating with Lima", e);
											throw e;
										} catch (LoginException e) {
											logger.log(Level.WARNING,
													"Error authenticating with Lima", e);
											throw e;
										}
									}
									assert loginRequest != null;
									// The request is built but not yet sent. Switching to OP_WRITE
									// makes the next pass write it.
									key.interestOps(SelectionKey.OP_WRITE);
								}
							} else {
								loginMessage = readSingleMessage();
							}
						} else if (key.isWritable()) {
							if (!writeFlag) {
								writeRequest(loginRequest.tag, loginRequest.req);
								writeFlag = true;
							} else { //done after having written the request already, perhaps across multiple tries
								flushSocket();
							}
							// Only once both buffers are empty does the key go back to OP_READ,
							// where the next readable event is taken as the login response.
							if (sockOutBuffer.position() == 0 && writeBuffer.position() == 0)
								key.interestOps(SelectionKey.OP_READ);
						}
					}
				}
			}
			// A nonzero error in the login response fails this attempt. Error -64 becomes a
			// LoginException and anything else an IOException, and connect() and connectLoop treat
			// the two differently.
			if (loginMessage.getError() != 0) {
				if (loginMessage.getError() == -64) {
					logger.severe("Authentication failure: " + currentConnection.toLogString());
					throw new LoginException(loginMessage.getErrorDescription());
				} else { //TODO: other errors here?
					logger.severe("Unknown login msg error: " + loginMessage);
					throw new IOException("Server sent unknown login error: " + loginMessage.getError());
				}
			}
		} catch (IOException e) {
			disconnect();
			throw e;
		} catch (LoginException e) {
			disconnect();
			throw e;
		}
		assert requestQueue.isEmpty();
		return loginMessage;
	}

	// Fetch auth token from Lima and pass to RT as part of normal UserLoginRequest
	private WireRequest buildLoginRequestLima(final RT_Message initMsg) throws LoginException, IOException {
		return buildLoginRequestLima(initMsg, false);
	}

	/**
	 * Fetches an auth token over HTTPS and wraps its raw bytes in a login request. Without OTP,
	 * the host comes from the AUTH_SERVICE field of the init message and the credentials are sent
	 * as headers. With OTP, the host comes from USER_HOST and the saved session id and token are
	 * sent instead.
	 */
	private WireRequest buildLoginRequestLima(final RT_Message initMsg, boolean isOTP) throws LoginException, IOException {
		HttpURLConnection httpConn = null;
		InputStream istream = null;
		try {
			if (!isOTP) {
				String hostname = initMsg.getField(FIDS.AUTH_SERVICE);
				if (hostname.isEmpty()) {
					throw new IOException("Server sent invalid init msg");
				}
				URL u = new URL("https", hostname, "/DataFeedTokenAuth/getToken");
				httpConn = (HttpURLConnection) u.openConnection();
				// Create HTTPS request
				httpConn.setRequestProperty("X-Fds-Username", currentConnection.user);
				httpConn.setRequestProperty("X-Fds-Serial", currentConnection.serial);
				httpConn.setRequestProperty("X-Fds-Password", currentConnection.pass);
			}
			else {
				String hostname = initMsg.getField(FIDS.USER_HOST);
				if (hostname.isEmpty()) {
					throw new IOException("Server sent invalid init msg, cannot find OTP host");
				}
				URL u = new URL("https", hostname, "/XMLTokenAuth");
				httpConn = (HttpURLConnection) u.openConnection();
				httpConn.setRequestProperty("Accept-Encoding", "deflate");
				httpConn.setRequestProperty("X-Fds-FdsSessionId", otpFDSSessionId);
				httpConn.setRequestProperty("X-Fds-Auth-Token", otpAuthToken);
			}
			// 401 becomes a LoginException, which is not an IOException and so passes the wrapping
			// catch below unchanged.
			if (httpConn.getResponseCode() == 401) {
				String msg = httpConn.getResponseMessage();
				throw new LoginException(msg);
			} else {
				istream = httpConn.getInputStream();
			}

			// The response body is read to end of stream into a buffer that doubles from 2048
			// bytes. It is passed to the server as is, without decoding.
			int c = 0;
			ByteBuffer output = ByteBuffer.allocate(2048);
			c = istream.read();
			while (c >= 0)
			{
				if (!output.hasRemaining())
				{
					output.flip();
					ByteBuffer bb = ByteBuffer.allocate(output.capacity() * 2);
					bb.put(output);
					output = bb;
				}
				output.put((byte)c);
				c = istream.read();
			}
			output.flip();
			byte auth[] = new byte[output.limit()];
			output.get(auth);
			final RT_Request simpleLoginMsg = RT_Request.getLoginRequest(auth, "EDF " + os + " Java " + "4.0.2", "" /*pubKey*/);
			// For token logins the tag slot carries WIRE_PROTOCOL_VERSION (3). The DH login uses
			// 2.
			return new WireRequest(WIRE_PROTOCOL_VERSION, simpleLoginMsg);
		} catch (MalformedURLException e) {
			// MalformedURLException is an IOException, so this catch must stay ahead of the
			// IOException catch.
			throw new AssertionError(e);
		} catch (IOException e) {
			throw new IOException("Error receiving auth token", e);
		}
	}

	/**
	 * Parses through a auth token and extracts the session id value
	 *
	 * @param tag The type of value to look for, currently it is either auth or session
	 * @param authToken Auth token that will be parsed through for the value
	 * @param startDelim Starting marker for the value
	 * @param endDelim Ending marker for the value
	 * @return The parsed value or null value if the value does not exist
	 */
	private String findSessionValue(String authToken, String tag, String startDelim, String endDelim) {
		try {
			int startPos = authToken.indexOf(tag);
			if (startPos == -1)
				return null;
			// The +1 skips exactly one character, so startDelim is assumed to be a single
			// character. If startDelim or endDelim is not found, the substring bounds fail and
			// null is returned.
			int startItem = authToken.indexOf(startDelim, startPos) + 1;
			return authToken.substring(startItem, authToken.indexOf(endDelim, startItem));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Allows up to OTP_AUTH_MAX_RETRY attempts. Each attempt that reaches the auth server without
	 * a 500 uses up one counter value.
	 */
	private void buildLoginRequestOTP() throws LoginException {
		int retryCnt = 0;
		while (retryCnt < OTP_AUTH_MAX_RETRY) {
			try {
				buildOTPRequest();
				return;
			} catch (LoginException e) {
				retryCnt += 1;
				logger.warning("Attempt #" + retryCnt + " to perform OTP authentication failed, err: " + e.getMessage());
				if (retryCnt == OTP_AUTH_MAX_RETRY) {
					logger.severe("OTP authentication failed 5 times, please check your credential or resync the OTP key and counter");
					throw e;
				}
			}
		}
	}

	private void buildOTPRequest() throws LoginException {
		String contents = "";
		final String pluginId = "YOUR_APP_ID";
		String counter;
		try {
			// The counter is read from the file on every attempt, not from memory. The file is the
			// single source of truth across retries and restarts.
			counter = currentConnection.readCounterFile(currentConnection.counterFilePath).counter;
		} catch (IOException e) {
			logger.severe("Unable to read counter file: " + e.getMessage());
			throw new LoginException("Failed to read counter file");
		}
		long counterLong;
		try {
			counterLong = Long.parseLong(counter);
		} catch (NumberFormatException e) {
			logger.severe("Unable to parse contents of counter file");
			throw new LoginException("Failed to read counter file");
		}
		String otp = currentConnection.generateOTP(counterLong);
		if (otp == null)
			throw new LoginException("Failed to generate OTP from key and counter");

		contents = "{\"username\":\"" + currentConnection.user + "\","
				+ "\"serial\":\"" + currentConnection.serial + "\","
				+ "\"otp\":\"" + otp;
		if (currentConnection.machineAccount) {
			contents += "\",\"keyId\":\"" + currentConnection.identifier;
		} else {
			contents += "\",\"appId\":\"" + pluginId + "\",\"deviceId\":\"" +
					"00000000-0000-0000-0000-000000000000";
		}
		contents += "\"}";
		try {
			String host = "",
					path = "",
					tokenHeader = "";
			if (currentConnection.machineAccount) {
				host = this.config.getProperty("OTP_MACHINE_AUTH_HOST");
				path = this.config.getProperty("OTP_MACHINE_AUTH_PATH");
				tokenHeader = this.config.getProperty("OTP_MACHINE_TOKEN_HEADER");
			} else {
				host = this.config.getProperty("OTP_INDIV_AUTH_HOST");
				path = this.config.getProperty("OTP_INDIV_AUTH_PATH");
				tokenHeader = this.config.getProperty("OTP_INDIV_TOKEN_HEADER");
			}
			URL u = new URL("https", host, path);
			HttpURLConnection httpConn = (HttpURLConnection) u.openConnection();
			httpConn.setDoOutput(true);
			httpConn.setRequestMethod("POST");
			// Create HTTPS request
			httpConn.setRequestProperty("Content-Type", "application/json");
			httpConn.setRequestProperty("Content-Length", String.valueOf(contents.length()));
			OutputStream out = httpConn.getOutputStream();
			out.write(contents.getBytes());
			int responseCode = httpConn.getResponseCode();
			if (responseCode == 500) {
				logger.severe("OTP auth server internal error");
				throw new LoginException("OTP auth server internal error");
			}
			// The counter is advanced and saved before the status is checked, so a 401 still uses
			// it up. Only a 500 leaves it unchanged. For example, counter 41 signs this OTP and 42
			// is written back.
			String nextCounter = String.valueOf(counterLong + 1);
			currentConnection.writeCounterFile(currentConnection.key, nextCounter, currentConnection.counterFilePath);
			currentConnection.counter = nextCounter;
			if (responseCode == 401) {
				String limaReqKey = httpConn.getHeaderField("X-DataDirect-Request-Key");
				String logMsg = "OTP Authetication failed";
				if (limaReqKey != null) {
					logMsg += ", lima request key: " + limaReqKey;
				}
				logMsg += ", status: " + responseCode;
				logger.severe(logMsg);
				throw new LoginException("OTP Authentication failed");
			} else if (responseCode != 200) {
				throw new LoginException("Unknown status: " + responseCode);
			}
			CookieHandler cookieHandle = CookieHandler.getDefault();
			CookieStore cookieStore;
			// The session id is taken from the default cookie store. That store must be a
			// CookieManager installed before this request, or the cookie is never captured and
			// authentication fails. Any other handler type throws ClassCastException here.
			if (cookieHandle == null || (cookieStore = ((CookieManager) cookieHandle).getCookieStore()) == null) {
				logger.severe("Could not find Cookie Store");
				throw new LoginException("OTP Authentication failed");
			}
			List<HttpCookie> cookies = cookieStore.getCookies();

			for (HttpCookie cookie: cookies) {
				if (cookie.getName().equals("FdsSessionId")) {
					otpFDSSessionId = cookie.getValue();

					// The expiry is now plus the cookie's Max-Age seconds. The pattern must match
					// the one in setupOTPSessionRenew, whose parse ignores the trailing " GMT".
					DateFormat dateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss");
					Date date = new Date();
					date.setTime(date.getTime() + cookie.getMaxAge() * 1000);
					otpExpireDatetime = dateFormat.format(date);
					otpExpireDatetime += " GMT";
					if (cookie.getMaxAge() < 0) //no Max-Age: setupOTPSessionRenew takes its default duration
						otpExpireDatetime = null;

					setupOTPSessionRenew();
				}
			}
			otpAuthToken = httpConn.getHeaderField(tokenHeader);
			if (otpAuthToken == null) {
				logger.severe("OTP Authentication failed, No auth token found, status: " + responseCode);
				throw new LoginException("OTP Authentication failed");
			}
			if (otpFDSSessionId == null) {
				logger.severe("No FdsSessionId found in the OTP cookie");
				throw new LoginException("OTP Authentication failed");
			}

			try {
				currentConnection.writeSessionFile(otpAuthToken, otpFDSSessionId, otpExpireDatetime);
			} catch (IOException e) {
				throw new LoginException("Unable to write to session file: " + e.getMessage());
			}
			logger.info("OTP Authentication successful");
		} catch (IOException e) {
			throw new LoginException("Error receiving response from OTP auth server");
		}
	}

	/**
	 * Setup session renewal task upon successful login with OTP token
	 * @return true if it is able to parse expire time without error
	 */
	private boolean setupOTPSessionRenew() throws IOException {
		// Works out the seconds left until otpExpireDatetime and schedules renewOTPSession() on
		// the timer to fire then. A null or unparseable expiry (the NullPointerException comes
		// from parse(null)) falls back to OTP_SESSION_DURATION_SEC and saves that expiry. An
		// expiry already in the past throws IOException. timer and config are set only by the OTP
		// constructor, so this must only run for OTP connections.
		boolean isExpireFound = true;
		long sessionDurationSec = OTP_SESSION_DURATION_SEC;
		DateFormat dateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss");
		try {
			Date date = dateFormat.parse(otpExpireDatetime);
			sessionDurationSec = (date.getTime() - new Date().getTime()) / 1000;
			if (sessionDurationSec <= 0) {
				throw new IOException("Session is already expired");
			}
			logger.info("Current sesion expires at " + otpExpireDatetime);
		} catch (ParseException | NullPointerException e) {
			isExpireFound = false;
			Date defaultDate = new Date();
			defaultDate.setTime(defaultDate.getTime() + OTP_SESSION_DURATION_SEC * 1000);
			otpExpireDatetime = dateFormat.format(defaultDate);
			otpExpireDatetime += " GMT";
			logger.warning("No expire time found, using default value of " + OTP_SESSION_DURATION_SEC + " seconds");
		}
		//Setting up a TimerTask to renew OTP session
		reconnectTask = new TimerTask() {
			@Override
			public void run() {
				renewOTPSession();
			}
		};

		//run the reconnectTask in sessionDurationSec seconds time
		timer.schedule(reconnectTask, sessionDurationSec * 1000);
		return isExpireFound;
	}

	/** renew OTP session if the previous session has expired; runs on the timer thread, under the loop thread's lock */
	public synchronized void renewOTPSession() {
		// Holds the same monitor as the loop thread, so renewal never overlaps a read or write.
		// The connection is not re-logged in; only the token, session file and next renewal are
		// refreshed. If that fails, the channel is closed and run() reconnects.
		logger.info("Current OTP session expires! Trying to renew.");
		clearOTPSession();
		try {
			buildLoginRequestOTP();
			logger.info("OTP session is renewed, it will expire at " + otpExpireDatetime);
		} catch (LoginException e) {
			disconnect();
			addMessage(RT_Message.getErrorMessage("DISCONNECTED", (short) -64, e.getMessage()));
			logger.severe("Renewing OTP session failed, disconnecting from server.");
		}
	}

	/**
	 * Cancelling the pending task keeps an old session from triggering a renewal. disconnect()
	 * calls this too, so a dropped connection stops its renewal timer.
	 */
	private void clearOTPSession() {
		otpAuthToken = null;
		otpFDSSessionId = null;
		otpExpireDatetime = null;
		if (reconnectTask != null) {
			reconnectTask.cancel();
		}
	}

	private WireRequest buildLoginRequestDH(final RT_Message initMsg) throws IOException {
		WireRequest out = null;
		try {
			// Workstation login. A DH key agreement uses the server's public key from the init
			// message. The credentials are encrypted with AES-CBC using the first blockSize bytes
			// of the shared secret as the key.
			final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
			final DHPublicKey initKey = new LoginDHPublicKey(initMsg);
			keyGen.initialize(initKey.getParams());
			final KeyPair pair = keyGen.generateKeyPair();
			final KeyAgreement ka = KeyAgreement.getInstance("DH");
			ka.init(pair.getPrivate());
			ka.doPhase(initKey, true);
			final byte[] sharedSecret = ka.generateSecret();

			final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			final int blockSize = cipher.getBlockSize();
			final SecretKeySpec aesKey = new SecretKeySpec(sharedSecret, 0, blockSize, "AES");
			final byte[] iv = initMsg.getFieldData(FIDS.SALT);
			assert iv.length >= blockSize;
			// The IV is blockSize bytes of SALT starting at offset iv[0] & (blockSize - 1), which
			// is 0 to 15 for AES. For example, a first byte of 0x23 gives offset 3 and IV bytes 3
			// to 18, so SALT needs at least offset + blockSize bytes.
			cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv, iv[0] & (blockSize - 1), blockSize));
			// The plaintext is user[-serial]:pass, a 0 byte and a 4-byte timestamp in seconds.
			// Credentials must fit in 1024 bytes or put() overflows.
			final ByteBuffer plainText = ByteBuffer.allocate(1024);
			plainText.put(currentConnection.user.getBytes());
			if (!currentConnection.serial.isEmpty()) {
				plainText.put((byte) '-').put(currentConnection.serial.getBytes());
			}
			plainText.put((byte) ':');
			plainText.put(currentConnection.pass.getBytes()).put((byte) 0);
			plainText.putInt((int) (System.currentTimeMillis() / 1000));
			// NoPadding needs a whole number of blocks, so salt bytes fill up to the next
			// multiple. Position 37 gets 11 bytes to reach 48, and an exact multiple still gets a
			// full extra block.
			plainText.put(iv, 0, (blockSize - (plainText.position() % blockSize)));
			plainText.flip();
			final byte[] encrypted = cipher.doFinal(plainText.array(), 0, plainText.limit());
			final String pubKey = ((DHPublicKey)pair.getPublic()).getY().toString(16);
			final RT_Request loginMsg = RT_Request.getLoginRequest(encrypted, "EDF " + os + " Java " + "4.0.2", pubKey);
			out = new WireRequest(2, loginMsg);
		} catch (InvalidAlgorithmParameterException e) { //protocol misimplementation?
			throw new IOException("Bad protocol while establishing connection", e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Current Java environment does not support the required cryptographic algorithm", e);
		} catch (NoSuchPaddingException e) {
			throw new IllegalStateException("Current Java environment does not support the required padding scheme", e);
		} catch (InvalidKeyException e) {
			// These three log and fall through, so the method returns null.
			logger.log(Level.SEVERE, "Unexpected exception in buildLoginRequest", e);
		} catch (IllegalBlockSizeException e) {
			logger.log(Level.SEVERE, "Unexpected exception in buildLoginRequest", e);
		} catch (BadPaddingException e) {
			logger.log(Level.SEVERE, "Unexpected exception in buildLoginRequest", e);
		}
		return out;
	}

	//leaves alive the ConnectionInfo in case we want to try to reconnect
	private void disconnect() {
		// Brings the connection back to the state of a fresh attempt. The channel is closed and
		// nulled, the inflater reset, the OTP session cleared, queued requests dropped and all
		// four buffers emptied. The ConnectionInfo list is kept for reconnecting.
		if (serverChannel != null) {
			try {
				serverChannel.close();
			} catch (IOException e) {
				logger.log(Level.WARNING, "closing serverChannel threw", e);
			} finally {
				serverChannel = null;
			}
		}
		inflater.reset();
		clearOTPSession();
		requestQueue.clear();
		//clear old messages, discard them
		readBuffer.clear();
		sockInBuffer.clear();
		writeBuffer.clear();
		sockOutBuffer.clear();
	}

	private void addMessage(final RT_Message msg) {
		messageQueue.add(msg); //unbounded queue
		// The handler is notified only when the queue goes from empty to non-empty, not once per
		// message. It runs on the thread that added the message while notifyHandlerLock is held.
		if (messageQueue.size() == 1) {
			//new message on an empty queue, let the user know
			synchronized (notifyHandlerLock) {
				if (notifyHandler != null)
					notifyHandler.onNotify();
			}
		}
	}

	/**
	 * Reads whatever the socket has into sockInBuffer and unpacks every complete chunk into
	 * readBuffer. Each chunk is a 2-byte header and then a body. The low 11 bits of the header are
	 * the body length (at most 0x7FF = 2047 bytes), and bit 0x800 marks a compressed body. For
	 * example, header 0x0812 means a compressed 18-byte body. A partial chunk stays in
	 * sockInBuffer until a later read completes it.
	 */
	private void readSocket() throws IOException {
		// Warn when the buffer is running low on space
		if (sockInBuffer.remaining() < (0x0400 * 2 + 1))
			logger.warning("sockInBuffer only has " + sockInBuffer.remaining() + " bytes remaining");
		//TODO: what if read failed?
		int len = serverChannel.read(sockInBuffer);
		if (len < 0)
			throw new IOException("Server closed connection");
		if (sockInBuffer.position() < 2)
			return;
		sockInBuffer.flip();
		while (sockInBuffer.remaining() >= 2) {
			// This is an absolute get, so it does not move the position. If the body is
			// incomplete, the break leaves the header unread for the next call.
			short packetHeader = sockInBuffer.getShort(sockInBuffer.position());
			int packetLen = packetHeader & 0x7FF; //length of the lima chunk
			if (packetLen > sockInBuffer.remaining() - 2)
				break; //`outLoop;
			sockInBuffer.position(sockInBuffer.position() + 2); //buf_.remove_prefix(2)
			// Compressed bodies go through the shared inflater, which keeps stream state from one
			// chunk to the next. That is why disconnect() resets it and chunks must be inflated in
			// arrival order.
			final int compressionFlag = packetHeader & (0x800);
			if (compressionFlag > 0) {
				for (int inflatedLen = 0; ;) {
					inflater.setInput(sockInBuffer, packetLen);
					while (inflater.getRemaining() > 0) {
						try {
							inflatedLen = inflater.inflate(readBuffer);
						} catch (DataFormatException e) {
							throw new IOException("Data decompression failed", e);
						}
						readBuffer.position(readBuffer.position() + inflatedLen);
						// A full readBuffer is doubled and its filled part copied to the head of
						// the new buffer. The inflate loop can then go on without losing already
						// decoded bytes.
						if (readBuffer.hasRemaining()) {
						} else {
							//double size, copy into new
							logger.info("Reallocating readBuffer: " + (readBuffer.capacity() * 2));
							ByteBuffer replacement = ByteBuffer.allocate(readBuffer.capacity() * 2);
							readBuffer.flip();
							replacement.put(readBuffer); //head of replacement = head of old
							readBuffer = replacement;
						}
					}
					assert inflater.getRemaining() == 0; //all remaining data was written out
					assert inflater.needsInput(); //run out of data
					break; //`chunkIn;
				}
			} else {
				// An uncompressed body is copied through a slice limited to packetLen, so bytes of
				// the next chunk are not taken. The position is advanced by hand afterwards
				// because put() moves only the slice.
				ByteBuffer bb = sockInBuffer.slice(); bb.limit(packetLen);
				assert readBuffer.remaining() >= bb.remaining();
				readBuffer.put(bb);
				sockInBuffer.position(sockInBuffer.position() + packetLen);
			}
		}
		// This returns sockInBuffer to fill mode for the next read. If nothing was consumed, the
		// flip is undone. If everything was consumed, the buffer is cleared. Otherwise compact()
		// moves the leftover partial chunk to the front.
		if (sockInBuffer.position() == 0) {
			sockInBuffer.position(sockInBuffer.limit());
			sockInBuffer.limit(sockInBuffer.capacity());
		} else if (!sockInBuffer.hasRemaining()) {
			sockInBuffer.clear();
		} else {
			sockInBuffer.compact();
		}
	}

	//partially duplicated from readMessages
	private RT_Message readSingleMessage() throws IOException {
		// Used only during login, before the loop thread runs. It takes the first complete message
		// whatever its type byte and leaves later bytes in readBuffer.
		readSocket();
		if (readBuffer.position() < 4)
			return null;
		// A message header is 4 bytes: a type byte, then a 24-bit big-endian length. For example,
		// 'R' 00 01 00 is a 256-byte body, so the message is complete once 260 bytes are buffered.
		final int msgLen = readBuffer.getInt(0) & 0xFFFFFF; //length of message field
		if (readBuffer.position() < (4 + msgLen))
			return null;
		readBuffer.flip();
		readBuffer.position(4); //skip message type and size
		final RT_Message msg = RT_Message.deserialize(readBuffer);
		readBuffer.compact();
		return msg;
	}

	private void readMessages() throws IOException {
		readSocket();
		if (readBuffer.position() < 4)
			return;
		readBuffer.flip();
		while (readBuffer.remaining() >= 4) {
			final byte msgType = readBuffer.get(readBuffer.position());
			final int msgLen = readBuffer.getInt(readBuffer.position()) & 0xFFFFFF; //length of message field
			// Stop at an incomplete message. Its header stays in place because the reads above are
			// absolute.
			if (msgLen > (readBuffer.remaining() - 4))
				break;
			readBuffer.position(readBuffer.position() + 4); //skip message type and size
			if (msgType == RT_RESP_MSG) { //response
				addMessage(RT_Message.deserialize(readBuffer));
			} else if (msgType == RT_CTRL_MSG) { //line control
				handleLineControlMessage(RT_Message.deserialize(readBuffer));
			} else {
				// A message of unknown type is skipped by its declared length, so the stream stays
				// aligned on the next header.
				logger.warning("Bad protocol, dropping message. Msg type: " + (char)msgType);
				readBuffer.position(readBuffer.position() + msgLen);
			}
		}
		// Same fill-mode restore as in readSocket. readBuffer is left in write mode with any
		// partial message at its start.
		if (readBuffer.position() == 0) {
			readBuffer.position(readBuffer.limit());
			readBuffer.limit(readBuffer.capacity());
		} else {
			readBuffer.compact();
		}
	}

	private void handleLineControlMessage(final RT_Message msg) throws IOException {
		final String msgKey = msg.getKey();
		if (msgKey.equals("KA_REQ")) { //keepalive req
			logger.fine("Received a keepalive request");
			try {
				writeKeepaliveResponse(msg);
			} catch (IOException e) {
				logger.severe("Writing keepalive response failed");
				throw e;
			}
		} else if (msgKey.equals("KA_RESP")) { //keepalive resp
			logger.fine("Received a keepalive response:" + msg);
		} else if (msgKey.equals("RECONNECT")) { //reconnect
			logger.info("Received a RECONNECT control message");
			// For RECONNECT, the error field holds the number of seconds connectLoop waits before
			// the next attempt. The IOException makes run() disconnect and post DISCONNECTED.
			connectRetryRemaining = msg.getError();
			throw new IOException("Server sent reconnect. Reconnecting in " + connectRetryRemaining + " seconds"); //force a reconnect
		} else if (msgKey.equals("KILL")) { //kill
			// KILL is only logged. The connection stays up.
			logger.severe("Received a KILL message");
			//do we need to do something else here?
		} else {
			logger.warning("Ignoring unknown control message type: " + msgKey);
		}
	}

	/**
	 * Sends as much of sockOutBuffer as the non-blocking channel takes. A position above zero
	 * afterwards means bytes are still pending. run() and the login handshake check this to decide
	 * whether to wait for OP_WRITE.
	 */
	private void flushSocket() throws IOException {
		sockOutBuffer.flip();
		if (serverChannel.write(sockOutBuffer) > 0) {
			sockOutBuffer.compact();
		} else {
			// Nothing was written, so the flip is undone without compacting and the pending bytes
			// stay where they were.
			sockOutBuffer.position(sockOutBuffer.limit());
			sockOutBuffer.limit(sockOutBuffer.capacity());
		}
	}

	/**
	 * Splits the flipped writeBuffer into chunks of at most 0x7FF bytes, each behind a 2-byte
	 * length header. Bit 0x800 is never set, so outgoing chunks are always sent uncompressed. For
	 * example, 5000 bytes become chunks of 2047, 2047 and 906, which is 5006 bytes in
	 * sockOutBuffer.
	 */
	private void writeSocket() throws IOException { //note: you MUST flip() writeBuffer before calling this method
		while (writeBuffer.hasRemaining()) { //TODO: check
			final int len = writeBuffer.remaining() > 0x7FF ? 0x7FF : writeBuffer.remaining();
			// sockOutBuffer is doubled when the next header plus body won't fit. Unsent bytes at
			// its head are kept, so a slow socket only grows the buffer and never drops data.
			if (sockOutBuffer.remaining() < (len + 2)) {
				//double size, copy into new
				logger.info("Reallocating sockOutBuffer: " + (sockOutBuffer.capacity() * 2));
				ByteBuffer replacement = ByteBuffer.allocateDirect(sockOutBuffer.capacity() * 2);
				sockOutBuffer.flip();
				replacement.put(sockOutBuffer); //head of replacement = head of old
				sockOutBuffer = replacement;
			}
			sockOutBuffer.putShort((short)len);
			sockOutBuffer.put(writeBuffer.array(), writeBuffer.position(), len);
			writeBuffer.position(writeBuffer.position() + len);
		}
		// writeBuffer is left cleared. Anything not accepted by the socket stays in sockOutBuffer,
		// and the loop thread drains it later on OP_WRITE.
		writeBuffer.clear();
		flushSocket();
	}

	private void writeRequest(final int tag, final RT_Request req) throws IOException { //rt_request
		final boolean isExtended = req.isExtendedRequest();
		final int startPos = writeBuffer.position();
		if (!isExtended) {
			// putInt writes the size as 4 big-endian bytes, and the next put overwrites the top
			// byte with the type. The size must therefore fit in 24 bits, matching the 0xFFFFFF
			// mask on the read side.
			writeBuffer.putInt(req.size()); //pad first byte with size of the message
			writeBuffer.put(startPos, RT_REQ_MSG);
		} else {
			writeBuffer.putInt(req.size()); //size of message
			writeBuffer.putInt(1); //version
			writeBuffer.put(startPos, RT_REQ_EXT_MSG);
		}
		if (!isExtended) {
			req.serialize(tag, writeBuffer);
		} else {
			req.serializeExtended(writeBuffer);
		}
		//TODO: check other assumptions here
		assert req.size() <= (writeBuffer.remaining());
		writeBuffer.flip();
		writeSocket();
	}

	private void writeControlMessage(final RT_Message msg) throws IOException {
		final int startPos = writeBuffer.position();
		writeBuffer.position(writeBuffer.position() + 4); //faster than skip?
		int msgSize = msg.serialize(writeBuffer);
		// The size is written only after serialization, and the type byte goes in last. Reversing
		// these two puts would let the size overwrite the type.
		writeBuffer.putInt(startPos, msgSize);
		writeBuffer.put(startPos, RT_CTRL_MSG);
		writeBuffer.flip();
		writeSocket();
	}

	private void writeKeepaliveRequest() throws IOException {
		writeControlMessage(RT_Message.getKeepaliveMessage("KA_REQ", currentConnection.user + ":" + currentConnection.hostAddress.getHostName()));
	}

	private void writeKeepaliveResponse(final RT_Message ka_req) throws IOException {
		writeControlMessage(RT_Message.getKeepaliveMessage("KA_RESP", ka_req.getPermissions()));
	}

	/**
	 * Retries connect() until it succeeds or close() sets shutdown. Before each attempt it waits
	 * connectRetryRemaining seconds on the selector, so close()'s wakeup ends the wait early.
	 */
	private void connectLoop(boolean postCtrlMsg) {
		RT_Message loginMessage = null;
		for (;;) {
			//if we're in a retry loop, this is where we wait for a set amount of time
			if (connectRetryRemaining > 0) {
				//reuse selector to waste time
				try {
					selector.select(connectRetryRemaining * 1000);
				} catch (IOException e) {
					logger.log(Level.SEVERE, "select() threw", e);
				}
			}
			assert requestQueue.isEmpty();
			try {
				loginMessage = connect();
				break;
			} catch (IOException e) { //retry on network failure
				synchronized (this) {
					if (shutdown) //close() has been called
						return;
					logger.log(Level.SEVERE, "Connect retry failed", e);
					if (postCtrlMsg) {
						postCtrlMsg = false; //don't add anymore disconnect messages
						addMessage(RT_Message.getErrorMessage("DISCONNECTED", (short) -61, e.getMessage()));
					}
				}
			} catch (LoginException e) {
				synchronized (this) {
					if (shutdown) //close() has been called
						return;
					logger.log(Level.SEVERE, "Connect retry failed", e);
					if (postCtrlMsg) {
						postCtrlMsg = false; //don't add anymore disconnect messages
						addMessage(RT_Message.getErrorMessage("DISCONNECTED", (short) -64, e.getMessage()));
					}
				}
			} finally {
				// Runs after success too, so any later drop waits CONNECT_RETRY_TIME seconds
				// unless a RECONNECT control message sets another delay.
				connectRetryRemaining = CONNECT_RETRY_TIME;
			}
		}
		// The login response is queued like an ordinary message, so the caller sees the reconnect.
		// It is skipped if close() raced with the connect.
		synchronized (this) {
			if (!shutdown) {
				assert loginMessage.getError() == 0;
				addMessage(loginMessage);
			}
		}
	}

	@Override
	public void run() {
		// Times are whole seconds since the epoch as int. lastRead drives the keepalive check, and
		// kaStrikes counts keepalive requests sent since the last successful read.
		int kaStrikes = 0, lastRead = (int)(System.currentTimeMillis() / 1000), lastWrite = lastRead;
		// True only when the thread starts without a channel (a workstationless open). The first
		// connectLoop may then post one DISCONNECTED message if it fails. Later drops post their
		// own message before reconnecting.
		boolean postCtrlMsg = serverChannel == null; //don't notify user if this is a workstationless connection
		WireRequest req;
		for (;;) {
			// AUTHENTICATE
			if (serverChannel == null) {
				connectLoop(postCtrlMsg);
				postCtrlMsg = false; //don't add more disconnect messages
				lastWrite = lastRead = (int)(System.currentTimeMillis() / 1000);
				kaStrikes = 0;
			}
			// LOOP
			synchronized (this) { //does this lock even do anything?
				if (shutdown)
					return;
				// The monitor is not held during select, so renewOTPSession() or an error path may
				// have cleared the channel in the meantime. Going round the loop again makes it
				// reconnect.
				if (serverChannel == null) //the OTP session renewal disconnected
					continue;
				assert serverChannel != null;
				try {
					while ((req = requestQueue.poll()) != null) {
						writeRequest(req.tag, req.req);
					}
				} catch (IOException e) {
					logger.log(Level.SEVERE, "Error during write", e);
					disconnect();
					addMessage(RT_Message.getErrorMessage("DISCONNECTED", (short) -61, "Error during write: " + e.getMessage()));
					continue;
				}
				// OP_WRITE is requested only while sockOutBuffer still holds unsent bytes. With it
				// always set, select would return at once on a writable socket and the loop would
				// spin.
				if (sockOutBuffer.position() > 0) { //TODO: check if OP_READ fucks anything
					serverChannel.keyFor(selector).interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ); //not always set?
				} else {
					serverChannel.keyFor(selector).interestOps(SelectionKey.OP_READ); //not always set?
				}
			}
			try {
				// This wait runs outside the monitor so that addRequest(), close() and the renewal
				// timer can take the lock. They call selector.wakeup() to cut the wait short.
				selector.select(MAX_IDLE_TIME * 1000); //wake at least every MAX_IDLE_TIME seconds for the keepalive check
			} catch (IOException e) {
				logger.log(Level.SEVERE, "select() threw", e);
				continue;
			}
			synchronized (this) {
				if (shutdown)
					return;
				if (serverChannel == null) //the OTP session renewal disconnected
					continue;
				final int time = (int)(System.currentTimeMillis() / 1000);
				Iterator<SelectionKey> i = selector.selectedKeys().iterator();
				// Only one channel is registered with the selector, so at most one key is handled
				// per pass.
				if (i.hasNext()) {
					SelectionKey key = i.next();
					i.remove();
					if (key.isReadable()) { //read
						try {
							readMessages(); //msgs
							lastRead = time;
							kaStrikes = 0;
						} catch (IOException e) {
							logger.log(Level.SEVERE, "Error during read", e);
							disconnect();
							addMessage(RT_Message.getErrorMessage("DISCONNECTED", (short) -61, "Error during read: " + e.getMessage()));
							continue;
						}
					} //if readable
					if (key.isWritable()) { //write
						assert (sockOutBuffer.position() > 0);
						try {
							flushSocket();
						} catch (IOException e) {
							logger.log(Level.SEVERE, "Error during write", e);
							disconnect();
							addMessage(RT_Message.getErrorMessage("DISCONNECTED", (short) -61, "Error during write: " + e.getMessage()));
							continue;
						}
					} //if writable
				} //select keys
				// Each pass that finds no read for MAX_IDLE_TIME seconds sends one KA_REQ and adds
				// a strike. Any successful read resets the strikes. Once MAX_KEEPALIVE_STRIKES
				// requests have gone unanswered and the line is still idle, the connection is
				// dropped.
				if (time >= lastRead + MAX_IDLE_TIME) { //keepalive logic
					if (kaStrikes >= MAX_KEEPALIVE_STRIKES) { //timeout
						logger.severe("Idle connection timeout");
						disconnect();
						addMessage(RT_Message.getErrorMessage("DISCONNECTED", (short) -61, "Idle connection timeout"));
					} else {
						try {
							writeKeepaliveRequest();
							++kaStrikes;
						} catch (IOException e) {
							logger.log(Level.SEVERE, "Error writing keepalive request", e);
							disconnect();
							addMessage(RT_Message.getErrorMessage("DISCONNECTED", (short) -61, "Error writing keepalive request" + e.getMessage()));
						}
					}
				}
			}
		}
	}

	public synchronized int getNumMessages() {
		return messageQueue.size();
	}

	public void getAllMessages(BlockingQueue<RT_Message> bq) {
		messageQueue.drainTo(bq);
	}

}
