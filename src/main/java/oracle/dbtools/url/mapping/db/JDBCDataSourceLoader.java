package oracle.dbtools.url.mapping.db;

import java.util.Optional;

import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;

/**
 * Gives the database of a tenant to other web applications; none by default.
 */
public interface JDBCDataSourceLoader {
	default Optional<JDBCDataSource> defaultDataSource() {
		return Optional.empty();
	}

	default Optional<JDBCDataSource> dataSource(TenantMappingIdentifier id) {
		return Optional.empty();
	}
}
