/*
 * Starts one server for the whole class, backed by an emulator container with the HR sample
 * schema, a metadata script read from the class path, and thirty generated modules. Each test
 * sends real HTTP requests as hr with basic authentication and checks status codes, content types
 * and response bodies. Setup runs in a fixed order: write pool settings, install, run SQL, then
 * serve. The server closes after all tests.
 */
package oracle.dbtools.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.config.db.SchemaOverride;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.entrypoint.PipelineServer;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.rest.metadata.catalog.MetadataCatalogItemsServlet;
import oracle.dbtools.rest.metadata.catalog.MetadataCatalogServlet;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerCatalogServlet;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCModules;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.privileges.jdbc.JDBCPrivileges;
import oracle.dbtools.rest.resource.roles.jdbc.JDBCRoles;
import oracle.dbtools.rest.userproperties.ObjectMapperProvider;
import oracle.dbtools.rest.userproperties.PublicPropertiesServlet;

/**
 * The REST servlets through {@code serve}: Jetty, the entry points, URL mapping of the HR schema on the
 * emulator, the dispatcher, over the metadata schema that install-cli made and the rows of a test resource.
 */
class RestServicesTest {
    /**
     * Name of the container used by install, every SQL call and the server.
     */
    private static final String CONTAINER = "RESTTEST";
    /**
     * Media type of resource module documents, both in rt/modules responses and in the import
     * request.
     */
    private static final String XML = "application/vnd.oracle.apex+xml";
    /**
     * Sent on every request; it is checked because start turns on jdbc.auth.enabled.
     */
    private static final String HR = "Basic " + Base64.getEncoder().encodeToString("hr:secret".getBytes());
    @TempDir
    static Path conf;
    private static PipelineServer server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // Copied into an ArrayList because the script lines are appended to it.
        final List<String> sql = new ArrayList<>(PipelineServer.HR);
        try (InputStream in = RestServicesTest.class.getResourceAsStream("ords_metadata.sql")) {
            // Split on newlines, so each line of ords_metadata.sql runs as its own statement and
            // no statement may span lines.
            sql.addAll(List.of(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")));
        }
        // Written to pool.xml before install and serve.
        PipelineServer.settings(conf.resolve("databases/default/pool.xml"), Map.of("jdbc.auth.enabled", "true"));
        PipelineServer.install(conf, CONTAINER);
        PipelineServer.sql(CONTAINER, sql);
        // Adds modules 100 to 129, named m0 to m29, with prefixes /m10/ to /m39/. Each has one '.'
        // template and one GET json/query handler with no source. These rows push the catalog
        // listing past a single page of 25.
        for (int i = 0; i < 30; ++i) {
            PipelineServer.sql(CONTAINER, "insert into ords_metadata.user_ords_modules (id, name, uri_prefix, status) "
                    + "values (?, ?, ?, 'PUBLISHED')", 100 + i, "m" + i, "/m" + (10 + i) + "/");
            PipelineServer.sql(CONTAINER, "insert into ords_metadata.user_ords_templates (id, module_id, uri_template) "
                    + "values (?, ?, '.')", 100 + i, 100 + i);
            PipelineServer.sql(CONTAINER, "insert into ords_metadata.user_ords_handlers (id, template_id, source_type, "
                    + "method) values (?, ?, 'json/query', 'GET')", 100 + i, 100 + i);
        }
        server = PipelineServer.serve(conf);
        // All paths in the tests are relative to the hr schema mapping under the server base.
        base = server.base + "/hr/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Redirects are not followed, so a 3xx status reaches the test. A body, even an empty string,
     * sets the content type and is written as UTF-8, which opens the connection. A null body sends
     * no payload or content type.
     */
    static HttpURLConnection request(String path, String method, String contentType, String body) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Authorization", HR);
        c.setRequestProperty("Accept", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    static String body(HttpURLConnection c) throws IOException {
        return PipelineServer.body(c);
    }

    @Test
    void metadataCatalogListsConcretePublishedServicesTwentyFivePerPage() throws IOException {
        final HttpURLConnection first = request("metadata-catalog/", "GET", null, null);
        assertEquals(200, first.getResponseCode());
        final String page = body(first);
        assertTrue(page.contains("\"name\":\"DEPT\""), page);
        assertTrue(page.contains("{\"rel\":\"canonical\",\"href\":\"" + base + "metadata-catalog/hr/emp/\""), page);
        assertTrue(page.contains("{\"rel\":\"alternate\",\"href\":\"" + base + "open-api-catalog/hr/\""), page);
        assertTrue(!page.contains("hidden") && !page.contains("emp/:id"), page);
        // The first page reports hasMore with an offset of 0, and its next link starts at offset
        // 25.
        assertTrue(page.contains("\"hasMore\":true,\"limit\":25,\"offset\":0,\"count\":23"), page);
        assertTrue(page.contains("{\"rel\":\"next\",\"href\":\"" + base + "metadata-catalog/?offset=25\"}"), page);
        final String second = body(request("metadata-catalog/?offset=25", "GET", null, null));
        // The second page holds the remaining nine entries and reports no more.
        assertTrue(second.contains("\"hasMore\":false,\"limit\":25,\"offset\":25,\"count\":9"), second);
        // A negative offset is refused with 400.
        assertEquals(400, request("metadata-catalog/?offset=-1", "GET", null, null).getResponseCode());
    }

    @Test
    void metadataCatalogItemDescribesModuleServiceOrObject() throws IOException {
        final String module = body(request("metadata-catalog/hr/emp/", "GET", null, null));
        // A module entry links to the service it describes and back to the catalog.
        assertTrue(module.contains("{\"rel\":\"describes\",\"href\":\"" + base + "hr/emp/\"}"), module);
        assertTrue(module.contains("{\"rel\":\"collection\",\"href\":\"" + base + "metadata-catalog/\"}"), module);
        final String table = body(request("metadata-catalog/dept/", "GET", null, null));
        // A table entry lists its primary key and its columns with their database types. It links
        // to the catalog, to itself, to its OpenAPI document and to the table's service.
        assertEquals("{\"name\":\"DEPT\",\"primarykey\":[\"deptno\"],\"members\":[{\"name\":\"deptno\",\"type\":\"NUMBER\"},"
            + "{\"name\":\"dname\",\"type\":\"VARCHAR2\"}],\"links\":[{\"rel\":\"collection\",\"href\":\"" + base
            + "metadata-catalog/\",\"mediaType\":\"application/json\"},{\"rel\":\"canonical\",\"href\":\"" + base
            + "metadata-catalog/dept/\",\"mediaType\":\"application/json\"},{\"rel\":\"alternate\",\"href\":\"" + base
            + "open-api-catalog/dept/\",\"mediaType\":\"application/openapi+json\"},{\"rel\":\"describes\",\"href\":\"" + base
            + "dept/\"}]}", table);
        final String item = body(request("metadata-catalog/dept/item", "GET", null, null));
        // The item entry has a canonical link but no describes link.
        assertTrue(item.contains("\"href\":\"" + base + "metadata-catalog/dept/item\"") && !item.contains("describes"), item);
        assertEquals(404, request("metadata-catalog/nothing/", "GET", null, null).getResponseCode());
    }

    @Test
    void openApiCatalogListsModulesAndObjects() throws IOException {
        final String page = body(request("open-api-catalog/", "GET", null, null));
        assertTrue(page.contains("{\"name\":\"hr.v1\",\"links\":[{\"rel\":\"canonical\",\"href\":\"" + base
            + "open-api-catalog/hr/\",\"mediaType\":\"application/openapi+json\"}]}"), page);
        // The first OpenAPI catalog page holds 25 entries, modules and objects together.
        assertTrue(page.contains("\"name\":\"DEPT\"") && page.contains("\"count\":25"), page);
    }

    @Test
    void openApiLinkGivesTheDocumentOfTheModuleOrObject() throws IOException {
        final HttpURLConnection module = request("open-api-catalog/hr/", "GET", null, null);
        assertEquals(200, module.getResponseCode());
        assertTrue(module.getContentType().startsWith("application/openapi+json"), module.getContentType());
        final String doc = body(module);
        // The euro sign in the module description checks that non-ASCII text survives in the
        // response. basePath joins the context, the schema path and the module prefix.
        assertTrue(doc.startsWith("{\"swagger\":\"2.0\",\"info\":{\"title\":\"ORDS generated API for hr.v1\",\"description\":\"Employees \u20ac\"")
            && doc.contains("\"basePath\":\"/ords/hr/hr\""), doc);
        // The template emp/:id becomes the path /emp/{id}, with id as a required string path
        // parameter. The record schema types empno as integer and ename as string.
        assertTrue(doc.contains("\"/emp/{id}\":{\"get\":{\"description\":\"Retrieve a record from hr.v1\",\"produces\":[\"application/json\"],"
            + "\"responses\":{\"200\":{\"description\":\"The queried record.\",\"schema\":{\"type\":\"object\",\"properties\":"
            + "{\"empno\":{\"type\":\"integer\"},\"ename\":{\"type\":\"string\"}}}}},"
            + "\"parameters\":[{\"name\":\"id\",\"in\":\"path\",\"required\":true,\"type\":\"string\""), doc);
        final String object = body(request("open-api-catalog/dept/", "GET", null, null));
        // An enabled table is documented with the item definition DEPT_ITEM and a basePath ending
        // in its alias.
        assertTrue(object.contains("\"title\":\"ORDS generated API for DEPT\"") && object.contains("\"basePath\":\"/ords/hr/dept\"")
            && object.contains("\"items\":{\"$ref\":\"#/definitions/DEPT_ITEM\"}"), object);
        assertEquals(404, request("open-api-catalog/nothing/", "GET", null, null).getResponseCode());
    }

    @Test
    void openApiImportGivesTheModuleScript() throws IOException {
        final HttpURLConnection ok = request("open-api-catalog/", "POST", "application/json",
            "{\"openapi\":\"3.0.0\",\"info\":{\"title\":\"emp's\",\"version\":\"1\"},\"servers\":[{\"url\":\"http://h/ords/hr/emp\"}],"
            + "\"paths\":{\"/{id}\":{\"get\":{\"summary\":\"one\",\"parameters\":[{\"name\":\"id\",\"in\":\"path\","
            + "\"schema\":{\"type\":\"integer\"}}]}}}}");
        assertEquals(200, ok.getResponseCode());
        assertEquals("application/sql", ok.getContentType());
        final String script = body(ok);
        // The quote in the title is doubled in the SQL literal. The prefix /emp/ comes from the
        // last segment of the server URL.
        assertTrue(script.contains("l_module_id := ORDS_METADATA.ords_services.create_module(p_name => 'emp''s', p_uri_prefix => '/emp/'"), script);
        // The OpenAPI path /{id} becomes the template ':id'.
        assertTrue(script.contains("l_template_id := ORDS_METADATA.ords_services.add_template(p_module_id => l_module_id, "
            + "p_etag_query => NULL, p_etag_type => 'NONE', p_uri_template => ':id', p_priority => 0);"), script);
        assertTrue(script.contains("add_handler(p_template_id => l_template_id, p_source_type => 'plsql/block'")
            && script.contains("p_method => 'GET', p_items_per_page => NULL, p_mimes_allowed => NULL);"), script);
        // A path parameter with an integer schema becomes a URI parameter of type INT.
        assertTrue(script.contains("add_parameter(p_handler_id => l_handler_id, p_source_type => 'URI', p_param_type => 'INT', "
            + "p_name => 'id', p_bind_variable_name => 'id', p_access_method => 'IN');"), script);
        assertTrue(script.endsWith("COMMIT;\nEND;\n/\n"), script);
        // Posts the server's own OpenAPI document for hr.v1 back to import. The module name is
        // taken from the generated title, and the prefix /hr/ from basePath.
        final String own = body(request("open-api-catalog/", "POST", "application/json", body(request("open-api-catalog/hr/", "GET", null, null))));
        assertTrue(own.contains("p_name => 'ORDS generated API for hr.v1', p_uri_prefix => '/hr/'"), own);

        // The empty string is sent as a zero-length body.
        final HttpURLConnection empty = request("open-api-catalog/", "POST", "application/json", "");
        assertEquals(400, empty.getResponseCode());
        assertTrue(body(empty).contains("The request has no payload."));
        final HttpURLConnection notJson = request("open-api-catalog/", "POST", "application/json", "{not json");
        assertEquals(400, notJson.getResponseCode());
        assertTrue(body(notJson).contains("The payload is not in the expected format."));
        // A document with no paths is refused with 400.
        assertEquals(400, request("open-api-catalog/", "POST", "application/json", "{\"info\":{\"title\":\"t\"}}").getResponseCode());
    }

    @Test
    void openApiImportTakesPathLevelAndReferencedParameters() throws IOException {
        final String script = body(request("open-api-catalog/", "POST", "application/json",
            "{\"openapi\":\"3.0.0\",\"info\":{\"title\":\"emp\",\"version\":\"1\"},\"components\":{\"parameters\":{\"trace\":"
            + "{\"name\":\"X-Trace\",\"in\":\"header\"}}},\"paths\":{\"/{id}\":{\"parameters\":[{\"name\":\"id\",\"in\":\"path\"}],"
            + "\"get\":{\"parameters\":[{\"$ref\":\"#/components/parameters/trace\"}]}}}}"));
        // A path-level parameter with no schema becomes STRING. The $ref into components is
        // resolved, and an "in" of header becomes HEADER.
        assertTrue(script.contains("p_source_type => 'URI', p_param_type => 'STRING', p_name => 'id'")
            && script.contains("p_source_type => 'HEADER', p_param_type => 'STRING', p_name => 'X-Trace'"), script);
    }

    @Test
    void publicPropertiesLeaveOutPrivateOnes() throws IOException {
        final String body = body(request("_/public-properties/", "GET", null, null));
        assertTrue(body.startsWith("{\"items\":[{") && body.contains("\"key\":\"site.name\""), body);
        // Exactly one property is public, and no text containing "secret" appears in the response.
        assertTrue(body.endsWith("\"count\":1,\"hasMore\":false}") && !body.contains("secret"), body);
    }

    @Test
    void rolesAndPrivilegesAreListedForTheSchemaUser() throws IOException {
        final HttpURLConnection roles = request("oauth2/roles/", "GET", null, null);
        final String page = body(roles);
        // Two roles are listed, Database User and HR Manager, each without links.
        assertTrue(page.startsWith("{\"items\":[{\"name\":\"Database User\",\"links\":[]},{\"name\":\"HR Manager\",\"links\":[]}],"
            + "\"hasMore\":false,\"limit\":25,\"offset\":0,\"count\":2"), page);
        final HttpURLConnection privileges = request("oauth2/scopes/", "GET", null, null);
        final String scopes = body(privileges);
        // Each scope carries its title and description, and its self link ends in the privilege
        // id.
        assertTrue(scopes.contains("{\"name\":\"hr.read\",\"title\":\"Read HR\",\"description\":\"Reads employees\",\"links\":"
            + "[{\"rel\":\"self\",\"href\":\"" + base + "oauth2/scopes/7\"}]}"), scopes);
    }

    @Test
    void resourceModulesAreListedAndReadAsTheirDocument() throws IOException {
        final HttpURLConnection list = request("rt/modules/", "GET", null, null);
        final String modules = body(list);
        assertEquals(200, list.getResponseCode(), modules);
        assertTrue(modules.contains("{\"title\":\"hr.v1\",\"links\":[{\"rel\":\"self\",\"href\":\"" + base
            + "rt/modules/1\"}]}"), modules);
        final HttpURLConnection module = request("rt/modules/1", "GET", null, null);
        final String doc = body(module);
        assertEquals(200, module.getResponseCode(), doc);
        assertTrue(module.getContentType().startsWith(XML), module.getContentType());
        // Module 1 comes back as XML with its templates and handlers nested inside it and each
        // handler's source in a CDATA section.
        assertTrue(doc.contains("<resource-module items-per-page=\"25\" name=\"hr.v1\" status=\"PUBLISHED\" uri-prefix=\"/hr/\">")
            && doc.contains("<resource-template etag-type=\"HASH\" priority=\"0\" uri-template=\"emp/:id\">\n"
            + "        <resource-handler items-per-page=\"25\" method=\"GET\" source-type=\"json/query;type=single\">\n"
            + "            <source><![CDATA[select * from emp where empno = :id]]></source>"), doc);
        // There is no module 9, so the request gets 404.
        assertEquals(404, request("rt/modules/9", "GET", null, null).getResponseCode());
        // a document that is not a module is refused before the services package is called
        assertEquals(400, request("rt/modules/", "POST", XML, "<resource-module").getResponseCode());
    }

}
