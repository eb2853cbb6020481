/*
 * Runs the sdw pages and the analytics content end to end through one PipelineServer shared by the
 * class. start() writes a settings file for each of two pools under a temporary folder, plus a
 * url-mapping.xml that routes /off to pool off for schema HR, and seeds the database with the HR
 * rows and one module row. Each test then sends GET requests through open() and reads bodies
 * through body(). The server and its base URL are static, so every test depends on @BeforeAll
 * having run first and on close() running after all of them.
 */
package oracle.dbtools.sdw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.PipelineServer;

/**
 * The sdw pages and the analytics content as {@code serve} runs them: Jetty, the URL mapping of
 * schema HR on the emulator (pool {@code default}, everything on; pool {@code off} at
 * {@code /off}, {@code feature.sdw} off), the dispatcher.
 */
class SDWPipelineTest {
    /**
     * Both the start call and each pool's db.customURL use this name, so every pool reaches the
     * same emulated database.
     */
    private static final String CONTAINER = "SDWTEST";
    /**
     * Basic credentials for HR; the whoami and analytics requests send them, while the chart and
     * dashboard pages are fetched with no headers.
     */
    private static final Map<String, String> HR = Map.of("Authorization",
            "Basic " + Base64.getEncoder().encodeToString("hr:secret".getBytes(StandardCharsets.UTF_8)));
    @TempDir
    static Path conf;
    private static PipelineServer server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // Each pair is a pool name and its feature.sdw value, so pool default has the feature on
        // and pool off has it off; all other settings are the same for both.
        for (String[] pool : new String[][] { { "default", "true" }, { "off", "false" } }) {
            PipelineServer.settings(conf.resolve("databases/" + pool[0] + "/pool.xml"), Map.of("debug.printDebugToScreen",
                    "true", "feature.sdw", pool[1], "restEnabledSql.active", "true", "database.api.enabled", "true",
                    "jdbc.auth.enabled", "true", "db.customURL", "jdbc:emulator:" + CONTAINER, "db.username",
                    "ORDS_PUBLIC_USER"));
        }
        // Only pool off gets a mapping entry here; no entry names /hr, so the /hr requests go to
        // the default pool.
        Files.writeString(conf.resolve("url-mapping.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<pool-config xmlns=\"http://xmlns.oracle.com/apex/pool-config\">"
                + "<pool name=\"off\" base-path=\"/off\" schema-name=\"HR\"/></pool-config>");
        // The rows are copied so the module row can be appended without changing the shared
        // PipelineServer.HR list.
        final List<String> rows = new ArrayList<>(PipelineServer.HR);
        rows.add("insert into ords_metadata.user_ords_modules (id, name, comments) values (1, "
                + "'com.oracle.dbtools.chart.sales', 'Sales by region')");
        server = PipelineServer.start(conf, CONTAINER, rows);
        // Absolute URLs in the page meta are built from this base, so the chart test compares
        // against it.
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
        // (?s) lets .* cross line breaks, which matches() needs because it must cover the whole
        // page; [^"]* accepts any title text before " Chart - sales".
        assertTrue(html.matches("(?s).*<meta property=\"og:title\" content=\"[^\"]* Chart - sales\">.*"), html);
        // The page URL is echoed with its query and its ampersand escaped, so ?name=sales&x=1
        // appears as ?name=sales&amp;x=1.
        assertTrue(html.contains("content=\"" + base + "/hr/_sdw/charts/?name=sales&amp;x=1\""), html);
        assertTrue(html.contains("content=\"" + base + "/hr/_sdw/visualizations/css/images/database-actions-chart-opengraph.jpg\""), html);
        // No "{{" may remain, so every template placeholder must have been replaced.
        assertTrue(!html.contains("{{"), html);
    }

    @Test
    void unknownDashboardGivesThePageWithoutMeta() throws IOException {
        final HttpURLConnection page = open("/hr/_sdw/dashboards/?name=nothing", Map.of());
        assertEquals(200, page.getResponseCode());
        final String html = body(page);
        // An unknown dashboard still gives 200 and the page, but with no og: tags, and the
        // {{meta}} placeholder is removed rather than left in.
        assertTrue(html.contains("<head>") && !html.contains("og:") && !html.contains("{{meta}}"), html);
    }

    @Test
    void switchedOffFeatureIsNotFound() throws IOException {
        // Under /off, where feature.sdw is false, the page, the whoami service and the analytics
        // content all give 404, even when HR's credentials are sent.
        assertEquals(404, open("/off/_sdw/charts/?name=sales", Map.of()).getResponseCode());
        assertEquals(404, open("/off/_sdw/_services/whoami/", HR).getResponseCode());
        assertEquals(404, open("/off/_adpanalytics/", HR).getResponseCode());
    }

    @Test
    void whoamiNamesTheUserSchemaAndVersions() throws IOException {
        final HttpURLConnection whoami = open("/hr/_sdw/_services/whoami/", HR);
        assertEquals(200, whoami.getResponseCode());
        final String page = body(whoami);
        assertTrue(page.startsWith("{\"username\":\"HR\",\"schema\":\"HR\",\"url-mapping\":\"hr\""), page);
        // The regex keeps only the quoted value of the version key, quotes included, e.g. "x" from
        // "ords-version":"x"; the schema version must then carry the same string.
        final String version = page.replaceAll(".*\"ords-version\":(\"[^\"]*\").*", "$1");
        assertTrue(page.contains("\"ords-schema-version\":" + version), page);
    }

    @Test
    void analyticsContentServedToAuthenticatedUsers() throws IOException {
        final HttpURLConnection index = open("/hr/_adpanalytics/", HR);
        assertEquals(200, index.getResponseCode());
        assertTrue(index.getContentType().startsWith("text/html"));
        assertTrue(body(index).contains("<title>Analytics</title>"));
        assertEquals(200, open("/hr/_adpanalytics/index.html", HR).getResponseCode());
        // A file that does not exist under the analytics content gives 404 instead of the index
        // page.
        assertEquals(404, open("/hr/_adpanalytics/missing.js", HR).getResponseCode());
    }

    /**
     * Every request is a GET through the shared server, carrying only the headers given.
     */
    private static HttpURLConnection open(String path, Map<String, String> headers) throws IOException {
        return server.open(path, "GET", headers);
    }

    private static String body(HttpURLConnection c) throws IOException {
        return PipelineServer.body(c);
    }
}
