package xaas.sample.common;

public class Token {
    private final String accessToken;
    private final String tokenType;
    private final long expiresAt;

    /**
     * @param expiresIn - lifetime in seconds, from when the token was issued
     */
    public Token(String accessToken, String tokenType, long expiresIn) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.expiresAt = System.currentTimeMillis() + expiresIn * 1000;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    /**
     * @return expiry time in milliseconds since the epoch
     */
    public long getExpiresAt() {
        return expiresAt;
    }
}
