/*
 * Pairs a pool identifier with a numeric workspace id to form a schema identifier. Its text joins
 * the two with a vertical bar, so pool p with workspace id 42 reads as p|42.
 */
package oracle.dbtools.url.mapping.db.targets;

import java.math.BigInteger;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.SchemaIdentifier;

/**
 * A workspace of a pool, by its numeric id.
 */
public final class ApexWorkspaceId implements SchemaIdentifier {
    private final DataSourceIdentifier pool;
    private final BigInteger workspaceId;

    public ApexWorkspaceId(DataSourceIdentifier pool, BigInteger workspaceId) {
        this.pool = pool;
        this.workspaceId = workspaceId;
    }

    @Override
    public DataSourceIdentifier pool() {
        return pool;
    }

    @Override
    public String toString() {
        return pool + "|" + workspaceId;
    }
}
