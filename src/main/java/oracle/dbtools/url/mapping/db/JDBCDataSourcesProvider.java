/*
 * Resolves the plugin JDBCDataSource for a request host by asking each injected loader in turn. It
 * also exposes that lookup to other components through a shared map held in a servlet context
 * attribute. On startup it publishes a host-to-data-source function under the enumerator and
 * supplier keys and a host-to-authenticator function under the authenticator key; on shutdown it
 * removes those three keys. The default data source is fixed once at construction. A failed lookup
 * returns null from dataSource(), while the published function throws instead.
 */
package oracle.dbtools.url.mapping.db;

import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.inject.Inject;
import javax.servlet.ServletContext;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.entrypoint.WebApplicationLifeCycle;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.ConnectionNotAvailableReason;
import oracle.dbtools.plugin.api.jdbc.DatabaseNotAvailableException;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSources;
import oracle.dbtools.plugin.api.jdbc.SchemaNotAvailableException;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifiers;

@Provides
public class JDBCDataSourcesProvider implements JDBCDataSources, WebApplicationLifeCycle {
	/**
	 * Chosen once in the constructor; later changes in what the loaders offer as a default are not
	 * picked up.
	 */
	private final Optional<JDBCDataSource> defaultDataSource;
	private final HostMapper hostMapper;
	private final Iterable<JDBCDataSourceLoader> loaders;
	private final TenantMappingIdentifiers mappingIdentifiers;
	
	@Inject
	public JDBCDataSourcesProvider(Iterable<JDBCDataSourceLoader> loaders, TenantMappingIdentifiers mappingIdentifiers) {
		this.loaders = loaders;
		Optional<JDBCDataSource> defaultDataSource = Optional.empty();
		// Every loader is asked and the last one offering a default wins; with loaders A, B and C
		// where A and C have defaults, C's default is kept.
		for(JDBCDataSourceLoader loader : loaders) {
			Optional<JDBCDataSource> dataSource = loader.defaultDataSource();
			if (dataSource.isPresent()) {
				defaultDataSource = dataSource;
			}
		}
		this.defaultDataSource = defaultDataSource;
		// One mapper instance, published under both the enumerator and supplier keys at startup.
		this.hostMapper = new HostMapper();
		this.mappingIdentifiers = mappingIdentifiers;
	}
	

	@Override
	public JDBCDataSource dataSource(String host) {
		// Loaders are tried in iteration order and the first one yielding a data source for the
		// host's tenant id wins; with no loaders or no match the result is null.
		for(JDBCDataSourceLoader loader : loaders) {
			HostRequest request = HostRequest.from(host);
			TenantMappingIdentifier id = mappingIdentifiers.from(request);
			Optional<JDBCDataSource> dataSource = loader.dataSource(id);
			if (dataSource.isPresent()) {
				return dataSource.get();
			}
		}
		return null;
	}

	@Override
	public JDBCDataSource defaultDataSource() {
		return defaultDataSource.orElse(null);
	}
	
	@Override
	public void shutdown(ServletContext servletContext) {
		// Does nothing unless the attribute holds a Map.
		Object existing = servletContext.getAttribute(EXTERNAL_SERVICES_ATTRIBUTE);
		if (existing != null && existing instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String,Object> externalServices = (Map<String,Object>)existing;
			// Locks the shared map itself, as startup does, so these updates do not interleave
			// with other code that synchronizes on the same map.
			synchronized (externalServices) {
				externalServices.remove(EXTERNAL_SCHEMA_ENUMERATOR);
				externalServices.remove(EXTERNAL_SCHEMA_SUPPLIER);
				externalServices.remove(EXTERNAL_SCHEMA_AUTHENTICATOR);
			}
		}
		
	}
	
	/**
	 * Keys for the three published functions inside the map that the servlet context stores under
	 * EXTERNAL_SERVICES_ATTRIBUTE.
	 */
	public static final String EXTERNAL_SCHEMA_AUTHENTICATOR = "authenticator";
	public static final String EXTERNAL_SCHEMA_ENUMERATOR = "enumerator";
	public static final String EXTERNAL_SCHEMA_SUPPLIER = "supplier";
	public static final String EXTERNAL_SERVICES_ATTRIBUTE = "oracle.dbtools.external.services";
	@Override
	public void startup(ServletContext servletContext) {
		Object existing = servletContext.getAttribute(EXTERNAL_SERVICES_ATTRIBUTE);
		// Publishes only into a Map already stored under the attribute; this class never creates
		// that map, so without one nothing is exposed.
		if (existing != null && existing instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String,Object> externalServices = (Map<String,Object>)existing;
			synchronized (externalServices) {
				externalServices.put(EXTERNAL_SCHEMA_ENUMERATOR, hostMapper);
				externalServices.put(EXTERNAL_SCHEMA_SUPPLIER, hostMapper);
				externalServices.put(EXTERNAL_SCHEMA_AUTHENTICATOR, new AuthenticatorWrapper());
			}
		}
	}
	/**
	 * Turns a host into a (username, password) check against that host's data source.
	 */
	private class AuthenticatorWrapper implements Function<String, BiFunction<String, char[], Boolean>> {

		@Override
		public BiFunction<String, char[], Boolean> apply(String host) {
			// A lookup failure from hostMapper propagates out of apply as the unchecked exception
			// built by JDBCDataSource.wrap.
			final JDBCDataSource source = hostMapper.apply(host);
			if (source == null) {
				return null;
			}
			// The returned check holds the data source resolved here, so each call authenticates
			// against it without looking up the host again.
			return new BiFunction<String, char[], Boolean>() {
				@Override
				public Boolean apply(String username, char[] password) {
					return source.authenticate(username, password);
				}
			};
		}
		
	}

	/**
	 * Converts a ConnectionPoolException into the appropriate SQLException
	 * (DatabaseNotAvailableException) for this particular connection scenario.
	 */
	private SQLException asSQLException(String host, ConnectionPoolException e)
			throws SchemaNotAvailableException {
		// Same reason mapping as the schema-level version, except that proxy errors are not
		// singled out and the exception names the host.
		if (e.error().isDoesNotExist()) {
			return new DatabaseNotAvailableException(host, ConnectionNotAvailableReason.NOT_AUTHORIZED_OR_NOT_FOUND, e);
		}
		if (e.error().mayHaveStaleMetadata()) {
			return new DatabaseNotAvailableException(host, ConnectionNotAvailableReason.SERVER_REJECTED_CONNECTION, e);
		}
		return new DatabaseNotAvailableException(host, ConnectionNotAvailableReason.CLIENT_COULD_NOT_ESTABLISH_CONNECTION, e);
	}

	/**
	 * Function form of dataSource(host) for the shared map: it never returns null and reports
	 * every failure as an unchecked exception.
	 */
	private class HostMapper implements Function<String,JDBCDataSource> {

		@Override
		public JDBCDataSource apply(String host) {
			try {
				final JDBCDataSource dataSource;
				// dataSource(host) declares no checked exceptions, so a ConnectionPoolException
				// caught here is one thrown unchecked from a loader.
				try {
					dataSource = dataSource(host);
				} catch (ConnectionPoolException e) {
					throw asSQLException(host, e);
				}
				// A host no loader matches is reported like an unknown database, with no cause
				// attached.
				if (dataSource == null) {
					throw new DatabaseNotAvailableException(host, ConnectionNotAvailableReason.NOT_AUTHORIZED_OR_NOT_FOUND, null);
				}
				return dataSource;
			} catch (SQLException e) {
				throw JDBCDataSource.wrap(e);
			}
		}

	}
}
