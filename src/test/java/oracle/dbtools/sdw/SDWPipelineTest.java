package oracle.dbtools.sdw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.analytics.AAPAnalyticsResources;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.http.PipelineServer;
import oracle.dbtools.sdw.resources.SDWStaticResources;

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
    private static PipelineServer server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        for (String[] pool : new String[][] { { "default", "true" }, { "off", "false" } }) {
            PipelineServer.pool(conf, pool[0], CONTAINER, Map.of("debug.printDebugToScreen", "true", "feature.sdw", pool[1],
                    "restEnabledSql.active", "true", "database.api.enabled", "true"));
        }
        Files.writeString(conf.resolve("url-mapping.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<pool-config xmlns=\"http://xmlns.oracle.com/apex/pool-config\">"
                + "<pool name=\"off\" base-path=\"/off\" schema-name=\"HR\"/></pool-config>");
        server = PipelineServer.start(conf, CONTAINER, List.of(
                "create table ords_metadata.user_ords_modules (name varchar(255), comments varchar(4000))",
                "insert into ords_metadata.user_ords_modules values ('com.oracle.dbtools.chart.sales', 'Sales by region')",
                "create table ords_metadata.user_ords_schemas (parsing_schema varchar(128), pattern varchar(128))",
                "insert into ords_metadata.user_ords_schemas values ('HR', 'hr')"),
                SDWVisualizationResources.class, SDWWhoamI.class, AAPAnalyticsResources.class, SDWStaticResources.class,
                SDWSettings.class, ClassLoaderResources.class, HttpResources.class, IOStreamsProvider.class,
                Statements.class, JDBCStatements.class);
        base = server.base;
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void chartPageCarriesTheModulesOpenGraphMeta() throws IOException {
        final HttpURLConnection page = open("/hr/_sdw/charts/?name=sales&x=1", Map.of());
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getContentType().startsWith("text/html"));
        final String html = body(page);
        assertTrue(html.matches("(?s).*<meta property=\"og:title\" content=\"[^\"]* Chart - sales\">.*"), html);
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
        assertTrue(page.contains("SDWWhoamI.doGet"), page);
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
        return server.open(path, "GET", headers);
    }

    private static String body(HttpURLConnection c) throws IOException {
        return PipelineServer.body(c);
    }
}
