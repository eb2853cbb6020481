/*
 * Turns generator metadata into a response on the injected connection. generate() picks the path
 * from the generator type and metadata class, builds the statement text (the metadata's query, or
 * for a callable object a block written by program()), and collects bind values from the route
 * match, headers and query string. It then hands off to table() for tables and views, executes and
 * commits a call, or sends the query to rows(), which chooses between an item and a paged
 * collection and leaves the JSON to JDBCCollectionResources. Columns maps each column to an
 * aliased property and the $self column to the item's link. The binds map is the state shared
 * along that path, filled by program(), generate() and table() in that order.
 */
package oracle.dbtools.rest.resource.generator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCItemFilter;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.resource.pagination.PaginationSettings;

/**
 * Produces resources from generator metadata on the request's <code>ords</code> connection. A <code>json/…</code>
 * generator runs the metadata's query, bound to the values of the route's parameters and of the declared parameters,
 * and shows its rows as a paged JSON collection (no more rows a page than <code>misc.pagination.maxRows</code>), or
 * its first row as an item when its source type does not page: each column under its alias, a <code>$self</code>
 * column as the item's link (relative to the collection). A <code>plsql/…</code> generator executes its block with
 * those binds, commits, and shows the values of its <code>RESPONSE</code> parameters as a JSON object. An
 * <code>object/…</code> generator serves a REST-enabled table or view from its columns and key, or calls a REST-enabled
 * program with its arguments.
 */
@Provides
public class ResourceGenerators {
    /**
     * Label table() gives the concatenated key; Columns writes it as the item's self link and
     * leaves it out of the item's properties.
     */
    private static final String SELF = "$self";
    /**
     * Used unquoted as the key when a table has no key fields, and then also as the bind name for
     * that key.
     */
    private static final String ROWID = "rowid";
    /**
     * Prefix of action types; the text after it names the DML: insert, update or delete.
     */
    private static final String ACTION = "object/action;type=";

    private final Connection conn;
    private final JDBCCollectionResources resources;
    private final JDBCStatements jdbc;
    private final Statements stmts;
    private final JSONStreams json;
    private final JSONObjects objects;
    /**
     * Upper bound on rows per page, whatever limit the metadata asks for.
     */
    private final int maxRows;

    @Inject
    ResourceGenerators(@Optional @Named("ords") final Connection conn, final JDBCCollectionResources resources,
            final JDBCStatements jdbc, final Statements stmts, final JSONStreams json, final JSONObjects objects,
            @Named(PaginationSettings.MAX_ITEMS_PER_PAGE) final int maxRows) {
        this.conn = conn;
        this.resources = resources;
        this.jdbc = jdbc;
        this.stmts = stmts;
        this.json = json;
        this.objects = objects;
        this.maxRows = maxRows;
    }

    public ResourceGeneratorMetadata.Builder builder() {
        return ResourceGeneratorMetadataImpl.builder();
    }

    /**
     * How a source type pages: collections, tables and queries by item offset, single items and the rest not at all.
     */
    public PaginationStrategy paginationStrategy(final String sourceType) {
        // A null type, or any type carrying type=single or type=item, returns NONE before the
        // paging checks below are tried.
        if (sourceType == null || sourceType.contains("type=single") || sourceType.contains("type=item")) {
            return PaginationStrategy.NONE;
        }
        // Examples: json/query and object/table give ITEM_OFFSET, as does anything ending in
        // collection or carrying type=feed; object/view gives NONE.
        return sourceType.endsWith("/query") || sourceType.endsWith("collection") || sourceType.equals("object/table")
            || sourceType.contains("type=feed") ? PaginationStrategy.ITEM_OFFSET : PaginationStrategy.NONE;
    }

    public void generate(final String type, final ResourceGeneratorMetadata metadata, final HttpServletRequest request,
            final HttpServletResponse response) throws IOException {
        // Callable object metadata counts as a call whatever its type string, so it takes the
        // block path.
        final boolean call = type.startsWith("plsql/") || metadata instanceof JDBCCallableGeneratorMetadata;
        // Any other type is rejected before anything is bound or executed.
        if (!call && !type.startsWith("json/") && !BuiltInResourceGenerators.isObjectGenerator(type)) {
            throw new IllegalArgumentException(type);
        }
        final Map<String, Object> binds = new HashMap<>();
        // Copied because program() appends the callable's arguments to it, leaving the metadata's
        // own list as it is.
        final List<ResourceGeneratorParameter> parameters = new ArrayList<>(metadata.parameters());
        // program() runs here, before the route and parameter binds below, so the body values it
        // stores under a0, a1 and so on are already in binds when the loop looks for them.
        final Statements.Builder source = (call ? stmts.call() : stmts.query())
            .append(metadata instanceof JDBCCallableGeneratorMetadata
                ? program((JDBCCallableGeneratorMetadata) metadata, parameters, binds, request) : metadata.content());
        // Null when there is no pattern or the match returns null; otherwise its entries are bound
        // under the route's own names before the declared parameters are looked at.
        final Map<String, String> route = metadata.pattern() == null ? null
            : metadata.pattern().match(UriRequest.uriRequest(request).getPathInfo());
        if (route != null) {
            binds.putAll(route);
        }
        // Every declared parameter, including those program() added, is registered with its
        // access; a type that is not a Class (a DataType) is registered as String.
        for (final ResourceGeneratorParameter p : parameters) {
            source.parameter(p.name(), p.type() instanceof Class ? (Class<?>) p.type() : String.class, p.access());
            // Header parameters are read by alias, so a missing header binds null.
            if (p.kind() == ResourceGeneratorParameter.Kind.HEADER) {
                binds.put(p.name(), request.getHeader(alias(p)));
            } else if (p.kind() == ResourceGeneratorParameter.Kind.URI) {
                // A URI parameter takes the route value under its alias first, then a value
                // already bound under its name (from the route or program()), and only then the
                // query-string value under its alias; a key already bound to null keeps null,
                // since getOrDefault only falls back when the key is absent. Example: name id,
                // aliasing empId and route {empId=7} bind id=7; with no route match and ?empId=9
                // it binds id=9. RESPONSE parameters get no input bind.
                binds.put(p.name(), route != null && route.containsKey(alias(p)) ? route.get(alias(p))
                    : binds.getOrDefault(p.name(), request.getParameter(alias(p))));
            }
        }
        try {
            // Tables and views build their own SQL in table(), so the statement built above goes
            // unused for them, though the binds gathered above are still used.
            if (metadata instanceof JDBCTabularGeneratorMetadata) {
                table(type, (JDBCTabularGeneratorMetadata) metadata, binds, request, response);
                return;
            }
            if (call) {
                final Map<String, Object> out;
                try (BindableCall block = jdbc.call(conn, source.build()).bind(binds)) {
                    // The returned map holds the OUT values by bind name; the call is closed
                    // before the commit.
                    out = block.execute();
                }
                // Reached only after execution succeeds; a SQLException skips the commit and goes
                // to the handler below.
                conn.commit();
                response.setContentType(ContentTypes.JSON.mediaType());
                final JSONWriter writer = json.jsonWriter(response.getWriter()).startObject();
                for (final ResourceGeneratorParameter p : parameters) {
                    // Only RESPONSE parameters with a value in the result are written, each under
                    // its alias and in list order, so program arguments follow any declared
                    // parameters in argument order.
                    if (p.kind() == ResourceGeneratorParameter.Kind.RESPONSE && out.containsKey(p.name())) {
                        value(writer.propertyName(alias(p)), out.get(p.name()));
                    }
                }
                writer.endObject().flush();
                return;
            }
            rows(source.build(), binds, metadata, request, response);
        } catch (SQLException e) {
            // The SQL error is turned into the exception handle() returns, which is thrown in its
            // place.
            throw JDBCServletResponseExceptions.handle(e);
        }
    }

    /**
     * The query's rows as a page of the collection (no more rows a page than <code>misc.pagination.maxRows</code>), or
     * its first row as an item when the metadata does not page.
     */
    private void rows(final Statement source, final Map<String, Object> binds, final ResourceGeneratorMetadata metadata,
            final HttpServletRequest request, final HttpServletResponse response) throws IOException, SQLException {
        long offset;
        try {
            // No offset means 0; a non-numeric one is a bad request, while a negative one is
            // clamped to 0 when passed to the collection.
            offset = request.getParameter("offset") == null ? 0 : Long.parseLong(request.getParameter("offset"));
        } catch (NumberFormatException e) {
            throw new BadRequestException(e);
        }
        // The metadata's limit wins when positive but never above maxRows; zero or negative means
        // maxRows. Example: limit 25 with maxRows 10000 gives 25, and limit 0 gives 10000.
        final long limit = metadata.pagination().limit() > 0 ? Math.min(metadata.pagination().limit(), maxRows) : maxRows;
        // The query itself is not limited; the result set and its statement are closed when this
        // block ends.
        try (BindableQuery query = jdbc.query(conn, source).bind(binds); ResultSet rs = query.executeQuery()) {
            // An unpaged source is shown as an item, with no offset or limit applied.
            if (metadata.pagination().type() == PaginationStrategy.NONE) {
                resources.item().itemFilter(new Columns(rs.getMetaData())).build().generate(request, response, rs);
            } else {
                // The collection gets limit as its page size, so, as JDBCCollectionResource does
                // when it has one, it skips the first offset rows itself and reports hasMore when
                // one more row exists. Example: offset 50 and limit 25 write rows 51 to 75 and, if
                // a 76th exists, a next link with offset 75.
                resources.collection().pageSize(limit).hasMetadata(metadata.hasMetadata()).editable(metadata.editable())
                    .itemFilter(new Columns(rs.getMetaData())).build()
                    .generate(request, response, rs, Math.max(0, offset), limit);
            }
        }
    }

    /**
     * A table or view: its rows, each linked by its key (its row id when it has no primary key), or the row of the
     * route's key. An action first inserts the JSON body's columns (then shows the row of their key, created), updates
     * the row of the route's key to them (then shows it) or deletes that row (no content), and commits.
     */
    private void table(final String type, final JDBCTabularGeneratorMetadata table, final Map<String, Object> binds,
            final HttpServletRequest request, final HttpServletResponse response) throws IOException, SQLException {
        // Identifiers are double-quoted, so the object and column names must match the data
        // dictionary's case exactly.
        final String name = quote(table.objectName());
        final StringJoiner columns = new StringJoiner(", ");
        final StringJoiner where = new StringJoiner(" and ", " where ", "");
        final StringJoiner self = new StringJoiner(" || ',' || ");
        // With no key fields the row id is the key. Example: keys DEPTNO and EMPNO give where
        // "DEPTNO" = :DEPTNO and "EMPNO" = :EMPNO, and a self value of both joined by a comma,
        // such as 10,7.
        for (final String key : table.keyFields().isEmpty() ? List.of(ROWID) : table.keyFields()) {
            // rowid is a pseudocolumn and stays unquoted; every other key column is quoted.
            final String column = ROWID.equals(key) ? key : quote(key);
            where.add(column + " = :" + key);
            self.add(column);
        }
        // Null for types without the action prefix, which only read.
        final String action = type.startsWith(ACTION) ? type.substring(ACTION.length()) : null;
        final StringJoiner inserted = new StringJoiner(", ");
        final StringJoiner values = new StringJoiner(", ");
        final StringJoiner set = new StringJoiner(", ");
        // The body is read only for insert and update; for delete and reads it stays null, which
        // also skips the bind and DML lists in the loop below.
        final JSONObject body = "insert".equals(action) || "update".equals(action) ? body(request) : null;
        for (final JDBCTabularGeneratorMetadata.Column c : table.columns()) {
            columns.add(quote(c.name()));
            if (body != null) {
                // putIfAbsent keeps a value already bound from the route or query string, so a key
                // in the URL wins over the same column in the body; body fields are looked up by
                // the column's aliasing.
                binds.putIfAbsent(c.name(), body.get(c.aliasing()));
                // Insert names only columns with a non-null bind, so fields absent from the body
                // are left to the table's defaults.
                if (binds.get(c.name()) != null) {
                    inserted.add(quote(c.name()));
                    values.add(":" + c.name());
                }
                // Update sets every non-key column, including those bound to null, so a field
                // absent from the body and the URL is set to null.
                if (!table.keyFields().contains(c.name())) {
                    set.add(quote(c.name()) + " = :" + c.name());
                }
            }
        }
        if (action != null) {
            // For a table EMP keyed by EMPNO with one other column ENAME, update gives update
            // "EMP" set "ENAME" = :ENAME where "EMPNO" = :EMPNO; an action other than the three is
            // rejected.
            final String dml = "insert".equals(action)
                ? "insert into " + name + " (" + inserted + ") values (" + values + ")" : "update".equals(action) ? "update " + name + " set " + set + where
                : "delete".equals(action) ? "delete from " + name + where : null;
            if (dml == null) {
                throw new IllegalArgumentException(type);
            }
            try (BindableCall stmt = jdbc.call(conn, stmts.call().append(dml).build()).bind(binds)) {
                stmt.execute();
            }
            // Committed before the row is read back, so the read sees the change; a failure in
            // execute skips the commit.
            conn.commit();
            // Delete answers 204 with no body; insert sets 201 and, like update, falls through to
            // show the affected row.
            if ("delete".equals(action)) {
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                return;
            }
            if ("insert".equals(action)) {
                response.setStatus(HttpServletResponse.SC_CREATED);
            }
        }
        // A paged table selects every row with its key concatenated as $self; an unpaged one
        // selects only the row matching the key binds, which come from the route, query string or,
        // after an insert, the body.
        final boolean paged = table.pagination().type() != PaginationStrategy.NONE;
        rows(stmts.query().append("select " + columns + (paged ? ", " + self + " \"" + SELF + "\" from " + name
            : " from " + name + where)).build(), binds, table, request, response);
    }

    /**
     * The block that calls a procedure or function, of a package or on its own, with the JSON body's values of its IN
     * arguments; its OUT arguments (a function's value as <code>~ret</code>) are added as <code>RESPONSE</code>
     * parameters.
     */
    private String program(final JDBCCallableGeneratorMetadata program,
            final List<ResourceGeneratorParameter> parameters, final Map<String, Object> binds,
            final HttpServletRequest request) throws IOException {
        final StringJoiner arguments = new StringJoiner(", ", "(", ")");
        String result = "";
        JSONObject body = null;
        // Arguments are numbered by position, so bind names are a0, a1 and so on, independent of
        // argument names.
        for (int i = 0; i < program.arguments().size(); ++i) {
            final JDBCCallableGeneratorMetadata.Argument a = program.arguments().get(i);
            final String alias = AliasingGenerator.NAME2ALIASING.apply(a.name());
            if (a.access() == BindingMode.IN || a.access() == BindingMode.IN_OUT) {
                // The body is read once, at the first IN or IN OUT argument, and not at all when
                // there are none; a field missing from it binds null.
                body = body == null ? body(request) : body;
                binds.put("a" + i, body.get(alias));
            }
            // IN arguments become URI parameters, so generate() keeps their body value; OUT, IN
            // OUT and return values become RESPONSE parameters written back under the alias.
            // Access maps IN to IN, IN_OUT to INOUT and all others to OUT.
            parameters.add(ResourceGeneratorParameterImpl.builder().name("a" + i).aliasing(alias)
                .type(a.type() instanceof Class ? (Class<?>) a.type() : String.class)
                .kind(a.access() == BindingMode.IN ? ResourceGeneratorParameter.Kind.URI
                    : ResourceGeneratorParameter.Kind.RESPONSE)
                .access(a.access() == BindingMode.IN ? ParameterAccess.IN
                    : a.access() == BindingMode.IN_OUT ? ParameterAccess.INOUT : ParameterAccess.OUT).build());
            // A return value is assigned rather than passed, and other arguments use named
            // notation. Example: objectName P, objectCall F, a return at index 0 and argument X at
            // index 1 give begin :a0 := "P"."F"("X" => :a1); end;.
            if (a.access() == BindingMode.RETURN) {
                result = ":a" + i + " := ";
            } else {
                arguments.add(quote(a.name()) + " => :a" + i);
            }
        }
        // Without arguments the joiner still yields (), as in begin "P"(); end;.
        return "begin " + result + quote(program.objectName())
            + (program.objectCall() == null ? "" : "." + quote(program.objectCall())) + arguments + "; end;";
    }

    /** The request's JSON object. */
    private JSONObject body(final HttpServletRequest request) throws IOException {
        try {
            // A JSONIOException while parsing is reported as a bad request.
            return objects.read(request.getReader());
        } catch (JSONIOException e) {
            throw new BadRequestException(e);
        }
    }

    private static String quote(final String identifier) {
        return '"' + identifier + '"';
    }

    /** The name a parameter is known by in the request or response. */
    private static String alias(final ResourceGeneratorParameter parameter) {
        // Falls back to the name for implementations whose aliasing() is null.
        return parameter.aliasing() == null ? parameter.name() : parameter.aliasing();
    }

    private static void value(final JSONWriter json, final Object value) {
        // Numbers stay JSON numbers; any other value, such as a Timestamp or Boolean, is written
        // as its toString() text, and null as JSON null.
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

        /**
         * Labels are read once per result set, by JDBC's 1-based index, and aliased in column
         * order, which the LinkedHashMap keeps for the aliasing generator.
         */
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
            // Every row is kept; this filter only shapes the output.
            return true;
        }

        @Override
        public void properties(final ResultSet row, final JSONWriter json) throws SQLException {
            for (int i = 0; i < labels.length; ++i) {
                // The $self column is left out of the properties because it is written as a link
                // instead.
                if (!SELF.equals(labels[i])) {
                    value(json.propertyName(AliasingGenerator.getAlias(aliases, labels[i])), row.getObject(i + 1));
                }
            }
        }

        @Override
        public void links(final UriRequest uri, final ResultSet row, final JSONWriter json) throws SQLException {
            for (int i = 0; i < labels.length; ++i) {
                if (SELF.equals(labels[i])) {
                    // The href is the key text appended directly to the request's raw path info,
                    // then resolved, so it sits under the collection's own path.
                    json.startObject().property("rel", "self")
                        .property("href", uri.resolveLocation(uri.getRawPathInfo() + row.getString(i + 1))).endObject();
                }
            }
        }
    }
}
