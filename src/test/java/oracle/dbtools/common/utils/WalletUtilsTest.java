/*
 * Writes zip archives into a temporary folder and passes them to WalletUtils through a
 * ScriptRunnerContext. The tests load a wallet into the context and resolve cloud service aliases
 * from its tnsnames.ora and dbtools.properties. They also configure an OracleDataSource from an
 * alias and check that bad proxies and archives produce only messages. Everything WalletUtils
 * prints goes to out, so the successful path expects out to stay empty and the failing path
 * compares its exact text.
 */
package oracle.dbtools.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.raptor.newscriptrunner.Messages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.jdbc.pool.OracleDataSource;

class WalletUtilsTest {
    @TempDir
    Path dir;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ScriptRunnerContext ctx = new ScriptRunnerContext(out);

    /**
     * files alternates entry name and entry content, so it needs an even length; an odd length
     * indexes past the end.
     */
    private void zip(String name, String... files) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir.resolve(name).toFile()))) {
            for (int i = 0; i < files.length; i += 2) {
                zip.putNextEntry(new ZipEntry(files[i]));
                zip.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    void aWalletConfiguresTheDataSourceOfItsServiceAlias() throws Exception {
        // Two aliases share a host and port, and dbtools.properties names db_low as the default
        // alias.
        zip("wallet.zip", "tnsnames.ora", "db_low = (description=(address=(host=h1)(port=1522))(connect_data=(service_name=s_low)))\n"
            + "db_high = (description=(address=(host=h1)(port=1522))(connect_data=(service_name=s_high)))\n",
            "cwallet.sso", "key", "dbtools.properties", "serviceAlias=db_low\n");
        // Setting the working folder lets the relative name "wallet.zip" resolve inside the
        // temporary folder.
        ctx.putProperty(FileUtils.CWD, dir.toString());
        // The proxy is parsed first and handed in, and the loaded archive is stored in the context
        // under a property key.
        OracleWalletArchive archive = WalletUtils.setWallet(ctx, "wallet.zip", WalletUtils.httpsProxy(ctx, "proxy.local:8080"));
        assertSame(archive, ctx.getProperty("script.runner.walletarchive.zip"));
        assertEquals(URI.create("https://proxy.local:8080"), archive.getDatabaseToolsProperties().httpsProxy());

        // An empty URL falls back to the alias named in dbtools.properties.
        assertEquals("db_low", WalletUtils.getCloudServiceAlias("", ctx));
        // An alias after "@" is returned as written, in upper case, although tnsnames.ora spells
        // it in lower case.
        assertEquals("DB_HIGH", WalletUtils.getCloudServiceAlias("jdbc:oracle:thin:@DB_HIGH", ctx));
        // An easy-connect URL gives no alias, even though its host, port and service match
        // db_high.
        assertNull(WalletUtils.getCloudServiceAlias("jdbc:oracle:thin:@//h1:1522/s_high", ctx));
        assertNull(WalletUtils.getCloudServiceAlias("db_none", ctx));

        Properties props = new Properties();
        props.setProperty("user", "scott");
        props.setProperty("oracle.net.tns_admin", "/elsewhere");
        // The caller's tns_admin is expected to be replaced by a folder that holds the archive's
        // tnsnames.ora, while other properties such as user are kept.
        Properties used = WalletUtils.configureDataSource("db_high", props, ctx).getConnectionProperties();
        assertTrue(new File(used.getProperty("oracle.net.tns_admin"), "tnsnames.ora").isFile());
        // The proxy is set without its https scheme.
        assertEquals("proxy.local:8080", used.getProperty("oracle.net.https_proxy"));
        assertEquals("scott", used.getProperty("user"));
        assertEquals("", out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void reportsBadProxiesAndArchives() throws Exception {
        assertNull(WalletUtils.httpsProxy(ctx, "bad host:1"));
        zip("plain.zip", "readme.txt", "no wallet");
        // A zip without wallet files and a path that does not exist each print a message and store
        // no archive.
        WalletUtils.setWallet(ctx, dir.resolve("plain.zip").toString(), null);
        WalletUtils.setWallet(ctx, dir.resolve("none.zip").toString(), null);
        assertNull(ctx.getProperty("script.runner.walletarchive.zip"));
        // The messages appear in call order, each with {0} filled in and followed by a newline.
        assertEquals(Messages.getString("CLOUD_INVALID_PROXY").replace("{0}", "https://bad host:1") + "\n"
            + Messages.getString("CLOUD_ARCHIVE_INVALID").replace("{0}", dir.resolve("plain.zip").toString()) + "\n"
            + Messages.getString("CLOUD_INVALID").replace("{0}", dir.resolve("none.zip").toString()) + "\n",
            out.toString(StandardCharsets.UTF_8));
        // A URL with no alias and empty properties gives a data source that has no connection
        // properties.
        OracleDataSource plain = WalletUtils.configureDataSource("jdbc:emulator:X", new Properties(), ctx);
        assertTrue(plain.getConnectionProperties().isEmpty());
    }
}
