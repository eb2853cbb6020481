/*
 * Starts the standalone web server over a temporary configuration folder and checks its behaviour
 * over HTTP and HTTPS. start() writes a credentials file holding an administrator and a plain
 * user, builds the configuration context, lets StandaloneStart turn the given settings into
 * properties, and returns the running server, which each test closes through try-with-resources.
 * Ports come from freePort(). Requests go through a shared HTTP/1.1 client with the
 * administrator's credentials, or through getTrusting() when the server presents a certificate
 * that only a given file vouches for. The class-level timeout ends any test that hangs, such as
 * one waiting in join().
 */
package oracle.dbtools.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.eclipse.jetty.util.resource.PathResource;

import oracle.dbtools.common.logging.LogSinks;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.entrypoint.PipelineServer;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.logging.Log;

@Timeout(60)
class StandaloneServerTest {
    /**
     * The log handed to StandaloneStart writes to standard error, with times taken from the UTC
     * system clock.
     */
    private static final Log LOG = new oracle.dbtools.common.logging.LogPipe(LogSinks.stderr(),
            java.time.Clock.systemUTC());
    /**
     * Pinned to HTTP/1.1, so plain http requests carry no HTTP/2 upgrade; getTrusting builds its
     * own client with the default version, which lets the HTTPS test observe HTTP/2.
     */
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /** The credentials of the administrator in the folder's credentials file. */
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes());
    /**
     * An instance field, so JUnit gives each test a fresh folder and no credentials or generated
     * certificates carry over between tests.
     */
    @TempDir
    Path config;

    /** The program's web application over the folder, its administrator and a user in its credentials file. */
    private StandaloneServer start(ConfigurationMap.Builder settings) throws Exception {
        // Created before the server starts; the redirect test later reads the generated
        // self-signed.pem from this folder.
        Files.createDirectories(config.resolve("global/standalone"));
        // admin carries the Listener Administrator role and user carries none, a difference the
        // shutdown test depends on.
        Files.writeString(config.resolve("global/credentials"), "admin: secret,Listener Administrator\nuser: pw\n");
        ConfigurationContext conf = ConfigurationContext.builder().using(config).build();
        StandaloneStart start = StandaloneStart.builder(LOG).build();
        // setup turns the settings map into the properties that server() reads, starting from an
        // empty Properties.
        Properties props = start.setup(settings.build(), new Properties());
        return start.server(LogSinks.stderr(), Level.INFO, SystemState.getInstance(), conf, props);
    }

    /**
     * Binding port 0 lets the operating system pick an unused port; the socket is closed before
     * returning so the server can bind that number.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private HttpResponse<String> get(String uri) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(uri)).header("Authorization", ADMIN).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesTheWebApplicationUnderTheContextPathAndStaticFiles() throws Exception {
        int port = freePort();
        Path statics = Files.createDirectories(config.resolve("static"));
        Files.writeString(statics.resolve("a.txt"), "static text");
        // The application moves to /app and the static folder is served at /files, so server.uri()
        // gives the context path with a trailing slash.
        try (StandaloneServer server = start(ConfigurationMap.builder().add("jetty.port", "" + port)
                .add("standalone.context.path", "/app").add("standalone.static.path", statics.toString())
                .add("standalone.static.context.path", "/files"))) {
            String base = "http://localhost:" + port;
            assertEquals(URI.create(base + "/app/"), server.uri());
            HttpResponse<String> conf = get(base + "/app/_/conf");
            assertEquals(200, conf.statusCode());
            // _/conf answers with a zip archive.
            assertEquals("application/zip", conf.headers().firstValue("Content-Type").get());
            assertEquals(404, get(base + "/app/nothing").statusCode());
            assertEquals("static text", get(base + "/files/a.txt").body());
            // A path outside both contexts gives 404.
            assertEquals(404, get(base + "/elsewhere").statusCode());
        }
    }

    @Test
    void aSettingThatIsNotOfItsTypeTakesItsDefault() throws Exception {
        int port = freePort();
        // printDebugToScreen is written as "yes", which is not a boolean; the server still starts
        // and serves _/conf, so the bad value falls back to its default.
        PipelineServer.settings(config.resolve("global/settings.xml"), Map.of("debug.printDebugToScreen", "yes"));
        try (StandaloneServer server = start(ConfigurationMap.builder().add("jetty.port", "" + port))) {
            // server.uri() ends in a slash, so appending _/conf gives a path such as /ords/_/conf.
            assertEquals(200, get(server.uri() + "_/conf").statusCode());
        }
    }

    @Test
    void redirectsHttpToHttpsServedWithAGeneratedCertificate() throws Exception {
        int port = freePort();
        // A second free port for TLS; when both ports are set, the plain port only redirects.
        int securePort = freePort();
        try (StandaloneServer server = start(ConfigurationMap.builder().add("jetty.port", "" + port)
                .add("jetty.secure.port", "" + securePort))) {
            HttpResponse<String> plain = get("http://localhost:" + port + "/ords/_/conf?a=1");
            assertEquals(302, plain.statusCode());
            // The redirect keeps the path and the query: /ords/_/conf?a=1 on the plain port
            // becomes the same path and query over https on the secure port.
            assertEquals("https://localhost:" + securePort + "/ords/_/conf?a=1",
                    plain.headers().firstValue("Location").get());

            // With no ssl.cert given, the server generates a certificate into
            // global/standalone/self-signed.pem, and that certificate is the only one trusted
            // here.
            HttpResponse<String> secure = getTrusting(config.resolve("global/standalone/self-signed.pem"),
                    plain.headers().firstValue("Location").get());
            assertEquals(200, secure.statusCode());
            // The HTTPS connector negotiates HTTP/2 with a client whose default version allows it.
            assertEquals(HttpClient.Version.HTTP_2, secure.version());
        }
    }

    @Test
    void servesHttpsWithTheGivenCertificate() throws Exception {
        int securePort = freePort();
        Path given = Files.createDirectories(config.resolve("certs"));
        // Writes given.pem and given.key into certs, named after the second argument; both paths
        // are then passed as ssl.cert and ssl.cert.key.
        PEMCertificate.selfSigned("localhost", Duration.ofDays(1)).write(new PathResource(given), "given");
        try (StandaloneServer server = start(ConfigurationMap.builder().add("jetty.secure.port", "" + securePort)
                .add("ssl.cert", given.resolve("given.pem").toString())
                .add("ssl.cert.key", given.resolve("given.key").toString()))) {
            // With only a secure port set, the server URI is https on that port under the default
            // /ords/ context.
            assertEquals(URI.create("https://localhost:" + securePort + "/ords/"), server.uri());
            assertEquals(200, getTrusting(given.resolve("given.pem"), server.uri() + "_/conf").statusCode());
            // A supplied certificate means no self-signed one is generated.
            assertFalse(Files.exists(config.resolve("global/standalone/self-signed.pem")));
        }
    }

    /** GET over TLS, trusting only the certificate in the file. */
    private static HttpResponse<String> getTrusting(Path certificate, String uri) throws Exception {
        // load(null, null) initialises the PKCS12 store as empty in memory, which KeyStore
        // requires before an entry can be added.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        try (InputStream in = Files.newInputStream(certificate)) {
            trusted.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        // No key managers are given, so the client presents no certificate of its own; the trust
        // managers accept only the one stored entry.
        tls.init(null, trust.getTrustManagers(), null);
        return HttpClient.newBuilder().sslContext(tls).build().send(HttpRequest.newBuilder(URI.create(uri))
                .header("Authorization", ADMIN).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void serveWithoutAConfigurationFolderIsRefused() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Standard error is redirected into the same buffer that run() writes to, so the message
        // is found on either stream; the finally block restores the original stream even if run()
        // throws.
        System.setErr(new PrintStream(out, true));
        try {
            // An empty configuration folder with the serve command makes run() return exit status
            // 1.
            assertEquals(1, PipelineServer.run("", out, "serve"));
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString().contains("The configuration folder is not given: use --config DIR"), out::toString);
    }

    @Test
    void rejectsAPortInUse() throws Exception {
        // The socket stays open for the whole check, so its port is still taken when the server
        // tries to bind.
        try (ServerSocket taken = new ServerSocket(0)) {
            PortInUseException e = assertThrows(PortInUseException.class,
                    () -> start(ConfigurationMap.builder().add("jetty.port", "" + taken.getLocalPort())));
            // The exception message must name the port that was taken.
            assertTrue(e.getMessage().contains("" + taken.getLocalPort()), e.getMessage());
        }
    }

    @Test
    void stopsOnAnAuthenticatedShutdownRequest() throws Exception {
        int port = freePort();
        try (StandaloneServer server = start(ConfigurationMap.builder().add("jetty.port", "" + port))) {
            // The shutdown request goes to the root path, outside the /ords context.
            URI shutdown = URI.create("http://localhost:" + port + "/?shutdown=true");
            // Valid credentials without the administrator role give 401; the administrator's give
            // 204 and stop the server, so join() returns instead of waiting out the timeout.
            assertEquals(401, post(shutdown, "user:pw").statusCode());
            assertEquals(204, post(shutdown, "admin:secret").statusCode());
            server.join();
        }
    }

    private HttpResponse<String> post(URI uri, String credentials) throws Exception {
        // A POST with an empty body; the credentials "name:password" are Base64-encoded from the
        // platform's default charset.
        return client.send(HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.noBody())
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()))
                .build(), HttpResponse.BodyHandlers.ofString());
    }
}
