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
 * A page of the rows of a query as JSON: <code>{items, hasMore, limit, offset, count, links}</code>.
 */
public class JDBCCollectionResource {
    private final JSONStreams json;
    private final boolean hasMetadata;
    private final boolean editable;
    private final long pageSize;
    private final JDBCItemFilter filter;

    JDBCCollectionResource(final JSONStreams json, final boolean hasMetadata, final boolean editable, final long pageSize,
            final JDBCItemFilter filter) {
        this.json = json;
        this.hasMetadata = hasMetadata;
        this.editable = editable;
        this.pageSize = pageSize;
        this.filter = filter;
    }

    /**
     * Writes the page of <em>rows</em> that starts at row <em>offset</em>.
     *
     * @param rows The rows: all of them if this collection has a page size, else just the page and one row more
     *            when another page follows.
     * @param offset The offset of the page's first row.
     * @param limit The rows of a page when this collection has no page size.
     */
    public void generate(final HttpServletRequest request, final HttpServletResponse response, final ResultSet rows,
            final long offset, final long limit) throws IOException, SQLException {
        final long pageRows = pageSize > 0 ? pageSize : limit;
        if (pageSize > 0) {
            for (long skipped = 0; skipped < offset && rows.next(); ++skipped) {
                // skip the rows of earlier pages
            }
        }
        final UriRequest uri = UriRequest.uriRequest(request);
        final JSONWriter out = JDBCCollectionResources.writer(json, response);
        out.startObject().propertyName("items").startArray();
        long read = 0;
        long count = 0;
        boolean hasMore = false;
        while (rows.next()) {
            if (read == pageRows) {
                hasMore = true;
                break;
            }
            ++read;
            if (filter == null || filter.accept(rows)) {
                JDBCCollectionResources.item(filter, uri, rows, out);
                out.endArray().endObject();
                ++count;
            }
        }
        out.endArray();
        out.propertyName("hasMore").value(hasMore);
        out.propertyName("limit").value(pageRows);
        out.propertyName("offset").value(offset);
        out.propertyName("count").value(count);
        out.propertyName("links").startArray();
        final String self = JDBCCollectionResources.location(request);
        final String first = uri.resolveLocation(uri.getRawPathInfo());
        JDBCCollectionResources.link(out, "self", self);
        if (editable) {
            JDBCCollectionResources.link(out, "edit", self);
        }
        if (hasMetadata) {
            JDBCCollectionResources.link(out, "describedby", uri.resolveLocation("metadata-catalog" + uri.getRawPathInfo()));
        }
        JDBCCollectionResources.link(out, "first", first);
        if (offset > 0) {
            final long previous = Math.max(0, offset - pageRows);
            JDBCCollectionResources.link(out, "prev", previous == 0 ? first : first + "?offset=" + previous);
        }
        if (hasMore) {
            JDBCCollectionResources.link(out, "next", first + "?offset=" + (offset + pageRows));
        }
        out.endArray().endObject().flush();
    }
}
