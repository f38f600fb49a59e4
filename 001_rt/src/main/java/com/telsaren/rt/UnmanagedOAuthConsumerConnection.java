/*
 * Logs in with a bearer access token held by the current UnmanagedOAuthConnectionInfo. The
 * server's init message names an auth host, and an HTTPS request to that host's token endpoint
 * presents the bearer token. The raw response body becomes the auth token inside the wire login
 * request. The same bearer header is also exposed as the connection's authentication credentials.
 */
package com.telsaren.rt;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.login.LoginException;

class UnmanagedOAuthConsumerConnection extends ConsumerConnection {
	UnmanagedOAuthConsumerConnection(List<ConnectionInfo> infoList, Properties config){
		super(infoList, config);
	}

	@Override
	public Map<String, String> getAuthenticationCredentials() {
		Map<String, String> credentials = new HashMap<String,String>();
		credentials.put("Authorization", "Bearer " + ((UnmanagedOAuthConnectionInfo) currentConnection).accessToken);
		// Returns a new map on each call, so a caller that alters it does not affect later
		// results.
		return new HashMap<String, String>(credentials);
	}
	
	@Override
	protected WireRequest buildLoginRequest(RT_Message initMsg) throws LoginException, IOException {
		WireRequest loginWR = null;
		HttpURLConnection connection = null;
		try {
			String authHost = initMsg.getField(FIDS.USER_HOST);
			// A missing host becomes an IOException, which the outer catch rewraps as an auth
			// token error.
			if (authHost.isEmpty())
				throw new IOException("Server sent invalid init msg, cannot find OAuth host");
			URL tokenUrl = new URL("https", authHost, "/XMLTokenAuth");
			connection = (HttpURLConnection) getConnection(tokenUrl);
			connection.setRequestProperty("Accept-Encoding", "deflate");
	        connection.setRequestProperty("Authorization", "Bearer " + ((UnmanagedOAuthConnectionInfo) currentConnection).accessToken);
			// A 401 becomes a LoginException, which is not an IOException, so it escapes the catch
			// below unwrapped and callers can tell rejected credentials from transport errors.
			if (connection.getResponseCode() == 401)
				throw new LoginException(connection.getResponseMessage());
			try (InputStream ins = connection.getInputStream()) {
				ByteBuffer buff = ByteBuffer.allocate(2048);
				int nextByte = ins.read();
				// Reads byte by byte until end of stream; when the buffer is full it is flipped
				// and copied into one of double capacity (2048, then 4096, and so on), so a body
				// of any length fits.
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

}
