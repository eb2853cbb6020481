/*
 * Builds DataSourceTarget objects for pool identifiers and supplies each its settings, URL and
 * connections. A target reads its settings once, on first use, and opens a new driver connection
 * on every getConnection call. resolve uses a connection to the root to find a pluggable database
 * matching a path segment and returns a target built for that container through modify. modify
 * collects changes in the identifier's builder and turns them into another target, keeping the
 * pool name apart so it can be replaced.
 */
package oracle.dbtools.common.pools;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabaseURLs;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The pools of the configuration folder: {@code databases/<name>/pool.xml} and the pool's wallet
 * over the global settings. Connections come straight from the JDBC driver of the URL the pool's
 * settings describe, as {@code db.username}; a target naming a container (PDB) or a schema switches the
 * connection to that container, then to that schema.
 */
@Provides
@ApplicationScoped
public class DataSourceTargets {
    public static final String DATABASES = "databases";
    public static final String POOL_FILE = "pool.xml";
    /** Where a JDBC URL names its service or SID, or the emulator its container. */
    private static final Pattern SERVICE = Pattern.compile(
        "(jdbc:emulator:|@(?://)?[\\w.-]+(?::\\d+)?[/:]|\\((?:SERVICE_NAME|SID)\\s*=\\s*)[^/:?()\\s]+", Pattern.CASE_INSENSITIVE);

    private final Log log;
    /**
     * Null when the program has no configuration folder; then no pool folder exists, every target
     * is absent and conf uses the base settings alone.
     */
    private final Path confFolder;
    /**
     * Null when nothing is injected; conf then starts from an empty configuration map.
     */
    private final Configuration global;

    @Inject
    public DataSourceTargets(Log log, @Optional @Named("conf-folder") Path confFolder, @Optional Configuration global) {
        this.log = log;
        this.confFolder = confFolder;
        this.global = global;
    }

    /**
     * A new Target on each call, reading its settings on its own; targets of equal identifiers
     * still compare equal.
     */
    public DataSourceTarget target(DataSourceIdentifier id) {
        return new Target(id);
    }

    public DataSourceTarget.Builder builder(PoolType poolType, String name) {
        // The identifier holds only the name and pool type, so any other part starts as the
        // identifier builder leaves it.
        return target(DataSourceIdentifier.builder(name).poolType(poolType).build()).modify();
    }

    /**
     * The folder of the named pool, or null without a configuration folder.
     */
    public Path poolFolder(String name) {
        // For the folder /conf and the pool hr the result is /conf/databases/hr, whether or not
        // that folder exists.
        return confFolder == null || name == null ? null : confFolder.resolve(DATABASES).resolve(name);
    }

    Configuration conf(String name) {
        final Configuration base = global != null ? global : ConfigurationMap.builder().build();
        final Path folder = poolFolder(name);
        // Without a pool folder the base settings serve as they are; otherwise a LocalPoolLocator
        // over the base, the configuration folder's wallets and the pool folder supplies them.
        return folder == null ? base : new LocalPoolLocator(base, new Wallets(confFolder, log), null, folder).conf();
    }

    /**
     * The JDBC URL of a pool's settings, or null.
     */
    public static String url(Configuration conf) {
        return new DatabaseURLs().getURL(conf);
    }

    /**
     * The JDBC URL of a pool's settings that reaches the container, or null: a pluggable database through its service,
     * which bears its name, as its own users log on there.
     */
    public static String url(Configuration conf, String container) {
        final String url = url(conf);
        // Only the first match is replaced and a URL with no match comes back unchanged. For
        // jdbc:oracle:thin:@//host:1521/orcl and the container pdb1, group 1 is @//host:1521/,
        // giving jdbc:oracle:thin:@//host:1521/pdb1; in (SERVICE_NAME = orcl) only orcl changes.
        // quoteReplacement keeps a $ or backslash in the name literal.
        return url == null || container == null ? url
                : SERVICE.matcher(url).replaceFirst("$1" + Matcher.quoteReplacement(container));
    }

    private final class Target implements DataSourceTarget {
        private final DataSourceIdentifier id;
        /**
         * Null until conf() first runs, then kept for the target's life.
         */
        private Configuration conf;

        Target(DataSourceIdentifier id) {
            this.id = id;
        }

        @Override
        public DataSourceIdentifier id() {
            return id;
        }

        @Override
        public synchronized Configuration conf() {
            // Synchronized so concurrent first calls read the settings only once.
            if (conf == null) {
                conf = DataSourceTargets.this.conf(id.name());
            }
            return conf;
        }

        @Override
        public Log log() {
            return log;
        }

        @Override
        public Connection getConnection() throws SQLException {
            final String url = url(conf());
            // A missing URL or pool folder gives DOES_NOT_EXIST; below, a driver failure gives
            // UNAVAILABLE, a failed container switch DOES_NOT_EXIST and a failed schema switch
            // PROXY_FORBIDDEN, all as unchecked ConnectionPoolExceptions.
            if (url == null || !isPresent()) {
                throw new ConnectionPoolException(ServiceUnavailableError.DOES_NOT_EXIST, "No pool: " + id, null);
            }
            final Connection conn;
            try {
                conn = DriverManager.getConnection(url, conf().get("db.username"), conf().getPassword("db.password"));
            } catch (SQLException e) {
                throw new ConnectionPoolException(ServiceUnavailableError.UNAVAILABLE, "Pool " + id + ": " + e.getMessage(), e);
            }
            // Switching the container first means the schema is then set inside the container the
            // session ends up in.
            if (id.container() != null) {
                try (Statement stmt = conn.createStatement()) {
                    // The double quotes make the name match exactly as written, so it must carry
                    // the container's stored spelling, which resolve passes as v$containers gives
                    // it.
                    stmt.execute("alter session set container = \"" + id.container() + "\"");
                } catch (SQLException e) {
                    // Closed before throwing, as the caller never receives this connection and
                    // could not close it.
                    conn.close();
                    throw new ConnectionPoolException(ServiceUnavailableError.DOES_NOT_EXIST, "Container " + id.container() + ": " + e.getMessage(), e);
                }
            }
            if (id.schema() != null) {
                try {
                    conn.setSchema(id.schema());
                } catch (SQLException e) {
                    conn.close();
                    throw new ConnectionPoolException(ServiceUnavailableError.PROXY_FORBIDDEN, "Schema " + id.schema() + ": " + e.getMessage(), e);
                }
            }
            return conn;
        }

        @Override
        public boolean isValid() {
            // Needs the pool folder, a URL and a user name; the password is not checked.
            return isPresent() && url(conf()) != null && conf().get("db.username") != null;
        }

        @Override
        public boolean isPresent() {
            final Path folder = poolFolder(id.name());
            // Only a LOCAL pool with an existing folder is present, so getConnection fails for
            // every other pool type.
            return id.poolType() == PoolType.LOCAL && folder != null && Files.isDirectory(folder);
        }

        @Override
        public boolean supportsSchemaResolution() {
            return id.poolType() != PoolType.PLSQL;
        }

        /**
         * The pluggable database (a container after the root and the seed) that the path segment names, in any case,
         * when the pool's connection is the root; its base path is the segment.
         */
        @Override
        public ResolvedTarget resolve(String prefix) {
            // A missing segment, a target already in a container or an invalid pool resolves to
            // nothing without touching the database.
            if (prefix == null || id.container() != null || !isValid()) {
                return null;
            }
            try {
                // isCDB opens and closes its own connection, so a match uses two connections, one
                // after the other.
                if (!connectionDescriptor().isCDB()) {
                    return null;
                }
                try (Connection conn = getConnection();
                     Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery("select name from v$containers where con_id > 2")) {
                    while (rs.next()) {
                        // Compared ignoring case, so the segment hr finds HR; the new target gets
                        // the stored spelling HR, while the base path keeps hr as given.
                        if (rs.getString(1).equalsIgnoreCase(prefix)) {
                            final DataSourceTarget pdb = modify().container(rs.getString(1)).build();
                            return new ResolvedTarget() {
                                @Override
                                public DataSourceTarget target() {
                                    return pdb;
                                }

                                @Override
                                public String basePath() {
                                    return prefix;
                                }
                            };
                        }
                    }
                }
            } catch (SQLException | ConnectionPoolException e) {
                // A failure to connect or query is logged at fine level and the segment treated as
                // naming no container.
                log.fine(e);
            }
            return null;
        }

        @Override
        public ConnectionDescriptor connectionDescriptor() {
            return new ConnectionDescriptor() {
                @Override
                public boolean isCDB() throws SQLException {
                    try (Connection conn = getConnection();
                         PreparedStatement stmt = conn.prepareStatement("select sys_context('USERENV', 'CON_NAME') from dual");
                         ResultSet rs = stmt.executeQuery()) {
                        // True only when the session's container name is CDB$ROOT; an empty result
                        // or any other name gives false, while a failed query throws to the
                        // caller.
                        return rs.next() && "CDB$ROOT".equals(rs.getString(1));
                    }
                }

                @Override
                public boolean supportsMetadataLookup() {
                    // Answers from the settings alone, with no database round trip.
                    return isValid();
                }
            };
        }

        @Override
        public Builder modify() {
            final DataSourceIdentifier.Builder b = id.modify();
            return new Builder() {
                // Starts as this target's name; pool() replaces it, since the identifier's builder
                // keeps the name it was made with.
                private String pool = id.name();

                @Override
                public Builder schema(String schema) {
                    b.schema(schema);
                    return this;
                }

                @Override
                public Builder schemaType(SchemaType schemaType) {
                    b.schemaType(schemaType);
                    return this;
                }

                @Override
                public Builder poolType(PoolType poolType) {
                    b.poolType(poolType);
                    return this;
                }

                @Override
                public Builder pool(String name) {
                    pool = name;
                    return this;
                }

                @Override
                public Builder container(String container) {
                    b.container(container);
                    return this;
                }

                @Override
                public DataSourceTarget build() {
                    final DataSourceIdentifier built = b.build();
                    // With the name unchanged the built identifier is used as is; otherwise a new
                    // one is made under the new name copying pool type, container, schema and
                    // schema type, so modify().pool("b").build() on pool a gives a target of pool
                    // b with a's container and schema.
                    return target(Objects.equals(pool, id.name()) ? built
                            : DataSourceIdentifier.builder(pool).poolType(built.poolType()).container(built.container())
                                    .schema(built.schema()).schemaType(built.schemaType()).build());
                }
            };
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and hashCode follow the identifier alone, whatever settings each target has
            // loaded.
            return obj instanceof Target && id.equals(((Target) obj).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return id.toString();
        }
    }
}
