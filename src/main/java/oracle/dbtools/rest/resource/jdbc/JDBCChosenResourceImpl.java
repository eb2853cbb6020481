/*
 * Presents a matched handler as a JDBCChosenResource: the route pattern and editable flag are
 * given at construction, while ids, pagination, source type and source head are read from the
 * ServiceRow on each call.
 */
package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

final class JDBCChosenResourceImpl implements JDBCChosenResource {
    private final ServiceRow row;
    private final RoutePattern pattern;
    private final boolean editable;

    JDBCChosenResourceImpl(final ServiceRow row, final RoutePattern pattern, final Boolean editable) {
        this.row = row;
        this.pattern = pattern;
        // Unboxed here, so editable must not be null or construction throws NullPointerException.
        this.editable = editable;
    }

    @Override
    public RoutePattern pattern() {
        return pattern;
    }

    @Override
    public Number id() {
        return row.handlerId;
    }

    @Override
    public Number moduleId() {
        return row.moduleId;
    }

    @Override
    public PaginationMetadata pagination() {
        return row.pagination;
    }

    @Override
    public boolean editable() {
        return editable;
    }

    @Override
    public String sourceType() {
        return row.sourceType;
    }

    @Override
    public String sourceHead() {
        return row.sourceHead;
    }
}
