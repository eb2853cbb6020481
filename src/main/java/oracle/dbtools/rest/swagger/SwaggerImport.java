/*
 * Builds the script as one string in a single pass: declarations and the module call first, then
 * for each path a template and for each operation a handler followed by its parameters. Each add
 * call stores its id in a variable that the following calls read, so the order of emission is what
 * ties handlers to their template and parameters to their handler. The helper methods derive the
 * prefix, merge parameters, map paths and types, and quote values.
 */
package oracle.dbtools.rest.swagger;

import java.io.StringReader;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

/**
 * Turns an OpenAPI (2 or 3) document into the PL/SQL script that defines its services as a resource module through
 * the metadata API (<code>ORDS_METADATA.ords_services</code>): one template per path, one handler per operation (its
 * source left for the author to write) and one parameter per path or header parameter. A document that is not JSON
 * throws {@link javax.json.JsonException}; one without <code>info</code> or <code>paths</code> throws
 * {@link NullPointerException}.
 */
public class SwaggerImport {
    private static final String INDENT = "  ";
    private static final String SERVICES = "ORDS_METADATA.ords_services.";

    public String importSwagger(final String document, final String contextPath) {
        final JsonObject api;
        // Try-with-resources closes the reader once the object is read.
        try (JsonReader reader = Json.createReader(new StringReader(document))) {
            api = reader.readObject();
        }
        final String module = api.getJsonObject("info").getString("title");
        final JsonObject paths = api.getJsonObject("paths");
        final StringBuilder sql = new StringBuilder("DECLARE\n");
        sql.append(INDENT).append("l_module_id NUMBER;\n").append(INDENT).append("l_template_id NUMBER;\n")
            .append(INDENT).append("l_handler_id NUMBER;\n").append(INDENT).append("l_parameter_id NUMBER;\nBEGIN\n");
        sql.append(INDENT).append("l_module_id := ").append(SERVICES).append("create_module(p_name => ").append(literal(module))
            .append(", p_uri_prefix => ").append(literal(basePath(api, contextPath)))
            .append(", p_status => 'PUBLISHED', p_items_per_page => 25);\n");
        for (final Map.Entry<String, JsonValue> path : paths.entrySet()) {
            sql.append(INDENT).append("l_template_id := ").append(SERVICES)
                .append("add_template(p_module_id => l_module_id, p_etag_query => NULL, p_etag_type => 'NONE', p_uri_template => ")
                .append(literal(pattern(path.getKey()))).append(", p_priority => 0);\n");
            for (final Map.Entry<String, JsonValue> operation : path.getValue().asJsonObject().entrySet()) {
                // Entries that are not objects, such as a path-level parameters array or a summary
                // string, are not operations.
                if (!(operation.getValue() instanceof JsonObject)) {
                    continue;
                }
                final JsonObject op = operation.getValue().asJsonObject();
                // A key such as get becomes GET, which is also written into the placeholder source
                // below.
                final String method = operation.getKey().toUpperCase(Locale.ROOT);
                sql.append(INDENT).append("l_handler_id := ").append(SERVICES)
                    .append("add_handler(p_template_id => l_template_id, p_source_type => 'plsql/block', p_source => ")
                    .append(literal("begin\n    null; -- " + method + " " + path.getKey() + "\nend;"))
                    .append(", p_method => ").append(literal(method)).append(", p_items_per_page => NULL, p_mimes_allowed => NULL);\n");
                final JsonArray parameters = op.getJsonArray("parameters");
                // Parameters declared on the path apply to every operation under it and are merged
                // ahead of the operation's own.
                for (final JsonObject parameter : allParameters(api, path.getValue().asJsonObject().getJsonArray("parameters"), parameters)) {
                    final String in = parameter.getString("in", null);
                    // Only path and header parameters are emitted; query, cookie, body and
                    // formData ones, or any without in, are dropped.
                    if (!"path".equals(in) && !"header".equals(in)) {
                        continue;
                    }
                    final String name = parameter.getString("name");
                    sql.append(INDENT).append("l_parameter_id := ").append(SERVICES)
                        .append("add_parameter(p_handler_id => l_handler_id, p_source_type => ")
                        .append(literal("path".equals(in) ? "URI" : "HEADER")).append(", p_param_type => ")
                        .append(literal(type(parameter))).append(", p_name => ").append(literal(name))
                        .append(", p_bind_variable_name => ").append(literal(name.replaceAll("[^A-Za-z0-9_]", "_")))
                        .append(", p_access_method => 'IN');\n");
                }
            }
        }
        return sql.append(INDENT).append("COMMIT;\nEND;\n/\n").toString();
    }

    /**
     * The base path of OpenAPI 2, else the path of OpenAPI 3's first server, as a module's URI prefix: without the
     * server's context and schema path (the request's context path) that a document of this server carries.
     */
    private static String basePath(final JsonObject api, final String contextPath) {
        String base = api.getString("basePath", null);
        final JsonArray servers = api.getJsonArray("servers");
        if (base == null && servers != null && !servers.isEmpty()) {
            base = servers.getJsonObject(0).getString("url").replaceFirst("^[a-z]+://[^/]*", "");
        }
        // Appending / to both sides matches the context only on whole segments: with context
        // /ords/hr, /ords/hr/emp becomes /emp, /ords/hr becomes empty, and /ords/hrx stays.
        base = base != null && (base + "/").startsWith(contextPath + "/") ? base.substring(contextPath.length()) : base;
        base = base == null || base.isEmpty() ? "/" : base;
        // Ensures one leading and one trailing slash, so /emp ends as /emp/ and v1 as /v1/.
        return (base.startsWith("/") ? "" : "/") + base + (base.endsWith("/") ? "" : "/");
    }

    /** The path-level and then the operation-level parameters, the latter overriding by location and name. */
    private static Collection<JsonObject> allParameters(final JsonObject api, final JsonArray... lists) {
        final Map<String, JsonObject> result = new LinkedHashMap<>();
        for (final JsonArray list : lists) {
            for (final JsonValue value : list == null ? JsonValue.EMPTY_JSON_ARRAY : list) {
                JsonObject parameter = value.asJsonObject();
                final String ref = parameter.getString("$ref", null);
                // Only local references are resolved: #/components/parameters/id becomes the
                // pointer /components/parameters/id inside this document; other references are
                // kept and, lacking in, are dropped by the caller.
                if (ref != null && ref.startsWith("#/")) {
                    parameter = Json.createPointer(ref.substring(1)).getValue(api).asJsonObject();
                }
                // Keying by in and name lets an operation parameter replace a path parameter of
                // the same location and name while keeping its first position in the
                // LinkedHashMap.
                result.put(parameter.getString("in", null) + ":" + parameter.getString("name", null), parameter);
            }
        }
        return result.values();
    }

    /** An OpenAPI path (<code>/emp/{id}</code>) as a template pattern (<code>emp/:id</code>). */
    private static String pattern(final String path) {
        return path.replaceFirst("^/", "").replaceAll("\\{([^}]+)\\}", ":$1");
    }

    private static String type(final JsonObject parameter) {
        final JsonObject schema = parameter.getJsonObject("schema");
        // OpenAPI 3 puts the type in schema, OpenAPI 2 on the parameter itself; with neither,
        // string is assumed.
        final String type = (schema == null ? parameter : schema).getString("type", "string");
        switch (type) {
            case "integer":
                return "INT";
            case "number":
                return "DOUBLE";
            case "boolean":
                return "BOOLEAN";
            default:
                // Any other type, array or object for instance, maps to STRING.
                return "STRING";
        }
    }

    private static String literal(final String text) {
        // Quotes are doubled inside the literal, so O'Brien becomes 'O''Brien', and null becomes
        // the bare NULL keyword.
        return text == null ? "NULL" : "'" + text.replace("'", "''") + "'";
    }
}
