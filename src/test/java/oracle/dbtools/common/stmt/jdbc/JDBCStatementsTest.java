package oracle.dbtools.common.stmt.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;

class JDBCStatementsTest {
    static {
        System.setProperty("derby.stream.error.file", "target/derby.log");
    }

    @Test
    void namedBindsRunOnTheEmulator() throws Exception {
        final Statements stmts = new Statements();
        final JDBCStatements jdbc = new JDBCStatements();
        try (OracleEmulator driver = new OracleEmulator()) {
            driver.createContainer("STMT");
            try (Connection conn = driver.connect("STMT", "APP")) {
                conn.createStatement().executeUpdate("create table items (id numeric(10), name varchar(30), note clob)");
                // ":name" is bound though not declared: binds come from the SQL text; the Integer id is declared BigDecimal
                final Statement insert = stmts.call().append("insert into items (id, name, note) values (:id, :name, :note)")
                    .parameter("id", BigDecimal.class).build();
                for (final Object[] row : new Object[][] { { 1, "first", "a note" }, { 2, null, null } }) {
                    final Map<String, Object> values = new HashMap<>();
                    values.put("id", row[0]);
                    values.put("name", row[1]);
                    values.put("note", row[2] == null ? null : new StringReader((String) row[2]));
                    try (BindableCall call = jdbc.call(conn, insert)) {
                        assertTrue(call.bind(values).execute().isEmpty());
                    }
                }
                // quoted text, comments and := are not binds; a repeated bind gets the same value
                final Statement query = stmts.query()
                    .append("select name, note, ':x' lit from items /* :y */ where id = :id or id = :id + 0 -- :z\norder by id")
                    .parameter("id", Number.class).build();
                final Map<String, Object> id = new HashMap<>();
                id.put("id", 1);
                try (BindableQuery bound = jdbc.query(conn, query).bind(id); ResultSet rs = bound.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals("first", rs.getString(1));
                    assertEquals("a note", rs.getString(2));
                    assertEquals(":x", rs.getString(3));
                    assertFalse(rs.next());
                }
                id.put("id", 2);
                try (BindableQuery bound = jdbc.query(conn, query).bind(id); ResultSet rs = bound.executeQuery()) {
                    assertTrue(rs.next());
                    assertNull(rs.getString(1));
                }
            }
        }
    }
}
