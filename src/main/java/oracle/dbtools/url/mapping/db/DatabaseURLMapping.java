package oracle.dbtools.url.mapping.db;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;

/**
 * A mapping to a pool, or to a container or schema of it.
 */
public interface DatabaseURLMapping extends URLMapping {
	/**
	 * The mapping of the container or schema alias that the prefix names, or null.
	 */
	DatabaseURLMapping child(String prefix);

	DatabaseURLMapping normalize(ServletRequest request);

	DatabaseURLMapping resolveSchemaType();

	DataSourceTarget target();

	DataSourceIdentifier id();

	@Override
	Builder modify();

	interface Builder extends URLMapping.Builder {
		@Override
		Builder mapper(RequestMapper mapper);

		Builder schema(SchemaTarget schema);

		Builder target(DataSourceTarget target);

		@Override
		DatabaseURLMapping build();
	}
}
