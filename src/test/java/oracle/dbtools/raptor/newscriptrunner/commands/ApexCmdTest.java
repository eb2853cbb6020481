/*
 * Runs ApexCmd against a database from OracleEmulator that is seeded with apex_release and
 * apex_applications, and checks what the command prints. run(...) can insert a release version
 * first, and the version or its absence picks between the list, the two exporters and the
 * refusals. For the export, exporting(...) wraps the connection. Statements starting with declare
 * are recorded with their set calls and answer getClob with a given page, while all other calls
 * reach the real connection.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.raptor.newscriptrunner.Commands;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.apex.ApexMessages;

class ApexCmdTest {
    static {
        // Set in a static block so it is in place before any test starts the database; Derby
        // writes its error log to that file.
        System.setProperty("derby.stream.error.file", "target/derby.log");
    }

    private OracleEmulator emulator;
    private Connection conn;
    /**
     * ctx prints into out, so run() resets it before each command and returns what that command
     * printed.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ScriptRunnerContext ctx = new ScriptRunnerContext(out);

    @BeforeEach
    void database() throws SQLException {
        // A fresh container per test, so a release row inserted by one test never reaches the
        // next.
        emulator = new OracleEmulator();
        emulator.createContainer("APEXDB");
        conn = emulator.connect("APEXDB", "APP");
        try (Statement s = conn.createStatement()) {
            s.executeUpdate("create table apex_release (version_no varchar(20))");
            s.executeUpdate("create table apex_applications (workspace varchar(30), workspace_id int, application_id int,"
                + " application_name varchar(50), last_updated_by varchar(30), last_updated_on date)");
            s.executeUpdate("insert into apex_applications values ('SALES', 7, 100, 'Orders', 'ANNA', '2024-03-01')");
        }
    }

    @AfterEach
    void close() throws SQLException {
        conn.close();
        emulator.close();
    }

    private String run(String version, String sql) throws SQLException {
        // A null version leaves apex_release empty; each non-null call adds another row rather
        // than replacing one.
        if (version != null) {
            try (PreparedStatement insert = conn.prepareStatement("insert into apex_release values (?)")) {
                insert.setString(1, version);
                insert.executeUpdate();
            }
        }
        out.reset();
        // Every run expects handleEvent to return true, even when only a usage, help or error text
        // is printed.
        assertTrue(new ApexCmd().handleEvent(conn, ctx, Commands.of(sql, StmtSubType.G_S_UNKNOWN)));
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void listPrintsTheApplications() throws SQLException {
        String printed = run("23.1.0", "apex");
        assertEquals("WORKSPACE APPLICATION_ID APPLICATION_NAME LAST_UPDATED_BY LAST_UPDATED_ON\n"
            + "--------- -------------- ---------------- --------------- ---------------\n"
            + "SALES     100            Orders           ANNA            2024-03-01\n", printed);
    }

    @Test
    void theVersionChoosesTheExporter() throws SQLException {
        // The full version string 19.2.0.00.18-1 is expected to pick the new usage text, and plain
        // 19.2 the old one.
        assertEquals(ApexMessages.getString("LB_APEX_NEW_USAGE") + "\n", run("19.2.0.00.18-1", "apex export"));
        // Clears the first version, since run() only inserts.
        conn.createStatement().executeUpdate("delete from apex_release");
        assertEquals(ApexMessages.getString("LB_APEX_USAGE") + "\n", run("19.2", "apex export"));
    }

    /**
     * The connection, but the PL/SQL blocks of the export (which run on the server only) are recorded with their
     * binds, and the page they leave is the one given.
     */
    private Connection exporting(Connection db, List<String> calls, String page) {
        return proxy(Connection.class, (p, m, a) -> {
            // Only PL/SQL blocks are intercepted, meaning a first String argument that starts with
            // declare after trimming; queries such as the workspace lookup go to the real
            // database.
            if (a != null && a[0] instanceof String && ((String) a[0]).trim().startsWith("declare")) {
                calls.add((String) a[0]);
                // The statement proxy implements whatever type the called method declares, so it
                // works for prepareCall and prepareStatement alike.
                return proxy(m.getReturnType(), (s, sm, sa) -> {
                    if (sm.getName().startsWith("set")) {
                        calls.add(sm.getName() + List.of(sa));
                    }
                    // Every block answers getClob with the given page; boolean methods answer
                    // false and all others null, so execute calls succeed without output.
                    return sm.getName().equals("getClob") ? new SerialClob(page.toCharArray())
                        : sm.getReturnType() == boolean.class ? false : null;
                });
            }
            try {
                // Unwrapping rethrows the database's own SQLException; the reflective wrapper
                // would otherwise reach the caller as an UndeclaredThrowableException.
                return m.invoke(db, a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** The export up to 19.2: the application's workspace is read, the export is given both, its page is written. */
    @Test
    void exportWritesThePageOfTheApplication(@TempDir Path dir) throws SQLException, IOException {
        List<String> calls = new ArrayList<>();
        ctx.putProperty(FileUtils.CWD, dir.toString());
        // The page starts with a header line and a blank line, and the assertion below expects
        // only the text after them in the file.
        conn = exporting(conn, calls, "Content-type: text/plain\n\nprompt application 100\n");
        assertEquals("Exporting Application 100\n", run("19.2", "apex export 100"));
        assertEquals("prompt application 100\n", Files.readString(dir.resolve("f100.sql")));
        // Finds the first recorded block that mentions apex_export; the two binds after it are the
        // workspace id 7 from the seeded row and the application id 100.
        int export = calls.indexOf(calls.stream().filter(c -> c.contains("apex_export")).findFirst().orElseThrow());
        assertTrue(calls.get(export).contains("set_security_group_id(?);\n  l_files := apex_export.get_application("
            + "p_application_id => ?);"), calls::toString);
        assertEquals(List.of("setObject[1, 7]", "setObject[2, 100]"), calls.subList(export + 1, export + 3));
        assertTrue(calls.get(export + 3).contains("owa.get_page"), calls::toString);
    }

    @Test
    void refusesWithoutTheBuilderOrAConnection() throws SQLException {
        assertEquals("APEX is not installed stopping execution.", run(null, "apex list"));
        out.reset();
        // With a null connection, the command is expected to print ApexCmd.7 and query nothing.
        new ApexCmd().handleEvent(null, ctx, Commands.of("apex", StmtSubType.G_S_UNKNOWN));
        assertEquals(Messages.getString("ApexCmd.7"), out.toString(StandardCharsets.UTF_8));
        // A non-numeric application id gets ApexCmd.0, and an unknown subcommand gets the help
        // even with no version row.
        assertEquals(Messages.getString("ApexCmd.0"), run("21.1", "apex export abc"));
        assertEquals(Messages.getString("ApexCmd.help"), run(null, "apex drop"));
    }
}
