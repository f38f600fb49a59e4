// Stand-in for the maker's OAuth sign-in client library, which can't be had: only what the project's code uses.
// It signs in no one. It reads a JSON credentials file {"clientId": "...", "username": "user-serial"} and issues
// an unsigned JWT-shaped access token (header.payload.signature, base64url) whose payload names that user and
// expires in an hour; the stand-in server's /XMLTokenAuth accepts it for a user it knows.
package com.telsaren.sdk.utils.authentication;

import com.telsaren.sdk.utils.exceptions.AccessTokenException;
import com.telsaren.sdk.utils.exceptions.AuthServerMetadataContentException;
import com.telsaren.sdk.utils.exceptions.AuthServerMetadataException;
import com.telsaren.sdk.utils.exceptions.ConfigurationException;
import com.telsaren.sdk.utils.exceptions.SigningJwsException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfidentialClient {
    private final String clientId;
    private final String username;

    public ConfidentialClient(String configPath)
            throws AuthServerMetadataContentException, AuthServerMetadataException, ConfigurationException {
        try {
            JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get(configPath)), StandardCharsets.UTF_8));
            clientId = config.getString("clientId");
            username = config.getString("username");
        } catch (IOException | JSONException e) {
            throw new ConfigurationException("Cannot read credentials " + configPath + ": " + e.getMessage());
        }
    }

    public String getAccessToken() throws AccessTokenException, SigningJwsException {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String payload = new JSONObject().put("client_id", clientId).toString().replaceFirst("}$", "")
                + ",\"username\":" + JSONObject.quote(username) + ",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(clientId.getBytes(StandardCharsets.UTF_8));
    }
}
