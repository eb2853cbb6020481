package oracle.dbtools.entrypoint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.di.ProvidedTypes;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;

/** install-cli, uninstall-cli and migrate through the program's start. */
class InstallerCommandsTest {
    private static final OracleEmulator EMULATOR = new OracleEmulator();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeAll
    static void database() throws Exception {
        DriverManager.registerDriver(EMULATOR);
        EMULATOR.createContainer("INSTTEST");
        EMULATOR.createSchema("INSTTEST", "ORDS_METADATA");
        try (Connection conn = EMULATOR.connect("INSTTEST", "ORDS_METADATA"); Statement stmt = conn.createStatement()) {
            stmt.execute("create table ords_metadata.ords_version (version varchar(30))");
            stmt.execute("insert into ords_metadata.ords_version values ('" + Version.INSTANCE.getVersion() + "')");
        }
    }

    private int run(String input, String... args) {
        SystemState system = new SystemState(Collections.emptyList(),
                new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), new PrintStream(out, true),
                FileSystems.getDefault());
        return new Main(system, Main.stderr()).providers(ProvidedTypes.scan(getClass().getClassLoader()))
                .run(Arrays.asList(args));
    }

    @Test
    void silentInstallWritesThePoolAndItsWallet(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("config");
        assertEquals(0, run("secret\n", "--config", config.toString(), "install-cli", "--db-custom-url",
                "jdbc:emulator:INSTTEST", "--proxy-user"), out::toString);
        Path pool = config.resolve("databases/default");
        ConfigurationMap settings = ConfigurationMap.read(pool.resolve("pool.xml"));
        assertEquals("customurl", settings.get("db.connectionType"));
        assertEquals("jdbc:emulator:INSTTEST", settings.get("db.customURL"));
        assertEquals("ORDS_PUBLIC_USER", settings.get("db.username"));
        LocalPoolLocator locator = new LocalPoolLocator(ConfigurationMap.builder().build(), new Wallets(config, null),
                null, pool);
        assertEquals("secret", locator.conf().getPassword("db.password"));

        // a --db-only install checks the database but leaves the configuration as it is
        Files.delete(pool.resolve("pool.xml"));
        assertEquals(0, run("secret\n", "--config", config.toString(), "install-cli", "--db-only",
                "--db-custom-url", "jdbc:emulator:INSTTEST", "--proxy-user"), out::toString);
        assertFalse(Files.exists(pool.resolve("pool.xml")));
    }

    @Test
    void silentInstallRefusesASchemaOnlyAnAdministratorCanInstall(@TempDir Path dir) {
        EMULATOR.createContainer("EMPTYDB");
        assertEquals(1, run("secret\n", "--config", dir.toString(), "install-cli", "--db-custom-url",
                "jdbc:emulator:EMPTYDB", "--proxy-user"));
    }

    @Test
    void uninstallRefusesWithoutTheAdministrator(@TempDir Path config) {
        assertEquals(1, run("", "--config", config.toString(), "uninstall-cli", "--db-custom-url",
                "jdbc:emulator:NODB"));
    }

    @Test
    void migrateConvertsALegacyFolder(@TempDir Path config) throws Exception {
        Path legacy = config.resolve("ords");
        store(legacy.resolve("defaults.xml"), "jdbc.MaxLimit", "20");
        store(legacy.resolve("conf/apex_pu.xml"), "db.username", "ORDS_PUBLIC_USER", "db.password",
                "@" + Passwords.goingOut("pw"), "db.customURL", "jdbc:emulator:INSTTEST", "db.connectionType",
                "customurl");
        store(legacy.resolve("conf/apex.xml"), "db.username", "APEX_PUBLIC_USER");
        Files.createDirectories(legacy.resolve("global/wallet"));
        try (OutputStream wallet = Files.newOutputStream(legacy.resolve("global/wallet/cwallet.sso"))) {
            Wallet.builder().set("|apex|pu|key", "k".toCharArray()).build().write(wallet);
        }

        assertEquals(0, run("", "--config", config.toString(), "migrate", "config"), out::toString);

        Path pool = config.resolve("databases/default");
        assertEquals("jdbc:emulator:INSTTEST", ConfigurationMap.read(pool.resolve("pool.xml")).get("db.customURL"));
        LocalPoolLocator locator = new LocalPoolLocator(ConfigurationMap.builder().build(), new Wallets(config, null),
                null, pool);
        assertEquals("pw", locator.conf().getPassword("db.password"));
        assertArrayEquals("k".toCharArray(),
                Wallet.read(config.resolve("global/wallet")).getSecret("|default|lo|key"));
        Properties gateway = new Properties();
        gateway.loadFromXML(Files.newInputStream(config.resolve(".migrate")));
        assertEquals("APEX_PUBLIC_USER", gateway.getProperty("default"));
    }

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
