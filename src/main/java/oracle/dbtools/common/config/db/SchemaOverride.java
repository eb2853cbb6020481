/*
 * Reads a schema's rows from the ords_metadata.user_ords_properties view and turns them into
 * either configuration overrides or a list of public properties. Both lookups fetch the rows
 * through one Guava cache keyed by pool identifier, so the view is queried only when that
 * identifier has no cached entry, and the connection passed in is used only on such a miss.
 * conf(DataSourceTarget) opens and closes its own connection, while the package-level methods use
 * a connection the caller already holds open.
 */
package oracle.dbtools.common.config.db;

import com.google.common.cache.Cache;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Application scoped, so one instance, and with it the cache below, is shared across the
 * application.
 */
@Provides
@ApplicationScoped
public class SchemaOverride {

    @Inject
    public SchemaOverride(Log log, CacheConfigurations confs) {
        this.log = log;
        this.poolCache = confs.schemaPropertyOverrides().cacheBuilder().<String, List<UserOrdsProperty>>build();
    }

    /**
     * Build Schema Configuration overrides.
     *
     * @param target A configuration target on which to trial configuration settings
     * @return DB Configuration overrides as specified by this SCHEMA (aka user).
     */
    public Configuration conf(final DataSourceTarget target) {
        try {
            // A target whose descriptor doesn't support metadata lookup gets null rather than an
            // empty configuration, and no connection is opened for it.
            if (!target.connectionDescriptor().supportsMetadataLookup()) {
                return null;
            }
            // try-with-resources closes the connection once the overrides are built; on a cache
            // hit it is opened but no query runs over it.
            try (Connection conn = target.getConnection()) {
                return conf(target.id().toString(), conn);
            }
        } catch (SQLException | ConnectionPoolException cause) {
            log.fine("Exception reported when attempting to get Schema Configuration overrides.");
            log.fine(cause);
        }

        return null;
    }

    /**
     * Returns a new list, separate from the cached one, holding only the rows that pass the
     * visibility check; a load failure leaves it empty.
     */
    public List<UserOrdsProperty> publicProperties(final String poolIdentifier, final Connection conn) {
        List<UserOrdsProperty> publicProperties = new ArrayList<>();
        try {
            // On a miss Guava runs the loader with this connection and caches the result; a later
            // call with the same identifier reuses that list even when given another connection.
            List<UserOrdsProperty> userProperties = poolCache.get(poolIdentifier, loader(conn));
            for (UserOrdsProperty property : userProperties) {
                if ("PUBLIC".contains(property.visibility())) {
                    publicProperties.add(property);
                }
            }
        } catch (ExecutionException cause) {
            log.fine(cause);
        }
        return publicProperties;
    }

    /**
     * Keeps a row only when its key is in KEYS and its value is a boolean word: feature.sdw=TRUE
     * is added with the value TRUE unchanged, feature.sdw=yes is dropped, and db.port=1521 is
     * dropped for its key.
     */
    Configuration conf(final String poolIdentifier, final Connection conn) {
        ConfigurationMap.Builder conf = ConfigurationMap.builder();
        try {
            List<UserOrdsProperty> userProperties = poolCache.get(poolIdentifier, loader(conn));
            for (UserOrdsProperty property : userProperties) {
                if (KEYS.contains(property.key()) && validValue(property.key(), property.value())) {
                    conf.add(property.key(), property.value());
                }
            }
        } catch (ExecutionException cause) {
            log.fine(cause);
        }

        return conf.build();
    }

    /**
     * @param conn A {@link Connection}
     * @return Create a new {@link UserPropertiesLoader}
     */
    UserPropertiesLoader loader(final Connection conn) {
        return new UserPropertiesLoader(log, conn);
    }

    /**
     * Accepts true or false in any letter case and rejects null or any other text.
     */
    private boolean validValue(String key, String value) {
        if (value != null) {
            return Boolean.TRUE.toString().equalsIgnoreCase(value) ||
                   Boolean.FALSE.toString().equalsIgnoreCase(value);
        }
        return false;
    }

    /**
     * Reads every row of the view over a connection it does not own: it closes its statement and
     * result set but leaves the connection for the caller to close.
     */
    static class UserPropertiesLoader implements Callable<List<UserOrdsProperty>> {

        private final Connection conn;
        private final Log log;

        /**
         * Create a new {@link UserPropertiesLoader}
         * @param log A {@link Log}
         * @param conn A {@link Connection}
         */
        UserPropertiesLoader(final Log log, final Connection conn) {
            this.log = log;
            this.conn = conn;
        }

        @Override
        public List<UserOrdsProperty> call() throws Exception {
            return userProperties(conn);
        }

        List<UserOrdsProperty> userProperties(final Connection conn) {
            List<UserOrdsProperty> userProperties = new ArrayList<>();
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(ORDS_PROPERTIES_STMT)) {

                while (rs.next()) {
                    userProperties.add(userProperties(rs));
                }
            } catch (SQLException cause) {
                log.fine("SQLException reported while trying to read USER_ORDS_PROPERTIES view");
                log.fine(cause);
            }
            return userProperties;
        }

        /**
         * Maps one row by column name, so the order of columns in the select does not matter;
         * created_on and updated_on come back as java.sql.Date values.
         */
        UserOrdsProperty userProperties(ResultSet rs) throws SQLException {
            return UserOrdsProperty.builder().key(rs.getString("key")).value
                    (rs.getString("value")).comments(rs.getString("comments")).
                    createdBy(rs.getString("created_by")).createdOn(rs.getDate("created_on")).
                    scope(rs.getString("scope")).updatedBy(rs.getString("updated_by")).
                    updatedOn(rs.getDate("updated_on")).visibility(rs.getString("visibility")).
                    build();
        }
    }

    /** Settings a schema may override; only boolean values are accepted */
    private static final List<String> KEYS = Arrays.asList("restEnabledSql.active",
                                               "feature.sdw", "debug.printDebugToScreen");
    private static final String ORDS_PROPERTIES_STMT = "select * from ords_metadata.user_ords_properties";

    private final Log log;
    /**
     * Keyed by the pool identifier string, which conf(DataSourceTarget) takes from
     * target.id().toString().
     */
    private final Cache<String, List<UserOrdsProperty>> poolCache;

}
