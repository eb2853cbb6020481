/*
 * Resolves an incoming servlet request against a database-backed URL mapping and then supplies the
 * services that downstream servlet components acquire. A pool-only mapping can be narrowed to a
 * pluggable database pool, to a schema found by alias, or to a PL/SQL gateway mapping. Every
 * narrowing builds a new mapping through the subclass's modify() builder rather than changing this
 * one, so mapper, target and schema stay fixed for a mapping's lifetime. The PL/SQL gateway proxy
 * user is read from the database at most once per mapping by a lazy loader, and both the
 * gateway-enabled test and the proxy target setup rely on it. addServices works from the already
 * resolved schema and target, and it closes its pool injector if a runtime failure escapes while
 * services are being injected.
 */
package oracle.dbtools.url.mapping.db;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainConstraint;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchema;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.MaybeInjectable;
import oracle.dbtools.common.pools.NamedConnections;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaIdentifier;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.util.AtomicLoader;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.RequestPathSegments;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationSettings;
import oracle.dbtools.http.auth.HttpBasicAuthentication;
import oracle.dbtools.http.auth.HttpBasicChallengeConstraint;
import oracle.dbtools.http.auth.IdentityDomains;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.NotAuthorizedOrNotFoundException;
import oracle.dbtools.http.errors.PlainUnauthorizedException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.http.plsql.PLSQLRequests;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.TargetNotAvailableException;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingBase;
import oracle.dbtools.url.mapping.URLMappingMessages;
import oracle.dbtools.url.mapping.db.targets.ApexWorkspaceId;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * Base implementation of {@link DatabaseURLMapping}. This implementation
 * supports the resolution of resource paths back to a database schema or
 * workspace target. Implementers can subclass to add more details (like path
 * augmentation or other server-side services).
 */
public abstract class DatabaseURLMappingBase
                                            extends
                                            URLMappingBase
                                            implements
                                            DatabaseURLMapping
{

	/**
	 * Basic implementation of a {@link DatabaseURLMapping.Builder}
	 * implementation. It requires the user supply a specialized
	 * {@link #build() construction} method.
	 */
	public static abstract class BuilderBase
	                                         extends
	                                         URLMappingBase.BuilderBase
	                                         implements
	                                         DatabaseURLMapping.Builder
	{
		/**
		 * Every modify() chain in the enclosing class ends here, so a subclass's build() must
		 * carry over the mapper, the target and the schema set on this builder, or resolved
		 * mappings silently lose them.
		 */
		@Override
		public abstract DatabaseURLMapping build();

		/**
		 * Narrows the return type to this builder so that a chain such as
		 * mapper(...).schema(...).build() compiles without casts.
		 */
		@Override
		public BuilderBase mapper(RequestMapper mapper)
		{
			super.mapper(mapper);
			return this;
		}

		/**
		 * The schema is kept on this builder, not the superclass builder; null is accepted and
		 * yields a mapping with no explicit schema.
		 */
		@Override
		public BuilderBase schema(SchemaTarget schema)
		{
			this.schema = schema;
			return this;
		}

		/**
		 * Read back by subclass build() implementations when they construct the mapping.
		 */
		protected SchemaTarget schema()
		{
			return schema;
		}

		private SchemaTarget schema;
	}

	/**
	 * Load the {@link #plsqlGatewayUser}. This loader queries the PL/SQL
	 * gateway configuration of the database for the user that the runtime
	 * user of the specified pool should proxy to.
	 */
	public static final class PlsqlGatewayProxyUserLoader
	                                                     implements
	                                                     Callable<String>
	{
		/**
		 * The loader only reads the target's id, configuration, log and connections, so the cached
		 * result belongs to whichever target the owning mapping was built with.
		 */
		public PlsqlGatewayProxyUserLoader(DataSourceTarget target)
		{
			this.target = target;
		}

		/**
		 * Results: an empty string when the configuration rules out a lookup, when no connection
		 * is returned, or when the connection type is OTHER; the first column of the first row on
		 * success; an empty string for the known SQL error codes; null for any other SQLException
		 * or ConnectionPoolException. Any other exception propagates to the caller of the loader.
		 */
		@Override
		public String call() throws Exception
		{
			// Stays null unless the query succeeds or a known error code resets it, which is how
			// an unexpected failure is told apart from a simple absence.
			String plsqlgwusr = null;
			Log log = target.log();

			// Checked before a connection is borrowed, so a schema-bound target or a gateway
			// configured as neither proxied nor legacy-enabled never touches the database.
			if (!shouldQueryPLSQLConfiguration())
			{
				// we can find out from the configuration that we aren't going
				// to be able to locate the user
				return "";
			}

			// try looking up the plsql-gw user from the database
			try (Connection conn = target.getConnection())
			{
				// A null resource in try-with-resources is legal, and its close is then skipped.
				if (conn == null)
				{
					// there was nothing worth finding, just return what we know
					return "";
				}

				// Connections of type OTHER skip the repository query entirely, and no error is
				// logged for them.
				if (ConnectionType.OTHER.matches(conn))
				{
					// just return what we know (which is nothing)
					return "";
				}

				// lookup the configuration data that would tell us how to
				// proxy to the plsql-gw user.
				final String qry =
				                 "select plsql_gateway_user from ords_metadata.plsql_gateway_config where runtime_user = sys_context('userenv', 'session_user')";
				// The row is chosen by the session user of the pooled connection, so no bind
				// values are needed and each pool sees only its own runtime user's entry.
				try (PreparedStatement stmt = conn.prepareStatement(qry))
				{
					try (ResultSet rs = stmt.executeQuery())
					{
						// The return value of next() is not tested; when no row exists, the
						// following getString raises a SQLException that the catch handles like
						// any other.
						rs.next();
						// A SQL NULL in the column is returned as null, the same value an unknown
						// error produces.
						plsqlgwusr = rs.getString(1);
					}
				}
			}
			catch (SQLException | ConnectionPoolException e)
			{
				// if the error is something that is understandable, better log
				// it as normal otherwise log for the admin that we couldn't
				// find the PL/SQL Gateway proxy user.
				if (e instanceof SQLException)
				{
					// Only SQLExceptions carry an error code; a ConnectionPoolException always
					// leaves the result null.
					SQLException sqle = (SQLException) e;
					// For example, error 942 (table missing) sets the result to "", while an
					// unlisted code leaves null; in both cases the failure is still logged below.
					if (knownSQLErrors.contains(sqle.getErrorCode()))
					{
						plsqlgwusr = "";
					}
				}

				// The default of "" sends a missing key to the finer-level branch rather than the
				// warning.
				String plsqlGatewayModeFromConf =
				                                target.conf().get("plsql.gateway.mode", "");
				// The admin-visible warning is reserved for the case where proxied mode was
				// requested explicitly, since only then is a missing proxy user a
				// misconfiguration.
				if ("proxied".equals(plsqlGatewayModeFromConf))
				{
					// this should be visible since this means we couldn't
					// execute the query against the ords repository
					log.warning(new PlsqlGatewayConfigurationException(
					                                                   "PL/SQL Gateway mode is set to proxied but ORDS could not read the proxy configuration from the database", e));
				}
				else
				{
					// don't warn the user here, since it means we are
					// most likely connecting via another pool type that is
					// suited for this purpose.
					log.finer(new PlsqlGatewayConfigurationException(
					                                                 "Could not read PL/SQL Gateway proxy configuration from the database. ", e));
				}

			}

			// Either null or "" means no proxy user; callers test the value with NullOrEmpty, so
			// both are treated the same.
			return plsqlgwusr;
		}

		/**
		 * Determine if we should attempt to find the
		 * {@code plsql_gateway_config} table in the database. If the schema is
		 * set we expect that we aren't going to find it in the database.
		 * 
		 * @return true if we should query, false otherwise.
		 */
		private final boolean shouldQueryPLSQLConfiguration()
		{
			// The id's schema is used here, not the mapping's SchemaTarget.
			if (target.id().schema() != null)
			{
				// we expect that there isn't going to be anything in the table
				// if the schema is set
				return false;
			}

			// we may want to proxy if proxied is enabled or if we have the
			// legacy plsql gateway enabled flag set.
			String plsqlGatewayModeFromConf =
			                                target.conf().get("plsql.gateway.mode", "");
			// The legacy flag defaults to "false", so it only counts when set explicitly.
			boolean isLegacyGwEnabled =
			                          PrimitiveTypes.valueOf(target.conf().get("plsql.gateway.enabled",
			                                                                   "false"),
			                                                 Boolean.class);
			// Example: mode "direct" with the legacy flag unset gives false and no query; mode
			// unset with plsql.gateway.enabled "true" gives true and the query runs.
			return "proxied".equals(plsqlGatewayModeFromConf)
			       || isLegacyGwEnabled;
		}

		/**
		 * The target to load the proxying credentials.
		 */
		private final DataSourceTarget target;

		/**
		 * A list of SQL errors that are known in the system.
		 */
		private final static List<Integer> knownSQLErrors =
		                                                  /*
		                                                   * ORA-02003: invalid
		                                                   * USERENV parameter:
		                                                   * Occurs when the
		                                                   * sys_context refers
		                                                   * to a missing
		                                                   * parameter
		                                                   */
		                                                  Arrays.asList(2003,

		                                                                /*
		                                                                 * ORA-00942:
		                                                                 * table
		                                                                 * or
		                                                                 * view
		                                                                 * does
		                                                                 * not
		                                                                 * exist
		                                                                 */
		                                                                942,

		                                                                /*
		                                                                 * ORA-17289:
		                                                                 * result
		                                                                 * after
		                                                                 * the
		                                                                 * last
		                                                                 * row:
		                                                                 * may
		                                                                 * occur
		                                                                 * if
		                                                                 * the
		                                                                 * user
		                                                                 * wasn't
		                                                                 * found
		                                                                 * in
		                                                                 * the
		                                                                 * configuration
		                                                                 * table
		                                                                 */
		                                                                17289,

		                                                                /*
		                                                                 * ORA-01031:
		                                                                 * insufficient
		                                                                 * privileges
		                                                                 */
		                                                                1031);

	}

	/**
	 * Unchecked exception to encompass the inability to read the PLSQL
	 * Gateway proxying configuration.
	 */
	public static final class PlsqlGatewayConfigurationException
	                                                            extends
	                                                            RuntimeException
	{
		/**
		 * The cause is kept so that the logged wrapper still shows the underlying SQL or pool
		 * error.
		 */
		protected PlsqlGatewayConfigurationException(String message,
		                                             Throwable cause)
		{
			super(message, cause);
		}

		private static final long serialVersionUID = 3713384776954238510L;
	}

	/**
	 * Construct a new {@link URLMapping} based on the supplied services and
	 * initial target pool.
	 * 
	 * @param deps
	 *                   the services this mapping depends on.
	 * @param mapper
	 *                   the mapper to derive relative paths.
	 * @param target
	 *                   the target to resolve workspaces.
	 * @param schema
	 *                   the explicit schema, or {@code null} if there is none.
	 */
	protected DatabaseURLMappingBase(DatabaseURLMappingDependencies deps,
	                                 RequestMapper mapper,
	                                 DataSourceTarget target,
	                                 SchemaTarget schema)
	{
		// The mapper is held by the superclass and read back through mapper().
		super(mapper);
		this.deps = deps;
		this.target = target;
		this.schema = schema;
		// Each construction, including every modify().build(), creates a fresh loader over that
		// mapping's own target, so a narrowed mapping performs its own lookup rather than reusing
		// this one's cached user.
		this.plsqlGatewayUser =
		                      // the proxy user is loaded lazily on first use
		                      new AtomicLoader<String>(new PlsqlGatewayProxyUserLoader(target));

	}

	/**
	 * Tries two interpretations of the prefix in order: first as a pool alias through the target's
	 * resolve, then as a schema alias. Returns null when prefix is null, when neither matches, or
	 * when the schema lookup reports "does not exist". Example: prefix "hr" that names no pool but
	 * is a schema alias gives a mapping whose mapper base path gains "hr" and whose schema is the
	 * looked-up target merged with this mapping's identity domain.
	 */
	@Override
	public DatabaseURLMapping child(String prefix)
	{
		// A null prefix skips both lookups and falls through to the final null.
		if (prefix != null)
		{
			// The mapper is captured once so both branches derive from this mapping's current base
			// path.
			RequestMapper mapper = mapper();

			// try finding a pool that matches the specified path.
			DataSourceTarget.ResolvedTarget resolved = target.resolve(prefix);
			// The pool match takes precedence; once it matches, the schema alias lookup is never
			// attempted for the same prefix.
			if (resolved != null)
			{
				// the resolved result includes a new pool and a modified base
				// path. Be aware that we have a match at this point and use if
				// for all the lower level mappers
				DataSourceTarget pdbPool = resolved.target();

				// compose this mapper with the updated base path
				RequestMapper pdbMapper = mapper.modify().basePath(resolved.basePath()).build();

				// the PDB mapping includes cascading settings that are also
				// relevant to the schema. In a sense here we are aiming to
				// re-contruct this object's child and thus we simply use the
				// modify formulation.
				// The returned mapping still has whatever schema this mapping had.
				return this.modify().mapper(pdbMapper).target(pdbPool).build();
			}

			// we may be providing servlet based services below, fail softy
			if (target.isValid() && target.supportsSchemaResolution())
			{
				// Read from deps, which is transient, so this path needs a mapping whose
				// dependencies are present.
				Log log = deps.log;
				SchemaTargets schemas = deps.schemas;
				String schemaAlias = prefix;
				try
				{
					// locate the schemas for the specified schemaAlias. We
					// could get back an error from the supplied connection
					// pool, so prepare ourselves for all sorts of failures
					// @formatter:off
                        if (schemaAlias == null)
                        {
                            return null;
                        }
                        
                        // Can throw ConnectionPoolException, which the catch below splits into a
                        // null result or an unavailable-target error.
                        SchemaTarget schema = schemas.schemaTarget(target(), schemaAlias);
                        
                        if (schema == null)
                        {
                            return null;
                        }

                        /*
                         * compose this mapping with a mapper to include this schema name.
                         * This modifies the service path and thus we need to ensure that
                         * when there are changes in the mapping to reflect that. 
                         */
                        RequestMapper schemaMapper = mapper.modify().basePath(schemaAlias).build();
                        // The identity domain from this mapping's current schema is carried onto
                        // the database-derived schema.
                        SchemaTarget merged = merge(schema(), schema);
                        return modify().mapper(schemaMapper).schema(merged).build();
				}
				catch (ConnectionPoolException e)
				{
					// extract the error and handle things appropriately
					ServiceUnavailableError error = e.error();
					// Missing objects become an ordinary no-match; any other pool error is wrapped
					// so callers can report the target as unavailable.
					if (error.isDoesNotExist())
					{
						// log the exception and convert to a null response
						log.finest(e);

						return null;
					}

					throw new TargetNotAvailableException(e);
					// @formatter:on
				}
			}
		}

		// Reached for a null prefix, or when the target cannot resolve schemas.
		return null;
	}

	/**
	 * deps and the cached proxy-user loader are left out of the comparison, so two mappings that
	 * differ only in whether the proxy user has been loaded compare equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}

		// The superclass check runs first, so mapper-level differences decide before schema and
		// target are compared.
		if (!super.equals(obj))
		{
			return false;
		}

		if (!(obj instanceof DatabaseURLMappingBase))
		{
			return false;
		}
		DatabaseURLMappingBase other = (DatabaseURLMappingBase) obj;
		// Either field may be null; Objects.equals treats two nulls as equal.
		return Objects.equals(schema, other.schema) && Objects.equals(target, other.target);
	}

	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, which keeps equal mappings in the same hash bucket.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hash(schema, target);
		return result;
	}

	@Override
	public abstract DatabaseURLMappingBase.BuilderBase modify();

	/**
	 * Only the PL/SQL gateway rewrite is applied here, with none of the pool or schema narrowing
	 * done by resolve; the result can be null for a legacy pool-only mapping whose request is
	 * neither PL/SQL-like nor a named-connection pattern.
	 */
	@Override
	public DatabaseURLMapping normalize(ServletRequest request)
	{
		return resolvePLSQLGatewayCall(this, request);
	}

	/**
	 * For example, a schema mapping of type APEX comes back as the same schema with type UNKNOWN,
	 * so a later resolve takes the unknown-type branch and looks the type up again. Mappings
	 * without a schema defer to the superclass.
	 */
	@Override
	public URLMapping refresh()
	{
		/*
		 * if we have a schema mapping reset its type to unknown (and drop the
		 * resolved details) so that the schema type is resolved again. This is
		 * a big hammer approach for this situation.
		 */
		SchemaTarget schema = schema();
		if (schema != null)
		{
			// The workspace identifier, base path and crypto keys were derived from the old type,
			// so they are cleared along with it.
			SchemaTarget unknown =
			                     // @formatter:off
                                 schema.modify()
                                       .schemaType(SchemaType.UNKNOWN)
                                       .apexWorkspaceIdentifier(null)
                                       .basePath(null)
                                       .cryptoKeys(null)
                                       .build();
                                 
                                return
                                modify().schema(unknown)
                                        .build();
                                // @formatter:on
		}
		else
		{
			// Without a schema, nothing type-specific needs resetting.
			return super.refresh();
		}
	}

	/**
	 * Three cases are tried. A pool-only mapping tries a pluggable database first and then a
	 * schema alias. An unknown schema type is looked up in the database. A known type inside a
	 * container is re-scanned for a schema alias. Every outcome then goes through the PL/SQL
	 * gateway rewrite, so the result may be this mapping, a narrower mapping, or null.
	 */
	@Override
	public URLMapping resolve(ServletRequest request) throws TargetNotAvailableException
	{

		// deps is transient, so this method needs a mapping whose dependencies are present.
		Log log = deps.log;
		DatabaseURLMapping chosen = this;

		/*
		 * here we should also consider that this mapping could be a PDB based
		 * mapping that requires additional information extracted from the
		 * incoming requests to determine the exact pool to use (or even if it
		 * exists).
		 */
		RequestMapper mapper = mapper();
		// A mapping is pool-only when its id carries no schema name, whatever its SchemaTarget
		// holds.
		if (isPoolOnlyMapping(this))
		{
			/*
			 * we are missing important information to select a target schema so
			 * let look to augment the pool with more information.
			 */
			DatabaseURLMapping pdbMapping = checkPDBMapping(mapper, target, request);

			if (pdbMapping == null)
			{
				/* @formatter:off 
				 * 
				 * The pathway here is a bit complicated and technically
				 * ambiguous. We have to determine if we should map a schema
				 * associated with the pool and thus choose one at this
				 * juncture. This could mean three things at this point:
				 * 1) a request that maps exactly to the PDB manager (PDB-1). 
				 *    the request was in the style /ords/pdb1/... where pdb1 
				 *    denotes a PDB alias that should map to this mapping.
				 * 2) an existing pool (e.g. legacy APEX) that maps to a potentially
				 *    erroneous schema (because it was introduced by the pool and 
					  not the deployment manager as in /ords/hr/...) 
				 * 3) an entirely new ORDS ORDS_PUBLIC_USER user that maps to 
				 *    the incoming request which has the worst effects, replaces
				 *    the ORDS_PUBLIC_USER with an incoming pool user 
				 * 
				 * @formatter:on
				 */
				ServletRequest modified = modified(mapper, request);
				// The segment is taken after the mapper strips its base path; for example, with
				// base path /ords the request /ords/hr/emp/ gives "hr".
				String schemaAlias = firstPathSegment(modified);

				/*
				 * try to resolve a schema from the first path segment. If none
				 * was matched, this mapping is kept to service the request.
				 */
				DatabaseURLMapping schemaMapping = checkSchemaMapping(mapper, request, target, schemaAlias);
				// With no match, chosen stays this mapping and only the PL/SQL rewrite can still
				// change it.
				if (schemaMapping != null)
				{
					// we were able to find a schema that maps. use this
					// instead
					chosen = schemaMapping;
				}
			}
			else
			{
				// we got the PDB first
				log.finest("mapped as PDB mapping");
				// The PDB mapping may already include a schema when one of its aliases matched the
				// next path segment.
				chosen = pdbMapping;
			}

		}
		else if (SchemaType.UNKNOWN == schemaType())
		{
			/*
			 * the schema type is not known yet. This is where we want to
			 * attempt to choose the right target.
			 */
			DataSourceIdentifier id = id();
			// Without a container there is no pool-level alias scan, only a direct type lookup.
			if (id.container() == null)
			{
				/*
				 * with a null container we only attempt to resolve the schema
				 * type.
				 */
				chosen = resolveSchemaType(this);
			}
			else
			{
				/*
				 * lets try to drive the mapping to see if there is something
				 * that matches, but use a pure target to resolve the mapping
				 * and related information pool resolved mapping.
				 */
				ServletRequest modified = modified(mapper, request);
				// Dropping the schema makes the alias lookup run against the pool rather than the
				// currently bound schema.
				DataSourceTarget poolOnly = target.modify().schema(null).build();
				String schemaAlias = firstPathSegment(modified);
				// The first path segment is treated as an alias even though this mapping already
				// has a schema name.
				DatabaseURLMapping schemaMapping = checkSchemaMapping(mapper, request, poolOnly, schemaAlias);

				if (schemaMapping == null)
				{
					/*
					 * try to refine it using the schema info, we might be able
					 * to find a schema.
					 */
					chosen = resolveSchemaType(this);
				}
				else
				{
					chosen = schemaMapping;
				}
			}
		}
		else if (id().container() != null)
		{
			/*
			 * we know we have a schema type but try another scan to see if the
			 * container has more schemas to refine the mapping with, using a
			 * pool only target and the first path segment of the request.
			 */
			ServletRequest modified = modified(mapper, request);
			// Same pool-only scan as the unknown-type branch, but a miss keeps the current mapping
			// rather than looking up its type.
			DataSourceTarget poolOnly = target.modify().schema(null).build();
			String schemaAlias = firstPathSegment(modified);
			DatabaseURLMapping schemaMapping = checkSchemaMapping(mapper, request, poolOnly, schemaAlias);
			if (schemaMapping != null)
			{
				chosen = schemaMapping;
			}
		}

		/*
		 * we should consider that the request mapping we are trying to resolve
		 * could be in the style to acquire the PL/SQL gateway services and not
		 * an ORDS type service.
		 */
		chosen = resolvePLSQLGatewayCall(chosen, request);

		// handle the update mapping an report the resolution
		if (chosen != this)
		{
			log.finest("Resolved partial url mapping: " + this + " to: " + chosen);
		}

		return chosen;
	}

	/**
	 * Acts only when a schema name is present and its type is UNKNOWN; the result can then be null
	 * if the lookup finds no definite type.
	 */
	@Override
	public DatabaseURLMapping resolveSchemaType()
	{
		DataSourceIdentifier id = id();
		if (id.schema() != null && id.schemaType() == SchemaType.UNKNOWN)
		{
			// attempt to resolve schema type in the local mapping
			return resolveSchemaType(this);
		}

		return this;
	}

	/**
	 * Add the services needed by the components found along the servlet
	 * pathway: connections, configuration settings, crypto keys, workspace
	 * identifiers, the authentication realm, the identity domain and the
	 * mapping target identifier.
	 * 
	 * @param request
	 *                    the request which is being injected, typically the
	 *                    result of a {@link #modify(ServletRequest)} call.
	 * @param services
	 *                    the builder we are adding the services to.
	 */
	@Override
	protected void addServices(ServletRequest request,
	                           Services.Builder services)
	{
		// Order matters: the pool is chosen first, then authentication, connection injection,
		// configuration, crypto keys, workspace id, realm, identity domain and target id are added
		// to the same builder.
		Log log = deps.log;
		// These patterns map request paths to named connection types such as administrator
		// connections.
		ConnectionSchemaTypePatterns connectionPatterns = deps.connectionPatterns;


		// May be null; it is only read when the schema type requires crypto keys, and indirectly
		// when the type has a tenant identifier.
		SchemaTarget schema = schema();
		// Falls back to the pool type when the mapping has no schema type.
		MaybeInjectable injectable = injectable();

		/*
		 * APEX static resources are fetched through the PL/SQL gateway user,
		 * so the pool to use may differ from the target.
		 */
		DataSourceTarget pool = resolveAPEXStaticResourcesPool(request);


		// build the injector using the resolved pool (which can be a partial) we expect
		// it to afford own configuration data. 
		PoolInjector poolInjector = new PoolInjector(log, pool, services);
		// Everything injected inside this block fails with unchecked exceptions only, including
		// ForbiddenException from checkCorrectConnectionType, so the single catch is enough to
		// release the injector on any failure.
		try
		{

			// determine if the request is carrying a "schema" with it.
			JDBCAuthenticatedSchema authenticatedSchema = authenticatedSchema(request, pool);
			if (authenticatedSchema != null)
			{
				// Set only when found, so a request without credentials leaves any inherited value
				// untouched.
				services.set(JDBCAuthenticatedSchema.class, authenticatedSchema);
			}

			// Remembered because named connection patterns are considered only when the injectable
			// type does not inject a connection itself.
			boolean injectsConnection = injectable.injectsConnection();
			if (injectsConnection)
			{
				// the injectable type knows enough to pick a proper connection from the
				// injector
				poolInjector.inject(ConnectionSchemaType.DEFAULT,
				                    injectable.injectionConstraints());
			}

			// services should (might) get a DEFAULT connection that would pick a PLSQL
			// proxying user configuration
			if (matchesPLSQLRequest(request))
			{
				// the default connection should point to a PLSQL gateway user which could be
				// one of the following
				//
				// 1) an authenticated schema, through which we proxy to the plsql
				//    gateway user
				// 2) no schema but the plsql gateway *is* enabled, use the
				//    plsql gateway proxy settings of the target
				// 3) a schema whose type has a plsql gateway, which is injected
				//    straightway

				injectPLSQLGatewayConnection(services, authenticatedSchema, poolInjector);
			}

			// PL/SQL gateway injection above runs either way; this block adds administrator
			// connections only for patterned requests.
			if (!injectsConnection)
			{
				/*
				 * if we have no injecting type we could have a named connection pattern, in which
				 * case we need to inject a specific connection, in this case we inject into the corresponding
				 * named connection.
				 */
				ConnectionSchemaType connectionType = connectionPatterns.connectionSchemaType(mapper().modified(request));
				// A null or DEFAULT type means the path needs no named connection.
				if (connectionType != null && ConnectionSchemaType.DEFAULT != connectionType)
				{
					switch (connectionType)
					{
					// The administrator flavour follows the database actually reached, so the same
					// URL pattern serves both container and pluggable databases.
					case TARGET_BASED_ADMINISTRATOR:

						/*
						 * when connecting using a target based administrator we choose the
						 * administrator type based on whether the target is a container database.
						 */
						try
						{
							// Asks the mapping's target, not the resolved pool, whether it is a
							// container database.
							if (target.connectionDescriptor().isCDB())
							{

								poolInjector.inject(ConnectionSchemaType.CDB_ADMINISTRATOR,
								                    NamedConnections.NAMED_CDB_ADMIN_CONSTRAINT);
							}
							else
							{
								poolInjector.inject(ConnectionSchemaType.ADMINISTRATOR,
								                    NamedConnections.NAMED_ADMIN_CONSTRAINT);
							}
						}
						catch (SQLException e)
						{
							// the database type could not be determined, no administrator
							// connection is injected
							log.fine("SQLException thrown while attempting to determine if the URL maps to a CBD for TARGET_BASED_ADMINISTRATOR connection. "
							         + e.getMessage());
						}

						break;
					// The check throws ForbiddenException before anything is injected when the
					// target is not a container database.
					case CDB_ADMINISTRATOR:
						// if the supplied URL maps to something that is a CDB we allow the CDB connection
						checkCorrectConnectionType(true);
						poolInjector.inject(ConnectionSchemaType.CDB_ADMINISTRATOR,
						                    NamedConnections.NAMED_CDB_ADMIN_CONSTRAINT);
						break;
					// Any other non-DEFAULT type, ADMINISTRATOR included, gets the plain
					// administrator connection after verifying that the target is not a container
					// database.
					default:
						// if the supplied URL maps to something that is not a CDB we allow the connection
						checkCorrectConnectionType(false);
						poolInjector.inject(ConnectionSchemaType.ADMINISTRATOR,
						                    NamedConnections.NAMED_ADMIN_CONSTRAINT);
						break;
					}
				}
			}


			// use the current scope and derive settings that are overridden by the
			// pool configuration and, if present, the schema override configuration.
			Configuration conf = pool.conf();
			// A null configuration fails here with a NullPointerException, which the catch below
			// treats like any other runtime failure.
			Objects.requireNonNull(conf);

			// Settings already present on the request form the base that the pool and schema
			// settings override.
			Services existing = ServletRequests.getInstance().services(request);						
			ConfigurationSettings existingSettings = existing.acquire(ConfigurationSettings.class);
			
			// The schema override is optional; without it only the pool configuration is layered.
			Configuration schemaOverrideConf = deps.schemaOverride != null ? deps.schemaOverride.conf(target) : null;
			// Later layers win: a key in the schema override beats the pool configuration, which
			// beats the inherited settings.
			ConfigurationSettings settings = schemaOverrideConf == null ?
					existingSettings.override(conf) :
					existingSettings.override(conf).override(schemaOverrideConf);				
			
			/*
			 * services that should find and map against the full configuration at this
			 * level.
			 */
			settings.inject(services);

			/*
			 * either use the crypto keys of the schema or ignore them if the
			 * schema type does not require them.
			 */
			SchemaType type = schemaType();
			// A null type, meaning no schema, explicitly ignores crypto keys rather than leaving
			// them unresolved.
			if (type != null && type.requiresCryptoKeys())
			{
				// The keys come from the schema target, so a schema type that needs them relies on
				// that target holding them.
				services.set(CryptoKeys.class, schema.cryptoKeys());
			}
			else
			{
				services.ignore(CryptoKeys.class);
			}

			// The workspace identifier is read from the schema target, so this also relies on a
			// non-null schema.
			if (type != null && type.hasTenantIdentifier())
			{
				// should be locate a workspace identifier service
				injectApexWorkspaceDependencies(services);
			}


			/*
			 * inject authentication realm
			 */
			String authenticationRealm = authenticationRealm(target.id(), conf);
			// The realm is computed from the pool configuration alone, not from the merged
			// settings that include the schema override.
			injectPLSQLAuthenticationChallenge(services, authenticationRealm);

			/*
			 * inject the identity domain constraint
			 */
			injectIdentityDomainConstraint(services);

			/*
			 * inject the id
			 */
			injectURLMappingTargetIdentifer(services);

		}
		catch (RuntimeException e)
		{
			// since there is a failure we ensure that the injector is closed
			// otherwise we relinquish responsibility to a parent.
			poolInjector.close();

			// propagte any failure
			throw e;
		}
	}

	/**
	 * Locate any authenticated (JDBC) schema that was discovered based on the
	 * supplied request.
	 * <p>
	 * This implementation pulls the basic authentication header (if present)
	 * and maps the user to the JDBC authenticated schema. This implementation
	 * checks to see if the {@link InstanceLocator} (which is set on the
	 * request) already resolves to a {@link JDBCAuthenticatedSchema} that can
	 * be re-used.
	 * 
	 * 
	 * @param request
	 *                    the request to inspect.
	 * @param target
	 *                    the target to search for custom authenticators.
	 * 
	 * @return a {@link JDBCAuthenticatedSchema} if the mapper resolved a
	 *         connection based on authenticated services, {@code null}
	 *         otherwise.
	 */
	protected JDBCAuthenticatedSchema authenticatedSchema(ServletRequest request,
	                                                      DataSourceTarget target)
	{
		// Used both when the request is modified and when services are added, so the
		// instance-locator lookup lets the second call reuse the first result.
		JDBCAuthenticatedSchemas authenticatedSchemas = deps.authenticatedSchemas;

		// @formatter:off
		HttpServletRequest req = 
		(HttpServletRequest)request;
		
		// Any container-set principal disables JDBC authentication here, and the method returns
		// null.
		if (req.getUserPrincipal() == null)
		{
			// look for existing instances of JDBC schema and if we have them reuse them.
			InstanceLocator services =           (InstanceLocator) request.getAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE);
			// The locator is stored on the request by earlier processing; when it is absent,
			// authentication goes straight to the basic credentials.
			if (services != null)
			{
				// Only the first registered schema is considered.
				JDBCAuthenticatedSchema existing = 
				Iterables.first(services.select(JDBCAuthenticatedSchema.class));
				// Reusing avoids a second authentication round trip against the database for the
				// same request.
				if (existing != null)
				{
					// already have one, exit out with success
					return existing;
				}
			}
			
			// if the servlet principal didn't get set then just attempt to authenticate
			// using the BASIC authentication scheme against the supplied target.
			CallbackHandler handler = new HttpBasicAuthentication(req);
			// Whatever the authenticator returns is passed back unchanged, including null.
			return authenticatedSchemas.authenticate(target, handler);
		}
		// @formatter:on

		return null;
	}

	/**
	 * Determine the authentication realm from the configuration. If no realm
	 * is configured, the PL/SQL gateway is enabled and database authentication
	 * is enabled we default to using the product name.
	 * 
	 * @param id
	 *                  the ds id for which we are authenticating.
	 * @param conf
	 *                  the configuration to search for the realm.
	 * 
	 * @return a string that denotes the authenticated realm if any.
	 */
	protected String authenticationRealm(DataSourceIdentifier id,
	                                     Configuration conf)
	{
		// Evaluated even when an explicit realm is configured, though it is only used when the
		// realm is missing.
		boolean dbAuthEnabled = databaseAuthenticationEnabled(conf);
		String authenticationRealm = conf.get("security.basic.realm");
		// Example: no security.basic.realm, gateway mode "direct" and jdbc.auth.enabled "true"
		// gives the product name; with jdbc.auth.enabled "false" the result is null and no realm
		// is injected. The gateway test runs before the cheap flag and can trigger the proxy-user
		// query in proxied mode.
		if (authenticationRealm == null && isPLSQLGatewayEnabled() && dbAuthEnabled)
		{
			return Version.INSTANCE.getProductName();
		}

		// An explicit realm is returned even when the gateway is disabled.
		return authenticationRealm;
	}

	/**
	 * Get the identityDomain associated to the mapping.
	 * 
	 * @return identityDomain
	 */
	protected IdentityDomain identityDomain()
	{
		// A mapping without a schema gets the "none" domain instead of null, so callers can always
		// call hasIdentityDomain.
		if (schema() == null)
		{
			return IdentityDomain.none();
		}
		return schema().identityDomain();
	}

	/**
	 * Inject the identity domain and, if it is set, an
	 * {@link AuthorizationConstraint} to the builder that will allow checks on
	 * if a user is allowed to use this identity domain.
	 * 
	 * @param builder
	 *                    the builder to which we inject the constraint
	 */
	protected void injectIdentityDomainConstraint(Services.Builder builder)
	{
		// Always set, so a "none" domain replaces any inherited one.
		IdentityDomain identityDomain = identityDomain();
		builder.set(IdentityDomain.class, identityDomain);
		// The constraint is added, not set, so it joins any other authorization constraints
		// already registered.
		if (identityDomain.hasIdentityDomain())
		{
			IdentityDomainConstraint constraint = new IdentityDomainConstraint(identityDomain);
			builder.add(AuthorizationConstraint.class, constraint);
		}
	}

	/**
	 * Add a {@code security.basic.realm} as a {@link TypeQualifier qualified}
	 * {@link String} to the builder services. The {@code security.basic.realm
	 * } service identifies the "realm" to use when delivering a challenge
	 * response to an authentication issue. In certain cases (when using
	 * database authentication under a PLSQL Gateway style mapping) the realm
	 * name defaults to the product name. If the supplied
	 * {@code authenticationRealm} parameter is {@code null} it will not be
	 * added (or changed) in the services hierarchy.
	 * 
	 * @param builder
	 *                                the builder to use for the injection
	 * @param authenticationRealm
	 *                                the realm name to use while injecting. The
	 *                                realm can be {@code null} to indicate an
	 *                                undefined realm.
	 */
	protected void injectPLSQLAuthenticationChallenge(Services.Builder builder,
	                                                  String authenticationRealm)
	{
		// A null realm leaves any inherited realm in place.
		if (authenticationRealm != null)
		{
			// The name qualifier lets consumers ask for this particular String among other
			// qualified Strings.
			TypeQualifier<String> constraint =
			                                 TypeQualifier.named(String.class,
			                                                     "security.basic.realm");
			builder.set(constraint, authenticationRealm);
		}
	}

	/**
	 * Determine if the PL/SQL gateway is enabled for this mapping. This
	 * property includes the {@code plsql.gateway.mode} setting and, in proxied
	 * mode, the availability of a proxy user.
	 * 
	 * @return true if a PL/SQL gateway like request should be handled, false
	 *         otherwise.
	 */
	protected boolean isPLSQLGatewayEnabled()
	{
		// A PLSQL pool type short-circuits every configuration check.
		if (target.id().poolType() == PoolType.PLSQL)
		{
			// plsql pools always have the gateway enabled.
			return true;
		}

		// The default "" matches none of the named modes and so falls through to the legacy flag.
		String plsqlgwModeFromConf =
		                           PrimitiveTypes.valueOf(target.conf().get("plsql.gateway.mode",
		                                                                    ""),
		                                                  String.class);


		// Example: mode "proxied" whose loader found no row returns false, because the proxy user
		// is empty, while "direct" returns true without a database call.
		if ("direct".equals(plsqlgwModeFromConf))
		{
			// explicitly set to true
			return true;
		}
		else if ("proxied".equals(plsqlgwModeFromConf))
		{
			// explicitly set to true as long as we can get a plsql gateway
			// proxying user.
			return !NullOrEmpty.nullOrEmpty(getPlsqlGatewayProxyUser());
		}
		else if ("disabled".equals(plsqlgwModeFromConf))
		{
			// explicitly set to false
			return false;
		}
		else
		{
			// look up the legacy enabled field to see if we might still have a legacy
			// configuration set.
			if (PrimitiveTypes.valueOf(target.conf().get("plsql.gateway.enabled",
			                                             "false"),
			                           Boolean.class))
			{
				// Reached only when the mode is missing or unrecognised and the legacy flag is
				// "true".
				return true;
			}
		}

		// default to false.
		return false;
	}

	/**
	 * Determine the PL/SQL gateway proxying user for this mapping. The user is
	 * loaded once and cached.
	 * 
	 * @return the {@linkplain PlsqlGatewayProxyUserLoader#call() user} for
	 *         proxying, and {@code null} or empty if no such user can be
	 *         determined.
	 */
	protected String getPlsqlGatewayProxyUser()
	{
		// The first call runs the loader against the database; later calls return the stored
		// value, which may be null or "".
		return plsqlGatewayUser.get();
	}

	/**
	 * Whether this request should be handled by the PL/SQL gateway.
	 * 
	 * @param request
	 *                    the request to match.
	 * 
	 * @return true if this could be a plsql request, false otherwise.
	 */
	protected boolean matchesPLSQLRequest(ServletRequest request)
	{
		// the request is matched relative to this mapping's mapper
		ServletRequest modified = mapper().modified(request);
		// Matching is relative to this mapping, so the same request can match for one mapping and
		// not for another with a different base path.
		return PLSQLRequests.matches(modified);
	}

	/**
	 * Merge the explicit schema information (as yet resolved but augmented with
	 * mapping constraints) to compute the final schema target.
	 * 
	 * @param existing
	 *                     the schema target with the mapping constraints.
	 * @param metadata
	 *                     the metadata based schema that was derived from the
	 *                     database.
	 * 
	 * @return the merged schema metadata.
	 */
	protected SchemaTarget merge(SchemaTarget existing,
	                             SchemaTarget metadata)
	{
		// The existing schema's identity domain wins; when it has none, the metadata schema is
		// returned untouched.
		IdentityDomain identityDomain = existing == null ? null : existing.identityDomain();
		if (identityDomain == null)
		{
			// Also the path taken when there is no existing schema.
			return metadata;
		}

		// Only the identity domain is copied; every other property comes from the database-derived
		// metadata.
		return metadata.modify().identityDomain(identityDomain).build();
	}

	@Override
	protected ServletRequest modify(ServletRequest request)
	{
		// modify the incoming mapping with the identity domain principal name
		IdentityDomain identityDomain = identityDomain();
		// Runs on every call, whichever request is finally returned.
		HttpServletRequest withIdentityDomain = IdentityDomains.instance()
		                                                       .validateAndAddIdentityDomain(request,
		                                                                                     identityDomain);

		// determine if we have an authenticated user in which case we treat as
		// if the user principal was set to take over the authorization
		// constraints
		JDBCAuthenticatedSchema authenticatedSchema = authenticatedSchema(request, target);
		// An authenticated JDBC schema makes its principal the request's principal, so
		// authorization constraints see the database user.
		if (authenticatedSchema != null)
		{
			// @formatter:off
			// Carries the schema principal for everything downstream.
			return
			HttpRequests.getInstance()
			            .modify(request)
			            .principal(authenticatedSchema.principal())
			            .build();
			// @formatter:on
		}

		// Without JDBC authentication, the request carries only the identity domain.
		return withIdentityDomain;
	}

	@Override
	protected ServletResponseException onServletResponseException(ServletRequest request,
	                                                              ServletResponseException e)
	{
		/*
		 * some errors should not reveal additional information to the client so
		 * we redact unauthorization exceptions unless the schema type requires
		 * crypto keys.
		 */
		SchemaType schemaType = schemaType();
		// Unauthorized errors are redacted unless the schema type requires crypto keys, including
		// when there is no schema at all.
		if (e instanceof UnauthorizedException)
		{
			// Example: a pool-only mapping has a null type, so its UnauthorizedException becomes a
			// PlainUnauthorizedException.
			if (schemaType == null || !schemaType.requiresCryptoKeys())
			{
				// Returns at once, so the realm challenge below never sees this exception.
				return new PlainUnauthorizedException((UnauthorizedException) e);
			}
		}

		/*
		 * check if we got a not authorized or not found while attempting to
		 * reach a PLSQL gateway like resource and, if the URL Mapping has a
		 * basic authentication realm, then challenge it.
		 */
		if (matchesPLSQLRequest(request) && (e instanceof NotAuthorizedOrNotFoundException))
		{
			// The configuration comes from the request's service scope, unlike addServices, which
			// uses the pool configuration directly.
			Services scope = services(request);
			// This includes any override applied when services were injected.
			Configuration conf = scope.acquire(Configuration.class);

			// A null realm means no challenge can be issued, and the error passes on to the
			// superclass.
			String realm = authenticationRealm(target.id(), conf);
			if (realm != null)
			{
				// try authorizing against the constraint that validates the
				// "realm" name.
				HttpBasicChallengeConstraint constraint = new HttpBasicChallengeConstraint(realm);
				// The cast assumes an HTTP request, which PL/SQL-style requests are.
				HttpServletRequest req = (HttpServletRequest) request;
				// May be null for an unauthenticated caller; the constraint decides whether that
				// counts as authorized.
				Principal principal = req.getUserPrincipal();

				// An unauthorized principal turns the not-found-or-unauthorized error into a
				// challenge carrying the realm and no reasons.
				if (!constraint.authorized(principal))
				{
					// the user is either not authorized (or may not yet be
					// authenticated) so ensure that we add the correct challenge
					// for the realm
					// @formatter:off
                        return new PlainUnauthorizedException(
                                   new UnauthorizedException(null, constraint.challenges(), new Reason[] { }));
                        // @formatter:on
				}

			}
		}

		// Everything that is not redacted or challenged above is handled by the superclass.
		return super.onServletResponseException(request, e);
	}

	/**
	 * Identify the schema target component, if present.
	 * 
	 * @return the schema target, or {@code null} if this mapping has none.
	 */
	protected SchemaTarget schema()
	{
		// Returns the field, which may be null for mappings without an explicit schema.
		return schema;
	}

	/**
	 * Identify the schema type for the mapping. In some deployments a schema
	 * might not be known and thus have a null schema in the id. In these
	 * situations we return a null for the type.
	 * 
	 * @return a schema type instance or {@code null} if this mapping is not
	 *         schema bound.
	 * 
	 */
	protected SchemaType schemaType()
	{
		// The id's schema name, not the SchemaTarget field, decides whether the mapping is
		// schema-bound.
		if (target.id().schema() == null)
		{
			return null;
		}

		// May still be UNKNOWN when the type has not been resolved yet.
		return target.id().schemaType();
	}

	/**
	 * Checks the connection type of the connection ({@code CDB} or {@code PDB}) that was
	 * resolved and if it is different to what is expected throws a
	 * {@link ForbiddenException} providing the reason why the connection is not OK.
	 * 
	 * @param cdbExpected
	 *                        true if a connection to a container database is
	 *                        expected otherwise expecting a pluggable database
	 * @throws ForbiddenException
	 *                                with the unexpected response type
	 */
	private void checkCorrectConnectionType(boolean cdbExpected) throws ForbiddenException
	{
		// ForbiddenException is unchecked here, so callers are not forced to handle it.
		try
		{
			// Queries the mapping's target, which may open a connection to find out.
			boolean isCDB = target.connectionDescriptor().isCDB();
			if (cdbExpected && !isCDB)
			{
				// Rejects a CDB-only request that reached a pluggable database.
				throw new ForbiddenException(Reason.reason("url", new TranslatableMessage(URLMappingMessages.class, "NOT_A_CDB", "")));
			}
			else if (!cdbExpected && isCDB)
			{
				// Rejects a PDB-only request that reached a container database.
				throw new ForbiddenException(Reason.reason("url",
				                                           new TranslatableMessage(URLMappingMessages.class, "NOT_A_PDB", "")));
			}
		}
		catch (SQLException e)
		{
			// SQL Exception, fall through to Illegal state, we shouldn't really be here
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Check the PL/SQL gateway acquisition for a partial mapping.
	 * 
	 * @param plsqlMapping
	 *                         the mapping that is acquiring the PL/SQL gateway
	 *                         privileges,
	 * 
	 * @return the supplied mapping, with a possibly updated {@link #target()
	 *         target} property depending on how the pool was resolved and how
	 *         the PL/SQL Gateway configuration is actually determined.
	 */
	private DatabaseURLMapping checkHowToConnectToPLSQLGatewayUser(DatabaseURLMapping plsqlMapping)
	{
		// @formatter:off
		DataSourceTarget target = 
		plsqlMapping.target();
		
		// The cast requires the mapping to extend this class, and the check runs against that
		// mapping's target and cached proxy user, not this one's.
		DataSourceTarget maybeModified = 
		((DatabaseURLMappingBase) plsqlMapping).checkHowToConnectToPLSQLGatewayUser();
		
		// An identity comparison; the private overload returns the same target instance when
		// nothing changes.
		if (target == maybeModified)
		{
			// don't allocate a new mapping if the target did not change
			return plsqlMapping;
		}

		// what we allocate and return holds a pool in which the
		// pool can realizably connect to the database
		return plsqlMapping.modify().target(maybeModified).build();
		// @formatter:on
	}

	/**
	 * Check the PLSQL gateway pathway for determining how to correctly
	 * configure the mapping's pool target. If the PL/SQL gateway is enabled
	 * the proxy settings are used, otherwise a legacy PLSQL pool, the APEX REST
	 * pool or a direct connection is tried.
	 * 
	 * @return the target that will actually connect (properly) to the database.
	 */
	private DataSourceTarget checkHowToConnectToPLSQLGatewayUser()
	{
		// Decision order: an enabled gateway uses its proxy settings; otherwise an existing PLSQL
		// pool is used, then an APEX REST proxy is tried, then a direct connection; failing all,
		// the target is kept.
		DataSourceIdentifier id = target.id();
		String schema = id.schema();
		boolean hasSchema = schema != null;

		// @formatter:off
		if (isPLSQLGatewayEnabled())
		{ 
			// This may strip the schema or substitute the proxy user, depending on the gateway
			// mode.
			return setupPLSQLGatewayProxySettings();
		}
		else
		{ 
			/*
			 * PL/SQL is not enabled for this target, so find the appropriate
			 * legacy pool (if any) for the PL/SQL gateway, lacking this the
			 * APEX REST pool or a direct connection.
			 */
			
			DataSourceTarget modified = null;
			// Only legacy pools look for sibling pools; for other pool types both presence flags
			// stay false.
			boolean isLegacyPool = id.poolType().isLegacy();
			// Presence is tested on a schema-less copy with the PLSQL pool type.
			boolean plsqlPoolIsPresent = isLegacyPool && 
					target.modify()
					         .poolType(PoolType.PLSQL)
					         .schema(null)
					         .build()
					         .isPresent();
			// The APEX REST sibling is tested the same way.
			boolean apexRestPoolIsPresent = isLegacyPool && 
					target.modify()
					         .poolType(PoolType.APEX_REST_PUBLIC_USER)
					         .schema(null)
					         .build()
					         .isPresent();
			
			// A target that is itself a present PLSQL pool needs no rewrite; another legacy pool
			// switches to its present PLSQL sibling.
			if (plsqlPoolIsPresent)
			{
				// we are already a PL/SQL pool target, or use the PL/SQL pool
				return PoolType.PLSQL == id.poolType() ? target
				                                       : target.modify().poolType(PoolType.PLSQL).build();
			}
			

			// Example: a legacy pool without a schema whose APEX REST pool sets
			// db.proxyPlSqlGateway "true" becomes an APEX_PUBLIC_USER target; a schema-bound
			// target skips both attempts and is returned unchanged.
			if (apexRestPoolIsPresent && !hasSchema)
			{
				// acquire the APEX REST pool plsql gateway specification
				modified = plsqlGatewayViaAPEX(target);
			}
			
			/*
			 * attempt to use "direct" method if the apex REST path failed
			 * to get us
			 */
			if (modified == null && !hasSchema)
			{
				// Reached when APEX proxying was not tried or gave null; the direct path itself
				// returns null unless the gateway is enabled.
				modified = plsqlGatewayViaDirectConnection();
			}

			// Null here means neither proxy path produced a usable pool.
			if (modified == null)
			{
				// cannot proxy for reasons above, just return
				// the original return what we came with
				return target;
			}

			// what we allocate and return holds a pool in which the
			// pool can realizably connect to the database
			return modified;

		}
		// @formatter:on
	}

	/**
	 * Check whether the first path segment of the request resolves to a
	 * pluggable database pool and, if so, attempt further schema resolution
	 * against it.
	 * 
	 * @param mapper
	 * @param pool
	 * @param request
	 * @return the PDB (or PDB schema) mapping, or {@code null} if none
	 *         resolved.
	 */
	private DatabaseURLMapping checkPDBMapping(RequestMapper mapper,
	                                           DataSourceTarget pool,
	                                           ServletRequest request)
	{
		
		// Pool errors from the alias lookup are logged here at fine level and reduce the result to
		// null.
		Log log = deps.log;
		// @formatter:off
		ServletRequest modified = 
		modified(mapper, request);
		
		// Unlike the schema lookups, this takes the segment without checking that the request is
		// HTTP.
		String prefix = 
		RequestPathSegments.firstSegment(modified);

		// try finding a pool that matches the specified path.
		DataSourceTarget.ResolvedTarget resolved = 
		pool.resolve(prefix);
		
		DatabaseURLMapping chosen = null;
		// A null resolution means the segment names no pool, and null is returned.
		if (resolved != null)
		{
			DataSourceTarget pdbPool = 
			resolved.target();

			// compose this mapper with the resolved base path.
			RequestMapper pdbMapper = 
			compose(mapper, request, resolved.basePath());
			
			// once the mapper is established we can do all sorts of 
			// further refinements.
			ServletRequest modifiedRequest = 
			modified(pdbMapper, request);
			
			// The next segment after the PDB alias; for example /pdb1/hr/ gives "hr" once the PDB
			// mapper has consumed "pdb1".
			String schemaAlias =
			firstPathSegment(modifiedRequest);
			
			// The alias lookup is aimed at the PDB pool, not the original target.
			try
			{
				// TargetNotAvailableException raised inside the lookup is not caught here.
				DatabaseURLMapping schemaMapping = checkSchemaMapping(pdbMapper, request, pdbPool, schemaAlias);				
				// Without a schema match the mapping stops at the pluggable database level.
				if (schemaMapping == null)
				{
					// we did not find a mapping that includes the schema, then
					// fallback on the pluggable database level (no schema).
					chosen = modify().mapper(pdbMapper).target(pdbPool).build();
				}
				else
				{
					chosen = schemaMapping;
				}
			}
			catch (ConnectionPoolException e)
			{
				// log the failure; no mapping is chosen
				log.fine(e);
				
				// A pool failure makes the caller try the next interpretation instead of failing.
				chosen = null;
			}
		}
        // @formatter:on
		return chosen;
	}

	/**
	 * Check schema mappings against the given one. We may have an
	 * updated/updatable request mapping as well. The updated mapping is needed
	 * so that we can report correct schema information for the underlying
	 * target types.
	 * 
	 * @param mapper
	 *                     the request mapper that drives this mapping (may be
	 *                     updated).
	 * @param request
	 *                     the request to map.
	 * @param pool
	 *                     the pool from which the database connection information
	 *                     is established.
	 * @param schemaAlias
	 *                     the schema alias (base path) to search for. This could
	 *                     be a schema name or a schema alias.
	 * 
	 * 
	 * @return a schema mapping for the pool (and pool if it was updated) and
	 *         previously resolved schema.
	 */
	private DatabaseURLMapping checkSchemaMapping(RequestMapper mapper,
	                                              ServletRequest request,
	                                              DataSourceTarget pool,
	                                              String schemaAlias)
	{
		// deps is transient; these handles are taken from it on every call.
		Log log = deps.log;
		SchemaTargets schemas = deps.schemas;
		// @formatter:off
		try
		{
			// Stays null for a null alias or an unknown alias, which callers treat as "no schema
			// match".
			DatabaseURLMapping mapping = null;
			// A null alias, as for a non-HTTP request, skips the lookup.
			if (schemaAlias != null)
			{
				// Looks the alias up on the given pool, which may be a PDB pool or a schema-less
				// copy of the target.
				SchemaTarget schema = schemas.schemaTarget(pool, schemaAlias);
				if (schema != null)
				{
					// we have a possible schema based mapping, compose the mapper
					// with the schema alias.
					RequestMapper schemaMapper = compose(mapper, request, schemaAlias);
			
					// we now take existing the metadata and augment it with the
					// required cascading information driven by the mapper, such as
					// the identity domain.
					SchemaTarget merged = merge(schema(), schema);
					// The composed mapper and merged schema replace this mapping's; the target is
					// kept, even when the lookup used a different pool.
					mapping = modify().mapper(schemaMapper).schema(merged).build();
				}
			}
			
			// Null when there is no alias or no schema matched.
			return mapping;
		}
		catch (ConnectionPoolException e)
		{
			// extract the error and handle things appropriately
			ServiceUnavailableError error = e.error();
			// Only "does not exist" errors are softened; connectivity failures must surface as an
			// unavailable target.
			if (error.isDoesNotExist())
			{
				// log the exception and convert to a null response
				log.finest(e);
				
				// Logged at finest because a missing schema is an expected outcome of probing path
				// segments.
				return null;
			}
			
			// Wrapped so resolve and child report unavailability instead of "no match".
			throw new TargetNotAvailableException(e);
		}
		// @formatter:on
	}

	/**
	 * Compose a mapper that still provides the correct base paths. In effect it
	 * changes all the base paths found along the chain.
	 * 
	 * @param mapper
	 *                       the original mapper that is being composed
	 * @param request
	 *                       the request that was mapped
	 * @param basePath
	 *                       the base path to add.
	 * @return the composed mapper.
	 */
	private RequestMapper compose(RequestMapper mapper,
	                              ServletRequest request,
	                              String basePath)
	{
		// @formatter:off
		return
			mapper
			.modify()
			.compose(request, basePath)
			.build();
        // @formatter:on
	}

	/**
	 * Look up the {@code jdbc.auth.enabled} flag from the configuration and
	 * translate it into a boolean object.
	 * 
	 * @param conf
	 *                 the configuration to look it up.
	 * 
	 * @return true if database authentication is enabled, false otherwise.
	 */
	private Boolean databaseAuthenticationEnabled(Configuration conf)
	{
		// Missing or unset keys read as "false"; the Boolean is unboxed where it is tested.
		return PrimitiveTypes.valueOf(conf.get("jdbc.auth.enabled", "false"),
		                              Boolean.class);
	}

	/**
	 * Extract the first path segment from the request returning that. In most
	 * cases this is the schema alias or possibly the schema name.
	 * 
	 * @param request
	 *                    the request to inspect
	 * 
	 * @return the first path segment name or {@code null} if the request is
	 *         not an HTTP request.
	 */
	private String firstPathSegment(ServletRequest request)
	{
		// Non-HTTP requests have no path segments, and null makes callers skip the schema lookup.
		if (request instanceof HttpServletRequest)
		{
			// The segment is read from the request as given, so callers pass the mapper-modified
			// request to get a path relative to the base path.
			return UriRequest.uriRequest((HttpServletRequest) request).getFirstPathSegment();
		}

		// Null here disables alias matching for the request.
		return null;
	}

	/**
	 * Retrieve a type of database connection required by this mapping. Note
	 * that no schema type may be present thus we need to use the pool type.
	 * 
	 * @return an injectable that describes the type of database connection
	 *         required by this mapping
	 */
	private MaybeInjectable injectable()
	{
		// @formatter:off
		SchemaType schemaType = 
		schemaType();
		
		// Both the pool type and the schema type are cast to MaybeInjectable, so each enum must
		// implement it; the schema type, when present, takes precedence.
		return 
		schemaType == null ? 
		(MaybeInjectable) target.id().poolType() : 
		(MaybeInjectable) schemaType;
        // @formatter:on
	}

	/**
	 * Inject the APEX workspace identifier as a
	 * {@link NamedConnections named} schema identifier.
	 * 
	 * @param services
	 *                     the services to which we inject
	 */
	private void injectApexWorkspaceDependencies(Services.Builder services)
	{
		// @formatter:off
		SchemaIdentifier schemaId = 
		new ApexWorkspaceId(target.id(), schema().apexWorkspaceIdentifier());
		
		// Registered under the named workspace-id constraint; the identifier combines the target
		// id with the schema target's workspace identifier, so a non-null schema is needed.
		services.set(NamedConnections.NAMED_APEX_WORKSPACE_ID_CONSTRAINT, schemaId);
        // @formatter:on
	}

	/**
	 * Inject a connection that points to a PL/SQL Gateway user using a
	 * combination of locating a stored plsql gateway or a PLSQL schema
	 * mapping.
	 * 
	 * @param services
	 *                              the services being built that will get the
	 *                              PLSQL services injected
	 * @param authenticatedSchema
	 *                              the target of the authenticated schema so
	 *                              that we can build the connection using the
	 *                              authenticated schema credentials, in this
	 *                              case we proxy through the authenticated
	 *                              schema to the plsql credentials. This is
	 *                              analogous to connect proxy style
	 *                              authentication.
	 * @param poolInjector
	 *                              the injector for the pool to set the plsql
	 *                              connection into.
	 */
	private void injectPLSQLGatewayConnection(Services.Builder services,
	                                          JDBCAuthenticatedSchema authenticatedSchema,
	                                          PoolInjector poolInjector)
	{
		// A null type means the mapping is bound only to a pool.
		SchemaType schemaType = schemaType();

		// The pool-only status here comes from the id's schema name through schemaType.
		boolean isPoolOnly = schemaType == null;
		// An authenticated schema takes priority over every other way of reaching the gateway
		// user.
		boolean hasAuthenticatedSchema = authenticatedSchema != null;

		// The three cases are exclusive and tried in order; when none applies, no PL/SQL
		// connection is injected.
		if (hasAuthenticatedSchema)
		{
			// go the style requesting that the schema user be used as a proxy to the
			// plsql gateway user.
			SchemaConnectionFactory plsqlFactory = authenticatedSchema.target();
			// The injector is redirected to the authenticated schema's factory, so the connection
			// uses the caller's database credentials.
			PoolInjector plsqlInjector = poolInjector.via(plsqlFactory);
			// Injected as DEFAULT under the PL/SQL name, making it the connection that PL/SQL
			// calls pick up.
			plsqlInjector.inject(ConnectionSchemaType.DEFAULT,
			                     NamedConnections.NAMED_PLSQL_CONSTRAINT);
		}
		else if (isPoolOnly && isPLSQLGatewayEnabled())
		{
			// a pool only mapping uses the plsql gateway proxy settings
			DataSourceTarget plsqlGateway = setupPLSQLGatewayProxySettings();
			// Uses the proxy-user target or a schema-less copy, depending on the gateway mode.
			PoolInjector plsqlInjector = poolInjector.via(plsqlGateway);
			plsqlInjector.inject(ConnectionSchemaType.DEFAULT,
			                     NamedConnections.NAMED_PLSQL_CONSTRAINT);
		}
		else
		{
			// Schema types without a gateway get nothing here, even for PL/SQL-like requests.
			if (schemaType != null && schemaType.hasPLSQLGateway())
			{
				// the "DEFAULT" is set by the configuration in the mapping.
				// we want this connection to truly be the default thing
				// to use (for all the plsql calls that we may resolve).
				poolInjector.inject(ConnectionSchemaType.DEFAULT,
				                    NamedConnections.NAMED_PLSQL_CONSTRAINT);
			}
		}
	}

	/**
	 * Lookup the plsql properties and determine the correct target schema to
	 * use as the plsql gateway depending on the server configuration.
	 * 
	 * @return an instance of {@linkplain #target the current target} with the
	 *         the correct plsql metadata and schema to use as the plsql
	 *         gateway.
	 */
	private DataSourceTarget setupPLSQLGatewayProxySettings()
	{

		Log log = deps.log;
		// The default "disabled" behaves like the "" default elsewhere, since only "proxied" is
		// tested here.
		String plsqlgwModeFromConf =
		                           PrimitiveTypes.valueOf(target.conf()
		                                                        .get("plsql.gateway.mode",
		                                                             "disabled"),
		                                                  String.class);

		// The legacy flag counts as proxied mode for this decision.
		boolean isLegacyGwEnabled =
		                          PrimitiveTypes.valueOf(target.conf()
		                                                       .get("plsql.gateway.enabled",
		                                                            "false"),
		                                                 Boolean.class);

		// Example: mode "proxied" with a stored proxy user "GW" gives a target whose schema is
		// "GW"; with no stored user the method falls through to the direct-mode handling.
		if (("proxied".equals(plsqlgwModeFromConf) || isLegacyGwEnabled) && !NullOrEmpty.nullOrEmpty(getPlsqlGatewayProxyUser()))
		{
			// use the configured proxy user as the plsql gateway user
			// The proxy user becomes the target's schema, so connections are opened for that user.
			return target.modify().schema(getPlsqlGatewayProxyUser()).build();
		}
		else
		{
			// when we are using the ORDS user as the PL/SQL Gateway we are
			// operating in direct mode, so advise proxied mode in the log.
			if (target.id().poolType() == PoolType.ORDS_PUBLIC_USER)
			{
				// Only a warning; the direct connection is still returned.
				log.warning("Running PL/SQL Gateway directly as ORDS_PUBLIC_USER is not advised in multi-user environments. Use proxied mode instead.");
			}

			// A schema-bound target loses its schema so the gateway connects as the pool user.
			if (target.id().schema() != null)
			{
				// ensure that the schema isn't added to the PL/SQL gateway if we are going
				// to use it as is.
				// Returned without the schema, so the pool's own user serves as the gateway user.
				return target.modify().schema(null).build();
			}
		}

		// just return the current mapping as is.
		return target;
	}

	/**
	 * Inject a {@link URLMappingTargetIdentifier} that can be registered to the
	 * incoming services. The implementation modifies the given services with
	 * the identifier that is constructed from the target id.
	 * 
	 * @param services
	 *                     the builder that should receive the identifier.
	 */
	private void injectURLMappingTargetIdentifer(Services.Builder services)
	{
		// @formatter:off
		services
		.set(URLMappingTargetIdentifier.class,
		     new DatabaseURLMappingIdentifier(this.target.id()));
        // @formatter:on
	}

	/**
	 * Determine if a mapping is nothing more than a pool.
	 * 
	 * @param mapping
	 *                    the mapping to check
	 * 
	 * @return true if this mapping just specifies the pool, false otherwise.
	 */
	private boolean isPoolOnlyMapping(DatabaseURLMapping mapping)
	{
		// Only the id's schema name counts; a mapping carrying a SchemaTarget without a name in
		// the id is still pool-only.
		return null == mapping.id().schema();
	}

	/**
	 * Modify the supplied request by applying the mapper.
	 * 
	 * @param mapper
	 *                       the mapper to use during modifications
	 * @param request
	 *                       the request to modify.
	 * @return a request which might be the result of a modification to the
	 *         incoming request.
	 */
	private ServletRequest modified(RequestMapper mapper, ServletRequest request)
	{
		// @formatter:off
		return mapper
		          .modified(request);
        // @formatter:on
	}

	/**
	 * Return a target, based on the supplied one, that allows the pool to
	 * proxy, through APEX to the PL/SQL gateway user assuming that one is
	 * properly configured.
	 * 
	 * @param target
	 *                   the target that might provide the exact plsql
	 *                   information
	 * @return a modified target that drives the schema, or {@code null} if the
	 *         correct target could not be proxied.
	 */
	private DataSourceTarget plsqlGatewayViaAPEX(DataSourceTarget target)
	{
		// The pool type is switched but the schema kept at this point; the schema is replaced
		// later only if proxying is enabled.
		DataSourceTarget proxyPool = target.modify().poolType(PoolType.APEX_REST_PUBLIC_USER).build();
		// only a valid APEX REST pool can proxy.
		if (proxyPool.isValid())
		{
			// The proxy flag is read from the APEX REST pool's configuration, not the original
			// target's.
			Configuration conf = proxyPool.conf();

			// before we commit to the proxied (APEX) pool, look to see if the
			// proxy plsql gateway flag is set.
			boolean proxyPlsqlGateway =
			                          PrimitiveTypes.valueOf(conf.get("db.proxyPlSqlGateway",
			                                                          "false"),
			                                                 Boolean.class);
			// Defaults to "false", so APEX proxying must be switched on explicitly.
			if (proxyPlsqlGateway)
			{
				// if we are here, we proxy through APEX Rest to the
				// APEX_PUBLIC_USER
				DataSourceTarget proxyPlsqlGatewayTarget =
				                                         proxyPool.modify()
				                                                  .schemaType(SchemaType.APEX)
				                                                  .schema(DEFAULT_PROXY_PLSQL_GATEWAY_USER)
				                                                  .build();

				// The rebuilt target must itself be valid; otherwise null sends the caller on to
				// the direct connection attempt.
				if (proxyPlsqlGatewayTarget.isValid())
				{
					// The APEX REST pool connects on behalf of APEX_PUBLIC_USER.
					return proxyPlsqlGatewayTarget;
				}
			}
		}

		// proxying did not succeed
		return null;
	}

	/**
	 * Get a pool that maps to the {@code ords_public_user} itself as a gateway
	 * user for legacy pools, or the target itself otherwise. This represents
	 * a dangerous scenario when actually deploying the {@code ords} server as
	 * it could map users to themselves in the context of PL/SQL Gateway
	 * operations.
	 * 
	 * @return the direct pool, or {@code null} if it is not valid or the
	 *         PL/SQL gateway is not enabled.
	 */
	private DataSourceTarget plsqlGatewayViaDirectConnection()
	{
		// Legacy pools switch to the ORDS_PUBLIC_USER pool type; other pool types are used
		// unchanged.
		DataSourceTarget plsqlPool =
		                           target.id().poolType().isLegacy() ? target.modify()
		                                                                     .poolType(PoolType.ORDS_PUBLIC_USER)
		                                                                     .build() : target;

		// check to see if we have anything left and we can actually
		// use it.
		if (plsqlPool.isValid() && isPLSQLGatewayEnabled())
		{
			// Returned only when the pool is valid and the mapping's gateway is enabled.
			return plsqlPool;
		}

		// Null lets the caller keep its original target.
		return null;
	}

	/**
	 * Get the correct pool to drive the APEX static resources.
	 * 
	 * @return a target pool that will point to the right server for APEX
	 *         static resources, or the target for other requests.
	 */
	private DataSourceTarget resolveAPEXStaticResourcesPool(ServletRequest request)
	{
		// Matching is done against the mapper-relative request, the same view the PL/SQL request
		// checks use.
		HttpServletRequest req = mapper().modified(request);
		// Only APEX static resource paths change the pool; all other requests use the target.
		if (PLSQLRequests.matchesAPEXStaticResource(req))
		{
			/*
			 * acquiring static resources requires plsql, as a result we
			 * always connect as the plsql mapping and leave the acquisition of
			 * static resources to the plsql logic.
			 */
			DataSourceTarget modified = checkHowToConnectToPLSQLGatewayUser();

			// match against the schema
			DataSourceIdentifier id = target.id();
			// The id's schema decides, regardless of what the gateway rewrite produced.
			String schema = id.schema();
			boolean hasSchema = schema != null;

			// Compared case-insensitively, so "apex_public_user" counts as already being the APEX
			// user; the gateway rewrite above is computed even when this branch discards it.
			if (hasSchema && !DEFAULT_PROXY_PLSQL_GATEWAY_USER.equalsIgnoreCase(schema))
			{
				// @formatter:off
                /*
                 * Static resources of a schema mapping are always acquired using the
                 * APEX_PUBLIC_USER connection.
                 */
                // Keeps the pool but swaps the schema, so static resources are read as the APEX
                // public user.
                return 
                target.modify()
                      .schema(DEFAULT_PROXY_PLSQL_GATEWAY_USER)
                      .build();
                // @formatter:on
			}

			// Without a schema, or already using the APEX user, the gateway rewrite is used.
			return modified;
		}

		// this is potentially a plain browser like request, we are to use the
		// user
		return target;
	}

	/**
	 * Updates the {@code mapping} type in cases where we match against and
	 * incoming mapping that was resolved with a non-plsql pool (and no schema
	 * specified). In this case if we might be able to re-point the mapping to
	 * create a modified mapping that uses a matching PL/SQL Gateway like
	 * configuration on the target mapping server.
	 * 
	 * @param mapping
	 *                    a partial mapping that might be associated with a
	 *                    non-PL/SQL pool object.
	 * @param request
	 *                    the request that is being resolved.
	 * @return a resolved request mapping.
	 */
	private DatabaseURLMapping resolvePLSQLGatewayCall(DatabaseURLMapping mapping,
	                                                   ServletRequest request)
	{
		// deps is transient; these handles come from it on each call.
		RequestMappers requestMappers = deps.requestMappers;
		ConnectionSchemaTypePatterns connectionPatterns = deps.connectionPatterns;

		// Mappings that are null, schema-bound or already using a PL/SQL mapper come back
		// unchanged.
		DatabaseURLMapping resolved = mapping;
		// Null is passed through, so resolve can hand a null chosen mapping here safely.
		if (mapping != null && isPoolOnlyMapping(mapping))
		{
			RequestMapper chosenMapper = mapping.mapper();
			// Skipping PL/SQL mappers prevents re-wrapping a mapping this method already produced.
			if (!requestMappers.isPLSQLMapper(chosenMapper))
			{
				// @formatter:off
                
				// now we try fit in the plsql behavior, if the incoming 
				// request looks like it should be serviced 
                // by the pl/sql gateway services
				RequestMapper plsqlMapper = requestMappers.plsql(chosenMapper);
				// The PL/SQL mapper is derived from the mapping's own mapper, so matching respects
				// its base path.
				if (plsqlMapper.matches(request))
				{
					// we have a match, determine how to connect to the
					// PL/SQL gateway user.
					DatabaseURLMapping plsqlMapping = 
					mapping.modify().mapper(plsqlMapper)					                                                      
					                                                      .build();
					                                          
					// May also switch the target to a proxy, APEX or direct pool that can reach
					// the gateway user.
					// update the return value
					resolved = checkHowToConnectToPLSQLGatewayUser(plsqlMapping);
				}
				else
				{
					// Non-PL/SQL requests are checked against the named connection patterns, which
					// keep the mapping usable for administrator connections.
					ConnectionSchemaType connectionType = 
					connectionPatterns.connectionSchemaType(chosenMapper.modified(request));
					
					// Example: a legacy pool-only mapping receiving an ordinary request with no
					// pattern gives null, while a non-legacy pool gives the mapping itself; a
					// matched administrator pattern leaves the mapping unchanged.
					if (connectionType == null || ConnectionSchemaType.DEFAULT == connectionType)
					{
						/*
						 * if we have a mapping that is not going to be implied PL/SQL Gateway in nature
						 * and what we have is a legacy pool, we do not return the mapping.  In all
						 * other cases we return the mapping.
						 */
						resolved = mapping.target().id().poolType().isLegacy() ? null : mapping;
					}
					// @formatter:on
				}

			}
		}

		return resolved;
	}

	/**
	 * Resolve the schema type for the incoming mapping. Lookup the schema
	 * in the database and set the type.
	 * 
	 * @param mapping
	 *                    the mapping whose schema type might not be known yet.
	 * @return a resolved schema type based mapping (ORDS mapping vs APEX mapping
	 *         etc.), or {@code null} if no specific schema type was found.
	 */
	private DatabaseURLMapping resolveSchemaType(DatabaseURLMappingBase mapping)
	{
		// deps is transient, so this needs a mapping whose dependencies are present.
		Log log = deps.log;
		SchemaTargets schemas = deps.schemas;
		
		try
		{
			DatabaseURLMapping chosen = null;
			// Looks the schema up from the mapping's target id; this can throw
			// ConnectionPoolException.
			SchemaTarget schemaTarget = schemas.schemaTarget(mapping.target());
			// A missing schema and a schema still reported as UNKNOWN both count as "not found",
			// and null is returned.
			if (schemaTarget == null || SchemaType.UNKNOWN == schemaTarget.id().schemaType())
			{
				// this lookup can fail (often)
				log.finest("Could not find a specific mapping for: " + this);
			}
			else
			{
				// The mapping's identity domain is carried onto the looked-up schema.
				SchemaTarget merged = merge(mapping.schema(), schemaTarget);
				chosen = mapping.modify().schema(merged).build();
			}
			
			// Null when the lookup failed to find a definite type.
			return chosen;
		}
		catch (ConnectionPoolException e)
		{
			// Every pool failure, including "does not exist", becomes an unavailable target here,
			// unlike the alias lookups, which turn missing objects into null.
			throw new TargetNotAvailableException(e);
		}
	}

	/**
	 * the plsql gateway user to proxy to. {@code null} or empty if no plsql
	 * gateway user is present or defined. Since this database call might not
	 * be the most performant, we load this gateway user when it is first
	 * needed and cache it for the lifetime of the mapping. Using the
	 * {@link AtomicLoader} yields a threadsafe construct.
	 */
	private final AtomicLoader<String> plsqlGatewayUser;

	/**
	 * Non-serializable handles to the services this mapping depends on.
	 */
	protected transient final DatabaseURLMappingDependencies deps;

	/**
	 * the pool that was resolved, or more importantly the pool that was used to
	 * resolve any target workspaces.
	 */
	protected final DataSourceTarget target;

	/**
	 * The potentially {@code null} schema target. This schema is {@code null}
	 * when no schema is defined.
	 */
	private final SchemaTarget schema;

	/**
	 * the schema that APEX pools use to acquire PL/SQL Gateway connections.
	 */
	private static final String DEFAULT_PROXY_PLSQL_GATEWAY_USER =
	                                                             "APEX_PUBLIC_USER";
}
