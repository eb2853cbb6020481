/*
 * Injected implementation of the mapping factory. It returns the injected pool targets and the
 * mapper set held in its dependencies, and each builder call returns a new builder bound to both.
 */
package oracle.dbtools.url.mapping.db;

import javax.inject.Inject;

import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.RequestMappers;

@Provides
public class DatabaseURLMappingsProvider implements DatabaseURLMappings {
	private final DatabaseURLMappingDependencies deps;
	private final DataSourceTargets targets;

	@Inject
	DatabaseURLMappingsProvider(DatabaseURLMappingDependencies deps, DataSourceTargets targets) {
		this.deps = deps;
		this.targets = targets;
	}

	@Override
	public DataSourceTargets dataSources() {
		return targets;
	}

	@Override
	public RequestMappers requestMappers() {
		return deps.requestMappers;
	}

	@Override
	public DatabaseURLMapping.Builder builder() {
		// A new builder on every call, since a builder holds mutable state.
		return new DatabaseURLMappingImpl.Builder(deps, targets);
	}
}
