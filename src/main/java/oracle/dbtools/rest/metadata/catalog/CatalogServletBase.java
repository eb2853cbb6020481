/*
 * Serves GET for a catalog page. The offset is read from the request, and the subclass's
 * collection query is bound with the pagination binds for that offset and page size, then run. Its
 * rows are handed to the collection resource, which writes the response, and the whole run is
 * timed. The four helpers are given once and shared by every request, while a new query is made
 * for each request by collectionQuery.
 */
package oracle.dbtools.rest.metadata.catalog;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResource;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

/**
 * A catalog: GET answers the page of the collection query that the <code>offset</code> query parameter names.
 */
public abstract class CatalogServletBase extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private final transient ExecutionTimer timer;
    private final transient JDBCPagination pagination;
    private final transient PaginationMetadata paging;
    private final transient JDBCCollectionResource collection;

    protected CatalogServletBase(final ExecutionTimer timer, final JDBCPagination pagination, final PaginationMetadata paging,
            final JDBCCollectionResource collection) {
        this.timer = timer;
        this.pagination = pagination;
        this.paging = paging;
        this.collection = collection;
    }

    /**
     * @return The paginated query of the catalog's entries, prepared and not yet bound.
     */
    protected abstract BindableQuery collectionQuery() throws SQLException;

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // The offset is parsed before timing starts, so a bad value fails with BadRequestException
        // before any query is made.
        final long offset = offset(request);
        final ExecutionTiming timing = timer.start();
        // Try-with-resources closes the query and the result set even when writing the response
        // fails.
        try (BindableQuery query = collectionQuery()) {
            query.bind(pagination.binds(offset, paging));
            try (ResultSet rs = query.executeQuery()) {
                collection.generate(request, response, rs, offset, paging.limit());
            }
        } catch (SQLException e) {
            // Each SQLException becomes the exception that JDBCServletResponseExceptions.handle
            // returns, and that exception is thrown.
            throw JDBCServletResponseExceptions.handle(e);
        } finally {
            // The timing is stopped on both success and failure.
            timing.stop();
        }
    }

    private static long offset(final HttpServletRequest request) {
        final String offset = request.getParameter("offset");
        // A missing or empty offset means the first page.
        if (offset == null || offset.isEmpty()) {
            return 0;
        }
        try {
            final long value = Long.parseLong(offset);
            // "25" gives 25, while "-1" parses but falls through to the throw below; "abc" fails
            // in parseLong and is wrapped here.
            if (value >= 0) {
                return value;
            }
        } catch (NumberFormatException e) {
            throw new BadRequestException(e);
        }
        throw new BadRequestException(new IllegalArgumentException(offset));
    }
}
