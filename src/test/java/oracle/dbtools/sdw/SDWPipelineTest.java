package oracle.dbtools.sdw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.analytics.AAPAnalyticsResources;
import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.cache.CacheModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.xml.JAXBContextsProvider;
import oracle.dbtools.common.xml.XMLSerializersProvider;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.entrypoint.WebApplicationRequestEntryPoint;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.sdw.resources.SDWStaticResources;
import oracle.dbtools.url.mapping.URLMappingModule;

/**
 * The sdw pages and the analytics content as {@code serve} runs them: Jetty, the URL mapping of
 * schema HR on the emulator (pool {@code default}, everything on; pool {@code off} at
 * {@code /off}, {@code feature.sdw} off), the dispatcher.
 */
class SDWPipelineTest {
    private static final String CONTAINER = "SDWTEST";
    private static final Map<String, String> HR = Map.of("Authorization",
            "Basic " + Base64.getEncoder().encodeToString("hr:secret".getBytes(StandardCharsets.UTF_8)));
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
             InputStream sql = SDWPipelineTest.class.getResourceAsStream("/oracle/dbtools/http/unified_pool_config.sql")) {
            for (String line : new String(sql.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                stmt.executeUpdate(line);
            }
            stmt.executeUpdate("create table ords_metadata.user_ords_modules (name varchar(255), comments varchar(4000))");
            stmt.executeUpdate("insert into ords_metadata.user_ords_modules values ('com.oracle.dbtools.chart.sales', 'Sales by region')");
            stmt.executeUpdate("create table ords_metadata.user_ords_schemas (parsing_schema varchar(128), pattern varchar(128))");
            stmt.executeUpdate("insert into ords_metadata.user_ords_schemas values ('HR', 'hr')");
        }
        pool("default", "true");
        pool("off", "false");
        Files.writeString(conf.resolve("url-mapping.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<pool-config xmlns=\"http://xmlns.oracle.com/apex/pool-config\">"
                + "<pool name=\"off\" base-path=\"/off\" schema-name=\"HR\"/></pool-config>");

        final TypeReflections types = TypeReflections.of(List.of(SDWVisualizationResources.class, SDWWhoamI.class,
                AAPAnalyticsResources.class, SDWStaticResources.class, SDWSettings.class, ClassLoaderResources.class,
                HttpResources.class, IOStreamsProvider.class, Statements.class, JDBCStatements.class, CryptoKeys.class, JAXBContextsProvider.class, XMLSerializersProvider.class))
                .with(new HttpModule().types()).with(new URLMappingModule().types()).with(new CommonModule().types())
                .with(new JDBCCommonModule().types()).with(new CacheModule().types());
        final List<Class<?>> classes = new ArrayList<>();
        types.forEach(t -> classes.add(t.type()));
        server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/ords");
        context.setAttribute("application.context.injectable.services", classes);
        context.setAttribute("application.context.injectable.instances", Instances.builder()
                .set(ConfigurationContext.class, ConfigurationContext.builder().using(conf).build())
                .set(SystemState.class, new SystemState(List.of(), System.in, System.out, FileSystems.getDefault())).build());
        context.addEventListener(new WebApplicationEntryPoint());
        context.addServlet(WebApplicationRequestEntryPoint.class, "/*");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/ords";
    }

    private static void pool(String name, String sdw) throws IOException {
        Files.writeString(Files.createDirectories(conf.resolve("databases/" + name)).resolve("pool.xml"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
                + "<entry key=\"db.customURL\">" + OracleEmulator.url(CONTAINER) + "</entry>\n"
                + "<entry key=\"db.username\">ORDS_PUBLIC_USER</entry>\n<entry key=\"db.password\">x</entry>\n"
                + "<entry key=\"jdbc.auth.enabled\">true</entry>\n<entry key=\"debug.printDebugToScreen\">true</entry>\n"
                + "<entry key=\"feature.sdw\">" + sdw + "</entry>\n<entry key=\"restEnabledSql.active\">true</entry>\n"
                + "<entry key=\"database.api.enabled\">true</entry>\n</properties>\n");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        DriverManager.deregisterDriver(emulator);
        emulator.close();
    }

    @Test
    void chartPageCarriesTheModulesOpenGraphMeta() throws IOException {
        final HttpURLConnection page = open("/hr/_sdw/charts/?name=sales&x=1", Map.of());
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getContentType().startsWith("text/html"));
        final String html = body(page);
        assertTrue(html.contains("<meta property=\"og:title\" content=\"Database Actions Chart - sales\">"), html);
        assertTrue(html.contains("content=\"" + base + "/hr/_sdw/charts/?name=sales&amp;x=1\""), html);
        assertTrue(html.contains("content=\"" + base + "/hr/_sdw/visualizations/css/images/database-actions-chart-opengraph.jpg\""), html);
        assertTrue(!html.contains("{{"), html);
    }

    @Test
    void unknownDashboardGivesThePageWithoutMeta() throws IOException {
        final HttpURLConnection page = open("/hr/_sdw/dashboards/?name=nothing", Map.of());
        assertEquals(200, page.getResponseCode());
        final String html = body(page);
        assertTrue(html.contains("<head>") && !html.contains("og:") && !html.contains("{{meta}}"), html);
    }

    @Test
    void switchedOffFeatureIsNotFound() throws IOException {
        assertEquals(404, open("/off/_sdw/charts/?name=sales", Map.of()).getResponseCode());
        assertEquals(404, open("/off/_sdw/_services/whoami/", HR).getResponseCode());
        assertEquals(404, open("/off/_adpanalytics/", HR).getResponseCode());
    }

    @Test
    void whoamiNeedsAUserAndFailsWhereTheServerPackagesAreMissing() throws IOException {
        assertEquals(401, open("/hr/_sdw/_services/whoami/", Map.of()).getResponseCode());
        final HttpURLConnection whoami = open("/hr/_sdw/_services/whoami/", HR);
        assertEquals(500, whoami.getResponseCode());
        final String page = body(whoami);
        assertTrue(page.contains("SDWWhoamI.doGet") && page.contains("DUAL"), page);
    }

    @Test
    void analyticsContentServedToAuthenticatedUsers() throws IOException {
        assertEquals(401, open("/hr/_adpanalytics/", Map.of()).getResponseCode());
        final HttpURLConnection index = open("/hr/_adpanalytics/", HR);
        assertEquals(200, index.getResponseCode());
        assertTrue(index.getContentType().startsWith("text/html"));
        assertTrue(body(index).contains("<title>Analytics</title>"));
        assertEquals(200, open("/hr/_adpanalytics/index.html", HR).getResponseCode());
        assertEquals(404, open("/hr/_adpanalytics/missing.js", HR).getResponseCode());
    }

    private static HttpURLConnection open(String path, Map<String, String> headers) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setInstanceFollowRedirects(false);
        headers.forEach(c::setRequestProperty);
        return c;
    }

    private static String body(HttpURLConnection c) throws IOException {
        final InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
