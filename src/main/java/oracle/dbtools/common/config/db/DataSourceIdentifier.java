/*
 * An immutable value naming a pool by name and pool type, with an optional container and schema
 * and a schema type. It is made through Builder, and modify copies every field into a fresh
 * Builder so that a variant can be derived while the original stays unchanged. equals and hashCode
 * cover all five fields, but toString leaves out the schema type. As a result, two unequal
 * identifiers can print the same.
 */
package oracle.dbtools.common.config.db;

import java.util.Objects;

import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;

/**
 * Names a pool, and optionally a container (PDB) and a schema in it.
 */
public final class DataSourceIdentifier {
    private final String name;
    private final PoolType poolType;
    private final String container;
    private final String schema;
    private final SchemaType schemaType;

    private DataSourceIdentifier(Builder b) {
        this.name = b.name;
        // An unset pool type defaults to LOCAL, so builder("x").build() equals
        // builder("x").poolType(PoolType.LOCAL).build().
        this.poolType = b.poolType == null ? PoolType.LOCAL : b.poolType;
        this.container = b.container;
        this.schema = b.schema;
        // Likewise an unset schema type becomes UNKNOWN, so neither field is null after
        // construction.
        this.schemaType = b.schemaType == null ? SchemaType.UNKNOWN : b.schemaType;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public Builder modify() {
        return new Builder(name).poolType(poolType).container(container).schema(schema).schemaType(schemaType);
    }

    public String name() {
        return name;
    }

    public PoolType poolType() {
        return poolType;
    }

    public String container() {
        return container;
    }

    public String schema() {
        return schema;
    }

    public SchemaType schemaType() {
        return schemaType;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DataSourceIdentifier)) {
            return false;
        }
        final DataSourceIdentifier o = (DataSourceIdentifier) obj;
        return Objects.equals(name, o.name) && poolType == o.poolType && Objects.equals(container, o.container)
                && Objects.equals(schema, o.schema) && schemaType == o.schemaType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, poolType, container, schema, schemaType);
    }

    /**
     * {@code name|poolType[|container][|schema]}.
     */
    @Override
    public String toString() {
        // String.valueOf prints a null name as "null". A null container is skipped, so a third
        // segment may be either the container or the schema.
        final StringBuilder b = new StringBuilder(String.valueOf(name)).append('|').append(poolType);
        if (container != null) {
            b.append('|').append(container);
        }
        if (schema != null) {
            b.append('|').append(schema);
        }
        return b.toString();
    }

    public static final class Builder {
        private final String name;
        private PoolType poolType;
        private String container;
        private String schema;
        private SchemaType schemaType;

        /**
         * Package-private; callers start from DataSourceIdentifier.builder or modify.
         */
        Builder(String name) {
            this.name = name;
        }

        public Builder poolType(PoolType poolType) {
            this.poolType = poolType;
            return this;
        }

        public Builder container(String container) {
            this.container = container;
            return this;
        }

        public Builder schema(String schema) {
            this.schema = schema;
            return this;
        }

        public Builder schemaType(SchemaType schemaType) {
            this.schemaType = schemaType;
            return this;
        }

        public DataSourceIdentifier build() {
            return new DataSourceIdentifier(this);
        }
    }
}
