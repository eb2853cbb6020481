/*
 * Carries out the OAuth routines of the metadata schema by running SQL on the given connection.
 * ROUTINES maps each routine name to a lambda or method and the parameter names it reads from the
 * argument map. The statements run through the shared helpers first and update; the code treats a
 * null from first as no row and compares update's result with row counts. Tokens are looked up by
 * kind against the current JVM time, and new rows take their ids from the oauth_ids sequence.
 * Yes/no answers go back as the strings "true" and "false".
 */
package oracle.dbtools.common.jdbc.ora.emulator;

import static oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorBlock.first;
import static oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorBlock.update;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorBlock.Routine;

/**
 * The metadata schema's OAUTH package on the emulator, computed on the OAuth tables of the container's Derby database
 * in the caller's transaction: clients and their roles, approvals and the privileges approved, pending approvals, and
 * sessions, each keeping its principal (the state) and its tokens with their expiries. A token is found only until it
 * expires; an approval's privileges are valid while its client still has each of them.
 */
final class OracleEmulatorOAuth
{
    /** The kinds of token a session keeps, each in the columns <code>kind_token</code>, <code>kind_expires</code>. */
    private static final List<String> TOKENS = List.of("ACCESS", "REFRESH", "FIRST_PARTY", "AUTH_CODE");
    /**
     * Both the identifier and the secret must match, so a wrong secret finds no row, just as an
     * unknown client does; verify_client and revoke_token both rely on this.
     */
    private static final String CLIENT = "select id from ords_metadata.user_ords_clients "
            + "where client_id = ? and client_secret = ?";
    /**
     * update_approval appends a user condition to this query, so its placeholders bind in order:
     * the pending id, then the user.
     */
    private static final String PENDING = "select approval_id from ords_metadata.user_ords_pending_approvals "
            + "where pending_id = ?";

    /** The routines of the package, by name. */
    static final Map<String, Routine> ROUTINES = Map.ofEntries(
        Map.entry("verify_client", new Routine(OracleEmulatorOAuth::verifyClient, "p_client_identifier",
            "p_client_secret")),
        Map.entry("state_from_bearer", new Routine((target, args) -> first(target, "select state from "
                + "ords_metadata.user_ords_sessions where access_token = ? and access_expires > ?",
            args.get("p_bearer_token"), now()), "p_bearer_token")),
        Map.entry("bearer_approval_valid", new Routine((target, args) ->
        {
            // Only an unexpired ACCESS token is found; an unknown or expired token gives null, and
            // the check below then stops at false.
            final Object approval = token(target, "approval_id", args.get("p_bearer_token"), "ACCESS");
            // The status query runs only when the approval exists and its privileges are still
            // held, and the result is returned as a string.
            return String.valueOf(approval != null && privilegesValid(target, approval) && "APPROVED".equals(first(
                target, "select status from ords_metadata.user_ords_approvals where approval_id = ?", approval)));
        }, "p_bearer_token")),
        Map.entry("create_approval", new Routine((target, args) ->
        {
            // The id is drawn before the insert so that the routine can return it.
            final BigDecimal id = id(target);
            // p_client_id goes into icon_id, which other queries here join to user_ords_clients.id
            // and to the client's privileges.
            update(target, "insert into ords_metadata.user_ords_approvals (approval_id, user_name, icon_id, status) "
                    + "values (?, ?, ?, ?)", id, args.get("p_editing_user"), args.get("p_client_id"),
                args.get("p_status"));
            return id;
        }, "p_editing_user", "p_status", "p_client_id")),
        Map.entry("create_approval_privilege", new Routine((target, args) ->
        {
            // privilegesValid later checks each row linked here against the privileges its client
            // holds.
            update(target, "insert into ords_metadata.user_ords_approval_privileges (approval_id, privilege_id) "
                    + "values (?, ?)", args.get("p_approval_id"), args.get("p_privilege_id"));
            return null;
        }, "p_editing_user", "p_approval_id", "p_privilege_id")),
        Map.entry("create_pending_approval", new Routine((target, args) ->
        {
            // The sequence value is consumed even if the insert below adds no row.
            final BigDecimal id = id(target);
            // The insert copies the user from the approval and the client's fields through
            // icon_id; the casts give types to parameters in the select list. If the approval is
            // missing, or its icon_id matches no client, no row is inserted, the count is 0 and -1
            // is returned.
            return update(target, "insert into ords_metadata.user_ords_pending_approvals (pending_id, state, "
                    + "pending_created_by, approval_user, client_id, client_name, redirect_uri, response_type, "
                    + "approval_id) select cast(? as decimal(20)), cast(? as varchar(4000)), cast(? as varchar(255)), "
                    + "a.user_name, c.id, c.name, c.redirect_uri, c.response_type, a.approval_id from "
                    + "ords_metadata.user_ords_approvals a, ords_metadata.user_ords_clients c "
                    + "where a.approval_id = ? and c.id = a.icon_id", id, args.get("p_state"),
                args.get("p_editing_user"), args.get("p_approval_id")) == 1 ? id : BigDecimal.ONE.negate();
        }, "p_state", "p_editing_user", "p_approval_id")),
        Map.entry("create_session", new Routine(OracleEmulatorOAuth::createSession, "p_editing_user",
            "p_bearer_token", "p_state", "p_approval_id", "p_refresh_token", "p_token_duration", "p_refresh_duration",
            "p_first_party_token", "p_first_party_duration", "p_auth_code_token", "p_auth_code_duration")),
        Map.entry("delete_session", new Routine((target, args) ->
        {
            // Deleting an unknown id changes nothing, and the routine returns null either way.
            update(target, "delete from ords_metadata.user_ords_sessions where id = ?", args.get("p_session_id"));
            return null;
        }, "p_session_id")),
        Map.entry("revoke_token", new Routine(OracleEmulatorOAuth::revokeToken, "p_client_id", "p_client_secret",
            "p_token", "p_token_type_hint", "p_revoke_policy")),
        Map.entry("approval_by_token", new Routine((target, args) -> token(target, "approval_id",
            args.get("p_token"), args.get("p_token_type")), "p_token", "p_token_type")),
        Map.entry("session_by_token", new Routine((target, args) -> token(target, "id", args.get("p_token"),
            args.get("p_token_type")), "p_token", "p_token_type")),
        Map.entry("session_state", new Routine((target, args) -> first(target,
            "select state from ords_metadata.user_ords_sessions where id = ?", args.get("p_session_id")),
            "p_session_id")),
        Map.entry("update_approval", new Routine((target, args) ->
        {
            // Only the user the pending approval was made for can settle it; for any other user
            // the lookup gives null.
            final Object approval = first(target, PENDING + " and approval_user = ?", args.get("p_pending_id"),
                args.get("p_editing_user"));
            // Returns null when there is no such pending row or no approval row was updated, else
            // the approval id. The status is stored as given.
            return approval == null || update(target, "update ords_metadata.user_ords_approvals set status = ? "
                    + "where approval_id = ?", args.get("p_status"), approval) == 0 ? null : approval;
        }, "p_editing_user", "p_pending_id", "p_status")),
        Map.entry("pending_approval_privs_valid", new Routine((target, args) ->
        {
            // Unlike update_approval, this does not restrict the lookup by user.
            final Object approval = first(target, PENDING, args.get("p_pending_id"));
            return String.valueOf(approval != null && privilegesValid(target, approval));
        }, "p_pending_id")),
        Map.entry("approval_privs_valid", new Routine((target, args) ->
            String.valueOf(privilegesValid(target, args.get("p_approval_id"))), "p_approval_id")));

    /**
     * The class holds only static members and is never instantiated.
     */
    private OracleEmulatorOAuth()
    {
    }

    /** The client's role names (<code>name</code>) if its secret is the one given, else null. */
    private static Object verifyClient(final Connection target, final Map<String, Object> args) throws SQLException
    {
        final Object client = first(target, CLIENT, args.get("p_client_identifier"), args.get("p_client_secret"));
        if (client == null)
        {
            return null;
        }
        // For a verified client, returns an open result set of role names sorted by name. It is
        // empty if the client has no roles, unlike the null returned for a failed check.
        final PreparedStatement roles = target.prepareStatement("select r.name from ords_metadata.user_ords_roles r, "
                + "ords_metadata.user_ords_client_roles cr where cr.client_id = ? and r.id = cr.role_id "
                + "order by r.name");
        roles.setObject(1, client);
        // The statement closes when its result set is closed, so whoever reads the roles must
        // close that result set.
        roles.closeOnCompletion();
        return roles.executeQuery();
    }

    /** A new session of the approval: its principal, and each token given with its expiry, in seconds from now. */
    private static Object createSession(final Connection target, final Map<String, Object> args) throws SQLException
    {
        final BigDecimal id = id(target);
        // The order must match the column list of the insert: id, user, approval, state, then four
        // token and expiry pairs. A null token gets a null expiry, and its duration is then not
        // read.
        final Object[] values = { id, args.get("p_editing_user"), args.get("p_approval_id"), args.get("p_state"),
            args.get("p_bearer_token"), expiry(args.get("p_bearer_token"), args.get("p_token_duration")),
            args.get("p_refresh_token"), expiry(args.get("p_refresh_token"), args.get("p_refresh_duration")),
            args.get("p_first_party_token"),
            expiry(args.get("p_first_party_token"), args.get("p_first_party_duration")),
            args.get("p_auth_code_token"), expiry(args.get("p_auth_code_token"), args.get("p_auth_code_duration")) };
        update(target, "insert into ords_metadata.user_ords_sessions (id, user_name, approval_id, state, "
                + "access_token, access_expires, refresh_token, refresh_expires, first_party_token, "
                + "first_party_expires, auth_code_token, auth_code_expires) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values);
        // The id is what delete_session and session_state later take.
        return id;
    }

    /**
     * Revokes a token of a session the client was approved for: only that token (policy <code>TOKEN</code>), or its
     * whole session. A client whose secret is not the one given is refused.
     *
     * @return 'true' if the token was revoked, 'false' if the client has no such token.
     */
    private static Object revokeToken(final Connection target, final Map<String, Object> args) throws SQLException
    {
        final Object client = first(target, CLIENT, args.get("p_client_id"), args.get("p_client_secret"));
        if (client == null)
        {
            // Unlike verify_client, which returns null, a failed client check here raises an
            // error.
            throw OracleEmulatorException.invalidCredentials();
        }
        // A hint such as "REFRESH_TOKEN" becomes "REFRESH" and "AUTH_CODE_TOKEN" becomes
        // "AUTH_CODE". A null hint becomes the string "null", which is not a known kind, so the
        // result is "false".
        final String kind = String.valueOf(args.get("p_token_type_hint")).replaceFirst("_TOKEN$", "");
        final Object session = token(target, "id", args.get("p_token"), kind);
        // The session's approval must name this same client in icon_id; another client's token is
        // answered "false", exactly as a missing one is.
        if (session == null || !client.equals(first(target, "select a.icon_id from "
                + "ords_metadata.user_ords_approvals a, ords_metadata.user_ords_sessions s "
                + "where s.id = ? and a.approval_id = s.approval_id", session)))
        {
            return String.valueOf(false);
        }
        // token() found a session, so kind is one of TOKENS and the column name is built only from
        // those four values.
        final String column = kind.toLowerCase();
        // Policy SESSION deletes the whole row. Any other policy clears only this kind's token and
        // expiry, and the session's other tokens keep working.
        update(target, "SESSION".equals(args.get("p_revoke_policy"))
                ? "delete from ords_metadata.user_ords_sessions where id = ?"
                : "update ords_metadata.user_ords_sessions set " + column + "_token = null, " + column
                        + "_expires = null where id = ?", session);
        return String.valueOf(true);
    }

    /** The column of the session that holds the unexpired token of the kind, or null. */
    private static Object token(final Connection target, final String column, final Object token, final Object kind)
            throws SQLException
    {
        // Any kind outside the four, such as lowercase "access", gives null without a query.
        if (!TOKENS.contains(kind))
        {
            return null;
        }
        // FIRST_PARTY, for example, becomes the prefix of first_party_token and
        // first_party_expires.
        final String name = kind.toString().toLowerCase();
        // The expiry must be strictly after now, so a token whose expiry equals the current
        // instant is no longer found.
        return first(target, "select " + column + " from ords_metadata.user_ords_sessions where " + name
                + "_token = ? and " + name + "_expires > ?", token, now());
    }

    /** Whether the approval exists and its client still has each privilege approved. */
    private static boolean privilegesValid(final Connection target, final Object approval) throws SQLException
    {
        // The approval must exist, and none of its approved privileges may be missing from its
        // client's privileges. With privileges 1 and 2 approved but the client holding only 1,
        // privilege 2 matches the inner check and the result is false. An approval with no
        // privileges is valid.
        return first(target, "select a.approval_id from ords_metadata.user_ords_approvals a where a.approval_id = ? "
                + "and not exists (select 1 from ords_metadata.user_ords_approval_privileges ap where ap.approval_id = "
                + "a.approval_id and not exists (select 1 from ords_metadata.user_ords_client_privileges cp where "
                + "cp.client_priv_client_id = a.icon_id and cp.priv_id = ap.privilege_id))", approval) != null;
    }

    private static Timestamp expiry(final Object token, final Object seconds)
    {
        // The seconds must be a Number whenever a token is given; 300 seconds gives an expiry five
        // minutes from now.
        return token == null ? null : new Timestamp(System.currentTimeMillis() + ((Number) seconds).longValue() * 1000);
    }

    private static Timestamp now()
    {
        // Expiries are also set from the JVM clock, so both sides of every expiry check use the
        // same clock.
        return new Timestamp(System.currentTimeMillis());
    }

    /** The next number of <code>oauth_ids</code>. */
    private static BigDecimal id(final Connection target) throws SQLException
    {
        // Converting through toString accepts whatever numeric type the sequence value comes back
        // as.
        return new BigDecimal(first(target, "values next value for ords_metadata.oauth_ids").toString());
    }
}
