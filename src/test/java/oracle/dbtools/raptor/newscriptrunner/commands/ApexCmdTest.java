package oracle.dbtools.raptor.newscriptrunner.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.raptor.newscriptrunner.Commands;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.apex.ApexMessages;

class ApexCmdTest {
    static {
        System.setProperty("derby.stream.error.file", "target/derby.log");
    }

    private OracleEmulator emulator;
    private Connection conn;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ScriptRunnerContext ctx = new ScriptRunnerContext(out);

    @BeforeEach
    void database() throws SQLException {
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
        if (version != null) {
            conn.createStatement().executeUpdate("insert into apex_release values ('" + version + "')");
        }
        out.reset();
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
        assertEquals(ApexMessages.getString("LB_APEX_NEW_USAGE") + "\n", run("19.2.0.00.18-1", "apex export"));
        conn.createStatement().executeUpdate("delete from apex_release");
        assertEquals(ApexMessages.getString("LB_APEX_USAGE") + "\n", run("19.2", "apex export"));
        assertTrue(run(null, "apex export 100").startsWith("Exporting Application 100\n" + Messages.getString("ApexCmd.1")));
    }

    @Test
    void refusesWithoutTheBuilderOrAConnection() throws SQLException {
        assertEquals("APEX is not installed stopping execution.", run(null, "apex list"));
        out.reset();
        new ApexCmd().handleEvent(null, ctx, Commands.of("apex", StmtSubType.G_S_UNKNOWN));
        assertEquals(Messages.getString("ApexCmd.7"), out.toString(StandardCharsets.UTF_8));
        assertEquals(Messages.getString("ApexCmd.0"), run("21.1", "apex export abc"));
        assertEquals(Messages.getString("ApexCmd.help"), run(null, "apex drop"));
    }
}
