/*
 * Stand-in for the database vendor's driver type of this name: only what the project calls.
 * A plain JDBC connection; the emulator's connections implement it.
 */
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
