package xaas.sample.common;

import java.io.Reader;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Client credentials from config.json: client_id, client_secret and the OAuth token URL.
 */
public class Credentials {
    private final String clientID;
    private final String clientSecret;
    private final String tokenURL;

    public Credentials(Reader reader) {
        JSONObject json = new JSONObject(new JSONTokener(reader));
        clientID = json.getString("client_id");
        clientSecret = json.optString("client_secret");
        tokenURL = json.optString("token_url");
    }

    /**
     * OAuth sign-in is used when a client secret is given; a config with only a client_id is
     * sent as a client id header instead.
     */
    public boolean isEnabled() {
        return !clientSecret.isEmpty();
    }

    public String getClientID() {
        return clientID;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getTokenURL() {
        return tokenURL;
    }
}
