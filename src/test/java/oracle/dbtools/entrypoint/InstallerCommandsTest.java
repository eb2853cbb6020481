/*
 * Supplies prompt answers as newline-separated input text and passes the arguments to
 * PipelineServer.run. Results are checked by querying the emulator database over JDBC and by
 * reading back the pool settings, the wallet and the logs. Each test uses its own temporary config
 * folder. Output accumulates in out across the runs of one test until reset, so a contains check
 * can match text printed by an earlier run.
 */
package oracle.dbtools.entrypoint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.version.Version;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;

/** install-cli, uninstall-cli and migrate through the program's start, on the emulator as a user reaches it. */
class InstallerCommandsTest {
    /**
     * Shared by every run call in a test and cleared only by reset.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Runs the command line; the output and the log are both kept in {@link #out}. */
    private int run(String input, String... args) {
        // Standard error is redirected so that log output lands in out too; the finally block
        // restores it even when the run throws, so later tests are not affected.
        PrintStream err = System.err;
        System.setErr(new PrintStream(out, true));
        try {
            // Each input line answers one prompt, and the result is the exit code: the tests
            // expect 0 on success and 1 on a refused request.
            return PipelineServer.run(input, out, args);
        } finally {
            System.setErr(err);
        }
    }

    /**
     * Connects to the named emulator database as SYS and returns the first column of every row as
     * text, closing the connection, statement and result set.
     */
    private static List<String> query(String container, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection("jdbc:emulator:" + container, "SYS", "x");
             Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    @Test
    void installRepairAndUninstallOnTheSavedPool(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("config");
        // syspw answers the SYS password prompt and pw the ORDS_PUBLIC_USER prompt, matching the
        // two prompts checked next; --proxy-user is given with no value.
        assertEquals(0, run("syspw\npw\n", "--config", config.toString(), "install-cli", "--db-hostname", "localhost",
                "--db-port", "1521", "--db-servicename", "insttest", "--admin-user", "SYS", "--proxy-user",
                "--log-folder", dir.resolve("logs").toString()), out::toString);
        assertTrue(out.toString().contains("Enter the database password for SYS: ")
                && out.toString().contains("Enter the database password for ORDS_PUBLIC_USER: "), out::toString);
        assertEquals(List.of(Version.INSTANCE.getVersion()), query("INSTTEST", "select version from ords_metadata.ords_version"));
        Path pool = config.resolve("databases/default");
        // An install by host, port and service name saves the pool with the basic connection type.
        assertEquals("basic", ConfigurationMap.read(pool.resolve("pool.xml")).get("db.connectionType"));
        // Reading the pool back through its wallet shows that the proxy user's password was stored
        // and can be retrieved.
        LocalPoolLocator locator = new LocalPoolLocator(ConfigurationMap.builder().build(), new Wallets(config, null),
                null, pool);
        assertEquals("pw", locator.conf().getPassword("db.password"));
        try (Stream<Path> logs = Files.list(dir.resolve("logs"))) {
            // The first file in the log folder holds the transcript of the install script.
            String log = Files.readString(logs.findFirst().orElseThrow());
            assertTrue(log.startsWith("Running install (db/install.sql)") && log.contains("create schema ords_public_user;"), log);
        }

        // repair and uninstall find the database through the saved pool
        try (Connection conn = DriverManager.getConnection("jdbc:emulator:INSTTEST", "SYS", "x");
             Statement stmt = conn.createStatement()) {
            // Lowering the recorded schema version gives the following repair something to do.
            stmt.executeUpdate("update ords_metadata.ords_schema_version set version = '0.1'");
        }
        // No connection options are given, so repair has to find the database through the pool
        // saved by the install; only the admin password is read.
        assertEquals(0, run("syspw\n", "--config", config.toString(), "install-cli", "repair", "--admin-user", "SYS"),
                out::toString);
        assertEquals(List.of(Version.INSTANCE.getVersion()), query("INSTTEST", "select version from ords_metadata.ords_version"));
        // A plain install on an up-to-date schema reports that there is nothing to do and still
        // exits with 0.
        assertEquals(0, run("syspw\n", "--config", config.toString(), "install-cli", "--admin-user", "SYS"), out::toString);
        assertTrue(out.toString().contains("The schema is at version " + Version.INSTANCE.getVersion() + "; nothing to do"),
                out::toString);
        // With empty input no admin password can be read, so repair exits with 1.
        assertEquals(1, run("", "--config", config.toString(), "install-cli", "repair", "--admin-user", "SYS"));
        assertTrue(out.toString().contains("A repair needs the administrator and its password"), out::toString);
        assertEquals(0, run("syspw\n", "--config", config.toString(), "uninstall-cli", "--admin-user", "SYS"), out::toString);
        assertEquals(List.of(), query("INSTTEST", "select schemaname from sys.sysschemas where schemaname like 'ORDS%'"));
        // Clearing out makes the next check match only the second uninstall's message.
        out.reset();
        // Uninstalling when nothing is installed is not an error.
        assertEquals(0, run("syspw\n", "--config", config.toString(), "uninstall-cli", "--admin-user", "SYS"), out::toString);
        assertTrue(out.toString().contains("The metadata schema is not installed in INSTTEST; nothing to remove"),
                out::toString);
        // A repair with no schema installed also exits with 0 and prints its own message.
        assertEquals(0, run("syspw\n", "--config", config.toString(), "install-cli", "repair", "--admin-user", "SYS"));
        assertTrue(out.toString().contains("The metadata schema is not installed in INSTTEST; nothing to repair"),
                out::toString);
    }

    @Test
    void installBySidWritesAKnownSetting(@TempDir Path dir) throws Exception {
        assertEquals(0, run("syspw\npw\n", "--config", dir.toString(), "install-cli", "--db-hostname", "localhost",
                "--db-port", "1521", "--db-sid", "SIDDB", "--admin-user", "SYS", "--proxy-user"), out::toString);
        // The install must raise no warning about an unknown setting, and the SID is saved under
        // db.sid.
        assertFalse(out.toString().contains("is not known"), out::toString);
        assertEquals("SIDDB", ConfigurationMap.read(dir.resolve("databases/default/pool.xml")).get("db.sid"));
    }

    @Test
    void withoutTheAdministratorTheSchemaIsOnlyChecked(@TempDir Path dir) throws Exception {
        // OLDDB is set up with the metadata schema, which is then marked as version 0.1.
        PipelineServer.install(dir, "OLDDB");
        PipelineServer.sql("OLDDB", List.of("update ords_metadata.ords_schema_version set version = '0.1'"));
        // Without --admin-user the outdated schema cannot be upgraded: the run exits with 1 and
        // names the version it needs.
        assertEquals(1, run("secret\n", "--config", dir.toString(), "install-cli", "--db-custom-url",
                "jdbc:emulator:OLDDB", "--proxy-user"));
        assertTrue(out.toString().contains("The schema (version 0.1) must be installed or upgraded to "
                + Version.INSTANCE.getVersion() + ": use --admin-user"), out::toString);
        // Without the administrator and with no input, uninstall exits with 1.
        assertEquals(1, run("", "--config", dir.toString(), "uninstall-cli", "--db-custom-url", "jdbc:emulator:OLDDB"));

        // a --db-only install checks the database but leaves the configuration as it is
        PipelineServer.sql("OLDDB", "update ords_metadata.ords_schema_version set version = ?",
                Version.INSTANCE.getVersion());
        // pool.xml is removed so that its absence afterwards shows that --db-only wrote no
        // configuration.
        Files.delete(dir.resolve("databases/default/pool.xml"));
        assertEquals(0, run("secret\n", "--config", dir.toString(), "install-cli", "--db-only", "--db-custom-url",
                "jdbc:emulator:OLDDB", "--proxy-user"), out::toString);
        assertFalse(Files.exists(dir.resolve("databases/default/pool.xml")));
    }

    @Test
    void interactiveInstallAsksForTheAdministrator(@TempDir Path dir) throws Exception {
        // Each line answers one interactive prompt in order, so any change to the prompts' order
        // or count needs this string changed as well.
        assertEquals(0, run("1\n" + dir + "\n1\npw\n3\njdbc:emulator:ASKDB\nSYS\nsyspw\n1\n2\n", "install-cli", "-i"),
                out::toString);
        assertTrue(out.toString().contains("Enter the administrator user name"), out::toString);
        assertEquals(List.of(Version.INSTANCE.getVersion()), query("ASKDB", "select version from ords_metadata.ords_version"));
    }

    @Test
    void interactiveInstallAsksAgainAfterAWrongAdministrator(@TempDir Path dir) throws Exception {
        // NOBODY with password x is a failing administrator login, so the installer asks again and
        // SYS with syspw follows.
        assertEquals(0, run("1\n" + dir + "\n1\npw\n3\njdbc:emulator:RETRYDB\nNOBODY\nx\nSYS\nsyspw\n1\n2\n", "install-cli",
                "-i"), out::toString);
        assertTrue(out.toString().contains("Try again."), out::toString);
        assertEquals(List.of(Version.INSTANCE.getVersion()), query("RETRYDB", "select version from ords_metadata.ords_version"));
    }

    @Test
    void gatewayModesConfigureOrRemoveTheGatewayUser(@TempDir Path dir) throws Exception {
        PipelineServer.install(dir, "GATEDB");
        // The gateway user's schema must exist before proxied mode can name it.
        PipelineServer.sql("GATEDB", List.of("create schema apex_public_user"));
        assertEquals(0, run("syspw\npw\n", "--config", dir.toString(), "install-cli", "--db-custom-url",
                "jdbc:emulator:GATEDB", "--admin-user", "SYS", "--proxy-user", "--gateway-mode", "proxied",
                "--gateway-user", "APEX_PUBLIC_USER"), out::toString);
        // The two columns are joined into one because query reads only the first column.
        String gateway = "select plsql_gateway_user || ' ' || runtime_user from ords_metadata.plsql_gateway_config";
        assertEquals(List.of("APEX_PUBLIC_USER ORDS_PUBLIC_USER"), query("GATEDB", gateway));
        assertEquals(0, run("syspw\npw\n", "--config", dir.toString(), "install-cli", "--db-custom-url",
                "jdbc:emulator:GATEDB", "--admin-user", "SYS", "--proxy-user", "--gateway-mode", "disabled"),
                out::toString);
        // Disabling the gateway removes its configuration row.
        assertEquals(List.of(), query("GATEDB", gateway));
        // without --proxy-user the saved pool's password serves
        assertEquals(0, run("syspw\n", "--config", dir.toString(), "install-cli", "--admin-user", "SYS",
                "--gateway-mode", "proxied", "--gateway-user", "APEX_PUBLIC_USER"), out::toString);
        assertEquals(List.of("APEX_PUBLIC_USER ORDS_PUBLIC_USER"), query("GATEDB", gateway));
    }

    @Test
    void migrateConvertsALegacyFolder(@TempDir Path config) throws Exception {
        Path legacy = config.resolve("ords");
        // defaults.xml holds a pool-wide setting that should end up in the migrated pool.
        store(legacy.resolve("defaults.xml"), "jdbc.MaxLimit", "20");
        store(legacy.resolve("conf/apex_pu.xml"), "db.username", "ORDS_PUBLIC_USER", "db.password", "legacypw",
                "db.customURL", "jdbc:emulator:INSTTEST", "db.connectionType", "customurl");
        store(legacy.resolve("conf/apex.xml"), "db.username", "APEX_PUBLIC_USER");
        // apex_rt sets a port that must not carry over into the migrated pool.
        store(legacy.resolve("conf/apex_rt.xml"), "db.username", "APEX_REST_PUBLIC_USER", "db.password", "restpw", "db.port", "1599");
        // Maps the legacy pool to the base path /hr.
        Files.writeString(legacy.resolve("url-mapping.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<pool-config xmlns=\"http://xmlns.oracle.com/apex/pool-config\"><pool name=\"apex\" base-path=\"/hr\"/>"
                + "</pool-config>");
        Files.createDirectories(legacy.resolve("global/wallet"));
        try (OutputStream wallet = Files.newOutputStream(legacy.resolve("global/wallet/cwallet.sso"))) {
            // The wallet holds a secret under the legacy pool's key.
            Wallet.builder().set("|apex|pu|key", "k".toCharArray()).build().write(wallet);
        }

        assertEquals(0, run("", "--config", config.toString(), "migrate", "config"), out::toString);

        Path pool = config.resolve("databases/default");
        ConfigurationMap settings = ConfigurationMap.read(pool.resolve("pool.xml"));
        assertEquals("jdbc:emulator:INSTTEST", settings.get("db.customURL"));
        assertEquals("20", settings.get("jdbc.MaxLimit"));
        assertEquals("ORDS_PUBLIC_USER", settings.get("db.username"));
        // The port from apex_rt is not copied, because the connection comes from apex_pu's custom
        // URL.
        assertNull(settings.get("db.port"));
        LocalPoolLocator locator = new LocalPoolLocator(ConfigurationMap.builder().build(), new Wallets(config, null),
                null, pool);
        assertEquals("legacypw", locator.conf().getPassword("db.password"));
        // The base path is stored without its leading slash.
        assertEquals("hr", Files.readString(pool.resolve("paths")).trim());
        assertArrayEquals("k".toCharArray(),
                Wallet.read(config.resolve("global/wallet")).getSecret("|default|lo|key"));
        Properties gateway = new Properties();
        // The legacy gateway user is recorded in a .migrate properties file, keyed by the pool
        // name default.
        gateway.loadFromXML(Files.newInputStream(config.resolve(".migrate")));
        assertEquals("APEX_PUBLIC_USER", gateway.getProperty("default"));
    }

    @Test
    void migrateKeepsThePathsOfBaseUrlAndBasePath(@TempDir Path config) throws Exception {
        Path legacy = config.resolve("ords");
        store(legacy.resolve("defaults.xml"), "jdbc.MaxLimit", "20");
        store(legacy.resolve("conf/apex_pu.xml"), "db.username", "ORDS_PUBLIC_USER", "db.password", "legacypw",
                "db.customURL", "jdbc:emulator:INSTTEST", "db.connectionType", "customurl");
        // Three mappings: one by base path, one by a base URL whose last segment is sales, and an
        // empty base URL that adds no path.
        Files.writeString(legacy.resolve("url-mapping.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<pool-config xmlns=\"http://xmlns.oracle.com/apex/pool-config\"><pool name=\"apex\" base-path=\"/hr\"/>"
                + "<pool name=\"apex\" base-url=\"http://app.example/ords/sales\"/><pool name=\"apex\" base-url=\"\"/>"
                + "</pool-config>");

        assertEquals(0, run("", "--config", config.toString(), "migrate", "config"), out::toString);
        // paths holds one entry per line, in the order the mappings appear.
        assertEquals(List.of("hr", "sales"), Files.readAllLines(config.resolve("databases/default/paths")));
    }

    /**
     * keyValues alternates key and value, and the parent folders are created before the file is
     * written as XML properties.
     */
    private static void store(Path file, String... keyValues) throws Exception {
        Properties properties = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.setProperty(keyValues[i], keyValues[i + 1]);
        }
        Files.createDirectories(file.getParent());
        try (OutputStream o = Files.newOutputStream(file)) {
            properties.storeToXML(o, null);
        }
    }
}
