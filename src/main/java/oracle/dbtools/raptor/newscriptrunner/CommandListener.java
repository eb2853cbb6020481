package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

/**
 * A script-runner command: the runner hands each statement to {@link #handleEvent}, between
 * {@link #beginEvent} and {@link #endEvent}. handleEvent returns true when the statement was handled.
 */
public abstract class CommandListener {
    public abstract void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public abstract void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    /**
     * @return the command word this listener answers to.
     */
    public abstract String getCommand();

    /**
     * @return true for a standard script command, false for one of this tool's own.
     */
    public abstract boolean isSqlPlus();
}
