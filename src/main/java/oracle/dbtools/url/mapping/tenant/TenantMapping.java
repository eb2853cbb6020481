package oracle.dbtools.url.mapping.tenant;

import oracle.dbtools.url.mapping.URLMapping;

/**
 * The mapping that serves a tenant (a host, or a base path of it).
 */
public interface TenantMapping {
    URLMapping mapping();

    /**
     * True when the mapping already names its schema and needs no narrowing per request.
     */
    boolean isResolved();
}
