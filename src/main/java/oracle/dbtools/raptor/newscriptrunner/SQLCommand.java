package oracle.dbtools.raptor.newscriptrunner;

/**
 * The kinds of parsed script statements that {@link ISQLCommand} reports.
 */
public class SQLCommand {
    /** The class of a statement. */
    public enum StmtType {
        G_C_SQL, G_C_PLSQL, G_C_SQLPLUS
    }

    /** The statement within its class. */
    public enum StmtSubType {
        G_S_UNKNOWN, G_S_TOSUB
    }

    /** What running the statement gives back. */
    public enum StmtResultType {
        G_R_NONE, G_R_QUERY, G_R_UPDATE
    }
}
