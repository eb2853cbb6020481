/*
 * Starts one PipelineServer for the whole class from a temporary conf folder. It seeds the HR
 * schema with the emp and dept tables and with ords_metadata rows for three modules, their
 * templates, handlers and privileges, plus one enabled table. Tests send HTTP requests under /hr/
 * and check status codes, headers and JSON or XML bodies. The server and its data are shared and
 * JUnit does not fix test order, so a test that changes rows or metadata must leave other tests'
 * paths as they expect.
 */
package oracle.dbtools.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.PipelineServer;

/**
 * The user's resource modules and REST-enabled objects through {@code serve}: the dispatcher finds their handlers for a
 * path no servlet serves, checks the privileges of the module and of the path, and the handler's generator answers; a
 * module or scope made through {@code rt/modules/} or {@code oauth2/scopes/} is served or protects from then on.
 */
class ResourceModulesTest {
    private static final String CONTAINER = "RESTMODULES";
    /**
     * Basic authorization header for the hr user, built once and reused by most requests.
     */
    private static final Map<String, String> HR = Map.of("Authorization",
        "Basic " + Base64.getEncoder().encodeToString("hr:secret".getBytes()));
    private static final String JSON = "application/json";
    /**
     * Media type that the rt/modules endpoints take and return for module definitions.
     */
    private static final String XML = "application/vnd.oracle.apex+xml";
    @TempDir
    static Path conf;
    private static PipelineServer server;

    @BeforeAll
    static void start() throws Exception {
        // Copied into a new list so that appending this class's statements leaves
        // PipelineServer.HR as it is.
        final List<String> sql = new ArrayList<>(PipelineServer.HR);
        sql.addAll(List.of("create table hr.emp (empno int primary key, ename varchar(20))",
            "insert into hr.emp values (7, 'KING'), (8, 'BLAKE'), (9, 'CLARK')",
            "insert into ords_metadata.user_ords_roles values (1, 'Database User'), (2, 'HR Manager')",
            "insert into ords_metadata.user_ords_privileges values (1, 'hr.staff', null, null), (2, 'hr.secret', null, null)",
            "insert into ords_metadata.user_ords_privilege_roles values (1, 1, 'Database User'), (2, 2, 'HR Manager')",
            "insert into ords_metadata.user_ords_privilege_mappings values (2, '/secret/*')",
            "insert into ords_metadata.user_ords_privilege_modules values (1, 'staff')",
            "insert into ords_metadata.user_ords_modules (id, name, uri_prefix, status) values (1, 'emp', '/emp/', 'PUBLISHED'),"
                + " (2, 'staff', '/staff/', 'PUBLISHED'), (3, 'secret', '/secret/', 'PUBLISHED')",
            "insert into ords_metadata.user_ords_templates (id, module_id, uri_template) values (11, 1, '.'), (12, 1, ':id'),"
                + " (13, 1, ':id/raise'), (21, 2, '.'), (31, 3, '.')",
            "insert into ords_metadata.user_ords_handlers (id, template_id, source_type, method, source) values"
                + " (11, 11, 'json/query', 'GET', 'select empno, ename from emp order by empno'),"
                + " (12, 12, 'json/query;type=single', 'GET', 'select empno, ename from emp where empno = :id'),"
                + " (13, 13, 'plsql/block', 'POST', 'begin update emp set sal = sal * 1.1 where empno = :id; :status := 200; end;'),"
                + " (21, 21, 'json/query', 'GET', 'select ename from emp'), (31, 31, 'json/query', 'GET', 'select ename from emp')",
            "insert into ords_metadata.user_ords_parameters (id, handler_id, name, bind_variable_name, source_type, access_method,"
                + " param_type) values (1, 13, 'X-Status', 'status', 'RESPONSE', 'OUT', 'INT')",
            "create table hr.dept (deptno int primary key, dname varchar(20))",
            "insert into hr.dept values (10, 'ACCOUNTING'), (20, 'RESEARCH'), (30, 'SALES')",
            "insert into ords_metadata.user_ords_enabled_objects values (4, 'DEPT', 'departments', 'TABLE')"));
        // misc.pagination.maxRows 2 is what makes three emp rows span two pages in the paging
        // tests.
        PipelineServer.settings(conf.resolve("databases/default/pool.xml"),
            Map.of("jdbc.auth.enabled", "true", "misc.pagination.maxRows", "2", "debug.printDebugToScreen", "true"));
        server = PipelineServer.start(conf, CONTAINER, sql);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static HttpURLConnection request(String path, String method, Map<String, String> headers) throws IOException {
        // Every path is resolved under /hr/.
        return server.open("/hr/" + path, method, headers);
    }

    private static HttpURLConnection send(String path, String method, String type, String body) throws IOException {
        // Sends only the authorization and content-type headers; the body is written before
        // returning, so the caller's getResponseCode sees the full request.
        final HttpURLConnection c = request(path, method, Map.of("Authorization", HR.get("Authorization"), "Content-Type", type));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    @Test
    void queryHandlerPagesItsRowsAtMostMaxRowsAPage() throws IOException {
        final HttpURLConnection first = request("emp/", "GET", HR);
        final String page = PipelineServer.body(first);
        assertEquals(200, first.getResponseCode(), page);
        // Each item carries an empty links list; hasMore is true because a third row remains after
        // the first 2.
        assertTrue(page.startsWith("{\"items\":[{\"empno\":7,\"ename\":\"KING\",\"links\":[]},{\"empno\":8,\"ename\":\"BLAKE\","
            + "\"links\":[]}],\"hasMore\":true,\"limit\":2,\"offset\":0,\"count\":2"), page);
        // The next link's offset is 2, the number of rows already returned.
        assertTrue(page.contains("{\"rel\":\"next\",\"href\":\"" + server.base + "/hr/emp/?offset=2\"}"), page);
        final String second = PipelineServer.body(request("emp/?offset=2", "GET", HR));
        assertTrue(second.startsWith("{\"items\":[{\"empno\":9,\"ename\":\"CLARK\",\"links\":[]}],\"hasMore\":false"), second);
        // A non-numeric offset is a bad request rather than the first page.
        assertEquals(400, request("emp/?offset=x", "GET", HR).getResponseCode());
    }

    @Test
    void singleRowHandlerBindsTheRouteParameter() throws IOException {
        final HttpURLConnection item = request("emp/8", "GET", HR);
        // A single-row handler answers the bare object with a self link instead of an items page.
        assertEquals("{\"empno\":8,\"ename\":\"BLAKE\",\"links\":[{\"rel\":\"self\",\"href\":\"" + server.base + "/hr/emp/8\"}]}",
            PipelineServer.body(item));
        // Id 6 has no row, so 404; the template has no DELETE handler, so 405; and a path that
        // matches no template is 404.
        assertEquals(404, request("emp/6", "GET", HR).getResponseCode());
        assertEquals(405, request("emp/8", "DELETE", HR).getResponseCode());
        assertEquals(404, request("emp/8/fire", "GET", HR).getResponseCode());
    }

    @Test
    void privilegesProtectTheirModulesAndPaths() throws IOException {
        // staff is protected as a whole module, so an anonymous request gets 401 with a Basic
        // challenge while hr gets in.
        final HttpURLConnection anonymous = request("staff/", "GET", Map.of());
        assertEquals(401, anonymous.getResponseCode());
        assertTrue(anonymous.getHeaderField("WWW-Authenticate").startsWith("Basic"));
        assertEquals(200, request("staff/", "GET", HR).getResponseCode());
        // emp falls under no privilege, so it stays open to anonymous requests.
        assertEquals(200, request("emp/", "GET", Map.of()).getResponseCode());
        // Paths under /secret/ need privilege 2: anonymous gets 401, and hr, who is authenticated
        // but lacks its role, gets 403.
        assertEquals(401, request("secret/", "GET", Map.of()).getResponseCode());
        assertEquals(403, request("secret/", "GET", HR).getResponseCode());
    }

    @Test
    void enabledTablePagesItsRowsAndGivesAnItemByItsKey() throws IOException {
        final String page = PipelineServer.body(request("departments/", "GET", HR));
        final String dept = server.base + "/hr/departments/";
        // Rows of the enabled table get self links by key, and the page adds self, edit and
        // describedby links, the last pointing at the metadata catalog.
        assertTrue(page.startsWith("{\"items\":[{\"deptno\":10,\"dname\":\"ACCOUNTING\",\"links\":[{\"rel\":\"self\",\"href\":\""
            + dept + "10\"}]},{\"deptno\":20,\"dname\":\"RESEARCH\",\"links\":[{\"rel\":\"self\",\"href\":\"" + dept + "20\"}]}],"
            + "\"hasMore\":true,\"limit\":2,\"offset\":0,\"count\":2,\"links\":[{\"rel\":\"self\",\"href\":\"" + dept + "\"},"
            + "{\"rel\":\"edit\",\"href\":\"" + dept + "\"},{\"rel\":\"describedby\",\"href\":\"" + server.base
            + "/hr/metadata-catalog/departments/\"}"), page);
        assertEquals("{\"deptno\":20,\"dname\":\"RESEARCH\",\"links\":[{\"rel\":\"self\",\"href\":\"" + dept + "20\"}]}",
            PipelineServer.body(request("departments/20", "GET", HR)));
        // deptno 40 does not exist at the start; the insert test adds it and then deletes it
        // again.
        assertEquals(404, request("departments/40", "GET", HR).getResponseCode());
    }

    @Test
    void enabledTableInsertsUpdatesAndDeletesARow() throws IOException {
        final HttpURLConnection insert = send("departments/", "POST", JSON, "{\"deptno\":40,\"dname\":\"OPERATIONS\"}");
        assertEquals(201, insert.getResponseCode());
        assertTrue(PipelineServer.body(insert).startsWith("{\"deptno\":40,\"dname\":\"OPERATIONS\""));
        // The key in the URL wins over the deptno in the body: 41 is ignored and row 40 keeps its
        // key with the new name.
        final HttpURLConnection update = send("departments/40", "PUT", JSON, "{\"deptno\":41,\"dname\":\"OPS\"}");
        assertEquals("{\"deptno\":40,\"dname\":\"OPS\",\"links\":[{\"rel\":\"self\",\"href\":\"" + server.base
            + "/hr/departments/40\"}]}", PipelineServer.body(update));
        assertEquals(204, request("departments/40", "DELETE", HR).getResponseCode());
        assertEquals(404, request("departments/40", "GET", HR).getResponseCode());
        // Truncated JSON and a JSON null body are both refused as bad requests.
        assertEquals(400, send("departments/", "POST", JSON, "{\"deptno\":").getResponseCode());
        assertEquals(400, send("departments/", "POST", JSON, "null").getResponseCode());
    }

    @Test
    void moduleCreatedByPostIsServedListedChangedAndDeleted() throws IOException {
        final String module = "<resource-module name=\"made\" uri-prefix=\"/made/\" status=\"PUBLISHED\"><resource-template"
            + " uri-template=\"names\"><resource-handler method=\"GET\" source-type=\"json/query\"><source>select ename from emp"
            + " order by ename</source></resource-handler></resource-template></resource-module>";
        assertEquals(201, send("rt/modules/", "POST", XML, module).getResponseCode());
        final String names = "{\"items\":[{\"ename\":\"BLAKE\",\"links\":[]},{\"ename\":\"CLARK\",\"links\":[]}]";
        // Only two names fit on a page, so the prefix ends after CLARK.
        assertTrue(PipelineServer.body(request("made/names", "GET", HR)).startsWith(names));
        // Finds the module's item URL in the listing by its title and captures the rt/modules/<id>
        // part to address it in later calls.
        final Matcher listed = Pattern.compile("\\{\"title\":\"made\",\"links\":\\[\\{\"rel\":\"self\",\"href\":\""
            + Pattern.quote(server.base) + "/hr/(rt/modules/\\d+)\"").matcher(PipelineServer.body(request("rt/modules/", "GET", HR)));
        assertTrue(listed.find());
        // Putting the module with a new prefix moves its handler, so made/names becomes 404 and
        // remade/names answers.
        assertEquals(200, send(listed.group(1), "PUT", XML, module.replace("/made/", "/remade/")).getResponseCode());
        // a page size left out is the default, as on create
        assertTrue(PipelineServer.body(request(listed.group(1), "GET", HR)).contains("<resource-module items-per-page=\"25\""));
        assertEquals(404, request("made/names", "GET", HR).getResponseCode());
        assertTrue(PipelineServer.body(request("remade/names", "GET", HR)).startsWith(names));
        // After the delete the module is gone from both its served path and its rt/modules item.
        assertEquals(204, request(listed.group(1), "DELETE", HR).getResponseCode());
        assertEquals(404, request("remade/names", "GET", HR).getResponseCode());
        assertEquals(404, request(listed.group(1), "GET", HR).getResponseCode());
    }

    @Test
    void scopeItemThatIsNoNumberOrMissingIsABadRequestOrNotFound() throws IOException {
        // Scope items are addressed by number: a non-numeric item is 400 and an unknown number is
        // 404.
        assertEquals(400, request("oauth2/scopes/x", "GET", HR).getResponseCode());
        assertEquals(404, request("oauth2/scopes/999", "GET", HR).getResponseCode());
    }

    @Test
    void scopeCreatedProtectsItsPattern() throws IOException {
        // emp/7 is open until the scope exists, then it needs the HR Manager role that hr lacks.
        // The scope is not removed afterwards, and no other test requests emp/7.
        assertEquals(200, request("emp/7", "GET", Map.of()).getResponseCode());
        assertEquals(201, send("oauth2/scopes/", "POST", JSON,
            "{\"name\":\"hr.seven\",\"roles\":[\"HR Manager\"],\"patterns\":[\"/emp/7\"]}").getResponseCode());
        assertEquals(401, request("emp/7", "GET", Map.of()).getResponseCode());
        assertEquals(403, request("emp/7", "GET", HR).getResponseCode());
    }
}
