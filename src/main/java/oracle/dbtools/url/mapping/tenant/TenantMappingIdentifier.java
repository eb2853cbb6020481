package oracle.dbtools.url.mapping.tenant;

/**
 * What a tenant is looked up by: the request's host, and its URL and path when there is a request.
 */
public final class TenantMappingIdentifier {
    private final String host;
    private final String url;
    private final String path;

    TenantMappingIdentifier(String host, String url, String path) {
        this.host = host;
        this.url = url;
        this.path = path;
    }

    public static String host(TenantMappingIdentifier id) {
        return id == null ? null : id.host;
    }

    /**
     * The request URL, or null for a lookup by host alone.
     */
    public String url() {
        return url;
    }

    /**
     * The path after the context path, or null for a lookup by host alone.
     */
    public String path() {
        return path;
    }

    @Override
    public String toString() {
        return url != null ? url : "//" + host;
    }
}
