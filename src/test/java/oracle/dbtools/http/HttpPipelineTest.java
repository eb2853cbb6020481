/*
 * Runs the web application end to end over real HTTP, with one server shared by every test through
 * static fields. The server is started once before all tests, on a folder prepared with a custom
 * error page, debug output, database-user authentication and rows for the HR schema, a role and an
 * OAuth client. It is shut down after all tests. Each test makes requests through the helper's
 * connections and checks status codes, headers and bodies. The archive test rewrites
 * url-mapping.xml and deletes it at its end, but the credential line it appends stays for the rest
 * of the run.
 */
package oracle.dbtools.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.PipelineServer;

/**
 * The web application through {@code serve}: Jetty, the entry points, the root filter chain,
 * the URL mapping over the pool that install-cli made on the emulator, request authentication, the dispatcher; the
 * servlet {@code oauth2/roles/} lists the schema's roles to a database user.
 */
class HttpPipelineTest {
    /**
     * Used as the name of the emulator container for both install-cli and the added rows. The 404
     * for /httptest/hr/... relies on this name not being a path prefix.
     */
    private static final String CONTAINER = "HTTPTEST";
    @TempDir
    static Path conf;
    /**
     * Set in start and closed in stop; every request in the tests goes through it.
     */
    private static PipelineServer server;

    @BeforeAll
    static void start() throws Exception {
        // The errors folder and its 405.html must exist before the server starts, because
        // error.externalPath points at the folder.
        Files.createDirectories(conf.resolve("errors"));
        Files.writeString(conf.resolve("errors/405.html"), "custom 405");
        // PipelineServer.settings merges into an existing file, so the jetty.port that serve adds
        // to global/settings.xml later sits beside error.externalPath.
        PipelineServer.settings(conf.resolve("global/settings.xml"),
                Map.of("error.externalPath", conf.resolve("errors").toString()));
        // printDebugToScreen makes an unknown path return the traced page carrying X-ORDS_DEBUG,
        // which the masking checks read.
        PipelineServer.settings(conf.resolve("databases/default/pool.xml"),
                Map.of("debug.printDebugToScreen", "true", "jdbc.auth.enabled", "true"));
        // Copied into a new ArrayList because PipelineServer.HR is an immutable List.of and more
        // rows are appended.
        final List<String> rows = new ArrayList<>(PipelineServer.HR);
        // Role 1 'Database User' is the item the roles servlet must list first. Client report_job
        // uses the client-credentials flow and holds role 1 through the client_roles row, which
        // the bearer-token test relies on.
        rows.addAll(List.of("insert into ords_metadata.user_ords_roles values (1, 'Database User')",
                "insert into ords_metadata.user_ords_clients (id, client_id, name, client_secret, auth_flow, response_type)"
                        + " values (1, 'report_job', 'Report job', 'rj', 'CLIENT_CRED', 'TOKEN')",
                "insert into ords_metadata.user_ords_client_roles values (1, 1)"));
        // Installs on the container, runs the rows, then returns once the chosen port accepts a
        // socket.
        server = PipelineServer.start(conf, CONTAINER, rows);
    }

    @AfterAll
    static void stop() throws Exception {
        // close sends the administrator's shutdown request and throws unless the answer is 204.
        server.close();
    }

    @Test
    void unknownPathIsTheNotFoundPageInHtmlOrJson() throws IOException {
        // The same unknown path is requested with two Accept headers; the not-found page follows
        // the header, as HTML or as JSON starting with code NotFound.
        final HttpURLConnection html = open("/nothing/here", "GET", Map.of("Accept", "text/html"));
        assertEquals(404, html.getResponseCode());
        assertTrue(html.getContentType().startsWith("text/html"));
        assertTrue(body(html).contains("404 Not Found"));

        final HttpURLConnection json = open("/nothing/here", "GET", Map.of("Accept", "application/json"));
        assertEquals(404, json.getResponseCode());
        assertTrue(json.getContentType().startsWith("application/json"));
        assertTrue(body(json).startsWith("{\"code\":\"NotFound\""));
    }

    @Test
    void servletFoundByTemplateAndMethodInTheMappedSchema() throws IOException {
        // Basic credentials for the database user hr, whose schema is mapped at /hr/.
        final Map<String, String> hr = basic("hr:secret");
        final HttpURLConnection ok = open("/hr/oauth2/roles/", "GET", hr);
        assertEquals(200, ok.getResponseCode());
        final String roles = body(ok);
        // The body is passed as the assertion message, so a failure shows what the servlet
        // returned.
        assertTrue(roles.startsWith("{\"items\":[{\"name\":\"Database User\","), roles);
        // the pool is no root: its container's name is no path to it
        assertEquals(404, open("/httptest/hr/oauth2/roles/", "GET", hr).getResponseCode());

        final HttpURLConnection delete = open("/hr/oauth2/roles/", "DELETE", hr);
        // The servlet does not answer DELETE, so the status is 405 and the whole body is the
        // custom page written in start.
        assertEquals(405, delete.getResponseCode());
        assertEquals("custom 405", body(delete));
        // An unknown path under /hr/ with debug on gives the traced page, which echoes the request
        // headers.
        final HttpURLConnection traced = open("/hr/nothing", "GET", hr);
        assertEquals("true", traced.getHeaderField("X-ORDS_DEBUG"));
        final String page = body(traced);
        assertTrue(page.contains("Authorization: Basic ************"), page);
        // substring(6) drops "Basic ", leaving the encoded credentials, which must not appear
        // anywhere on the page.
        assertTrue(!page.contains(hr.get("Authorization").substring(6)), page);
        // "hr:x" is 4 bytes, so its Base64 is 8 characters ending in "==". The expected 8 stars
        // followed by CRLF show one star per encoded character, padding included. "hr:secret" is 9
        // bytes, giving 12 characters and the 12 stars above.
        final String padded = body(open("/hr/nothing", "GET", basic("hr:x")));
        assertTrue(padded.contains("Authorization: Basic ********\r\n"), padded);
        final HttpURLConnection anonymous = open("/hr/oauth2/roles/", "GET", Map.of());
        // A protected servlet with no Authorization header answers 401 with a Basic challenge.
        assertEquals(401, anonymous.getResponseCode());
        assertTrue(anonymous.getHeaderField("WWW-Authenticate").startsWith("Basic"));
    }

    @Test
    void bearerTokenAuthenticatesAsItsClient() throws IOException {
        // report_job and its client secret go as Basic credentials, with a form-encoded
        // client_credentials grant as the body.
        final HttpURLConnection token = open("/hr/oauth2/token", "POST", Map.of("Authorization", basic("report_job:rj").get("Authorization"),
                "Content-Type", "application/x-www-form-urlencoded"));
        try (OutputStream out = token.getOutputStream()) {
            out.write("grant_type=client_credentials".getBytes(StandardCharsets.UTF_8));
        }
        // The regex keeps only the access_token value. It needs the JSON on one line, since '.'
        // does not match line breaks.
        final String bearer = "Bearer " + body(token).replaceAll(".*\"access_token\":\"([^\"]*)\".*", "$1");
        // The token alone authenticates as the client, which holds Database User, so the roles
        // servlet answers 200.
        assertEquals(200, open("/hr/oauth2/roles/", "GET", Map.of("Authorization", bearer)).getResponseCode());
    }

    @Test
    void missingTrailingSlashRedirects() throws IOException {
        final HttpURLConnection moved = open("/hr/oauth2/roles", "GET", Map.of());
        // open turns redirects off, so the 301 itself is seen. The relative Location "roles/"
        // resolves against /ords/hr/oauth2/roles to /ords/hr/oauth2/roles/.
        assertEquals(301, moved.getResponseCode());
        assertEquals("roles/", moved.getHeaderField("Location"));
    }

    @Test
    void configurationArchiveRoundTrip() throws IOException {
        // Appends a second administrator line to the credentials file that serve wrote. The 403
        // below shows that this role may not fetch the archive.
        Files.writeString(conf.resolve("global/credentials"), "sql: sqlpw,SQL Administrator\n", StandardOpenOption.APPEND);
        // No credentials give 401; a known user without the needed role gives 403.
        assertEquals(401, open("/_/conf", "GET", Map.of()).getResponseCode());
        assertEquals(403, open("/_/conf", "GET", basic("sql:sqlpw")).getResponseCode());
        // A database user gets 403 whatever the password, while an unknown name gets 401.
        assertEquals(403, open("/_/conf", "GET", basic("hr:any")).getResponseCode(), "a database user, whose password is not checked");
        assertEquals(401, open("/_/conf", "GET", basic("admin:wrong")).getResponseCode(), "no database user of that name");
        final Map<String, String> admin = basic("admin:adminpw");
        // A mapping of the pool default at /legacy to schema HR, sent as the only entry of a zip.
        final byte[] mapping = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<pool-config xmlns=\"http://xmlns.oracle.com/apex/pool-config\">"
                + "<pool name=\"default\" base-path=\"/legacy\" schema-name=\"HR\"/></pool-config>").getBytes(StandardCharsets.UTF_8);
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the central directory, so the bytes are complete only
        // after this block.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("url-mapping.xml"));
            out.write(mapping);
        }
        final HttpURLConnection put = open("/_/conf", "PUT", Map.of("Authorization", admin.get("Authorization"), "Content-Type", "application/zip"));
        try (OutputStream out = put.getOutputStream()) {
            out.write(zip.toByteArray());
        }
        assertEquals(204, put.getResponseCode());
        // The upload is written into the configuration folder itself.
        assertTrue(Files.readString(conf.resolve("url-mapping.xml")).contains("base-path=\"/legacy\""));

        final HttpURLConnection get = open("/_/conf", "GET", admin);
        assertEquals(200, get.getResponseCode());
        assertEquals("application/zip", get.getContentType());
        // The GET returns the folder as a zip whose first entry is the uploaded mapping.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(get.getInputStream().readAllBytes()))) {
            final ZipEntry entry = in.getNextEntry();
            assertEquals("url-mapping.xml", entry.getName());
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("base-path=\"/legacy\""));
        }
        // The new base path works without a restart, reaching HR's roles servlet.
        assertEquals(200, open("/legacy/oauth2/roles/", "GET", basic("hr:secret")).getResponseCode());
        // Removing the file leaves no /legacy mapping behind for later tests.
        Files.delete(conf.resolve("url-mapping.xml"));
    }

    private static Map<String, String> basic(String user) {
        // getBytes uses the default charset, which matters only for non-ASCII names.
        return Map.of("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes()));
    }

    private static HttpURLConnection open(String path, String method, Map<String, String> headers) throws IOException {
        return server.open(path, method, headers);
    }

    private static String body(HttpURLConnection c) throws IOException {
        return PipelineServer.body(c);
    }
}
