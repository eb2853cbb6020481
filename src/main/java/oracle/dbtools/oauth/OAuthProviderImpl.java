/*
 * Carries out OAuth client lookups, approvals, sessions and token revocation by calling stored
 * functions in the database OAUTH package and querying its metadata views over one injected
 * connection. Each client lookup reads one client row, checks its required columns, maps text
 * columns onto the ResponseType and AuthFlow enums, and then loads the client's scopes through
 * setClientScopes. Approval and token lookups first run a validity check (removeInvalidApproval or
 * validateApprovalFromBearer) and turn a failed check into an OAuth error.
 * setBearerTokenAndRedirect creates a session for an approval and ends by throwing a redirect that
 * carries the tokens to the client. createApproval, createUserSession and deleteUserSession commit
 * the shared connection explicitly.
 */
package oracle.dbtools.oauth;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.jdbc.ClobReader;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Forms;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.Readers;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class OAuthProviderImpl implements OAuthProvider {

    /**
     * Supplies the token set for setBearerTokenAndRedirect: an access-token-only set for TOKEN
     * clients, an authorization-code set for every other response type.
     */
    private final AccessTokensFactory accessTokensFactory;
    /**
     * A single connection used by every query and call in this class, so a commit in one method
     * also commits any uncommitted work left by an earlier call on it.
     */
    private final Connection conn;
    private final Log LOG;
    /**
     * Converts a principal to the text stored as session state (createUserSession) and parses that
     * text back into a principal (accessGranted).
     */
    private final RoleBasedPrincipals principals;
    /**
     * Builds the Scope objects that setClientScopes creates from privilege rows and their role
     * names.
     */
    private final Scopes scopes;
    /**
     * A registered redirect value with no web target; redirectUri replaces it with the relative
     * path "oauth2/native".
     */
    private static final String NATIVE_CLIENT_REDIRECT = "urn:ietf:wg:oauth:2.0:oob";

    /**
     * Only stores the injected collaborators; no database work happens until a method is called.
     */
    @Inject
    public OAuthProviderImpl(@Named("ords") Connection conn, Log log, RoleBasedPrincipals principals, Scopes scopes,
                             AccessTokensFactory accessTokensFactory) {
        this.conn = conn;
        LOG = log;
        this.principals = principals;
        this.scopes = scopes;
        this.accessTokensFactory = accessTokensFactory;
    }

    /**
     * Resolves a bearer token to the principal saved with its session. A null token returns null
     * with no database call. Otherwise the approval behind the token is validated first, and a
     * failed check throws an invalid-client error before any state is read. A null state CLOB or
     * empty state text also returns null.
     */
    @Override
    public RoleBasedPrincipal accessGranted(String bearerToken) {
        try {

            String sessionState = null;

            if (bearerToken != null) {
                validateApprovalFromBearer(bearerToken);
                // Out parameter 1 receives the state CLOB and parameter 2 takes the token, in the
                // order of the placeholders.
                try(CallableStatement call = conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.STATE_FROM_BEARER(p_bearer_token => ?); end;")){
                    call.registerOutParameter(1, Types.CLOB);
                    call.setString(2, bearerToken);
                    call.execute();
                    // A null CLOB leaves sessionState null, which the empty check below turns into
                    // a null result.
                    Clob clob = call.getClob(1);
                    if (clob != null){
                        try(Reader stream = new ClobReader(clob)){
                            sessionState = StreamCopy.string(stream);
                        }
                    }
                    if(NullOrEmpty.nullOrEmpty(sessionState)){
                        return null;
                    }
                    // The state text is the string principals.toString produced in
                    // createUserSession, so the roles round-trip through the session row.
                    return principals.fromString(sessionState);
                }
            }
        }
        catch (SQLException e) { throw OAuthException.serverError(e); }
        catch (IOException e) { throw OAuthException.serverError(e); }

        // Reached only when bearerToken is null, since the non-null branch always returns or
        // throws.
        return null;
    }

    /**
     * Looks up the user's approval for the client by user name and client database id and uses
     * only the first row. With no row, both status and id stay null, so the returned approval
     * carries null status and id. A found approval with a positive id is validated first, and
     * removeInvalidApproval throws invalid grant if its privileges no longer hold, before the
     * status is even read.
     */
    @Override
    public OAuthApproval checkForExistingApproval(String user, OAuthClient dbClient) {

        Status approvalStatus = null;
        BigDecimal approvalId = null;

        try (PreparedStatement stmt = conn.prepareStatement("select * from ords_metadata.user_ords_approvals where user_name = ? and icon_id = ?")) {

            stmt.setString(1, user);
            stmt.setBigDecimal(2, dbClient.dbId);
            try (ResultSet rs = stmt.executeQuery()) {

                if (rs.next()) {
                    String rawStatus = rs.getString("status");
                    approvalId = rs.getBigDecimal("approval_id");

                    // A null, zero or negative approval id skips the validity check.
                    if (approvalId != null && approvalId.compareTo(BigDecimal.ZERO) > 0) {
                        // Check to see if the approval is still valid
                        this.removeInvalidApproval(approvalId, ApprovalType.REGULAR);
                    }

                    // Status text must match an enum name exactly, including case; any other value
                    // leaves the status null.
                    if (Status.APPROVED.name().equals(rawStatus)) {
                        approvalStatus = Status.APPROVED;
                    } else if (Status.DENIED.name().equals(rawStatus)) {
                        approvalStatus = Status.DENIED;
                    } else if (Status.PENDING.name().equals(rawStatus)) {
                        approvalStatus = Status.PENDING;
                    }
                }
            }
        } catch (SQLException e) {
            // SQL errors here go through the JDBC response helper rather than becoming an OAuth
            // server error as in most methods.
            throw JDBCServletResponseExceptions.handle(e);
        }

        return new OAuthApproval(approvalStatus, approvalId, user);
    }

    /**
     * Finds the pending approval that this user created for the given state value and returns its
     * id. Returns null when no row matches or the id is below one, e.g. an id of 0 becomes null.
     * An id of one or more is validated in PENDING mode, which throws invalid grant when its
     * privileges no longer hold.
     */
    @Override
    public BigDecimal checkForExistingPendingApproval(String state, String user) {

        BigDecimal pendingId = null;

        try (PreparedStatement stmt = conn.prepareStatement("select * from ords_metadata.user_ords_pending_approvals where state = ? and pending_created_by = ?")) {
            stmt.setString(1, state);
            stmt.setString(2, user);
            try (ResultSet rs = stmt.executeQuery()) {

                if (rs.next()) {

                    pendingId = rs.getBigDecimal("pending_id");
                    // Compared against ONE, so ids of zero and below are rejected.
                    if (pendingId.compareTo(BigDecimal.ONE) < 0) {
                        pendingId = null; // ID Which is too small
                    }

                    // Check to see if the approval is still valid
                    if (pendingId != null) {
                        this.removeInvalidApproval(pendingId, ApprovalType.PENDING);
                    }
                }
            }
        } catch (SQLException e) {
            throw OAuthException.serverError(e);
        }
        return pendingId;
    }

    /**
     * Creates an approval for user, client and status, then a pending approval linked to it when
     * state is given, then one privilege row per client scope. The pending id is put on the result
     * only when it is positive, so the -1 default (state null, or a constraint violation in
     * createPendingApproval) leaves it unset.
     */
    @Override
    public OAuthApproval createApproval(String state, String user, OAuthClient client, Status status) {
        // -1 marks "not created"; both values are overwritten only by successful calls.
        BigDecimal approvalId = BigDecimal.valueOf(-1);
        BigDecimal pendingId = BigDecimal.valueOf(-1);
        try (CallableStatement call = conn
                .prepareCall("begin ? := ORDS_METADATA.OAUTH.CREATE_APPROVAL(:tenant, :status, :client_db_id); end;")) {
            call.registerOutParameter(1, Types.NUMERIC);
            call.setString(2, user);
            call.setString(3, status.name());
            call.setBigDecimal(4, client.dbId);

            call.execute();

            approvalId = call.getBigDecimal(1);

            // A null state creates no pending approval and keeps pendingId at -1.
            if (state != null) {
                pendingId = this.createPendingApproval(state, user, approvalId);
            }

            // Builds one anonymous block with a privilege call per scope; for two scopes it holds
            // two calls and six placeholders.
            StringBuilder statement = new StringBuilder("");

            // With no scopes, no privilege block runs and this method issues no commit.
            if (!client.scopes.isEmpty()) {
                statement.append("begin \n");
                for (int i = 0; i < client.scopes.size(); i++) {
                    statement.append(
                            "ORDS_METADATA.OAUTH.CREATE_APPROVAL_PRIVILEGE(p_editing_user => ?, p_approval_id => ?, p_privilege_id => ?); \n");

                }
                statement.append("end; \n");
                // One privilege call per scope, parameters bound in scope order below

                try (CallableStatement scopesCall = conn.prepareCall(statement.toString())) {

                    // Each scope uses three consecutive indexes (user, approval id, scope id), so
                    // the second scope binds indexes 4, 5 and 6.
                    int paramCount = 1;
                    for (Scope scope : client.scopes) {
                        scopesCall.setString(paramCount++, user);
                        scopesCall.setBigDecimal(paramCount++, approvalId);
                        scopesCall.setBigDecimal(paramCount++, scope.id());
                    }

                    scopesCall.execute();
                    // One commit covers the approval, the pending approval and the privilege rows
                    // written on the shared connection.
                    this.conn.commit();
                }
            }

        } catch (SQLException e) {
            throw OAuthException.serverError(e);
        }

        OAuthApproval approval = new OAuthApproval(status, approvalId, user);
        if (pendingId.compareTo(BigDecimal.ZERO) > 0) {
            approval.setPendingId(pendingId);
        }
        return approval;
    }

    /**
     * Records a pending approval for state, user and approval id and returns the id from the
     * function. Returns -1 when state is null or when the call raises an integrity constraint
     * violation; every other SQL error becomes a server error. No commit happens here; in
     * createApproval the later commit covers this row.
     */
    @Override
    public BigDecimal createPendingApproval(String state, String user, BigDecimal approvalId) {

        BigDecimal pendingId = BigDecimal.valueOf(-1);

        if (state != null) {
            try (CallableStatement call = conn.prepareCall(
                    "begin ? := ORDS_METADATA.OAUTH.CREATE_PENDING_APPROVAL(p_state => ?, p_editing_user => ?, p_approval_id => ?); end;")) {
                call.registerOutParameter(1, Types.NUMERIC);
                call.setString(2, state);
                call.setString(3, user);
                call.setBigDecimal(4, approvalId);

                call.execute();

                pendingId = call.getBigDecimal(1);
            } catch (SQLException e) {
                // Only the constraint-violation subclass is absorbed; the method then returns the
                // -1 default.
                if (e instanceof SQLIntegrityConstraintViolationException) {
                    // Constraint violation: keep the default id
                } else {
                    throw OAuthException.serverError(e);
                }
            }
        }

        return pendingId;
    }

    /**
     * Stores a session holding every token value with its duration, plus the principal's roles as
     * session state, and returns the new session id, committing afterwards. SQL errors throw a
     * server error, so the -1 initial value is never returned after a failed call.
     */
    @Override
    public BigDecimal createUserSession(OAuthApproval ar, AccessTokens accessTokens, RoleBasedPrincipal principal) {
        BigDecimal sessionId = BigDecimal.valueOf(-1);
        // This text is the session state that accessGranted later parses back with
        // principals.fromString.
        final String roles = principals.toString(principal);
        try (CallableStatement call = conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.CREATE_SESSION(p_editing_user => ?, p_bearer_token => ?, p_state => ?, p_approval_id => ?, p_refresh_token => ?, p_token_duration => ?, p_refresh_duration => ?, p_first_party_token => ?, p_first_party_duration => ?, p_auth_code_token => ?, p_auth_code_duration => ?); end;")) {
            call.registerOutParameter(1, Types.NUMERIC);
            call.setString(2, ar.getUsername());
            call.setString(3, accessTokens.accessToken());
            // The state goes to the database as a CLOB read from the roles string.
            call.setClob(4, Readers.reader(roles));
            call.setBigDecimal(5, ar.getId());
            call.setString(6, accessTokens.refreshToken());
            // All durations are passed as whole seconds in long parameters.
            call.setLong(7, accessTokens.accessDurationInSeconds());
            call.setLong(8, accessTokens.refreshDurationInSeconds());
            call.setString(9, accessTokens.firstPartyToken());
            call.setLong(10, accessTokens.firstPartyDurationInSeconds());
            call.setString(11, accessTokens.authCodeToken());
            call.setLong(12, accessTokens.authCodeDurationInSeconds());
            call.execute();

            sessionId = call.getBigDecimal(1);
            // Commit so the session row persists before the caller redirects with its tokens.
            conn.commit();
        } catch (SQLException e) {
            throw OAuthException.serverError(e);
        }

        return sessionId;
    }

    /**
     * Deletes the session with the given id and commits; SQL errors become a server error.
     */
    @Override
    public void deleteUserSession(BigDecimal sessionId) {

        try (CallableStatement call = conn
                .prepareCall("begin ORDS_METADATA.OAUTH.DELETE_SESSION(p_session_id => :session_id); end;")) {
            call.setBigDecimal(1, sessionId);
            call.execute();
            conn.commit();
        } catch (SQLException e) {
            throw OAuthException.serverError(e);
        }
    }

    /**
     * Loads a registered client by its public identifier and checks it before use. A missing row
     * throws invalid request on client_id. A client is built only when name and response type are
     * present, the database id is positive, and a redirect URI exists or the stored flow is
     * CLIENT_CRED, so client-credential clients may have no redirect URI. A response type other
     * than TOKEN or CODE throws. Finally AUTH_CODE and IMPLICIT clients without a redirect URI are
     * denied access.
     */
    @Override
    public OAuthClient getClientFromIdentifier(String clientIdentifier, HttpServletRequest req) {

        OAuthClient client = null;

        try (PreparedStatement stmt = conn
                .prepareStatement("select * from ords_metadata.user_ords_clients where client_id = ?")) {
            stmt.setString(1, clientIdentifier);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    throw OAuthException.invalidRequest("client_id");
                }
                String clientName = rs.getString("name");
                String redirectURI = rs.getString("redirect_uri");
                String dbResponseType = rs.getString("response_type");
                String authFlow = rs.getString("auth_flow");
                BigDecimal clientDBId = rs.getBigDecimal("id");
                String secret = rs.getString("client_secret");
                // The row is read fully and its cursor closed before setClientScopes opens another
                // statement on the same connection.
                Closeables.close(rs, stmt);

                // If invalid the client stays null
                if (!NullOrEmpty.nullOrEmpty(clientName) && (AuthFlow.CLIENT_CRED.name().equalsIgnoreCase(authFlow) || !NullOrEmpty.nullOrEmpty(redirectURI))
                        && !NullOrEmpty.nullOrEmpty(dbResponseType) && clientDBId.compareTo(BigDecimal.ZERO) > 0) {

                    client = new OAuthClient();
                    client.name = clientName;
                    client.redirectUri = redirectURI;
                    client.dbId = clientDBId;
                    client.clientId = clientIdentifier;
                    client.secret = secret;

                    // Flow names must match exactly; an unmatched value leaves authFlow unassigned
                    // here, and lacksRedirectUri only requires a URI for AUTH_CODE and IMPLICIT.
                    if (AuthFlow.CLIENT_CRED.name().equals(authFlow)) {
                        client.authFlow = AuthFlow.CLIENT_CRED;
                    } else if (AuthFlow.AUTH_CODE.name().equals(authFlow)) {
                        client.authFlow = AuthFlow.AUTH_CODE;
                    } else if (AuthFlow.PASSWORD.name().equals(authFlow)) {
                        client.authFlow = AuthFlow.PASSWORD;
                    } else if (AuthFlow.EXCHANGE.name().equals(authFlow)) {
                        client.authFlow = AuthFlow.EXCHANGE;
                    } else if (AuthFlow.IMPLICIT.name().equals(authFlow)) {
                        client.authFlow = AuthFlow.IMPLICIT;
                    }

                    if (ResponseType.TOKEN.name().equals(dbResponseType)) {
                        client.responseType = ResponseType.TOKEN;
                    } else if (ResponseType.CODE.name().equals(dbResponseType)) {
                        client.responseType = ResponseType.CODE;
                    } else {
                        client.responseType = ResponseType.UNKNOWN;
                        LOG.fine("Response Type unsupported");
                        throw OAuthException.invalidRequest("client_id");
                    }
                    setClientScopes(client);
                }

            }
        } catch (SQLException e) {
            throw OAuthException.serverError(e);
        }

        // Reached when the validity test failed, since every other path either builds the client
        // or throws.
        if (client == null) {
            LOG.fine("Empty client name, redirect URI, response type or authflow is not client credentials");
            throw OAuthException.invalidRequest("client_id");
        }

        if (this.lacksRedirectUri(client)) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Client lacks a redirect URI");
            }
            throw OAuthException.accessDenied();
        }

        return client;
    }

    /**
     * Rebuilds the client recorded on a pending approval, matching both the pending id and
     * remoteUser as the approval user; no match throws invalid request on pending_id. Unlike
     * getClientFromIdentifier, a redirect URI is always required here. This method assigns no
     * authFlow, clientId or secret, and loads scopes the same way as the other lookups.
     */
    @Override
    public OAuthClient getClientFromPending(BigDecimal pendingId, String remoteUser) {
        OAuthClient client = null;

        try (PreparedStatement stmt = conn.prepareStatement(
                "select * from ords_metadata.user_ords_pending_approvals where pending_id = ? and approval_user = ?")) {
            stmt.setBigDecimal(1, pendingId);
            stmt.setString(2, remoteUser);

            try (ResultSet rs = stmt.executeQuery()) {

                if (!rs.next()) {
                    throw OAuthException.invalidRequest("pending_id");
                }

                String clientName = rs.getString("client_name");
                String redirectURI = rs.getString("redirect_uri");
                String dbResponseType = rs.getString("response_type");
                // In this view the client_id column holds the client's numeric database id, not
                // the public identifier.
                BigDecimal clientDBId = rs.getBigDecimal("client_id");
                Closeables.close(rs, stmt);

                // If invalid the client stays null
                if (!NullOrEmpty.nullOrEmpty(clientName) && !NullOrEmpty.nullOrEmpty(redirectURI)
                        && !NullOrEmpty.nullOrEmpty(dbResponseType) && clientDBId.compareTo(BigDecimal.ZERO) > 0) {

                    client = new OAuthClient();

                    client.name = clientName;
                    client.redirectUri = redirectURI;
                    client.dbId = clientDBId;

                    if (ResponseType.TOKEN.name().equals(dbResponseType)) {
                        client.responseType = ResponseType.TOKEN;
                    } else if (ResponseType.CODE.name().equals(dbResponseType)) {
                        client.responseType = ResponseType.CODE;
                    } else {
                        client.responseType = ResponseType.UNKNOWN;
                        LOG.fine("Response Type unsupported for client related to approval pending id: " + pendingId);
                        throw OAuthException.invalidRequest("pending_id");
                    }

                    setClientScopes(client);
                }

            }
        } catch (SQLException e) {
            throw OAuthException.serverError(e);
        }

        if (client == null) {
            LOG.fine("client name, redirect uri or response type are empty for related approval pedning id: " + pendingId);
            throw OAuthException.invalidRequest("pending_id");
        }

        // lacksRedirectUri reads authFlow, which this method does not assign.
        if (this.lacksRedirectUri(client)) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Client lacks a redirect URI");
            }
            throw OAuthException.accessDenied();
        }
        return client;
    }

    /**
     * Passes the client's id and secret, the token, the hint name and the policy text to the
     * revoke function. The returned text is read with Boolean.parseBoolean, so anything but "true"
     * in any case counts as not revoked, which is only logged. Any SQL error is reported as an
     * unauthorized client rather than a server error.
     */
    @Override
    public void revokeToken(OAuthTokenResetEndpoint.TokenRequest tokenRequest, String tokenToInvalidate,
                            OAuthTokenResetEndpoint.TokenHint tokenHint, OAuthTokenResetEndpoint.RevokePolicy revokePolicy) {

        OAuthClient client = tokenRequest.client;

        String clientId = client.clientId;
        String clientSecret = client.secret;

        final String statement = "begin ? := ORDS_METADATA.OAUTH.REVOKE_TOKEN(?, ?, ?, ?, ?); end;";

        try (CallableStatement call = conn.prepareCall(statement)) {
            call.registerOutParameter(1, Types.VARCHAR);
            call.setString(2, clientId);
            call.setString(3, clientSecret);
            call.setString(4, tokenToInvalidate);
            call.setString(5, tokenHint.name());
            call.setString(6, revokePolicy.toString());
            call.execute();

            final String rawBool = call.getString(1);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("REVOKE RESULT: " + rawBool);
            }
            Boolean revoked = Boolean.parseBoolean(rawBool);

            if (!revoked) {
                LOG.fine("The token was not revoked");
            }
        } catch (SQLException e) {
            throw OAuthException.unauthorizedClient();
        }
    }

    /**
     * Resolves a token of the given type to its session and approval. The approval id must be one
     * or more, else access denied; the approval is then validated, and the session id must also be
     * one or more. The approval row supplies user and status, and the session state CLOB is read
     * last. The pair is built only after all of these succeed.
     */
    @Override
    public Pair<Session, OAuthApproval> sessionAndApprovalByToken(String token, AccessTokens.TokenType type) {

        Pair<Session, OAuthApproval> sessionAndApproval = null;

        BigDecimal approvalId = null;
        BigDecimal sessionId = null;
        String sessionState = null;

        try(final CallableStatement approvalCall = conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.APPROVAL_BY_TOKEN(p_token => ?, p_token_type => ?); end;")){
            approvalCall.registerOutParameter(1, Types.NUMERIC);
            approvalCall.setString(2, token);
            approvalCall.setString(3, type.name());
            approvalCall.execute();
            approvalId = approvalCall.getBigDecimal(1);

            // Covers both a null result and ids of zero or below, e.g. 0 is denied.
            if(approvalId == null || approvalId.compareTo(BigDecimal.valueOf(1)) < 0){
                throw OAuthException.accessDenied();
            }

            if(approvalId != null && approvalId.compareTo(BigDecimal.valueOf(0)) > 0) {
                // Check to see if the approval is still valid
                this.removeInvalidApproval(approvalId, ApprovalType.REGULAR);
            }

            try(final CallableStatement sessionCall = conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.SESSION_BY_TOKEN(p_token => ?, p_token_type => ?); end;")){
                sessionCall.registerOutParameter(1, Types.NUMERIC);
                sessionCall.setString(2, token);
                sessionCall.setString(3, type.name());
                sessionCall.execute();
                sessionId = sessionCall.getBigDecimal(1);

                if(sessionId == null || sessionId.compareTo(BigDecimal.ONE) < 0){
                    throw OAuthException.accessDenied();
                }
            }

            try (final PreparedStatement approvalStmt = conn.prepareStatement("select * from ords_metadata.user_ords_approvals where approval_id = ?")) {
                approvalStmt.setBigDecimal(1, approvalId);

                try (final ResultSet approvalRs = approvalStmt.executeQuery()) {
                    Status approvalStatus = null;
                    // A missing approval row denies access instead of returning a partial pair.
                    boolean hasNext = approvalRs.next();
                    if (!hasNext) {
                        throw OAuthException.accessDenied();
                    }
                    String user = approvalRs.getString("user_name");
                    if (hasNext) {
                        String rawStatus = approvalRs.getString("status");
                        // Status text is matched exactly; unknown text leaves the approval status
                        // null.
                        if (Status.APPROVED.name().equals(rawStatus)) {
                            approvalStatus = Status.APPROVED;
                        } else if (Status.DENIED.name().equals(rawStatus)) {
                            approvalStatus = Status.DENIED;
                        } else if (Status.PENDING.name().equals(rawStatus)) {
                            approvalStatus = Status.PENDING;
                        }
                    }

                    try (final CallableStatement stateCall = conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.SESSION_STATE(p_session_id => ?); end;")) {
                        stateCall.registerOutParameter(1, Types.CLOB);
                        stateCall.setBigDecimal(2, sessionId);

                        stateCall.execute();
                        // The session id was already checked, so the state is read for an existing
                        // session.
                        try (final Reader stream = new ClobReader(stateCall.getClob(1))) {
                            sessionState = StreamCopy.string(stream);
                        }
                    }
                    sessionAndApproval = Pair.pair(new Session(sessionId, sessionState), new OAuthApproval(approvalStatus, approvalId, user));

                }
            }
        } catch(SQLException e){
            // SQL errors go through the JDBC helper; an IO failure while reading the CLOB becomes
            // an internal server error.
            throw JDBCServletResponseExceptions.handle(e);
        }
        catch(IOException i) {
            throw new InternalServerException(i);
        }

        return sessionAndApproval;
    }

    /**
     * Picks the token kind from the client's response type: TOKEN yields access token only, any
     * other value an authorization code. It then creates and commits the session and calls
     * redirectToClient, which always ends in a thrown exception, so this method never returns
     * normally.
     */
    @Override
    public void setBearerTokenAndRedirect(HttpServletRequest req, OAuthApproval ar, OAuthClient dbClient, RoleBasedPrincipal principal) {

        AccessTokens accessTokens = null;
        if (dbClient.responseType.equals(ResponseType.TOKEN)) {
            accessTokens = accessTokensFactory.accessTokenOnly();
        } else {
            accessTokens = accessTokensFactory.authorizationCode();
        }

        BigDecimal sessionId = this.createUserSession(ar, accessTokens, principal);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Created OAuth2 user session: " + sessionId + " for approval request: " + ar);
        }
        // The request's state parameter is echoed back to the client when it is not empty.
        redirectToClient(accessTokens, req.getParameter("state"), dbClient);
    }

    /**
     * Sets the status of the approval behind pendingId through the update function and then
     * re-reads the approval for user and client with checkForExistingApproval, which also
     * revalidates it. The approval id returned by the function is only logged. No commit happens
     * in this method.
     */
    @Override
    public OAuthApproval updatePendingApproval(OAuthClient client, BigDecimal pendingId, String user, Status newStatus,
                                               Status expectedStatus) {

        OAuthApproval approval = null;

        try (CallableStatement call = conn
                .prepareCall("begin ? := ORDS_METADATA.OAUTH.UPDATE_APPROVAL( p_editing_user => ?, p_pending_id => ?, p_status => ?); end;")) {
            call.registerOutParameter(1, Types.NUMERIC);
            call.setString(2, user);
            call.setBigDecimal(3, pendingId);
            call.setString(4, newStatus.name());

            call.execute();

            BigDecimal approvalId = call.getBigDecimal(1);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Updated approval with id: " + approvalId);
            }

            approval = this.checkForExistingApproval(user, client);

        } catch (SQLException e) {
            throw OAuthException.serverError(e);
        }
        return approval;
    }

    /**
     * Checks the requested response type (TOKEN or CODE, any case) before querying, then loads the
     * client whose stored response type equals it in upper case. A missing row returns null rather
     * than throwing. The row must also have a support URI and support email, and hasLogo is true
     * when a logo content type is stored. Mismatched response type or a missing redirect URI for
     * AUTH_CODE or IMPLICIT then throws.
     */
    @Override
    public OAuthClient verifyAndGetClient(String responseType, String clientId) {

        OAuthClient expected = null;

        if (!ResponseType.TOKEN.name().equalsIgnoreCase(responseType) && !ResponseType.CODE.name().equalsIgnoreCase(responseType)) {
            LOG.fine("Response Type unsupported");
            throw OAuthException.invalidRequest("response_type");
        }

        try (PreparedStatement stmt = conn.prepareStatement(
                "select * from ords_metadata.user_ords_clients where client_id = ? and response_type = ?")) {

            stmt.setString(1, clientId);
            // Upper-casing lets a request of "code" match a stored "CODE".
            stmt.setString(2, responseType.toUpperCase());

            try (ResultSet rs = stmt.executeQuery()) {

                // No matching client row
                if (!rs.next()) {
                    return null;
                }

                String clientName = rs.getString("name");
                String redirectURI = rs.getString("redirect_uri");
                String dbResponseType = rs.getString("response_type");
                String supportURI = rs.getString("support_uri");
                String supportEmail = rs.getString("support_email");
                // Only the presence of a logo content type is recorded; the logo itself is not
                // read.
                Boolean containsLogo = !NullOrEmpty.nullOrEmpty(rs.getString("logo_content_type"));
                BigDecimal clientDBId = rs.getBigDecimal("id");

                Closeables.close(rs, stmt);

                // If invalid the client stays null
                if (!NullOrEmpty.nullOrEmpty(clientName) && !NullOrEmpty.nullOrEmpty(redirectURI)
                        && !NullOrEmpty.nullOrEmpty(dbResponseType) && !NullOrEmpty.nullOrEmpty(supportURI)
                        && !NullOrEmpty.nullOrEmpty(supportEmail) && clientDBId.compareTo(BigDecimal.ZERO) > 0) {

                    expected = new OAuthClient();
                    expected.name = clientName;
                    expected.redirectUri = redirectURI;
                    expected.supportUri = supportURI;
                    expected.email = supportEmail;
                    expected.dbId = clientDBId;
                    expected.hasLogo = containsLogo;

                    if (ResponseType.TOKEN.name().equals(dbResponseType)) {
                        expected.responseType = ResponseType.TOKEN;
                    } else if (ResponseType.CODE.name().equals(dbResponseType)) {
                        expected.responseType = ResponseType.CODE;
                    } else {
                        expected.responseType = ResponseType.UNKNOWN;
                        LOG.fine("Response Type unsupported");
                        throw OAuthException.invalidRequest("response_type");
                    }

                    setClientScopes(expected);
                }
            }

        } catch (SQLException e) {
            throw OAuthException.serverError(e);
        }
        if (expected == null) {
            LOG.fine("Client name, redirect URI, support URI, response type or support email are empty for");
            throw OAuthException.invalidRequest("client_id");
        }
        // Compares the mapped stored type with the upper-cased request, e.g. "token" must map to
        // TOKEN.
        if (!expected.responseType.name().equals(responseType.toUpperCase())) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Attempting to use incorrect response type");
            }
            throw OAuthException.invalidRequest("response_type");
        }

        if (this.lacksRedirectUri(expected)) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Client lacks a redirect URI");
            }
            throw OAuthException.accessDenied();
        }
        return expected;
    }

    /**
     * Appends the form-encoded parameters to redirectUri after "?" for a query or "#" for a
     * fragment, or after "&" when that delimiter is already present; e.g. "cb?x=1" with code=abc
     * becomes "cb?x=1&code=abc". It never returns: a null URI throws NullPointerException and
     * every other path throws the redirect exception.
     */
    private void redirect(boolean useFragment, String redirectUri, List<Pair<String, String>> parameters)
            throws IOException {
        if (redirectUri == null) {
            throw new NullPointerException();
        }

        final String encodedParameters = Forms.encode(parameters.iterator());

        final StringBuilder uri = new StringBuilder();
        uri.append(redirectUri);

        String delimiter = "?";
        if (useFragment) {
            delimiter = "#";
        }

        if (uri.indexOf(delimiter) == -1) {
            uri.append(delimiter);
        } else {
            uri.append('&');
        }

        uri.append(encodedParameters);

        throw RedirectException.temporaryRedirect(uri.toString());

    }

    /**
     * Builds the redirect parameters: just code for an authorization code, otherwise token_type,
     * access_token, expires_in and, when present, refresh_token; state is added when non-empty.
     * Indirect tokens use the fragment form. An IOException is logged and rethrown as a server
     * error that redirects to the same URI with the state.
     */
    private void redirectToClient(AccessTokens accessTokens, String state, OAuthClient client) {

        List<Pair<String, String>> parameters = new ArrayList<>();

        if (accessTokens.isAuthorizationCode()) {
            parameters.add(Pair.pair("code", accessTokens.authCodeToken()));
        } else {
            parameters.add(Pair.pair("token_type", "bearer"));

            parameters.add(Pair.pair("access_token", accessTokens.accessToken()));
            // expires_in is the access duration in seconds written as decimal text.
            parameters.add(Pair.pair("expires_in", Long.toString(accessTokens.accessDurationInSeconds())));

            if (accessTokens.hasRefreshToken()) {
                parameters.add(Pair.pair("refresh_token", accessTokens.refreshToken()));
            }

        }

        if (!NullOrEmpty.nullOrEmpty(state)) {
            parameters.add(Pair.pair("state", state));
        }
        // The native marker value is replaced before building the URI.
        String uri = redirectUri(client);
        try {
            redirect(accessTokens.isIndirectToken(), uri, parameters);
        } catch (IOException e) {
            LOG.warning(e);
            // TOKEN clients receive the error in the fragment form, others in the query.
            throw OAuthException.serverError(null).redirect(client.responseType == ResponseType.TOKEN, uri,
                    state);
        }
    }
    /**
     * Asks the database whether the privileges of a pending or regular approval still hold. The
     * result is read with Boolean.parseBoolean, so any text other than "true" in any case, null
     * included, throws invalid grant. Returns normally only when the approval is valid.
     */
    private void removeInvalidApproval(BigDecimal id, ApprovalType type) {

        String statement = null;
        if(type == ApprovalType.PENDING){
            statement = "begin ? := ORDS_METADATA.OAUTH.PENDING_APPROVAL_PRIVS_VALID(?); end;";
        }
        else if(type == ApprovalType.REGULAR){
            statement = "begin ? := ORDS_METADATA.OAUTH.APPROVAL_PRIVS_VALID(?); end;";
        }
        else{
            // Only a null type reaches this branch, since both enum values are handled above.
            throw OAuthException.accessDenied(); // Shouldn't be possible
        }

        try (final CallableStatement call = conn.prepareCall(statement)) {
            call.registerOutParameter(1, Types.VARCHAR);
            call.setBigDecimal(2, id);
            call.execute();
            final String rawBool = call.getString(1);
            if(LOG.isLoggable(Level.FINE)){
                LOG.fine("Approval still valid: " + rawBool);
            }
            Boolean stillValid = Boolean.parseBoolean(rawBool);

            if (!stillValid) {
                throw OAuthException.invalidGrant();
            }
        }
        catch (SQLException e) {
            throw OAuthException.serverError(e);
        }
    }

    /**
     * Loads the client's privileges by database id, each with a nested cursor listing its role
     * names, and turns each row into a Scope. An empty privilege name or a scope the set already
     * holds throws invalid grant. client.scopes is replaced with the new set; with no rows it is
     * empty, which makes createApproval skip privilege creation.
     */
    private void setClientScopes(OAuthClient client) {

        Set<Scope> scopes = new HashSet<>();
        try (PreparedStatement stmt = conn.prepareStatement(
                "select p.name, p.label, p.description, p.priv_id, cursor(select r.name from ords_metadata.user_ords_roles r, ords_metadata.user_ords_privilege_roles pr where pr.privilege_id = p.priv_id and r.id = pr.role_id ) roles from ords_metadata.user_ords_client_privileges p where p.client_priv_client_id = ?")) {

            stmt.setBigDecimal(1, client.dbId);
            try (ResultSet rs = stmt.executeQuery()) {

                for (boolean hasNext = rs.next(); hasNext; hasNext = rs.next()) {

                    String scopeLabel = rs.getString("label");
                    String scopeDescription = rs.getString("description");
                    String scopeName = rs.getString("name");
                    BigDecimal privId = rs.getBigDecimal("priv_id");
                    if (NullOrEmpty.nullOrEmpty(scopeName)) {
                        throw OAuthException.invalidGrant();
                    }
                    List<String> roles = new ArrayList<String>();
                    // The nested cursor arrives as a ResultSet through getObject and is closed by
                    // this try block; a null cursor leaves the role list empty.
                    try (ResultSet privilegeRoles = (ResultSet) rs.getObject("roles")) {
                        if (privilegeRoles != null) {
                            while (privilegeRoles.next()) {
                                String roleName = privilegeRoles.getString("name");
                                roles.add(roleName);
                            }
                        }

                        // Set.add returns false for a scope equal to one already added.
                        boolean added = scopes.add(this.scopes.scope(privId, scopeName, roles, scopeLabel, scopeDescription));
                        if (!added) {
                            // A duplicate scope is treated as invalid
                            throw OAuthException.invalidGrant();
                        }
                    }
                }
            }

        } catch (SQLException e) {
            throw OAuthException.serverError(e);
        }

        client.scopes = scopes;

    }

    /**
     * Asks the database whether the approval behind the bearer token is still valid. Any result
     * other than "true" in any case throws invalid client; SQL errors become a server error.
     */
    private void validateApprovalFromBearer(String bearerToken) {

        try (final CallableStatement call = conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.BEARER_APPROVAL_VALID(?); end;")) {
            call.registerOutParameter(1, Types.VARCHAR);
            call.setString(2, bearerToken);
            call.execute();
            final String rawBool = call.getString(1);
            if(LOG.isLoggable(Level.FINE)){
                LOG.fine("Approval still valid: " + rawBool);
            }
            Boolean stillValid = Boolean.parseBoolean(rawBool);

            if (!stillValid) {
                throw OAuthException.invalidClient(true);
            }
        }
        catch (SQLException e) {
            throw OAuthException.serverError(e);
        }
    }

    /**
     * Only AUTH_CODE and IMPLICIT clients need a redirect URI; every other flow, or none, returns
     * false.
     */
    private boolean lacksRedirectUri(OAuthClient expected) {

        if (AuthFlow.AUTH_CODE == expected.authFlow || AuthFlow.IMPLICIT == expected.authFlow) {
            return NullOrEmpty.nullOrEmpty(expected.redirectUri);
        }
        return false;
    }

    /**
     * Returns the client's redirect URI unchanged, including null, except that the native marker
     * becomes "oauth2/native".
     */
    public static String redirectUri(OAuthClient client) {
        String redirectUri = client.redirectUri;
        if (NATIVE_CLIENT_REDIRECT.equals(redirectUri)) {
            redirectUri = "oauth2/native";
        }
        return redirectUri;
    }

    /**
     * UNKNOWN is assigned only just before an invalid-request error is thrown.
     */
    public static enum ResponseType {
        CODE, TOKEN, UNKNOWN
    }

    /**
     * Names are compared with the stored auth_flow text.
     */
    public static enum AuthFlow {
        AUTH_CODE, CLIENT_CRED, EXCHANGE, IMPLICIT, PASSWORD
    }

    /**
     * Names are both stored through createApproval and compared with the stored status text.
     */
    public static enum Status {
        APPROVED, DENIED, PENDING
    }

    /**
     * Selects which validity function removeInvalidApproval calls.
     */
    public static enum ApprovalType {
        PENDING, REGULAR
    }

}
