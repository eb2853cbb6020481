package oracle.dbtools.http.auth;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Route patterns mapped to the {@link AuthorizationConstraint}s protecting the paths they match. A pattern matches
 * as a route, and one ending in <code>*</code> also matches every path starting with what precedes the
 * <code>*</code>. Where several match, the longest (most specific) pattern wins, the first added among equals.
 */
public final class AuthorizationMappings {
    private final List<Map.Entry<RoutePattern, AuthorizationConstraint>> mappings;

    private AuthorizationMappings(final List<Map.Entry<RoutePattern, AuthorizationConstraint>> mappings) {
        this.mappings = List.copyOf(mappings);
    }

    /**
     * @return The constraint mapped to the request's path (after the context path), null when no pattern matches.
     */
    public MatchedTarget<AuthorizationConstraint> authorizationConstraint(final HttpServletRequest request) {
        final String path = UriRequest.uriRequest(request).getPathInfo();
        Map.Entry<RoutePattern, AuthorizationConstraint> best = null;
        for (final Map.Entry<RoutePattern, AuthorizationConstraint> mapping : mappings) {
            final String text = mapping.getKey().toString();
            final boolean matches = mapping.getKey().match(path) != null
                || text.endsWith("*") && path.startsWith(text.substring(0, text.length() - 1));
            if (matches && (best == null || text.length() > best.getKey().toString().length())) {
                best = mapping;
            }
        }
        return best == null ? null : new MatchedTarget<>(best.getValue());
    }

    public static final class Builder {
        private final RoutePatterns patterns;
        private final List<Map.Entry<RoutePattern, AuthorizationConstraint>> mappings = new ArrayList<>();

        Builder(final RoutePatterns patterns) {
            this.patterns = patterns;
        }

        public Builder add(final String pattern, final AuthorizationConstraint constraint) {
            return add(patterns.routePattern(pattern), constraint);
        }

        public Builder add(final RoutePattern pattern, final AuthorizationConstraint constraint) {
            mappings.add(Map.entry(pattern, constraint));
            return this;
        }

        public AuthorizationMappings build() {
            return new AuthorizationMappings(mappings);
        }
    }
}
