/*
 * Checks a user name and password by opening a JDBC connection as that user to the URL of the
 * target's container. On success it returns the upper-cased user as a principal in the Database
 * User role, together with a connection factory that reconnects with the same credentials.
 * Credentials come from a CallbackHandler asked for a name and a password in one call. A missing
 * setting, missing credential, unresolved URL or refused connection yields null rather than an
 * exception.
 */
package oracle.dbtools.common.jdbc.auth;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Checks a user's credentials by connecting to the pool's database, in the target's container, as that
 * user. Only done when the pool sets {@code jdbc.auth.enabled=true}. An accepted user is in the role
 * {@value #DATABASE_USER}.
 */
@Provides
public class JDBCAuthenticatedSchemas {
    public static final String DATABASE_USER = "Database User";

    private final Log log;
    private final RoleBasedPrincipals principals;

    @Inject
    public JDBCAuthenticatedSchemas(Log log, RoleBasedPrincipals principals) {
        this.log = log;
        this.principals = principals;
    }

    /**
     * The authenticated user, or null when database authentication is off, no credentials were
     * given, or the database refused them.
     */
    public JDBCAuthenticatedSchema authenticate(DataSourceTarget target, CallbackHandler handler) {
        // parseBoolean is false for null or for anything but "true" in any case, so an unset
        // property turns database authentication off.
        if (!Boolean.parseBoolean(target.conf().get("jdbc.auth.enabled"))) {
            return null;
        }
        final NameCallback name = new NameCallback("username");
        final PasswordCallback password = new PasswordCallback("password", false);
        try {
            // Both callbacks go to the handler in one call; a handler that cannot fill them ends
            // the attempt with null.
            handler.handle(new Callback[] {name, password});
        } catch (IOException | UnsupportedCallbackException e) {
            log.fine(e);
            return null;
        }
        final String user = name.getName();
        final char[] secret = password.getPassword();
        // A handler that leaves either value unset means no credentials were given, and no
        // connection is tried.
        if (user == null || secret == null) {
            return null;
        }
        final String url = DataSourceTargets.url(target.conf(), target.id().container());
        final SchemaConnectionFactory own = new SchemaConnectionFactory() {
            @Override
            public DataSourceIdentifier id() {
                // The schema is the upper-cased user name, so "scott" gives SCOTT, the same name
                // the principal gets.
                return target.id().modify().schema(user.toUpperCase()).build();
            }

            @Override
            public Connection getConnection() throws SQLException {
                return DriverManager.getConnection(url, user, new String(secret));
            }
        };
        // Without a URL there is nothing to connect to; this is checked before the trial
        // connection is opened.
        if (url == null) {
            return null;
        }
        // The trial connection is closed at once; only its success matters, and the factory opens
        // new connections later.
        try (Connection conn = own.getConnection()) {
            return new JDBCAuthenticatedSchema(principals.principal(user.toUpperCase(), DATABASE_USER), own);
        } catch (SQLException e) {
            // The driver's message tells why the database refused the user.
            log.fine("Database authentication failed for " + user + ": " + e.getMessage());
            return null;
        }
    }
}
