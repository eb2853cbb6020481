package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

/**
 * The handler chosen to serve a request: its route, handler and module ids, paging, whether its template takes
 * writes, its source type and the head of its source.
 */
public interface JDBCChosenResource {
    RoutePattern pattern();

    Number id();

    Number moduleId();

    PaginationMetadata pagination();

    boolean editable();

    String sourceType();

    String sourceHead();
}
