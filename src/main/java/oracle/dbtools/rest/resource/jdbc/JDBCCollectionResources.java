package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Builds the JSON resources that show the rows of a query: a paged collection of items, or one item.
 */
@Provides
public class JDBCCollectionResources {
    private final JSONStreams json;

    @Inject
    JDBCCollectionResources(final JSONStreams json) {
        this.json = json;
    }

    public CollectionBuilder collection() {
        return new CollectionBuilder();
    }

    public ItemBuilder item() {
        return new ItemBuilder();
    }

    public final class CollectionBuilder {
        private boolean hasMetadata;
        private boolean editable;
        private long pageSize;
        private JDBCItemFilter filter;

        /** Whether the collection links the metadata catalog entry that describes it. */
        public CollectionBuilder hasMetadata(final boolean hasMetadata) {
            this.hasMetadata = hasMetadata;
            return this;
        }

        /** Whether the collection links itself for editing. */
        public CollectionBuilder editable(final boolean editable) {
            this.editable = editable;
            return this;
        }

        /**
         * The rows of a page when the collection pages the rows itself; 0 when the query already returns just the
         * page (and one row more if another page follows).
         */
        public CollectionBuilder pageSize(final long pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public CollectionBuilder itemFilter(final JDBCItemFilter filter) {
            this.filter = filter;
            return this;
        }

        public JDBCCollectionResource build() {
            return new JDBCCollectionResource(json, hasMetadata, editable, pageSize, filter);
        }
    }

    public final class ItemBuilder {
        private JDBCItemFilter filter;
        private String parent;

        public ItemBuilder itemFilter(final JDBCItemFilter filter) {
            this.filter = filter;
            return this;
        }

        /** The location of the collection the item belongs to, relative to the schema base. */
        public ItemBuilder parent(final String parent) {
            this.parent = parent;
            return this;
        }

        public JDBCItemResource build() {
            return new JDBCItemResource(json, filter, parent);
        }
    }

    /**
     * @return A JSON writer on the response, set to the JSON content type.
     */
    static JSONWriter writer(final JSONStreams json, final HttpServletResponse response) throws IOException {
        response.setContentType(ContentTypes.JSON.mediaType());
        return json.jsonWriter(response.getWriter());
    }

    static void link(final JSONWriter json, final String rel, final String href) {
        json.startObject().property("rel", rel).property("href", href).endObject();
    }

    /**
     * Writes the current row as an item object; without a filter it has no properties and no links.
     */
    static void item(final JDBCItemFilter filter, final UriRequest uri, final ResultSet row, final JSONWriter json)
        throws SQLException {
        json.startObject();
        if (filter != null) {
            filter.properties(row, json);
        }
        json.propertyName("links").startArray();
        if (filter != null) {
            filter.links(uri, row, json);
        }
    }

    static String location(final HttpServletRequest request) {
        return UriRequest.uriRequest(request).getURI().toString();
    }
}
