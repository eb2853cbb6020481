/*
 * Issues access tokens at the token endpoint for a client that has already logged on. The client's
 * name is the client id, used to load the client. Both grants end by creating a user session that
 * holds an access token only.
 */
package oracle.dbtools.oauth;

import java.io.IOException;
import java.math.BigDecimal;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.oauth.OAuthProviderImpl.AuthFlow;
import oracle.dbtools.oauth.OAuthProviderImpl.Status;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * The token endpoint (RFC 6749 section 3.2) of an authenticated client. The client credentials grant gives a client
 * of that flow an access token of its own, approved for its scopes; the authorization code grant exchanges a code,
 * once and only for the client it was issued to, for an access token of the session the user approved.
 */
@Provides
@Dispatches(@PathTemplate(value = "/oauth2/token", methods = "POST",
        requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.Authenticated"))
public class OAuthTokenEndpoint extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private final transient OAuthProvider provider;
    private final transient AccessTokensFactory tokens;
    private final transient RoleBasedPrincipals principals;

    @Inject
    OAuthTokenEndpoint(OAuthProvider provider, AccessTokensFactory tokens, RoleBasedPrincipals principals) {
        this.provider = provider;
        this.tokens = tokens;
        this.principals = principals;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final String grant = req.getParameter("grant_type");
        // Any grant_type other than these two, including a missing one, is invalid_request.
        final boolean clientCredentials = "client_credentials".equals(grant);
        if (!clientCredentials && !"authorization_code".equals(grant)) {
            throw OAuthException.invalidRequest("grant_type");
        }
        final String code = req.getParameter("code");
        if (!clientCredentials && code == null) {
            throw OAuthException.invalidRequest("code");
        }
        final RoleBasedPrincipal principal = HttpServletRequestPrincipal.principal(req);
        // The authenticated principal's name is used as the client identifier.
        final OAuthClient client = provider.getClientFromIdentifier(principal.getName(), req);
        OAuthApproval approval;
        RoleBasedPrincipal owner = principal;
        if (clientCredentials) {
            // Only clients registered for CLIENT_CRED may use this grant; others get
            // unauthorized_client.
            if (client.authFlow != AuthFlow.CLIENT_CRED) {
                throw OAuthException.unauthorizedClient();
            }
            // The client acts as its own user here, so its approval is keyed by its own clientId.
            approval = provider.checkForExistingApproval(client.clientId, client);
            if (approval.getStatus() != Status.APPROVED) {
                // Any status other than APPROVED, including no approval at all, leads to a new
                // approval created already APPROVED with no state.
                approval = provider.createApproval(null, client.clientId, client, Status.APPROVED);
            }
        } else {
            // The code is looked up as an AUTH_CODE token, giving the session that holds the code
            // and the approval it belongs to.
            final Pair<Session, OAuthApproval> session = provider.sessionAndApprovalByToken(code, AccessTokens.TokenType.AUTH_CODE);
            approval = session.second();
            // the code is redeemed only by the client that the user approved
            final BigDecimal clientsApproval = provider.checkForExistingApproval(approval.getUsername(), client).getId();
            // compareTo ignores scale, so ids of 5 and 5.0 match where equals would not.
            if (clientsApproval == null || clientsApproval.compareTo(approval.getId()) != 0) {
                throw OAuthException.invalidGrant();
            }
            // Deleting the code's session before the new one is created makes a second exchange of
            // the same code fail its lookup.
            provider.deleteUserSession(session.first().id());
            // The session's state holds the approving user's principal, which becomes the owner of
            // the new token instead of the client.
            owner = principals.fromString(session.first().state());
        }
        // Only an access token is issued, so the JSON carries no refresh_token.
        final AccessTokens issued = tokens.accessTokenOnly();
        provider.createUserSession(approval, issued, owner);
        resp.setContentType("application/json");
        // Token responses must not be cached (RFC 6749 section 5.1).
        resp.setHeader("Cache-Control", "no-store");
        resp.getWriter().write("{\"access_token\":\"" + issued.accessToken() + "\",\"token_type\":\"bearer\",\"expires_in\":"
                + issued.accessDurationInSeconds() + "}");
    }
}
