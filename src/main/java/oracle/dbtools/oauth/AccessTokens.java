package oracle.dbtools.oauth;

/**
 * The tokens issued for one user session, with how long each lasts. A token not issued is null
 * and lasts 0 seconds.
 */
public class AccessTokens {
    private final String accessToken;
    private final long accessDuration;
    private final String refreshToken;
    private final long refreshDuration;
    private final String firstPartyToken;
    private final long firstPartyDuration;
    private final String authCodeToken;
    private final long authCodeDuration;

    AccessTokens(String accessToken, long accessDuration, String refreshToken, long refreshDuration,
                 String firstPartyToken, long firstPartyDuration, String authCodeToken, long authCodeDuration) {
        this.accessToken = accessToken;
        this.accessDuration = accessDuration;
        this.refreshToken = refreshToken;
        this.refreshDuration = refreshDuration;
        this.firstPartyToken = firstPartyToken;
        this.firstPartyDuration = firstPartyDuration;
        this.authCodeToken = authCodeToken;
        this.authCodeDuration = authCodeDuration;
    }

    public String accessToken() {
        return accessToken;
    }

    public long accessDurationInSeconds() {
        return accessDuration;
    }

    public String refreshToken() {
        return refreshToken;
    }

    public long refreshDurationInSeconds() {
        return refreshDuration;
    }

    public String firstPartyToken() {
        return firstPartyToken;
    }

    public long firstPartyDurationInSeconds() {
        return firstPartyDuration;
    }

    public String authCodeToken() {
        return authCodeToken;
    }

    public long authCodeDurationInSeconds() {
        return authCodeDuration;
    }

    /** The client receives a code to exchange for the tokens. */
    public boolean isAuthorizationCode() {
        return authCodeToken != null;
    }

    public boolean hasRefreshToken() {
        return refreshToken != null;
    }

    /**
     * The access token itself goes to the client through the browser (the implicit grant), so in
     * the fragment of the redirect.
     */
    public boolean isIndirectToken() {
        return !isAuthorizationCode();
    }

    /** The kinds of token a session is found by. */
    public enum TokenType {
        ACCESS, REFRESH, FIRST_PARTY, AUTH_CODE
    }
}
