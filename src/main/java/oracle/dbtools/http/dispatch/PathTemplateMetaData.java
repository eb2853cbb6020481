/*
 * Immutable pairing of a route pattern with the methods served under it and an authentication
 * scheme. It is assembled through a Builder whose pattern is fixed at creation, and methods keep
 * the order they were added in.
 */
package oracle.dbtools.http.dispatch;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;

/**
 * A route pattern, the methods it serves and the authentication it takes.
 */
public final class PathTemplateMetaData {
    private final RoutePattern pattern;
    private final List<MethodMetaData> methods;
    private final HTTPAuthenticationScheme authScheme;

    private PathTemplateMetaData(final Builder b) {
        pattern = b.pattern;
        // Copied into a list that cannot be modified; a null method added to the builder makes
        // build throw NullPointerException.
        methods = List.copyOf(b.methods);
        authScheme = b.authScheme;
    }

    public static Builder builder(final RoutePattern pattern) {
        return new Builder(pattern);
    }

    public RoutePattern pattern() {
        return pattern;
    }

    public List<MethodMetaData> methods() {
        return methods;
    }

    public HTTPAuthenticationScheme authScheme() {
        return authScheme;
    }

    public static final class Builder {
        private final RoutePattern pattern;
        private final List<MethodMetaData> methods = new ArrayList<>();
        /**
         * Stays null when never set.
         */
        private HTTPAuthenticationScheme authScheme;

        private Builder(final RoutePattern pattern) {
            this.pattern = pattern;
        }

        public Builder add(final MethodMetaData method) {
            methods.add(method);
            return this;
        }

        public Builder authScheme(final HTTPAuthenticationScheme authScheme) {
            this.authScheme = authScheme;
            return this;
        }

        public PathTemplateMetaData build() {
            return new PathTemplateMetaData(this);
        }
    }
}
