/*
 * Registers a request's database connections in a services builder as proxies that open the real
 * connection only on their first method call. Each proxy's lazy holder goes into one list, which
 * injectors made by via share, so one close on any injector in that group closes every connection
 * opened through it. The public constructor also registers the injector under its own class. A
 * close call on a proxy is swallowed, so connections end only through close here.
 */
package oracle.dbtools.url.mapping.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.NamedConnections;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Puts a request's connections in its scope. Each connection opens on first use and is closed
 * with the request's mapped scope. The default connection is also the scope's unnamed
 * {@link Connection}; an administrator's is the pool user's own, without the schema.
 */
public class PoolInjector implements AutoCloseable {
	private final Log log;
	private final SchemaConnectionFactory factory;
	private final Services.Builder services;
	private final List<Lazy> opened;

	public PoolInjector(Log log, DataSourceTarget target, Services.Builder services) {
		this(log, target, services, new ArrayList<>());
		services.set(PoolInjector.class, this);
	}

	private PoolInjector(Log log, SchemaConnectionFactory factory, Services.Builder services, List<Lazy> opened) {
		this.log = log;
		this.factory = factory;
		this.services = services;
		this.opened = opened;
	}

	/**
	 * An injector whose connections come from the other factory; closed with this one.
	 */
	public PoolInjector via(SchemaConnectionFactory other) {
		return new PoolInjector(log, other, services, opened);
	}

	public void inject(ConnectionSchemaType type, TypeQualifier<Connection> constraint) {
		// A non-default type, when the factory is a pool target, gets a copy of that target with
		// its schema cleared; in every other case the factory is used as it is.
		final SchemaConnectionFactory source = type != ConnectionSchemaType.DEFAULT && factory instanceof DataSourceTarget
				? ((DataSourceTarget) factory).modify().schema(null).build()
				: factory;
		final Connection conn = lazy(source);
		services.set(constraint, conn);
		// Only the default type under the named default constraint also becomes the unnamed
		// Connection entry; any other connection is reachable only by its qualifier.
		if (type == ConnectionSchemaType.DEFAULT && NamedConnections.NAMED_DEFAULT_CONSTRAINT.equals(constraint)) {
			services.set(Connection.class, conn);
		}
	}

	private Connection lazy(SchemaConnectionFactory source) {
		final Lazy lazy = new Lazy(source);
		// The list is shared by injectors made through via and may be reached from several
		// threads, so adds and the close loop both lock on it.
		synchronized (opened) {
			opened.add(lazy);
		}
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
				(proxy, method, args) -> {
					// Only the no-argument close is swallowed; every other call opens the
					// connection if needed and runs on it.
					if ("close".equals(method.getName()) && method.getParameterCount() == 0) {
						return null; // closed with the request
					}
					try {
						return method.invoke(lazy.get(), args);
					} catch (InvocationTargetException e) {
						// Unwraps the reflection wrapper so callers see the SQLException or
						// runtime error that the real connection threw.
						throw e.getCause();
					}
				});
	}

	@Override
	public void close() {
		synchronized (opened) {
			for (Lazy lazy : opened) {
				lazy.close();
			}
			// Clearing the list after the loop means a second close finds nothing to close.
			opened.clear();
		}
	}

	private final class Lazy {
		private final SchemaConnectionFactory source;
		private Connection conn;

		Lazy(SchemaConnectionFactory source) {
			this.source = source;
		}

		/**
		 * Synchronized so that concurrent first calls open one connection, not two.
		 */
		synchronized Connection get() throws SQLException {
			if (conn == null) {
				conn = source.getConnection();
			}
			return conn;
		}

		synchronized void close() {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.fine(e);
				}
				// Cleared even when close fails, so this holder never tries to close the same
				// connection twice.
				conn = null;
			}
		}
	}
}
