/*
 * Logs in to the server with an OAuth bearer token taken from the current connection's
 * confidential client. getAuthenticationCredentials returns that token as an Authorization header
 * map. buildLoginRequest uses the same token to fetch an auth token over HTTPS from the host named
 * in the server's init message, then wraps it in a wire login request. Both methods cast
 * currentConnection to ManagedOAuthConnectionInfo, so it must be that type when they run.
 */
package com.telsaren.rt;

import com.telsaren.sdk.utils.exceptions.AccessTokenException;
import com.telsaren.sdk.utils.exceptions.SigningJwsException;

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
import java.util.logging.Level;

import javax.security.auth.login.LoginException;

final class ManagedOAuthConsumerConnection extends ConsumerConnection {
    ManagedOAuthConsumerConnection(List<ConnectionInfo> connectionInfoList, Properties config) {
        super(connectionInfoList, config);
    }

    @Override
    public Map<String, String> getAuthenticationCredentials() {
        Map<String, String> credentials = new HashMap<>();

        // A token failure is only logged, so the caller then gets an empty map rather than an
        // exception.
        try {
            String accessToken =
                ((ManagedOAuthConnectionInfo) this.currentConnection).confidentialClient.getAccessToken();
            credentials.put("Authorization", "Bearer " + accessToken);
        } catch (AccessTokenException | SigningJwsException e) {
            logger.log(Level.SEVERE, "Error retriving oauth access token: " + e.getMessage());
        }

        return new HashMap<>(credentials);
    }

    @Override
    protected WireRequest buildLoginRequest(RT_Message initMsg) throws LoginException, IOException {
        String accessToken = null;

        try {
            accessToken = ((ManagedOAuthConnectionInfo) this.currentConnection).confidentialClient.getAccessToken();
        } catch (AccessTokenException | SigningJwsException e) {
            throw new LoginException("Error retriving oauth access token: " + e.getMessage());
        }

        WireRequest loginWR = null;
        HttpURLConnection connection = null;

        try {
            String authHost = initMsg.getField(FIDS.USER_HOST);
            if (authHost.isEmpty()) {
                throw new IOException("Server sent invalid init msg, cannot find OAuth host");
            }
            URL tokenUrl = new URL("https", authHost, "/XMLTokenAuth");
            connection = (HttpURLConnection) getConnection(tokenUrl);
            connection.setRequestProperty("Accept-Encoding", "deflate");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);

            // Only 401 becomes a LoginException here; other failing statuses surface as an
            // IOException from getInputStream, which the outer catch rewraps.
            if (connection.getResponseCode() == 401) {
                throw new LoginException(connection.getResponseMessage());
            }

            try (InputStream ins = connection.getInputStream()) {
                // Bytes are read one at a time into a buffer that doubles when full: the 2049th
                // byte triggers a copy into a 4096-byte buffer, so a response of any length fits.
                ByteBuffer buff = ByteBuffer.allocate(2048);
                for (int nextByte = ins.read(); nextByte >= 0; nextByte = ins.read()) {
                    if (!buff.hasRemaining()) {
                        buff.flip();
                        buff = ByteBuffer.allocate(buff.capacity() * 2).put(buff);
                    }
                    buff.put((byte) nextByte);
                }
                buff.flip();
                byte[] authToken = new byte[buff.limit()];
                buff.get(authToken);
                RT_Request loginReq = RT_Request.getLoginRequest(authToken, "EDF " + os + " Java " + RT_Version.VERSION_STRING, "");
                loginWR = new WireRequest(WIRE_PROTOCOL_VERSION, loginReq);
            }

            return loginWR;
        } catch (MalformedURLException e) {
            // MalformedURLException is an IOException, so this catch must stay before the next
            // one; a bad URL is treated as a programming error.
            throw new AssertionError(e);
        } catch (IOException e) {
            // A LoginException, such as the one for a 401, is not an IOException and passes
            // through unwrapped.
            throw new IOException("Error receiving auth token", e);
        }
    }

}
