package oracle.dbtools.rest.resource.modules;

import javax.inject.Inject;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The routes of resource module services: a module's URI prefix followed by a template's pattern (a template of
 * <code>.</code> is the prefix itself).
 */
@Provides
public class ResourceModulePatterns {
    private final RoutePatterns patterns;

    @Inject
    ResourceModulePatterns(final RoutePatterns patterns) {
        this.patterns = patterns;
    }

    public RoutePattern servicePattern(final String basePath, final String pattern) {
        final String base = basePath == null ? "" : basePath;
        String template = pattern == null || ".".equals(pattern) ? "" : pattern;
        if (base.endsWith("/") && template.startsWith("/")) {
            template = template.substring(1);
        }
        return patterns.routePattern(base + template);
    }

    /**
     * @param priority The template's priority; routes are told apart by their text alone.
     */
    public RoutePattern servicePattern(final String basePath, final String pattern, final int priority) {
        return servicePattern(basePath, pattern);
    }
}
