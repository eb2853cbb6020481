/*
 * Tests ResetPasswordHelper.resetAndReconnect against a driver registered with DriverManager that
 * records the Properties of each connect and returns a connection proxy. The first test checks the
 * order of the two connects and what the context keeps afterwards. The reset carries the old
 * password plus the new-password property, and the reconnect carries the new password alone. The
 * second test checks which error reaches the caller when the host cannot be reached.
 */
package oracle.dbtools.raptor.newscriptrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleDriver;

class ResetPasswordHelperTest {
    /** A driver for <code>jdbc:recording:</code> URLs that keeps the properties of each connection it makes. */
    private static final class Recording extends OracleDriver {
        /**
         * One entry per accepted connect, in call order; the test reads index 0 as the reset and
         * index 1 as the reconnect.
         */
        final List<Properties> connects = new ArrayList<>();

        @Override
        public Connection connect(String url, Properties info) {
            // Returning null for a URL it does not accept follows the JDBC Driver contract, so
            // DriverManager goes on to the other registered drivers.
            if (!acceptsURL(url)) {
                return null;
            }
            // The copy keeps each call's values as they were at that call, even if the caller
            // later changes the object it passed.
            Properties copy = new Properties();
            copy.putAll(info);
            connects.add(copy);
            // Every boolean method answers false, so isClosed() reports open; every other method,
            // close() included, does nothing and returns null.
            return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
        }

        @Override
        public boolean acceptsURL(String url) {
            return url.startsWith("jdbc:recording:");
        }
    }

    @Test
    void resetsTheExpiredPasswordThenReconnectsWithTheNewOne() throws Throwable {
        ScriptRunnerContext ctx = new ScriptRunnerContext(new ByteArrayOutputStream());
        Properties props = new Properties();
        props.setProperty("user", "APP");
        props.setProperty("password", "old");
        Recording driver = new Recording();
        // Registered only for this test and removed in the finally block, so DriverManager lookups
        // in other tests never reach it.
        DriverManager.registerDriver(driver);
        try (Connection conn = new ResetPasswordHelper().resetAndReconnect(ctx, "APP", "jdbc:recording:db", props, "new",
            new SQLException("expired"))) {
            assertFalse(conn.isClosed());
        } finally {
            DriverManager.deregisterDriver(driver);
        }
        assertEquals(2, driver.connects.size());
        Properties reset = driver.connects.get(0);
        assertEquals("old", reset.getProperty("password"));
        assertEquals("new", reset.getProperty(ResetPasswordHelper.NEW_PWD));
        Properties reconnect = driver.connects.get(1);
        assertEquals("new", reconnect.getProperty("password"));
        assertFalse(reconnect.containsKey(ResetPasswordHelper.NEW_PWD) || reconnect.containsKey(ResetPasswordHelper.THIN_NEW_PWD));
        assertEquals(reconnect, ctx.getProperty("cli.conn.props"));
        assertEquals("jdbc:recording:db", ctx.getProperty("cli.conn.url"));
    }

    @Test
    void reportsTheFailureOfTheThinTryBeforeTheOciOne() {
        String url = "jdbc:oracle:thin:@nohost";
        // The thin driver's own message for the unreachable host is captured first, so the
        // assertion does not depend on its wording.
        String thinFailure = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, new Properties())).getMessage();
        SQLException thrown = assertThrows(SQLException.class, () -> new ResetPasswordHelper().resetAndReconnect(null, "u",
            url, new Properties(), "new", new SQLException("expired")));
        assertEquals(thinFailure, thrown.getMessage());
    }
}
