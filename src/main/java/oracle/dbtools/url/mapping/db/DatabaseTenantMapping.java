package oracle.dbtools.url.mapping.db;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.tenant.TenantMapping;

/**
 * A tenant served by a database mapping. A resolved mapping already names its schema, so it is
 * used as it is rather than narrowed per request.
 */
public class DatabaseTenantMapping implements TenantMapping {
	private final Log log;
	private final DatabaseURLMapping mapping;
	private final boolean resolved;

	public DatabaseTenantMapping(Log log, DatabaseURLMapping mapping, boolean resolved) {
		this.log = log;
		this.mapping = mapping;
		this.resolved = resolved;
	}

	@Override
	public URLMapping mapping() {
		return mapping;
	}

	@Override
	public boolean isResolved() {
		return resolved;
	}

	@Override
	public String toString() {
		return "DatabaseTenantMapping [" + mapping + (resolved ? ", resolved" : "") + "]";
	}
}
