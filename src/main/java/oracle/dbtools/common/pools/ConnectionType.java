package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;

/**
 * The kinds of database a connection reaches, told from its URL.
 */
public enum ConnectionType {
    ORACLE, EMULATOR, OTHER;

    public static ConnectionType of(Connection conn) {
        try {
            final String url = conn.getMetaData().getURL();
            if (url != null && url.startsWith("jdbc:oracle:")) {
                return ORACLE;
            }
            if (OracleEmulator.isEmulatorConnection(conn)) {
                return EMULATOR;
            }
        } catch (SQLException e) {
            // not known
        }
        return OTHER;
    }

    /** Whether the connection is of this kind; the emulator's connections stand in for ORACLE's too. */
    public boolean matches(Connection conn) {
        final ConnectionType type = of(conn);
        return type == this || (this == ORACLE && type == EMULATOR);
    }

    /**
     * Throws {@link UnsupportedConnectionType}, with the error as its cause, when the connection
     * is not of this kind.
     */
    public void verify(Connection conn, SQLException e) {
        final ConnectionType actual = of(conn);
        if (actual != this) {
            throw new UnsupportedConnectionType(this, actual, e);
        }
    }
}
