/*
 * Writes one item for the first row of a result set. The shared item helper writes the row's
 * properties and links through the filter and leaves the item object and its links array open.
 * generate then appends a self link to the request URI and, when a parent is set, a collection
 * link, and closes both.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * The first row of a query as a JSON item, linked to its collection; no (accepted) row is 404.
 */
public class JDBCItemResource {
    private final JSONStreams json;
    private final JDBCItemFilter filter;
    private final String parent;

    JDBCItemResource(final JSONStreams json, final JDBCItemFilter filter, final String parent) {
        this.json = json;
        this.filter = filter;
        this.parent = parent;
    }

    public void generate(final HttpServletRequest request, final HttpServletResponse response, final ResultSet rows)
        throws IOException, SQLException {
        // Only the first row is read; later rows are ignored. The filter must be non-null here,
        // because accept is called on it directly.
        if (!rows.next() || !filter.accept(rows)) {
            throw new JDBCItemDoesNotExistException();
        }
        final UriRequest uri = UriRequest.uriRequest(request);
        // The row is checked before this line, so a missing item throws before the content type is
        // set or any JSON is written.
        final JSONWriter out = JDBCCollectionResources.writer(json, response);
        JDBCCollectionResources.item(filter, uri, rows, out);
        JDBCCollectionResources.link(out, "self", JDBCCollectionResources.location(request));
        if (parent != null) {
            JDBCCollectionResources.link(out, "collection", uri.resolveLocation(parent));
        }
        // Closes the links array and the item object that the item helper left open.
        out.endArray().endObject().flush();
    }
}
