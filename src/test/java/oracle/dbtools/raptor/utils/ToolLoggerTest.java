/*
 * Tests ToolLogger, which writes nested tool, process and step sections with separators to a file
 * named from a prefix and its start time. Further tests check what happens when the target folder
 * is missing and how elapsed time is formatted.
 */
package oracle.dbtools.raptor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolLoggerTest {
    @TempDir
    Path dir;

    @Test
    void writesATimestampedLogWithSections() throws Exception {
        ToolLogger log = new ToolLogger("import", "UTF-8", ".txt", dir.toString());
        log.setTerm("\n");
        log.logToolStart("Loader");
        log.logProcessStart("tables");
        log.logStepStart("copy");
        log.logLabel("rows: ");
        log.log("3");
        log.logError("row 4 refused");
        log.logException(new IllegalStateException("outer", new RuntimeException("inner")));
        log.logStepEnd();
        log.logProcessEnd();
        log.logToolEnd();
        log.closeLog();

        File file = log.getFile();
        // The name is the prefix, an underscore, a dotted date and time to the second, and the
        // extension.
        assertTrue(file.getName().matches("import_\\d{4}\\.\\d\\d\\.\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d\\.txt"), file.getName());
        assertEquals(dir.toFile(), file.getParentFile());
        String sep = ToolLoggerResources.getString("LOG_SEPARATOR");
        // For an exception only the innermost cause is written, and the closing tool line, whose
        // time varies, is stripped before comparing.
        assertEquals("\nLoader started at " + log.getStartTime() + "\n" + sep + "\nProcess tables started\n" + sep
            + "\nStep copy started\nrows: 3\nERROR: row 4 refused\nException: java.lang.RuntimeException: inner\n"
            + "Step copy ended\n" + sep + "\nProcess tables ended\n" + sep + "\n",
            Files.readString(file.toPath(), StandardCharsets.UTF_8).replaceAll("Loader ended at .*\n$", ""));
    }

    @Test
    void aFolderThatCannotHoldTheLogLeavesItUnwritten() {
        ToolLogger log = new ToolLogger(dir.resolve("missing").resolve("x.log").toFile());
        log.log("lost");
        log.closeLog();
        // When the parent folder is missing, log and closeLog do not throw and isFileUsed stays
        // false.
        assertFalse(log.isFileUsed());
    }

    @Test
    void formatsElapsedTime() {
        // 3,723,004 ms is 1 h 2 min 3 s 4 ms; the pattern leaves room for a few milliseconds to
        // pass before the call.
        assertTrue(ToolLogger.getElapsedTime(System.currentTimeMillis() - 3_723_004).matches("01:02:03\\.0\\d\\d"));
    }
}
