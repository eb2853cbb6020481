package oracle.dbtools.rest.resource.modules.jdbc;

import oracle.dbtools.http.routes.RoutePattern;

/**
 * The handler chosen for a route is no longer published.
 */
public class ResourceHandlerNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ResourceHandlerNotFoundException(RoutePattern pattern, Number handlerId) {
        super("No published handler " + handlerId + " for " + pattern);
    }
}
