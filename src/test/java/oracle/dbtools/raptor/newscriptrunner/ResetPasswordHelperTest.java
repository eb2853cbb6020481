package oracle.dbtools.raptor.newscriptrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;

class ResetPasswordHelperTest {
    static {
        System.setProperty("derby.stream.error.file", "target/derby.log");
    }

    @Test
    void reconnectsWithTheNewPassword() throws Throwable {
        ScriptRunnerContext ctx = new ScriptRunnerContext(new ByteArrayOutputStream());
        Properties props = new Properties();
        props.setProperty("user", "APP");
        props.setProperty("password", "old");
        try (OracleEmulator emulator = new OracleEmulator()) {
            emulator.createContainer("RESETDB");
            DriverManager.registerDriver(emulator);
            try (Connection conn = new ResetPasswordHelper().resetAndReconnect(ctx, "APP", OracleEmulator.url("RESETDB"),
                props, "new", new SQLException("expired"))) {
                assertFalse(conn.isClosed());
            } finally {
                DriverManager.deregisterDriver(emulator);
            }
        }
        Properties used = (Properties) ctx.getProperty("cli.conn.props");
        assertEquals("new", used.getProperty("password"));
        assertFalse(used.containsKey(ResetPasswordHelper.NEW_PWD) || used.containsKey(ResetPasswordHelper.THIN_NEW_PWD));
        assertEquals(OracleEmulator.url("RESETDB"), ctx.getProperty("cli.conn.url"));
    }
}
