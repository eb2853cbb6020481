/*
 * Builds and holds database mappings. A builder collects a request mapper, a pool target and a
 * schema, and build decides which target the mapping keeps. modify reopens a built mapping as a
 * builder seeded with its own mapper, target and schema, so a changed copy can be made while the
 * original stays as it was. target and id both read that one chosen target.
 */
package oracle.dbtools.url.mapping.db;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;

/**
 * The database mapping: a schema given without a target brings its own target, the schema's
 * identifier in its pool.
 */
final class DatabaseURLMappingImpl extends DatabaseURLMappingBase {
	private final DataSourceTargets targets;

	DatabaseURLMappingImpl(DatabaseURLMappingDependencies deps, DataSourceTargets targets, RequestMapper mapper,
			DataSourceTarget target, SchemaTarget schema) {
		super(deps, mapper, target, schema);
		this.targets = targets;
	}

	@Override
	public DataSourceTarget target() {
		return target;
	}

	@Override
	public DataSourceIdentifier id() {
		return target.id();
	}

	@Override
	public Builder modify() {
		// copy sets target and schema without raising targetSet or schemaSet, so a copied builder
		// keeps its stored target at build unless the caller then calls schema or target.
		return new Builder(deps, targets).mapper(mapper()).copy(target, schema());
	}

	@Override
	public String toString() {
		return "DatabaseURLMapping [mapper=" + mapper() + ", target=" + target + "]";
	}

	static final class Builder extends DatabaseURLMappingBase.BuilderBase {
		private final DatabaseURLMappingDependencies deps;
		private final DataSourceTargets targets;
		private DataSourceTarget target;
		/**
		 * These flags record only explicit calls to target and schema; build compares them to
		 * decide whether the target is looked up from the schema.
		 */
		private boolean targetSet;
		private boolean schemaSet;

		Builder(DatabaseURLMappingDependencies deps, DataSourceTargets targets) {
			this.deps = deps;
			this.targets = targets;
		}

		private Builder copy(DataSourceTarget target, SchemaTarget schema) {
			this.target = target;
			super.schema(schema);
			return this;
		}

		@Override
		public Builder schema(SchemaTarget schema) {
			super.schema(schema);
			schemaSet = true;
			return this;
		}

		@Override
		public Builder target(DataSourceTarget target) {
			this.target = target;
			targetSet = true;
			return this;
		}

		@Override
		public Builder mapper(RequestMapper mapper) {
			super.mapper(mapper);
			return this;
		}

		@Override
		public DatabaseURLMapping build() {
			final SchemaTarget schema = schema();
			// For example, schema(s) alone on a fresh builder gives targets.target(s.id());
			// schema(s) then target(t) keeps t; copy(t, s) keeps t. A null schema also keeps the
			// stored target.
			final DataSourceTarget chosen = schemaSet && !targetSet && schema != null ? targets.target(schema.id()) : target;
			return new DatabaseURLMappingImpl(deps, targets, mapper(), chosen, schema);
		}
	}
}
