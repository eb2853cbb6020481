package oracle.dbtools.url.mapping.db;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * Identifies a request's mapping by its pool, container and schema; its text is the pool id.
 */
public final class DatabaseURLMappingIdentifier implements URLMappingTargetIdentifier {
	private final DataSourceIdentifier id;

	public DatabaseURLMappingIdentifier(DataSourceIdentifier id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DatabaseURLMappingIdentifier && id.equals(((DatabaseURLMappingIdentifier) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id.toString();
	}
}
