package oracle.dbtools.oauth;

/**
 * The terms of a token revocation (RFC 7009): the authenticated client asking, the kind of token it
 * names and how much is revoked with it.
 */
public final class OAuthTokenResetEndpoint {
    private OAuthTokenResetEndpoint() {
    }

    /** A revocation request of an authenticated client. */
    public static class TokenRequest {
        public final OAuthClient client;

        public TokenRequest(OAuthClient client) {
            this.client = client;
        }
    }

    /** The {@code token_type_hint} of the request. */
    public enum TokenHint {
        ACCESS_TOKEN, REFRESH_TOKEN
    }

    /** Whether only the named token is revoked, or the whole session it belongs to. */
    public enum RevokePolicy {
        TOKEN, SESSION
    }
}
