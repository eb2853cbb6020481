package oracle.dbtools.url.mapping.db.targets;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;

/**
 * Finds the REST-enabled schemas and workspaces of a pool, by schema or by alias.
 */
public interface SchemaTargets {
    SchemaTarget schemaTarget(DataSourceIdentifier schema);

    SchemaTarget schemaTarget(DataSourceTarget target);

    SchemaTarget schemaTarget(DataSourceTarget target, String schemaAlias);
}
