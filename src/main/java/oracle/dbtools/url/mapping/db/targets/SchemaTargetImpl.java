/*
 * Immutable schema target made from a mutable builder. The builder wraps a builder of the pool
 * identifier, so schemaType, poolType and schema change that identifier, while the other setters
 * fill plain fields. The constructor builds the identifier and turns a missing identity domain
 * into none. modify copies every field back into a new builder. Equality and hashing compare the
 * identifier, base path, workspace id and identity domain, and leave out the crypto keys.
 */
package oracle.dbtools.url.mapping.db.targets;

import java.math.BigInteger;
import java.util.Objects;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;

final class SchemaTargetImpl implements SchemaTarget {
    private final DataSourceIdentifier id;
    private final String basePath;
    private final CryptoKeys cryptoKeys;
    private final BigInteger apexWorkspaceIdentifier;
    private final IdentityDomain identityDomain;

    private SchemaTargetImpl(Builder b) {
        // The identifier builder is built here, so every schemaType, poolType and schema call made
        // before build shows in id.
        this.id = b.id.build();
        this.basePath = b.basePath;
        this.cryptoKeys = b.cryptoKeys;
        this.apexWorkspaceIdentifier = b.apexWorkspaceIdentifier;
        // A null domain becomes IdentityDomain.none(), so callers get none() rather than null when
        // no domain was set.
        this.identityDomain = b.identityDomain == null ? IdentityDomain.none() : b.identityDomain;
    }

    @Override
    public DataSourceIdentifier id() {
        return id;
    }

    @Override
    public String basePath() {
        return basePath;
    }

    @Override
    public CryptoKeys cryptoKeys() {
        return cryptoKeys;
    }

    @Override
    public BigInteger apexWorkspaceIdentifier() {
        return apexWorkspaceIdentifier;
    }

    @Override
    public IdentityDomain identityDomain() {
        return identityDomain;
    }

    @Override
    public SchemaTarget.Builder modify() {
        // The builder starts from the identifier's modify(), so pool, schema and type carry over
        // and any setter adjusts them from there.
        final Builder b = new Builder(id);
        b.basePath = basePath;
        b.cryptoKeys = cryptoKeys;
        b.apexWorkspaceIdentifier = apexWorkspaceIdentifier;
        // The domain was already defaulted by the constructor, so a rebuilt copy keeps the same
        // domain object.
        b.identityDomain = identityDomain;
        return b;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SchemaTargetImpl)) {
            return false;
        }
        final SchemaTargetImpl o = (SchemaTargetImpl) obj;
        // cryptoKeys is left out here and in hashCode alike, so two targets that differ only in
        // keys are equal and hash the same, which keeps the two methods consistent.
        return id.equals(o.id) && Objects.equals(basePath, o.basePath) && Objects.equals(apexWorkspaceIdentifier, o.apexWorkspaceIdentifier)
                && Objects.equals(identityDomain, o.identityDomain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, basePath, apexWorkspaceIdentifier, identityDomain);
    }

    @Override
    public String toString() {
        // schemaType is read from the identifier, the only place it is stored.
        return "SchemaTarget [" + id + ", " + id.schemaType() + ", basePath=" + basePath + "]";
    }

    static final class Builder implements SchemaTarget.Builder {
        private final DataSourceIdentifier.Builder id;
        private String basePath;
        private CryptoKeys cryptoKeys;
        private BigInteger apexWorkspaceIdentifier;
        private IdentityDomain identityDomain;

        /**
         * Starts from a pool target's identifier, so a new schema target inherits that pool's
         * identifier settings before any setter runs.
         */
        Builder(DataSourceTarget target) {
            this(target.id());
        }

        private Builder(DataSourceIdentifier id) {
            this.id = id.modify();
        }

        @Override
        public Builder schemaType(SchemaType schemaType) {
            id.schemaType(schemaType);
            return this;
        }

        @Override
        public Builder basePath(String basePath) {
            this.basePath = basePath;
            return this;
        }

        @Override
        public Builder poolType(PoolType poolType) {
            id.poolType(poolType);
            return this;
        }

        @Override
        public Builder schema(String schema) {
            id.schema(schema);
            return this;
        }

        @Override
        public Builder cryptoKeys(CryptoKeys cryptoKeys) {
            this.cryptoKeys = cryptoKeys;
            return this;
        }

        /**
         * This parameter is the workspace id, not the identifier builder field that shares the
         * name id.
         */
        @Override
        public Builder apexWorkspaceIdentifier(BigInteger id) {
            this.apexWorkspaceIdentifier = id;
            return this;
        }

        @Override
        public Builder identityDomain(IdentityDomain identityDomain) {
            this.identityDomain = identityDomain;
            return this;
        }

        @Override
        public SchemaTarget build() {
            return new SchemaTargetImpl(this);
        }
    }
}
