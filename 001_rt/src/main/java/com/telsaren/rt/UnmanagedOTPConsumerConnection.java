/*
 * Logs in with a one-time-password session: a session id and auth token taken from the current
 * UnmanagedOTPConnectionInfo. These are sent as headers to the token endpoint on the host named in
 * the init message, and the response body becomes the login token. The same pair is exposed as
 * credentials. A shared lock orders renewal against connect: renewal replaces the list of
 * connection infos, and the next connect reads the token and session id from the new entry.
 */
package com.telsaren.rt;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.login.LoginException;

class UnmanagedOTPConsumerConnection extends ConsumerConnection {
	/**
	 * Set by connect from each connection info as it is tried; they are read when building the
	 * login request and the credentials.
	 */
	protected String otpAuthToken;
	protected String otpFDSSessionId;
	/**
	 * Guards connectionInfoList, so a renewal cannot swap the list while connect is iterating over
	 * it.
	 */
	private Object otpRenewLock = new Object();
	protected List<? extends ConnectionInfo> connectionInfoList;

	protected UnmanagedOTPConsumerConnection(List<ConnectionInfo> infoList, Properties config) {
		super(infoList, config);
		connectionInfoList = infoList;
	}

	@Override
	public Map<String, String> getAuthenticationCredentials() {
		Map<String, String> credentials = new HashMap<String, String>();
		credentials.put("X-Fds-FdsSessionId", otpFDSSessionId);
		credentials.put("X-Fds-Auth-Token", otpAuthToken);
		return new HashMap<String, String>(credentials);
	}

	@Override
	protected void renewOTPSession(String otpAuthToken, String otpFDSSessionId) {
		synchronized (otpRenewLock) {
			// The parameters shadow the fields, so the fields are not changed here. The new pair
			// only takes effect on the next connect, which then tries a single entry built from
			// the first configured info.
			ConnectionInfo renewedOTPInfo = ConnectionInfo.getInstance(connectionInfoList.get(0), otpAuthToken, otpFDSSessionId);
			List<ConnectionInfo> newInfoList = new ArrayList<ConnectionInfo>();
			newInfoList.add(renewedOTPInfo);
			connectionInfoList = Collections.unmodifiableList(newInfoList);
		}
	}

	@Override
	protected WireRequest buildLoginRequest(RT_Message initMsg) throws LoginException, IOException {
		WireRequest loginWR = null;
		HttpURLConnection connection = null;
		try {
			String authHost = initMsg.getField(FIDS.USER_HOST);
			if (authHost.isEmpty())
				throw new IOException("Server sent invalid init msg, cannot find OTP host");
			URL tokenUrl = new URL("https", authHost, "/XMLTokenAuth");
			connection = (HttpURLConnection) getConnection(tokenUrl);
			connection.setRequestProperty("Accept-Encoding", "deflate");
			// Same flow as a bearer login, except that the session id and token travel in two
			// separate headers.
			connection.setRequestProperty("X-Fds-FdsSessionId", otpFDSSessionId);
			connection.setRequestProperty("X-Fds-Auth-Token", otpAuthToken);
			if (connection.getResponseCode() == 401)
				throw new LoginException(connection.getResponseMessage());
			try (InputStream ins = connection.getInputStream()) {
				ByteBuffer buff = ByteBuffer.allocate(2048);
				int nextByte = ins.read();
				while (nextByte >= 0) {
					if (!buff.hasRemaining()) {
						buff.flip();
						buff = ByteBuffer.allocate(buff.capacity() * 2).put(buff);
					}
					buff.put((byte) nextByte);
					nextByte = ins.read();
				}
				buff.flip();
				byte[] authToken = new byte[buff.limit()];
				buff.get(authToken);
				RT_Request loginReq = RT_Request.getLoginRequest(authToken, "EDF " + os + " Java " + RT_Version.VERSION_STRING, "");
				loginWR = new WireRequest(WIRE_PROTOCOL_VERSION, loginReq);
			}
		} catch (MalformedURLException mue) {
			throw new AssertionError(mue); // this shouldn't occur
		} catch (IOException ioe) {
			throw new IOException("Error receiving auth token", ioe);
		}
		return loginWR;
	}

	@Override
	protected RT_Message connect() throws IOException, LoginException {
		RT_Message loginMsg = null;
		synchronized (otpRenewLock) {
			// try each configured connection in turn; only the last failure is rethrown
			Iterator<? extends ConnectionInfo> it = connectionInfoList.iterator();
			while (it.hasNext()) {
				currentConnection = it.next();
				// Each entry must be an OTP info, because the casts below read its token and
				// session id.
				assert currentConnection instanceof UnmanagedOTPConnectionInfo;
				otpAuthToken = ((UnmanagedOTPConnectionInfo) currentConnection).otpAuthToken;
				otpFDSSessionId = ((UnmanagedOTPConnectionInfo) currentConnection).otpFDSSessionId;
				try {
					loginMsg = establishConnection();
				} catch (IOException ioe) {
					if (!it.hasNext())
						throw ioe;
					continue;
				} catch (LoginException le) {
					if (!it.hasNext())
						throw le;
					continue;
				}
				// A successful login stops the loop; a failure moves on to the next entry.
				break;
			}
			// If the list is empty, the loop never runs and null is returned.
			return loginMsg;
		}
	}

}
