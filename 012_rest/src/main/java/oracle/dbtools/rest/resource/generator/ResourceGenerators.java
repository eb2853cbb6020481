package oracle.dbtools.rest.resource.generator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCItemFilter;

/**
 * Produces resources from generator metadata on the request's <code>ords</code> connection. The
 * <code>json/query</code> generator runs the metadata's query and shows its rows as a paged JSON collection: each
 * column under its alias, a <code>$self</code> column as the item's link (relative to the collection).
 */
@Provides
public class ResourceGenerators {
    public static final String JSON_QUERY = "json/query";
    private static final String SELF = "$self";

    private final Connection conn;
    private final JDBCCollectionResources resources;

    @Inject
    ResourceGenerators(@Optional @Named("ords") final Connection conn, final JDBCCollectionResources resources) {
        this.conn = conn;
        this.resources = resources;
    }

    public ResourceGeneratorMetadata.Builder builder() {
        return ResourceGeneratorMetadataImpl.builder();
    }

    /**
     * How a source type pages: collections and queries by item offset, single items and the rest not at all.
     */
    public PaginationStrategy paginationStrategy(final String sourceType) {
        if (sourceType == null || sourceType.contains("type=single") || sourceType.contains("type=item")) {
            return PaginationStrategy.NONE;
        }
        return sourceType.endsWith("/query") || sourceType.endsWith("collection") || sourceType.contains("type=feed")
            ? PaginationStrategy.ITEM_OFFSET : PaginationStrategy.NONE;
    }

    public void generate(final String type, final ResourceGeneratorMetadata metadata, final HttpServletRequest request,
            final HttpServletResponse response) throws IOException {
        if (!JSON_QUERY.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        long offset;
        try {
            offset = request.getParameter("offset") == null ? 0 : Long.parseLong(request.getParameter("offset"));
        } catch (NumberFormatException e) {
            throw new BadRequestException(e);
        }
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(metadata.content())) {
            resources.collection().pageSize(metadata.pagination().limit()).itemFilter(new Columns(rs.getMetaData())).build()
                .generate(request, response, rs, Math.max(0, offset), metadata.pagination().limit());
        } catch (SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        }
    }

    /**
     * Each row as an item of its columns.
     */
    private static final class Columns implements JDBCItemFilter {
        private final String[] labels;
        private final Map<String, String> aliases;

        Columns(final ResultSetMetaData columns) throws SQLException {
            labels = new String[columns.getColumnCount()];
            final Map<String, String> names = new LinkedHashMap<>();
            for (int i = 0; i < labels.length; ++i) {
                labels[i] = columns.getColumnLabel(i + 1);
                names.put(labels[i], null);
            }
            aliases = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING, names);
        }

        @Override
        public boolean accept(final ResultSet row) {
            return true;
        }

        @Override
        public void properties(final ResultSet row, final JSONWriter json) throws SQLException {
            for (int i = 0; i < labels.length; ++i) {
                if (!SELF.equals(labels[i])) {
                    final Object value = row.getObject(i + 1);
                    json.propertyName(AliasingGenerator.getAlias(aliases, labels[i]));
                    if (value instanceof Number) {
                        json.value((Number) value);
                    } else {
                        json.value(value == null ? null : value.toString());
                    }
                }
            }
        }

        @Override
        public void links(final UriRequest uri, final ResultSet row, final JSONWriter json) throws SQLException {
            for (int i = 0; i < labels.length; ++i) {
                if (SELF.equals(labels[i])) {
                    json.startObject().property("rel", "self")
                        .property("href", uri.resolveLocation(uri.getRawPathInfo() + row.getString(i + 1))).endObject();
                }
            }
        }
    }
}
