/*
 * Supplies the pool targets and request mappers used to put together database mappings, plus new
 * builders for them.
 */
package oracle.dbtools.url.mapping.db;

import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.url.mapping.RequestMappers;

/**
 * Makes database mappings.
 */
public interface DatabaseURLMappings {
	DataSourceTargets dataSources();

	RequestMappers requestMappers();

	DatabaseURLMapping.Builder builder();
}
