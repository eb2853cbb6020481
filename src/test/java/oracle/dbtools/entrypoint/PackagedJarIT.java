/*
 * Launches the packaged jar in a child JVM taken from the running java.home and merges its error
 * stream into its output. It keeps the text of the last run in output and returns that run's exit
 * code. The jar path is relative, so the tests need the jar built and the working folder at the
 * project root. The tests check the help text, an unknown command and the extract scripts command.
 */
package oracle.dbtools.entrypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the packaged jar as a user does. */
class PackagedJarIT {
    /**
     * Holds the merged output of the most recent run, and each call overwrites it.
     */
    private String output;

    private int run(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar", "target/dbtools.jar"));
        command.addAll(Arrays.asList(args));
        // Reading all of the output before waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    @Test
    void printsHelpAndRejectsAnUnknownCommand() throws Exception {
        assertEquals(0, run("--help"));
        assertTrue(output.contains("install-cli") && output.contains("serve"), output);
        // (?s) lets .* match across lines; the help lists extract, one or more spaces, then its
        // description.
        assertTrue(output.matches("(?s).*extract +Extracts files packaged with the program.*"), output);
        assertEquals(1, run("nosuchcommand"));
        // An unknown command exits with 1, and the output names the command and shows the usage
        // line.
        assertTrue(output.contains("nosuchcommand") && output.contains("[COMMAND]"), output);
    }

    @Test
    void extractsTheDatabaseScripts(@TempDir Path folder) throws Exception {
        assertEquals(0, run("extract", "scripts", "--script-folder", folder.toString()), output);
        try (Stream<Path> files = Files.walk(folder.resolve("scripts"))) {
            List<String> names = files.filter(Files::isRegularFile).map(p -> p.getFileName().toString())
                    .collect(Collectors.toList());
            assertTrue(names.contains("install.sql"), names::toString);
            assertTrue(names.stream().allMatch(n -> n.endsWith(".sql")), names::toString);
            // Files.list counts only direct children, so equal counts mean every extracted script
            // sits directly in scripts with no subfolders.
            assertEquals(names.size(), Files.list(folder.resolve("scripts")).count(), "only db/ scripts, unnested");
        }
        Path file = Files.writeString(folder.resolve("file"), "");
        // A script folder that is an existing regular file makes extract exit with 1.
        assertEquals(1, run("extract", "scripts", "--script-folder", file.toString()), output);
    }
}
