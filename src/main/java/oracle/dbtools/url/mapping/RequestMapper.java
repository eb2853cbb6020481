/*
 * Decides whether a servlet request falls under a mapping's base path and optional host, and
 * rewrites matched requests so the base path becomes part of their context path. The base path is
 * normalized once in the constructor, and matches, modified and doFilter all work from that form.
 * For PL/SQL mappers, matches also checks the rewritten request with PLSQLRequests. Builder copies
 * a mapper's fields so a new one can be made with a changed or extended base path.
 */
package oracle.dbtools.url.mapping;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.http.plsql.PLSQLRequests;
import oracle.dbtools.http.servlet.UriRequest;

/**
 * Matches the requests under a base path (relative to the context path), optionally only for one
 * host, and moves that base path into the context path of the requests it hands on. A PL/SQL
 * mapper matches only PL/SQL gateway calls under its base path.
 */
public final class RequestMapper {
    private final String basePath;
    private final String host;
    private final boolean plsql;

    RequestMapper(String basePath, String host, boolean plsql) {
        this.basePath = normalize(basePath);
        this.host = host;
        this.plsql = plsql;
    }

    /**
     * Gives a leading slash and no trailing slash, with the root as empty: "api/" becomes "/api",
     * and null, "" and "/" all become "".
     */
    private static String normalize(String path) {
        if (path == null || path.isEmpty() || "/".equals(path)) {
            return "";
        }
        final String p = path.startsWith("/") ? path : "/" + path;
        return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    public String basePath() {
        return basePath;
    }

    /**
     * The host this mapper is limited to, or null.
     */
    public String host() {
        return host;
    }

    boolean isPLSQL() {
        return plsql;
    }

    public boolean matches(ServletRequest request) {
        final HttpServletRequest req = (HttpServletRequest) request;
        // The host is compared against the server name without regard to case; a null host accepts
        // any.
        if (host != null && !host.equalsIgnoreCase(req.getServerName())) {
            return false;
        }
        final String path = UriRequest.uriRequest(req).getPathInfo();
        // The path must equal the base path or continue it with a slash, so /api matches /api and
        // /api/x but not /apix. An empty base path matches an empty path or any path starting with
        // a slash.
        if (!(path.equals(basePath) || path.startsWith(basePath + "/"))) {
            return false;
        }
        // The PL/SQL check sees the rewritten request, whose context path already includes the
        // base path.
        return !plsql || PLSQLRequests.matches(modified(request));
    }

    /**
     * The request with the base path moved into its context path.
     */
    public HttpServletRequest modified(ServletRequest request) {
        final HttpServletRequest req = (HttpServletRequest) request;
        // An empty base path changes nothing, so the request itself is returned.
        if (basePath.isEmpty()) {
            return req;
        }
        // Computed once per call: context /ords and base path /api give /ords/api.
        final String context = req.getContextPath() + basePath;
        return new HttpServletRequestWrapper(req) {
            @Override
            public String getContextPath() {
                return context;
            }

            @Override
            public String getPathInfo() {
                // Passes this wrapper, with its longer context path, to UriRequest, and reports an
                // empty path as null.
                final String path = UriRequest.uriRequest(this).getPathInfo();
                return path.isEmpty() ? null : path;
            }
        };
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(modified(request), response);
    }

    public Builder modify() {
        return new Builder(basePath, host, plsql);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RequestMapper)) {
            return false;
        }
        final RequestMapper o = (RequestMapper) obj;
        // The host may be null, so it is compared with Objects.equals; hashCode uses the same
        // three fields.
        return basePath.equals(o.basePath) && java.util.Objects.equals(host, o.host) && plsql == o.plsql;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(basePath, host, plsql);
    }

    @Override
    public String toString() {
        // A host-limited PL/SQL mapper prints as //h/api (PL/SQL).
        return (host == null ? "" : "//" + host) + basePath + (plsql ? " (PL/SQL)" : "");
    }

    public static final class Builder {
        private String basePath;
        private final String host;
        private final boolean plsql;

        Builder(String basePath, String host, boolean plsql) {
            this.basePath = basePath;
            this.host = host;
            this.plsql = plsql;
        }

        /**
         * Stored as given; the constructor normalizes it on build.
         */
        public Builder basePath(String basePath) {
            this.basePath = basePath;
            return this;
        }

        /**
         * Appends a segment to the base path.
         */
        public Builder compose(ServletRequest request, String segment) {
            // The request is not used. Both parts are normalized first: base path /api and segment
            // v1/ give /api/v1.
            this.basePath = normalize(basePath) + normalize(segment);
            return this;
        }

        public RequestMapper build() {
            return new RequestMapper(basePath, host, plsql);
        }
    }
}
