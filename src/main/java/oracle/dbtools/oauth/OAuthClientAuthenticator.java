/*
 * Checks an OAuth client's identifier and secret by calling a PL/SQL function through an injected
 * database connection. When the function returns a cursor, the role names it yields become the
 * roles of a client principal, which is returned as a valid result. Otherwise the base class's
 * unknown result is returned. SQL failures surface as an OAuth server error.
 */
package oracle.dbtools.oauth;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;

@Provides
public class OAuthClientAuthenticator extends OAuthClientAuthenticatorBase implements Authenticator {

    /**
     * Supplied through injection under the name "ords"; this class prepares calls on it but never
     * closes it.
     */
    private final Connection conn;

    @Inject
    OAuthClientAuthenticator(@Named("ords") Connection conn, RoleBasedPrincipals principals) {
        super(principals);
        this.conn = conn;
    }

    @Override
    protected AuthenticationResult verify(String clientId, char[] clientSecret) {
        boolean valid = false;

        String plsql = "begin ? := ORDS_METADATA.oauth.verify_client(p_client_identifier => ?, p_client_secret => ?); end;";
        try (
                CallableStatement stmt = conn.prepareCall(plsql)
        ) {
            // the function returns a cursor over the client's role names
            stmt.registerOutParameter(1, OracleTypes.CURSOR);
            stmt.setString(2, clientId);
            stmt.setString(3, new String(clientSecret));

            stmt.execute();

            try (
                ResultSet rs = ((OracleCallableStatement)stmt).getCursor(1)
                ) {

                // A null cursor means the client was not verified; an open cursor with no rows
                // still counts as valid, with zero roles.
                valid = rs!=null;
                if (valid) {
                    List<String> roles = new ArrayList<>();
                    while (rs.next()) {
                        roles.add(rs.getString("name"));
                    }
                    String[] clientRoles = roles.toArray(new String[0]);
                    RoleBasedPrincipal clientPrincipal = clientPrincipal(clientId, clientRoles);
                    return AuthenticationResult.valid(clientPrincipal);
                }
            }
        } catch (SQLException sqlException) {
            // Any SQL failure, including one while reading roles, becomes a server error rather
            // than an unknown result.
            throw OAuthException.serverError(sqlException);
        }

        return unknown();
    }
}
