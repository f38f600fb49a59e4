/*
 * Fetches an authentication token over HTTPS and turns it into the first login request.
 * buildLoginRequest takes the auth host from the server's init message and calls the token
 * endpoint, sending the user, serial and password of currentConnection as headers. It reads the
 * whole response body as the token and wraps it in an RT_Request login inside a WireRequest. A 401
 * reply becomes a LoginException, and other I/O failures are rethrown with a common message.
 */
package com.telsaren.rt;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Properties;

import javax.security.auth.login.LoginException;

@SuppressWarnings("nls")
final class BasicAuthConsumerConnection extends ConsumerConnection
{

	BasicAuthConsumerConnection(List<ConnectionInfo> currentConnections, Properties appPropertyList)
	{
		super(currentConnections, appPropertyList);
	}

	@Override
	protected WireRequest buildLoginRequest(RT_Message initMsg) throws LoginException, IOException
	{
		WireRequest loginWR = null;
		HttpURLConnection connection = null;
		try
		{
			//The init msg hostname field is appended to the base URL to make the full URL for getToken endpoint.
			String authHost = initMsg.getField(FIDS.AUTH_SERVICE);
			if (authHost.isEmpty())
			{
				// This IOException is caught by the handler below and rethrown as "Error receiving
				// auth token".
				throw new IOException("Server sent invalid init msg");
			}
			URL tokenUrl = new URL("https", authHost, "/DataFeedTokenAuth/getToken");
			connection = (HttpURLConnection) getConnection(tokenUrl);
			connection.setRequestProperty("X-Fds-Username", currentConnection.user);
			connection.setRequestProperty("X-Fds-Serial", currentConnection.serial);
			connection.setRequestProperty("X-Fds-Password", currentConnection.pass);

			//rejected credentials are reported as a login failure
			if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
			{
				// LoginException is not an IOException, so the handler below does not wrap it and
				// it reaches the caller unchanged.
				throw new LoginException(connection.getResponseMessage());

			}

			//Build the initial Login message that contains the token for authentication
			try (InputStream ins = connection.getInputStream())
			{
				// The buffer starts at 2048 bytes and doubles when full, so the 2049th byte grows
				// it to 4096.
				ByteBuffer buff = ByteBuffer.allocate(1024*2);
				for (int nextByte; (nextByte = ins.read()) >= 0; )
				{
					if (!buff.hasRemaining())
					{
						// The flip makes the copy take only the bytes written so far, from 0 up to
						// the old position.
						buff.flip();
						buff = ByteBuffer.allocate(buff.capacity()*2).put(buff);
					}
					buff.put((byte) nextByte);
				}
				// After the flip, limit equals the token length, so authToken gets exactly the
				// bytes that were read.
				buff.flip();
				byte[] authToken = new byte[buff.limit()];
				buff.get(authToken);
				RT_Request loginReq
						= RT_Request.getLoginRequest(authToken,
								"EDF " + os + " Java " + RT_Version.VERSION_STRING, "");
				loginWR = new WireRequest(WIRE_PROTOCOL_VERSION,loginReq);
			}
		}
		catch (MalformedURLException e)
		{
			throw new AssertionError(e); //https is always a supported protocol
		}
		catch (IOException e)
		{
			// The original failure is kept as the cause.
			throw new IOException("Error receiving auth token",e);
		}
		return loginWR;
	}

}
