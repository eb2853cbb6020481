/*
 * Stand-in for the database vendor's driver type of this name: only what the project calls.
 * The type codes hand on to the plain JDBC ones.
 */
package oracle.jdbc;

import java.sql.Types;

public final class OracleTypes {
    public static final int CURSOR = Types.REF_CURSOR;
    public static final int ARRAY = Types.ARRAY;

    private OracleTypes() {
    }
}
