package oracle.dbtools.oauth;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.oauth.OAuthProviderImpl.Status;

/**
 * The database side of OAuth2: clients, approvals, user sessions and their tokens.
 */
public interface OAuthProvider {
    /** The principal a bearer token was issued to, or null when the token grants nothing. */
    RoleBasedPrincipal accessGranted(String bearerToken);

    OAuthApproval checkForExistingApproval(String user, OAuthClient dbClient);

    BigDecimal checkForExistingPendingApproval(String state, String user);

    OAuthApproval createApproval(String state, String user, OAuthClient client, Status status);

    BigDecimal createPendingApproval(String state, String user, BigDecimal approvalId);

    BigDecimal createUserSession(OAuthApproval ar, AccessTokens accessTokens, RoleBasedPrincipal principal);

    void deleteUserSession(BigDecimal sessionId);

    OAuthClient getClientFromIdentifier(String clientIdentifier, HttpServletRequest req);

    OAuthClient getClientFromPending(BigDecimal pendingId, String remoteUser);

    void revokeToken(OAuthTokenResetEndpoint.TokenRequest tokenRequest, String tokenToInvalidate,
                     OAuthTokenResetEndpoint.TokenHint tokenHint, OAuthTokenResetEndpoint.RevokePolicy revokePolicy);

    Pair<Session, OAuthApproval> sessionAndApprovalByToken(String token, AccessTokens.TokenType type);

    /** Creates the user's session and ends by throwing a {@link RedirectException} to the client. */
    void setBearerTokenAndRedirect(HttpServletRequest req, OAuthApproval ar, OAuthClient dbClient, RoleBasedPrincipal principal);

    OAuthApproval updatePendingApproval(OAuthClient client, BigDecimal pendingId, String user, Status newStatus,
                                        Status expectedStatus);

    OAuthClient verifyAndGetClient(String responseType, String clientId);
}
