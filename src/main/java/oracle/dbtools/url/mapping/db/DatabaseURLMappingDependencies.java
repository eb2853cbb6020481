/*
 * Groups the logger, schema targets, JDBC schema authentication, request mappers, connection
 * schema type patterns and schema override into one object that the injection framework builds and
 * other classes can take as a single dependency.
 */
package oracle.dbtools.url.mapping.db;

import javax.inject.Inject;

import oracle.dbtools.common.config.db.SchemaOverride;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;

@Provides
public class DatabaseURLMappingDependencies {
	public Log log;
	public SchemaTargets schemas;
	public JDBCAuthenticatedSchemas authenticatedSchemas;
	public RequestMappers requestMappers;
	public ConnectionSchemaTypePatterns connectionPatterns;
	public SchemaOverride schemaOverride;
	
	/**
	 * Copies each argument straight into its public, mutable field without null checks, so a
	 * missing binding only shows up where that field is later used.
	 */
	@Inject
	public DatabaseURLMappingDependencies(Log log, SchemaTargets schemas, JDBCAuthenticatedSchemas authenticatedSchemas, RequestMappers requestMappers, ConnectionSchemaTypePatterns connectionPatterns, SchemaOverride schemaOverride) {
		this.log = log;
		this.schemas = schemas;
		this.authenticatedSchemas = authenticatedSchemas;
		this.requestMappers = requestMappers;
		this.connectionPatterns = connectionPatterns;
		this.schemaOverride = schemaOverride;
	}
}
