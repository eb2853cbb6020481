/*
 * Exposes privilege records as a JSON REST resource with a collection route and an item route
 * keyed by a numeric id. Collection GET is delegated to a resource generator that runs a fixed
 * listing query. Item GET runs a single query whose nested cursors supply the role, module and
 * pattern lists. POST, PUT and DELETE each bind a prepared PL/SQL call built once in the
 * constructor. All of them share one injected connection: each write commits when its call
 * succeeds and rolls back otherwise. Request and response JSON use "title" for the value stored as
 * the label column.
 */
package oracle.dbtools.rest.resource.privileges.jdbc;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;

/**
 * JDBC-based servlet for ORDS privilege resources.
 *
 */
@Dispatches({
    // The collection route handles listing (GET) and creation (POST); the item route's ":id"
    // segment is what id(request) later parses into a BigDecimal.
    @PathTemplate(name="collection", value="/oauth2/scopes/", methods = {
        "GET",
        "POST"
    }),
    @PathTemplate(name="item", value="/oauth2/scopes/:id", methods = {
        "GET",
        "PUT",
        "DELETE"
    })
})
@Provides
@Accepts({
    "application/vnd.oracle.apex.oauth.scope+json",
    "application/json"
})
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class JDBCPrivileges extends HttpServlet {
    // Builds the listing metadata and the three PL/SQL call templates once, so each request only
    // binds values and executes; the parameter names declared here must match the map keys that
    // the handlers put before bind.
    @Inject
    JDBCPrivileges(
                final PathTemplates pathTemplates,
                final ResourceGenerators generators,
                final @Named("ords") Connection conn,
                final JSONStreams json,
                final JSONObjects jsonObjects,
                final JDBCStatements jdbc,
                final Statements stmts
    ) {
        this.pathTemplates = pathTemplates;
        // The aliases rename id to "$self" and label to "title", so listed rows use the same
        // "title" key that POST, PUT and the item GET use.
        this.collectionMetadata = generators.builder()
                .content("select id \"$self\", name, label \"title\", description from ords_metadata.user_ords_privileges order by name")
                .build();
        this.conn = conn;
        this.generators = generators;
        this.json = json;
        this.jsonObjects = jsonObjects;
        this.jdbc = jdbc;
        // The three String[] parameters are assigned to local owa.vc_arr variables before
        // create_privilege is called, and the new key comes back through the OUT bind "id" as a
        // BigDecimal that doPost reads from the execute() result map.
        this.createPrivilege = stmts.call()
                .append("declare\n" +
                        " l_id number;\n" +
                        " l_modules owa.vc_arr;\n" +
                        " l_roles owa.vc_arr;\n" +
                        " l_patterns owa.vc_arr;\n" +
                        "begin\n" +
                        " l_modules := :modules;\n" +
                        " l_roles := :roles;\n" +
                        " l_patterns := :patterns;\n" +
                        " l_id := ords_metadata.ords_services.create_privilege(p_name => :name, p_label => :label, p_description => :description, p_roles => l_roles, p_modules => l_modules, p_patterns => l_patterns);\n" +
                        " :id := l_id;\n" +
                        "end;\n")
                .parameter("name")
                .parameter("label")
                .parameter("description")
                .parameter("roles", String[].class)
                .parameter("modules", String[].class)
                .parameter("patterns", String[].class)
                .parameter("id", BigDecimal.class, ParameterAccess.OUT)
                .build();
        // Unlike the create block, the arrays bind straight into the procedure arguments, and
        // nothing is returned, so doPut reports the id it parsed from the path.
        this.updatePrivilege = stmts.call()
                .append("begin ords_metadata.ords_services.update_privilege(p_id => :id, p_name => :name, p_label => :label, p_description => :description, p_roles => :roles, p_modules => :modules, p_patterns => :patterns); end;")
                .parameter("id", BigDecimal.class)
                .parameter("name")
                .parameter("label")
                .parameter("description")
                .parameter("roles", String[].class)
                .parameter("modules", String[].class)
                .parameter("patterns", String[].class)
                .build();
        // Takes only the key parsed from the item path.
        this.deletePrivilege = stmts.call()
                .append("begin ords_metadata.ords_services.delete_privilege(p_id => :id); end;")
                .parameter("id", BigDecimal.class)
                .build();
    }

    @Override
    protected void doDelete(
        final HttpServletRequest request,
        final HttpServletResponse response
    ) throws ServletException, IOException {
        // The id is parsed before any database work, so a non-numeric path segment fails with
        // BadRequestException and never reaches the commit or rollback in the finally block.
        final BigDecimal id = id(request);
        // Set only after execute() returns, which makes the finally block commit on success and
        // roll back on any SQLException or runtime failure.
        boolean success = false;
        try {
            try(
                final BindableCall call = jdbc.call(conn, this.deletePrivilege);
            ) {
                {
                    final Map<String, Object> parameters = new LinkedHashMap<>();
                    parameters.put("id", id);
                    call.bind(parameters);
                    call.execute();
                    success = true;
                    response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                }
            }
        } catch(final SQLException sqlException) {
            throw JDBCServletResponseExceptions.handle(sqlException);
        } finally {
            // This runs on every exit path, so the shared connection never keeps an open
            // transaction into the next request; a failure here is turned into an HTTP error and
            // replaces any earlier exception.
            try {
                if(success) conn.commit();
                else        conn.rollback();
            } catch(final SQLException sqlException) {
                throw JDBCServletResponseExceptions.handle(sqlException);
            }
        }
    }

    @Override
    protected void doGet(
        final HttpServletRequest request,
        final HttpServletResponse response
    ) throws ServletException, IOException {
        // Dispatches on the name of the route template that matched, "collection" or "item".
        final PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
        switch(matched.name()) {
            case "collection":
                getPrivileges(request, response);
                break;
            case "item":
                getPrivilege(request, response);
                break;
        }
    }

    @Override
    protected void doPost(
        final HttpServletRequest request,
        final HttpServletResponse response
    ) throws ServletException, IOException {
        boolean success = false;
        // The body must be a JSON object; the "title" property supplies the label, and a missing
        // string property is bound as null.
        final JSONObject json = jsonObjects.read(request.getReader());
        final Map<String, Object> parameters = new LinkedHashMap<>();
        final String name = (String)json.get("name");
        final String label = (String)json.get("title");
        final String description = (String)json.get("description");
        parameters.put("name", name);
        parameters.put("label", label);
        parameters.put("description", description);
        // A missing or empty array property binds as a zero-length array rather than null.
        final String[] roles = getStringArray("roles", json);
        final String[] modules = getStringArray("modules", json);
        final String[] patterns = getStringArray("patterns", json);
        parameters.put("roles", roles);
        parameters.put("modules", modules);
        parameters.put("patterns", patterns);
        try {
            try(
                final BindableCall call = jdbc.call(conn, this.createPrivilege);
            ) {
                call.bind(parameters);
                final Map<String, Object> results = call.execute();
                // The OUT value is read only after a successful execute; toPlainString keeps
                // exponent notation out of the header, so 1E+3 is written as "1000".
                final BigDecimal privilegeId = (BigDecimal)results.get("id");
                success = true;
                InternalHeaders.FORWARD.set(response, privilegeId.toPlainString());
                response.setStatus(HttpServletResponse.SC_CREATED);
            }
        } catch(final SQLException sqlException) {
            // Only the one error code held in UNIQUE_CONSTRAINT_VIOLATED becomes a 400 Bad
            // Request; every other code goes to the generic JDBC error mapping.
            switch(SQLExceptions.getErrorCode(sqlException)) {
                case UNIQUE_CONSTRAINT_VIOLATED: throw new BadRequestException(sqlException);

                default: throw JDBCServletResponseExceptions.handle(sqlException);
            }
        } finally {
            try {
                if(success) conn.commit();
                else        conn.rollback();
            } catch(final SQLException sqlException) {
                throw JDBCServletResponseExceptions.handle(sqlException);
            }
        }
    }

    @Override
    protected void doPut(
        final HttpServletRequest request,
        final HttpServletResponse response
    ) throws ServletException, IOException {
        // Same parsing as doPost, plus the path id; every field is bound, so a property left out
        // of the body is sent to update_privilege as null or as an empty array.
        final BigDecimal id = id(request);
        boolean success = false;
        final JSONObject json = jsonObjects.read(request.getReader());
        final Map<String, Object> parameters = new LinkedHashMap<>();
        final String name = (String)json.get("name");
        final String label = (String)json.get("title");
        final String description = (String)json.get("description");
        parameters.put("id", id);
        parameters.put("name", name);
        parameters.put("label", label);
        parameters.put("description", description);
        final String[] roles = getStringArray("roles", json);
        final String[] modules = getStringArray("modules", json);
        final String[] patterns = getStringArray("patterns", json);
        parameters.put("roles", roles);
        parameters.put("modules", modules);
        parameters.put("patterns", patterns);
        try {
            try(
                final BindableCall call = jdbc.call(conn, this.updatePrivilege);
            ) {
                call.bind(parameters);
                call.execute();
                success = true;
                // Forwards to the path id, because the update call has no output to read.
                InternalHeaders.FORWARD.set(response, id.toPlainString());
                response.setStatus(HttpServletResponse.SC_OK);
            }
        } catch(final SQLException sqlException) {
            throw JDBCServletResponseExceptions.handle(sqlException);
        } finally {
            try {
                if(success) conn.commit();
                else        conn.rollback();
            } catch(final SQLException sqlException) {
                throw JDBCServletResponseExceptions.handle(sqlException);
            }
        }
    }

    // Writes one privilege as an object with the properties name, title, description, roles,
    // modules and patterns, in that order; when no row matches it sets 404 and writes no body.
    private void getPrivilege(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        final BigDecimal id = id(request);
        // The content type is set before the query runs, so it is already in place even for the
        // 404 case.
        response.setContentType(ContentTypes.JSON.mediaType());
        try (
            final PreparedStatement ps = conn.prepareStatement(PRIVILEGE_QUERY);
        ) {
            try (
                final Writer out = response.getWriter();
                final JSONWriter json = this.json.jsonWriter(out);
            ) {
                // The path id is the only bind in PRIVILEGE_QUERY.
                ps.setBigDecimal(1, id);
                try (
                    final ResultSet rs = ps.executeQuery();
                ) {
                    if(rs.next()) {
                        final String name = rs.getString("name");
                        final String title = rs.getString("label");
                        final String description = rs.getString("description");
                        json.startObject();
                        json.property("name", name);
                        json.property("title", title);
                        json.property("description", description);
                        // Each cursor column arrives as its own ResultSet and is closed by
                        // try-with-resources before the next one is read; an empty cursor still
                        // yields an empty JSON array.
                        try (
                            final ResultSet roles = (ResultSet)rs.getObject("roles");
                        ) {
                            json.propertyName("roles");
                            json.startArray();
                            while(roles.next()) {
                                final String roleName = roles.getString("name");
                                json.value(roleName);
                            }
                            json.endArray();
                        }
                        try (
                            final ResultSet modules = (ResultSet)rs.getObject("modules");
                        ) {
                            json.propertyName("modules");
                            json.startArray();
                            while (modules.next()) {
                                final String moduleName = modules.getString("name");
                                json.value(moduleName);
                            }
                            json.endArray();
                        }
                        try (
                            final ResultSet patterns = (ResultSet)rs.getObject("patterns");
                        ) {
                            json.propertyName("patterns");
                            json.startArray();
                            while (patterns.next()) {
                                final String pattern = patterns.getString("pattern");
                                json.value(pattern);
                            }
                            json.endArray();
                        }
                        json.endObject();
                    } else {
                        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    }
                }
                // Flushing happens on both branches; on the 404 branch nothing was written, so the
                // body stays empty.
                json.flush();
                out.flush();
            }
        } catch(final SQLException sqlException) {
            throw JDBCServletResponseExceptions.handle(sqlException);
        }
    }

    // The "json/query" generator runs the listing query from collectionMetadata and writes the
    // response itself.
    private void getPrivileges(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        generators.generate("json/query", this.collectionMetadata, request, response);
    }

    // Copies the elements of the named JSON array in iteration order, casting each one to String,
    // so ["a","b"] becomes {"a","b"}. A missing or empty array returns the shared EMPTY instance.
    private String[] getStringArray(final String name, final JSONObject json) {
        final JSONArray array = (JSONArray)json.get(name);
        if(array != null && !array.isEmpty()) {
            String[] elements = new String[array.size()];
            int i = 0;
            for(final Object element : array.values()) {
                elements[i] = (String)element;
                i++;
            }
            return elements;
        }
        return EMPTY;
    }

    // Reads the ":id" route parameter, so "/oauth2/scopes/42" yields 42; text that BigDecimal
    // cannot parse becomes a 400 through BadRequestException.
    private BigDecimal id(final HttpServletRequest request) {
        final PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
        final MultiMap<String, String> params = matched.parameters();
        try {
            return new BigDecimal(params.get("id"));
        } catch(final NumberFormatException e) {
            throw new BadRequestException(e);
        }
    }

    // The cursor aliases name, name and pattern are the column labels that getPrivilege reads from
    // the nested result sets, and p.* supplies the name, label and description columns it reads
    // from the outer row.
    private static final String PRIVILEGE_QUERY =
        "select p.*,\n"                                                    +
        "cursor(select pm.module_name name    from ords_metadata.user_ords_privilege_modules pm\n" +
        "                                     where pm.privilege_id = p.id) modules,\n"            +
        "cursor(select pm2.pattern     pattern from ords_metadata.user_ords_privilege_mappings pm2\n" +
        "                                     where pm2.privilege_id = p.id) patterns,\n"            +
        "cursor(select pr.role_name   name    from ords_metadata.user_ords_privilege_roles pr\n" +
        "                                     where pr.privilege_id = p.id) roles\n"           +
        "                                     from ords_metadata.user_ords_privileges p\n" +
        "                                     where p.id = ? order by p.name\n";
    // A single zero-length array shared by every request that omits an array property.
    private static final String[] EMPTY = new String[0];
    private static final long serialVersionUID = -7889113195252325814L;
    // Compared with the value returned by SQLExceptions.getErrorCode in doPost.
    private static final int UNIQUE_CONSTRAINT_VIOLATED = 1;

    // Built once in the constructor and reused for every collection GET.
    private final ResourceGeneratorMetadata collectionMetadata;
    // Every handler uses this one injected connection and ends each write with an explicit commit
    // or rollback.
    private final Connection    conn;
    // A template that each request binds through jdbc.call; it is never executed directly.
    private final Statement     createPrivilege;
    private final Statement     deletePrivilege;
    private final ResourceGenerators generators;
    private final JDBCStatements jdbc;
    private final JSONStreams   json;
    private final JSONObjects   jsonObjects;
    private final PathTemplates pathTemplates;
    private final Statement     updatePrivilege;
}
