package oracle.dbtools.common.jdbc.ora.emulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleConnection;

class OracleEmulatorTest {
    static {
        System.setProperty("derby.stream.error.file", "target/derby.log");
    }

    @Test
    void switchesContainersAndRejectsAMissingOne() throws Exception {
        try (OracleEmulator driver = new OracleEmulator()) {
            driver.createContainer(OracleEmulator.cdbName());
            driver.createContainer("PDB1");
            try (Connection pdb = driver.connect("PDB1", "APP")) {
                pdb.createStatement().executeUpdate("create table marker (name varchar(10))");
                pdb.createStatement().executeUpdate("insert into marker values ('pdb1')");
            }
            try (Connection conn = driver.connect(OracleEmulator.cdbName(), "APP")) {
                final Statement stmt = ((OracleConnection) conn).createStatement();
                final SQLException missing = assertThrows(SQLException.class,
                    () -> stmt.executeUpdate("alter session set container = NOPE"));
                assertEquals(65011, missing.getErrorCode());

                stmt.executeUpdate("alter session set container = \"PDB1\"");
                try (ResultSet rs = stmt.executeQuery("select name from marker")) {
                    assertTrue(rs.next());
                    assertEquals("pdb1", rs.getString(1));
                }
                stmt.executeUpdate("alter session set container = CDB$ROOT");
                assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("select name from marker"));
            }
        }
    }

    @Test
    void nonContainerHasNoContainerParameters() throws Exception {
        try (OracleEmulator driver = new OracleEmulator()) {
            driver.createContainer(OracleEmulator.nonContainerName());
            try (Connection conn = driver.connect(OracleEmulator.url(), new java.util.Properties())) {
                final SQLException e = assertThrows(SQLException.class,
                    () -> conn.prepareCall("begin ? := sys_context('USERENV','CON_NAME'); end;"));
                assertEquals(2003, e.getErrorCode());
            }
        }
    }

    @Test
    void injectedErrorFailsTheConnect() throws Exception {
        try (OracleEmulator driver = new OracleEmulator()) {
            driver.createContainer("PDB2");
            OracleEmulator.errorCode(1017);
            try {
                assertEquals(1017, assertThrows(SQLException.class, () -> driver.connect("PDB2", "APP")).getErrorCode());
            } finally {
                OracleEmulator.clearError();
            }
        }
    }
}
