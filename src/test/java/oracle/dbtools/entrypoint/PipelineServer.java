package oracle.dbtools.entrypoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.di.ProvidedTypes;

/**
 * The program as a user runs it, for the tests: {@code install-cli} on an emulator container, the rows a test adds,
 * then {@code serve} over the configuration folder, stopped by the shutdown request of an administrator.
 */
public final class PipelineServer implements AutoCloseable {
    /** The rows that enable the schema HR at {@code /ords/hr/}. */
    public static final List<String> HR = List.of("create schema hr",
        "insert into ords_metadata.unified_pool_config values ('ORDS', null, 'HR', null, 'HR', 'BASE_PATH', 'hr', "
            + "current_timestamp, null, x'00112233', x'44556677')");
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:adminpw".getBytes());
    private final Thread serve;
    private final String root;
    /** {@code http://127.0.0.1:PORT/ords} */
    public final String base;

    private PipelineServer(Thread serve, int port) {
        this.serve = serve;
        this.root = "http://127.0.0.1:" + port;
        this.base = root + "/ords";
    }

    /** Runs the program's command line with the given input, and gives its exit status. */
    public static int run(String input, OutputStream out, String... args) {
        SystemState system = new SystemState(List.of(), new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)),
                new PrintStream(out, true), FileSystems.getDefault());
        return new Main(system, Main.stderr()).providers(ProvidedTypes.scan(PipelineServer.class.getClassLoader()))
                .run(Arrays.asList(args));
    }

    /** Installs the schema and the pool {@code default} on the container, as the administrator SYS. */
    public static void install(Path conf, String container, String... options) {
        String[] args = { "--config", conf.toString(), "install-cli", "--db-custom-url", "jdbc:emulator:" + container,
            "--admin-user", "SYS", "--proxy-user" };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] all = Arrays.copyOf(args, args.length + options.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        if (run("syspw\npw\n", out, all) != 0) {
            throw new IllegalStateException(out.toString());
        }
    }

    /** Runs SQL on the container as SYS: the rows a test adds. */
    public static void sql(String container, List<String> statements) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:emulator:" + container, "SYS", "syspw");
             Statement stmt = conn.createStatement()) {
            for (String sql : statements) {
                stmt.executeUpdate(sql);
            }
        }
    }

    /** Runs one statement on the container as SYS, its {@code ?} bound to the values. */
    public static void sql(String container, String statement, Object... values) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:emulator:" + container, "SYS", "syspw");
             PreparedStatement stmt = conn.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            stmt.executeUpdate();
        }
    }

    /** Adds settings to a settings file of the folder, such as {@code global/settings.xml} or a pool's. */
    public static void settings(Path file, Map<String, String> settings) throws IOException {
        Properties properties = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.loadFromXML(in);
            }
        }
        properties.putAll(settings);
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            properties.storeToXML(out, null);
        }
    }

    /**
     * Installs the schema on the container, adds the rows, and starts {@code serve} over the folder on a free port.
     */
    public static PipelineServer start(Path conf, String container, List<String> rows) throws Exception {
        install(conf, container);
        sql(container, rows);
        return serve(conf);
    }

    /** Starts {@code serve} over the installed folder on a free port. */
    public static PipelineServer serve(Path conf) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        settings(conf.resolve("global/settings.xml"), Map.of("jetty.port", String.valueOf(port)));
        Files.writeString(conf.resolve("global/credentials"), "admin: adminpw,Listener Administrator\n");
        Thread serve = new Thread(() -> run("", new ByteArrayOutputStream(), "--config", conf.toString(), "serve"));
        serve.start();
        for (int tries = 0;; tries++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return new PipelineServer(serve, port);
            } catch (IOException e) {
                if (tries > 300 || !serve.isAlive()) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** A request, not yet sent, that follows no redirect. */
    public HttpURLConnection open(String path, String method, Map<String, String> headers) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        headers.forEach(c::setRequestProperty);
        if ("PUT".equals(method) || "POST".equals(method)) {
            c.setDoOutput(true);
        }
        return c;
    }

    /** The response body, of an error too. */
    public static String body(HttpURLConnection c) throws IOException {
        final InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Stops the server through the administrator's shutdown request. */
    @Override
    public void close() throws Exception {
        HttpURLConnection stop = (HttpURLConnection) new URL(root + "/?shutdown=true").openConnection();
        stop.setRequestMethod("POST");
        stop.setRequestProperty("Authorization", ADMIN);
        if (stop.getResponseCode() != 204) {
            throw new IllegalStateException("shutdown: " + stop.getResponseCode());
        }
        serve.join(30000);
    }
}
