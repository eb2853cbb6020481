package oracle.dbtools.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.cache.CacheModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.xml.JAXBContextsProvider;
import oracle.dbtools.common.xml.XMLSerializersProvider;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.entrypoint.WebApplicationRequestEntryPoint;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.url.mapping.URLMappingModule;

/**
 * The web application as {@code serve} runs it: Jetty, the entry points, the root filter chain,
 * the URL mapping over a pool on the emulator, the dispatcher.
 */
class HttpPipelineTest {
    private static final String CONTAINER = "HTTPTEST";
    @TempDir
    static Path conf;
    private static Server server;
    private static String base;
    private static OracleEmulator emulator;

    @BeforeAll
    static void start() throws Exception {
        emulator = new OracleEmulator();
        DriverManager.registerDriver(emulator);
        emulator.createContainer(CONTAINER);
        emulator.createSchema(CONTAINER, "ORDS_METADATA");
        emulator.createSchema(CONTAINER, "HR");
        try (Connection conn = DriverManager.getConnection(OracleEmulator.url(CONTAINER), "ORDS_METADATA", "x");
             Statement stmt = conn.createStatement();
             InputStream sql = HttpPipelineTest.class.getResourceAsStream("unified_pool_config.sql")) {
            for (String line : new String(sql.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                stmt.executeUpdate(line);
            }
        }
        Files.createDirectories(conf.resolve("errors"));
        Files.writeString(conf.resolve("errors/405.html"), "custom 405");
        Files.createDirectories(conf.resolve("global"));
        Files.writeString(conf.resolve("global/settings.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
                + "<entry key=\"error.externalPath\">" + conf.resolve("errors") + "</entry>\n</properties>\n");
        final Path pool = Files.createDirectories(conf.resolve("databases/default"));
        Files.writeString(pool.resolve("pool.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
                + "<entry key=\"db.customURL\">" + OracleEmulator.url(CONTAINER) + "</entry>\n"
                + "<entry key=\"db.username\">ORDS_PUBLIC_USER</entry>\n<entry key=\"db.password\">x</entry>\n"
                + "<entry key=\"jdbc.auth.enabled\">true</entry>\n<entry key=\"debug.printDebugToScreen\">true</entry>\n"
                + "</properties>\n");

        final TypeReflections types = TypeReflections.of(List.of(ItemServlet.class, TestAdministrator.class, CryptoKeys.class,
                JAXBContextsProvider.class, XMLSerializersProvider.class))
                .with(new HttpModule().types()).with(new URLMappingModule().types()).with(new CommonModule().types())
                .with(new JDBCCommonModule().types()).with(new CacheModule().types());
        server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/ords");
        context.setAttribute("application.context.injectable.services", classes(types));
        context.setAttribute("application.context.injectable.instances", Instances.builder()
                .set(ConfigurationContext.class, ConfigurationContext.builder().using(conf).build())
                .set(SystemState.class, new SystemState(List.of(), System.in, System.out, FileSystems.getDefault())).build());
        context.addEventListener(new WebApplicationEntryPoint());
        context.addServlet(WebApplicationRequestEntryPoint.class, "/*");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/ords";
    }

    private static List<Class<?>> classes(TypeReflections types) {
        final List<Class<?>> classes = new ArrayList<>();
        types.forEach(t -> classes.add(t.type()));
        return classes;
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        DriverManager.deregisterDriver(emulator);
        emulator.close();
    }

    @Test
    void unknownPathIsTheNotFoundPageInHtmlOrJson() throws IOException {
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
        final Map<String, String> hr = Map.of("Authorization", "Basic " + Base64.getEncoder().encodeToString("hr:secret".getBytes()));
        final HttpURLConnection ok = open("/hr/test/items/42", "GET", hr);
        assertEquals(200, ok.getResponseCode());
        assertEquals("item 42 as HR in HR", body(ok));

        final HttpURLConnection delete = open("/hr/test/items/42", "DELETE", hr);
        assertEquals(405, delete.getResponseCode());
        assertEquals("custom 405", body(delete));
        final HttpURLConnection traced = open("/hr/nothing", "GET", hr);
        assertEquals("true", traced.getHeaderField("X-ORDS_DEBUG"));
        final String page = body(traced);
        assertTrue(page.contains("Authorization: Basic ************"), page);
        assertTrue(!page.contains(hr.get("Authorization").substring(6)), page);
        final HttpURLConnection anonymous = open("/hr/test/items/42", "GET", Map.of());
        assertEquals(401, anonymous.getResponseCode());
        assertTrue(anonymous.getHeaderField("WWW-Authenticate").startsWith("Basic"));
    }

    @Test
    void missingTrailingSlashRedirects() throws IOException {
        final HttpURLConnection moved = open("/hr/test/items", "GET", Map.of());
        assertEquals(301, moved.getResponseCode());
        assertEquals("items/", moved.getHeaderField("Location"));
    }

    @Test
    void configurationArchiveRoundTrip() throws IOException {
        assertEquals(401, open("/_/conf", "GET", Map.of()).getResponseCode());
        final Map<String, String> admin = Map.of("X-Test-Admin", "yes");
        final byte[] mapping = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<pool-config xmlns=\"http://xmlns.oracle.com/apex/pool-config\">"
                + "<pool name=\"default\" base-path=\"/legacy\" schema-name=\"HR\"/></pool-config>").getBytes(StandardCharsets.UTF_8);
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("url-mapping.xml"));
            out.write(mapping);
        }
        final HttpURLConnection put = open("/_/conf", "PUT", Map.of("X-Test-Admin", "yes", "Content-Type", "application/zip"));
        try (OutputStream out = put.getOutputStream()) {
            out.write(zip.toByteArray());
        }
        assertEquals(204, put.getResponseCode());
        assertTrue(Files.readString(conf.resolve("url-mapping.xml")).contains("base-path=\"/legacy\""));

        final HttpURLConnection get = open("/_/conf", "GET", admin);
        assertEquals(200, get.getResponseCode());
        assertEquals("application/zip", get.getContentType());
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(get.getInputStream().readAllBytes()))) {
            final ZipEntry entry = in.getNextEntry();
            assertEquals("url-mapping.xml", entry.getName());
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("base-path=\"/legacy\""));
        }
        final HttpURLConnection legacy = open("/legacy/test/items/7", "GET",
                Map.of("Authorization", "Basic " + Base64.getEncoder().encodeToString("hr:secret".getBytes())));
        assertEquals("item 7 as HR in HR", body(legacy));
        Files.delete(conf.resolve("url-mapping.xml"));
    }

    private static HttpURLConnection open(String path, String method, Map<String, String> headers) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        headers.forEach(c::setRequestProperty);
        if ("PUT".equals(method)) {
            c.setDoOutput(true);
        }
        return c;
    }

    private static String body(HttpURLConnection c) throws IOException {
        final InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Provides
    @Dispatches({@PathTemplate(name = "item", value = "/test/items/:id", methods = "GET",
            requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.Authenticated"),
            @PathTemplate(name = "collection", value = "/test/items/", methods = "GET")})
    public static class ItemServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private final PathTemplates templates;
        private final Connection conn;

        @Inject
        ItemServlet(PathTemplates templates, @Optional @Named("ords") Connection conn) {
            this.templates = templates;
            this.conn = conn;
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                resp.getWriter().write(templates.matchedTemplate(req).name() + " " + templates.matchedTemplate(req).parameters().get("id")
                        + " as " + req.getUserPrincipal().getName() + " in " + conn.getSchema());
            } catch (java.sql.SQLException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Stands in for an authenticator: the header makes the request a system administrator's.
     */
    @Provides
    @Priority(1000)
    public static class TestAdministrator extends HttpFilter {
        @Override
        protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
            if ("yes".equals(request.getHeader("X-Test-Admin"))) {
                final Principal admin = new RoleBasedPrincipal() {
                    @Override
                    public String getName() {
                        return "admin";
                    }

                    @Override
                    public boolean isUserInRole(String role) {
                        return "System Administrator".equals(role);
                    }
                };
                chain.doFilter(HttpRequests.getInstance().modify(request).principal(admin).build(), response);
            } else {
                chain.doFilter(request, response);
            }
        }
    }
}
