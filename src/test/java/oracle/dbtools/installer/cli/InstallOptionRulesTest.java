/*
 * Checks the installer's option validation, then how a saved pool setting and a command-line
 * option combine into the connect string, then that a prompt answer naming a file rather than a
 * folder is refused and asked again. Each test builds the installer pieces directly, with a silent
 * log and a console over in-memory streams, so nothing is typed or printed to the terminal.
 */
package oracle.dbtools.installer.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.plugin.api.logging.Log;

/** Option and prompt rules the installer commands rest on. */
class InstallOptionRulesTest {
    /**
     * Reports every level as not loggable and drops messages, so validation output stays out of
     * the test run.
     */
    private static final Log LOG = new Log() {
        @Override
        public boolean isLoggable(Level level) {
            return false;
        }

        @Override
        public void log(Level level, Object message, Throwable thrown) {
        }
    };

    /**
     * Pairs the arguments as key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException when it reads the value for the last key.
     */
    private static boolean valid(String... keyValues) throws Exception {
        Map<String, String> options = new java.util.HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            options.put(keyValues[i], keyValues[i + 1]);
        }
        return ValidateOptions.builder(LOG).options(options).build().isValidOptions();
    }

    @Test
    void gatewayModes() throws Exception {
        assertTrue(valid("gateway-mode", "disabled"));
        // Proxied mode passes only with a gateway user.
        assertTrue(valid("gateway-mode", "proxied", "gateway-user", "APEX_PUBLIC_USER"));
        assertFalse(valid("gateway-mode", "proxied"));
        // Each of these is refused: an unknown mode, a user with no mode, and a host given
        // together with a custom URL.
        assertFalse(valid("gateway-mode", "bogus", "gateway-user", "U"));
        assertFalse(valid("gateway-user", "U"));
        assertFalse(valid("db-hostname", "h", "db-custom-url", "jdbc:emulator:X"));
    }

    @Test
    void aCommandLineOptionWinsOverASavedSetting(@TempDir Path config) throws Exception {
        // The saved pool.xml holds host, port 1521 and service. The command line then gives port
        // 1522.
        Path pool = Files.createDirectories(config.resolve("databases/default")).resolve("pool.xml");
        try (java.io.InputStream in = oracle.dbtools.conf.ConfigurationMap.builder().add("db.hostname", "savedhost")
                .add("db.port", "1521").add("db.servicename", "saved").build().asInputStream()) {
            Files.copy(in, pool);
        }
        // An empty input stream, so any prompt would read end of input instead of waiting.
        CommandConsole console = CommandConsole.using(null, new ByteArrayInputStream(new byte[0]),
                new PrintStream(new ByteArrayOutputStream(), true));
        // the saved host and service with the port from the command line; no server answers there
        Exception e = org.junit.jupiter.api.Assertions.assertThrows(oracle.dbtools.common.install.InstallerException.class,
                () -> InstallNonInteractive.builder(console, LOG).cmdOptions(Map.of("config", config.toString(),
                        "db-port", "1522", "user.public.password", "secret"))
                        .installType(oracle.dbtools.plugin.api.install.InstallType.INSTALL).build().installCmdOptions());
        // The failed connect reports its URL, built from the saved host and service with the
        // command-line port.
        assertTrue(e.getMessage().contains("//savedhost:1522/saved"), e::getMessage);
    }

    @Test
    void aBadFolderAnswerIsAskedAgain(@TempDir Path dir) throws Exception {
        // The first answer is a plain file, refused with ERR_FOLDER_INVALID. The second, a folder
        // that does not exist yet, is accepted and then created.
        Path file = Files.createFile(dir.resolve("file"));
        Path folder = dir.resolve("scripts");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CommandConsole console = CommandConsole.using(null,
                new ByteArrayInputStream((file + "\n" + folder + "\n").getBytes(StandardCharsets.UTF_8)),
                new PrintStream(out, true));
        Map<String, String> answer = ExtractPrompts.builder(console, LOG).build().extractPrompts();
        assertEquals(folder.toString(), answer.get("script-folder"));
        assertTrue(Files.isDirectory(folder));
        assertTrue(out.toString().contains(InstallCommandLineMessages.format("ERR_FOLDER_INVALID", file)), out::toString);
    }
}
