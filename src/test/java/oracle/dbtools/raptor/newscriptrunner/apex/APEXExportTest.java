/*
 * Tests APEXExport with proxies in place of the database. exporting(...) builds a Connection whose
 * every call returns one OracleCallableStatement proxy. That proxy logs each call and answers
 * getObject with an Array of Struct file records. Each test parses arguments with processArgs,
 * sets the folder and connection, and runs doCapture. It then checks the files written, the binds
 * sent and the errors for bad options.
 */
package oracle.dbtools.raptor.newscriptrunner.apex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Array;
import java.sql.Connection;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;

import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.InvalidParameterException;
import oracle.jdbc.OracleCallableStatement;

class APEXExportTest {
    @TempDir
    Path dir;

    /** A connection whose export calls return the given files (name, contents) and record the calls. */
    private static Connection exporting(List<String> calls, String... files) {
        // files alternates name and contents, so each pair becomes one record; the integer
        // division drops an odd trailing name.
        Object[] records = new Object[files.length / 2];
        for (int i = 0; i < records.length; i++) {
            Object[] attributes = {files[2 * i], clob(files[2 * i + 1])};
            // Each record answers getAttributes with {name, contents clob} and any other call with
            // the fixed type-name string.
            records[i] = proxy(Struct.class, (p, m, a) -> m.getName().equals("getAttributes") ? attributes : "APEX_T_EXPORT_FILE");
        }
        Array array = proxy(Array.class, (p, m, a) -> records);
        OracleCallableStatement stmt = proxy(OracleCallableStatement.class, (p, m, a) -> {
            // Entries look like setString[15, #PAGE:1#PAGE:2], or just the method name when there
            // are no arguments; the first test matches these strings exactly.
            calls.add(m.getName() + (a == null ? "" : List.of(a).toString()));
            return m.getName().equals("getObject") ? array : m.getReturnType() == boolean.class ? false : null;
        });
        return proxy(Connection.class, (p, m, a) -> {
            // Logs the first argument of each Connection call; for a prepare call that is the
            // statement text that calls.get(0) is checked against.
            calls.add(a[0].toString());
            return stmt;
        });
    }

    private static SerialClob clob(String text) {
        try {
            // SerialClob's checked SQLException is rethrown unchecked so clob(...) can be called
            // inside the record loop.
            return new SerialClob(text.toCharArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    @Test
    void exportsAnApplicationIntoChangedFilesOnly() throws Exception {
        List<String> calls = new ArrayList<>();
        APEXExport export = new APEXExport();
        export.setOutStream(new ByteArrayOutputStream());
        export.processArgs(new String[] {"-applicationid", "100", "-split", "-expComponents", "PAGE:1", "PAGE:2"});
        export.setCWD(dir.toString());
        export.setConnection(exporting(calls, "f100/pages/p1.sql", "prompt page 1"));
        export.doCapture();
        File page = dir.resolve("f100/pages/p1.sql").toFile();
        // The file is written at the record's relative path under the working folder, with a
        // newline after the clob text.
        assertEquals("prompt page 1\n", Files.readString(page.toPath()));
        assertTrue(calls.get(0).contains("apex_export.get_application"));
        assertTrue(calls.contains("setString[15, #PAGE:1#PAGE:2]") && calls.contains("setString[3, Y]"), calls.toString());

        // An old timestamp lets the next identical export show that it left the file untouched,
        // while changed contents rewrite it.
        page.setLastModified(1000);
        export.setConnection(exporting(calls, "f100/pages/p1.sql", "prompt page 1"));
        export.doCapture();
        assertEquals(1000, page.lastModified());
        export.setConnection(exporting(calls, "f100/pages/p1.sql", "prompt page one"));
        export.doCapture();
        assertEquals("prompt page one\n", Files.readString(page.toPath()));
    }

    @Test
    void collectsTheFilesWhenAskedNotToStoreThem() throws Exception {
        // With true, doCapture keeps the clobs in getClobData, keyed by the -dir value plus the
        // file name, instead of writing files.
        APEXExport export = new APEXExport(true);
        export.processArgs(new String[] {"-workspaceid", "7", "-expFiles", "-dir", "out/"});
        export.setConnection(exporting(new ArrayList<>(), "files/logo.png.sql", "x"));
        export.doCapture();
        assertEquals("x", export.getClobData().get("out/files/logo.png.sql").getSubString(1, 1));
    }

    @Test
    void refusesBadOptions() {
        APEXExport export = new APEXExport();
        assertEquals("ERROR: Unknown parameter -bogus",
            assertThrows(InvalidParameterException.class, () -> export.processArgs(new String[] {"-bogus"})).getMessage());
        assertThrows(InvalidParameterException.class, () -> export.processArgs(new String[] {"-expSupportingObjects", "X"}));
        assertThrows(InvalidParameterException.class, () -> export.processArgs(new String[] {"-expFeedbackSince", "soon"}));
        // Naming both an application and a workspace is refused, whatever the ids.
        assertThrows(InvalidParameterException.class,
            () -> export.processArgs(new String[] {"-applicationid", "0", "-workspaceid", "0"}));
        assertEquals("", assertThrows(InvalidParameterException.class, () -> export.processArgs(new String[] {"-help"})).getMessage());
    }
}
