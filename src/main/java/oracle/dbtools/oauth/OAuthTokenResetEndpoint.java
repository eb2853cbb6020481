package oracle.dbtools.oauth;

import java.util.Locale;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * Token revocation (RFC 7009): the authenticated client posts the {@code token} to revoke, with an optional
 * {@code token_type_hint}; a refresh token is revoked with its whole session, an access token alone.
 */
@Provides
@Dispatches(@PathTemplate(value = "/oauth2/revoke", methods = "POST",
        requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.Authenticated"))
public final class OAuthTokenResetEndpoint extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private final transient OAuthProvider provider;

    @Inject
    OAuthTokenResetEndpoint(OAuthProvider provider) {
        this.provider = provider;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        final String token = req.getParameter("token");
        final String hint = req.getParameter("token_type_hint");
        if (token == null) {
            throw OAuthException.invalidRequest("token");
        }
        final TokenHint tokenHint;
        try {
            tokenHint = hint == null ? TokenHint.ACCESS_TOKEN : TokenHint.valueOf(hint.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw OAuthException.invalidRequest("token_type_hint");
        }
        final OAuthClient client = provider.getClientFromIdentifier(HttpServletRequestPrincipal.principal(req).getName(), req);
        provider.revokeToken(new TokenRequest(client), token, tokenHint,
                tokenHint == TokenHint.REFRESH_TOKEN ? RevokePolicy.SESSION : RevokePolicy.TOKEN);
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
