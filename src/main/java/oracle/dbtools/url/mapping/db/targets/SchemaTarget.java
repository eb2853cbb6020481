/*
 * Describes a mapped schema as read-only values. The identifier carries the pool, schema and type,
 * and the base path, keys, workspace id and identity domain travel beside it. modify returns a
 * builder preloaded with the current values, so callers make a changed copy rather than editing in
 * place.
 */
package oracle.dbtools.url.mapping.db.targets;

import java.math.BigInteger;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;

/**
 * A schema a request can be mapped to, with what its mapping row says about it.
 */
public interface SchemaTarget {
    DataSourceIdentifier id();

    String basePath();

    CryptoKeys cryptoKeys();

    BigInteger apexWorkspaceIdentifier();

    IdentityDomain identityDomain();

    Builder modify();

    /**
     * Setters return the builder itself, so calls chain and end with build.
     */
    interface Builder {
        Builder schemaType(SchemaType schemaType);

        Builder basePath(String basePath);

        Builder poolType(PoolType poolType);

        Builder schema(String schema);

        Builder cryptoKeys(CryptoKeys cryptoKeys);

        Builder apexWorkspaceIdentifier(BigInteger id);

        Builder identityDomain(IdentityDomain identityDomain);

        SchemaTarget build();
    }
}
