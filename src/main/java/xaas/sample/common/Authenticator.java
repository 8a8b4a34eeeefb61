/*
 * Exchanges a client id and secret for an access token. Authenticate URL-encodes both and sends
 * them as HTTP Basic credentials in a form POST with grant_type client_credentials and the
 * lower-cased scope name. It then builds a Token from the access_token, token_type and expires_in
 * fields of the JSON reply.
 */
package xaas.sample.common;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/**
 * OAuth 2 client-credentials sign-in against the token URL of the config.
 */
public class Authenticator {
    public enum Scope { TTS }

    public static Token Authenticate(Credentials creds, Scope scope) throws IOException, InterruptedException {
        // Each half is encoded before the two are joined with a colon, so a colon inside the id or
        // secret cannot be taken for the separator; the server must URL-decode both halves.
        String basic = encode(creds.getClientID()) + ":" + encode(creds.getClientSecret());
        HttpRequest request = HttpRequest.newBuilder(URI.create(creds.getTokenURL()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&scope=" + encode(scope.name().toLowerCase())))
                .build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // Any status but 200 fails here, other 2xx codes included, with the reply body in the
        // message.
        if (response.statusCode() != 200)
            throw new IOException("token request refused: HTTP " + response.statusCode() + " " + response.body());
        JSONObject json = new JSONObject(response.body());
        // expires_in is taken as seconds, and Token counts it from when this reply is parsed, not
        // from issue.
        return new Token(json.getString("access_token"), json.getString("token_type"), json.getLong("expires_in"));
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
