package oracle.dbtools.rest.resource.generator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCItemFilter;
import oracle.dbtools.rest.resource.pagination.PaginationSettings;

/**
 * Produces resources from generator metadata on the request's <code>ords</code> connection. A <code>json/…</code>
 * generator runs the metadata's query, bound to the values of the route's parameters and of the declared parameters,
 * and shows its rows as a paged JSON collection (no more rows a page than <code>misc.pagination.maxRows</code>), or
 * its first row as an item when its source type does not page: each column under its alias, a <code>$self</code>
 * column as the item's link (relative to the collection). A <code>plsql/…</code> generator executes its block with
 * those binds, commits, and shows the values of its <code>RESPONSE</code> parameters as a JSON object.
 */
@Provides
public class ResourceGenerators {
    private static final String SELF = "$self";

    private final Connection conn;
    private final JDBCCollectionResources resources;
    private final JDBCStatements jdbc;
    private final Statements stmts;
    private final JSONStreams json;
    private final int maxRows;

    @Inject
    ResourceGenerators(@Optional @Named("ords") final Connection conn, final JDBCCollectionResources resources,
            final JDBCStatements jdbc, final Statements stmts, final JSONStreams json,
            @Named(PaginationSettings.MAX_ITEMS_PER_PAGE) final int maxRows) {
        this.conn = conn;
        this.resources = resources;
        this.jdbc = jdbc;
        this.stmts = stmts;
        this.json = json;
        this.maxRows = maxRows;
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
        final boolean call = type.startsWith("plsql/");
        if (!call && !type.startsWith("json/")) {
            throw new IllegalArgumentException(type);
        }
        final Statements.Builder source = (call ? stmts.call() : stmts.query()).append(metadata.content());
        final Map<String, Object> binds = new HashMap<>();
        final Map<String, String> route = metadata.pattern() == null ? null
            : metadata.pattern().match(UriRequest.uriRequest(request).getPathInfo());
        if (route != null) {
            binds.putAll(route);
        }
        for (final ResourceGeneratorParameter p : metadata.parameters()) {
            source.parameter(p.name(), p.type() instanceof Class ? (Class<?>) p.type() : String.class, p.access());
            if (p.kind() == ResourceGeneratorParameter.Kind.HEADER) {
                binds.put(p.name(), request.getHeader(alias(p)));
            } else if (p.kind() == ResourceGeneratorParameter.Kind.URI) {
                binds.put(p.name(), route != null && route.containsKey(alias(p)) ? route.get(alias(p))
                    : request.getParameter(alias(p)));
            }
        }
        try {
            if (call) {
                final Map<String, Object> out;
                try (BindableCall block = jdbc.call(conn, source.build()).bind(binds)) {
                    out = block.execute();
                }
                conn.commit();
                response.setContentType(ContentTypes.JSON.mediaType());
                final JSONWriter writer = json.jsonWriter(response.getWriter()).startObject();
                for (final ResourceGeneratorParameter p : metadata.parameters()) {
                    if (p.kind() == ResourceGeneratorParameter.Kind.RESPONSE && out.containsKey(p.name())) {
                        value(writer.propertyName(alias(p)), out.get(p.name()));
                    }
                }
                writer.endObject().flush();
                return;
            }
            long offset;
            try {
                offset = request.getParameter("offset") == null ? 0 : Long.parseLong(request.getParameter("offset"));
            } catch (NumberFormatException e) {
                throw new BadRequestException(e);
            }
            final long limit = metadata.pagination().limit() > 0 ? Math.min(metadata.pagination().limit(), maxRows) : maxRows;
            try (BindableQuery query = jdbc.query(conn, source.build()).bind(binds); ResultSet rs = query.executeQuery()) {
                if (metadata.pagination().type() == PaginationStrategy.NONE) {
                    resources.item().itemFilter(new Columns(rs.getMetaData())).build().generate(request, response, rs);
                } else {
                    resources.collection().pageSize(limit).itemFilter(new Columns(rs.getMetaData())).build()
                        .generate(request, response, rs, Math.max(0, offset), limit);
                }
            }
        } catch (SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        }
    }

    /** The name a parameter is known by in the request or response. */
    private static String alias(final ResourceGeneratorParameter parameter) {
        return parameter.aliasing() == null ? parameter.name() : parameter.aliasing();
    }

    private static void value(final JSONWriter json, final Object value) {
        if (value instanceof Number) {
            json.value((Number) value);
        } else {
            json.value(value == null ? null : value.toString());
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
                    value(json.propertyName(AliasingGenerator.getAlias(aliases, labels[i])), row.getObject(i + 1));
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
