package oracle.dbtools.http;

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
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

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
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.url.mapping.URLMappingModule;

/**
 * The web application as {@code serve} runs it, for the tests: Jetty under {@code /ords}, the entry points,
 * the root filter chain, URL mapping over pools on the emulator, the dispatcher.
 */
public final class PipelineServer implements AutoCloseable {
    private final OracleEmulator emulator;
    private final Server server;
    /** {@code http://127.0.0.1:PORT/ords} */
    public final String base;

    private PipelineServer(OracleEmulator emulator, Server server, String base) {
        this.emulator = emulator;
        this.server = server;
        this.base = base;
    }

    /**
     * Creates the emulator container with the schemas ORDS_METADATA and HR, runs the pool configuration rows
     * and then the given SQL resources (one statement a line) as ORDS_METADATA, and starts the application over
     * the configuration folder with the given types beside the modules the pipeline loads.
     */
    public static PipelineServer start(Path conf, String container, List<String> sql, Class<?>... types)
            throws Exception {
        final OracleEmulator emulator = new OracleEmulator();
        DriverManager.registerDriver(emulator);
        emulator.createContainer(container);
        emulator.createSchema(container, "ORDS_METADATA");
        emulator.createSchema(container, "HR");
        try (Connection conn = DriverManager.getConnection(OracleEmulator.url(container), "ORDS_METADATA", "x");
             Statement stmt = conn.createStatement()) {
            final List<String> statements = new ArrayList<>();
            try (InputStream in = PipelineServer.class.getResourceAsStream("unified_pool_config.sql")) {
                statements.addAll(List.of(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")));
            }
            statements.addAll(sql);
            for (String line : statements) {
                stmt.executeUpdate(line);
            }
        }
        final List<Class<?>> classes = new ArrayList<>(List.of(types));
        TypeReflections.of(List.of(CryptoKeys.class, JAXBContextsProvider.class, XMLSerializersProvider.class))
                .with(new HttpModule().types()).with(new URLMappingModule().types()).with(new CommonModule().types())
                .with(new JDBCCommonModule().types()).with(new CacheModule().types()).forEach(t -> classes.add(t.type()));
        final Server server = new Server();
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
        return new PipelineServer(emulator, server, "http://127.0.0.1:" + connector.getLocalPort() + "/ords");
    }

    /** Writes {@code databases/NAME/pool.xml} for the pool user on the container, with Basic logon to the database. */
    public static void pool(Path conf, String name, String container, Map<String, String> settings) throws IOException {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
                + "<entry key=\"db.customURL\">" + OracleEmulator.url(container) + "</entry>\n"
                + "<entry key=\"db.username\">ORDS_PUBLIC_USER</entry>\n<entry key=\"db.password\">x</entry>\n"
                + "<entry key=\"jdbc.auth.enabled\">true</entry>\n");
        settings.forEach((k, v) -> xml.append("<entry key=\"").append(k).append("\">").append(v).append("</entry>\n"));
        Files.writeString(Files.createDirectories(conf.resolve("databases/" + name)).resolve("pool.xml"),
                xml.append("</properties>\n"));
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

    @Override
    public void close() throws Exception {
        server.stop();
        DriverManager.deregisterDriver(emulator);
        emulator.close();
    }
}
