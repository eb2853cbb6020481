/*
 * Stand-in for the database vendor's driver type of this name: only what the project calls.
 * The cause of an SQLException that says where in the SQL text the error lies.
 */
package oracle.jdbc;

public class OracleDatabaseException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorPosition;

    public OracleDatabaseException(final String message, final int errorPosition) {
        super(message);
        this.errorPosition = errorPosition;
    }

    /**
     * @return The offset in the SQL text of the error.
     */
    public int getErrorPosition() {
        return errorPosition;
    }
}
