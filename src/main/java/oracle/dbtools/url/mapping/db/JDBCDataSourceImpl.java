/*
 * Adapts a pool-backed data source target to the plugin JDBCDataSource interface by handing out
 * per-schema connections, listing schema names from the ORDS metadata tables, and checking a
 * username and password against the database. Connections and authentication each derive a new
 * target from the base pool through modify(), setting the schema type to ORDS and the schema to
 * the caller's name. Schema listing instead reads through the base pool as configured. Pool
 * failures become SchemaNotAvailableException, with a reason chosen from the pool error.
 */
package oracle.dbtools.url.mapping.db;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.plugin.api.jdbc.ConnectionNotAvailableReason;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.jdbc.SchemaNotAvailableException;

public class JDBCDataSourceImpl implements JDBCDataSource {
	/**
	 * Base target: connection() and authenticate() derive per-schema targets from it, while
	 * schemas() uses it as is.
	 */
	private final DataSourceTarget pool;
	/**
	 * May be null, in which case authenticate() throws IllegalStateException; connection() and
	 * schemas() never use it.
	 */
	private final JDBCAuthenticatedSchemas authenticatedSchemas;
	/**
	 * A unified query to find a list of enabled schema names from the repository.
	 */
	private static final String ORDS_ENABLED_SCHEMAS_QUERY = "select distinct(workspace_identifier) schema_name from ords_metadata.unified_pool_config where schema_type = 'ORDS' or schema_type = 'BOTH'";
	
	/**
	 * Fallback query to find a list of enabled schema names if the table "unified_pool_config" cannot be queried.
	 */
	private static final String ORDS_ENABLED_SCHEMAS_FAILOVER_QUERY = "select distinct(workspace_identifier) schema_name from ords_metadata.pool_config";
	
	public JDBCDataSourceImpl(DataSourceTarget pool, JDBCAuthenticatedSchemas authenticatedSchemas) {
		this.pool = pool;
		this.authenticatedSchemas = authenticatedSchemas;
	}
	
	@Override
	public Connection connection(String schema) throws SQLException {
		// Builds a target for the requested schema with type ORDS and borrows a connection from
		// it; as with any JDBC connection, the caller owns it and must close it.
		try {
			return pool
				.modify()
				.schemaType(SchemaType.ORDS)
				.schema(schema)
				.build()
				.getConnection();
		} catch (ConnectionPoolException e) {
			// Pool failures reach callers as SQLException, the only checked type the interface
			// method declares.
			throw asSQLException(schema, e);
		}
	}

	/**
	 * Converts a ConnectionPoolException into the appropriate SQLException
	 * (SchemaNotAvailableException) for this particular connection scenario.
	 */
	private SQLException asSQLException(String schema, ConnectionPoolException e)
			throws SchemaNotAvailableException {
		ServiceUnavailableError error = e.error();
		// A missing schema and both proxy refusals all map to NOT_AUTHORIZED_OR_NOT_FOUND, so
		// callers cannot tell an absent schema from a denied proxy.
		if (error.isDoesNotExist()
			|| error == ServiceUnavailableError.PROXY_FORBIDDEN
			|| error == ServiceUnavailableError.PROXY_NOT_AUTHORIZED) {
			return new SchemaNotAvailableException(schema, ConnectionNotAvailableReason.NOT_AUTHORIZED_OR_NOT_FOUND, e);
		}
		// Tested only after the not-found cases: errors that may come from stale metadata report a
		// server rejection, and every other error falls through to a client-side connection
		// failure.
		if (error.mayHaveStaleMetadata()) {
			return new SchemaNotAvailableException(schema, ConnectionNotAvailableReason.SERVER_REJECTED_CONNECTION, e);
		}
		return new SchemaNotAvailableException(schema, ConnectionNotAvailableReason.CLIENT_COULD_NOT_ESTABLISH_CONNECTION, e);
	}
	
	@Override
	public Iterable<String> schemas() throws SQLException {
		// LinkedHashSet keeps rows in arrival order and drops repeats, so if the first query fails
		// partway through reading, names it already added stay and the fallback's copies of them
		// are not added twice.
		Set<String> schemas = new LinkedHashSet<>();
		try (
			Connection conn = pool.getConnection();
			) {
			try (PreparedStatement stmt = conn.prepareStatement(ORDS_ENABLED_SCHEMAS_QUERY)) {
				try (ResultSet rs = stmt.executeQuery()){
					while(rs.next()) {
						String schemaName = rs.getString(1);
						schemas.add(schemaName);
					}
				}
			} catch (SQLException sqlException) { 
				// if the unified query fails,
				// fall back on querying ords_metadata.pool_config for distinct schema names
				try (PreparedStatement stmt = conn.prepareStatement(ORDS_ENABLED_SCHEMAS_FAILOVER_QUERY)) {
					try (ResultSet rs = stmt.executeQuery()){
						while(rs.next()) {
							String schemaName = rs.getString(1);
							schemas.add(schemaName);
						}
					}
				}
			}
		}		
		return schemas;
	}
	
	@Override
	public boolean authenticate(String username, char[] password) {
		// Fails fast when the constructor was given no authenticator.
		if (authenticatedSchemas == null) {
			throw new IllegalStateException();
		}
		// Answers the authenticator's JAAS name and password callbacks with the given credentials,
		// passing the caller's char array itself; other callback types are ignored rather than
		// rejected with UnsupportedCallbackException.
		CallbackHandler handler = new CallbackHandler() {
			@Override
			public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
				for(Callback callback : callbacks) {
					if (callback instanceof NameCallback) {
						NameCallback nameCallback = (NameCallback)callback;
						nameCallback.setName(username);
					}
					if (callback instanceof PasswordCallback) {
						PasswordCallback passwordCallback = (PasswordCallback)callback;
						passwordCallback.setPassword(password);
					}
				}
			}
		};
		// The username doubles as the schema name, so the check runs against the ORDS target for
		// that schema.
		DataSourceTarget schemaPool = pool.modify()
				.schema(username)
				.schemaType(SchemaType.ORDS)
				.build();
		// Any non-null result from the authenticator counts as success, and null counts as
		// rejection.
		return authenticatedSchemas.authenticate(schemaPool, handler) != null;
	}

	@Override
	public String toString() {
		return "JDBCDataSourceImpl [pool=" + pool + "]";
	}
	
	
}
