/*
 * TOSUB copies the value of a character bind variable into a substitution variable. "TOSUB
 * name=:bind" looks up the bind by its uppercased name without the colon. The bind's type must
 * contain CHAR; its value (null becomes an empty string) is then stored under the uppercased
 * substitution name, typed VARCHAR2. A malformed command, unknown bind or non-character bind
 * prints help instead.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.Bind;

public class ToSub extends CommandListener implements IHelp {

	public String getCommand() {
		return "TOSUB";
	}
	public String getHelp() {
		return CommandsHelp.getString(getCommand());
	}

    public boolean isSqlPlus() {return false;
    }

	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		if (cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_TOSUB) ) {
            String start = cmd.getSql().trim();
            // Example: "tosub x=:b" uppercases to "TOSUB X=:B", which matches; a missing colon, as
            // in "tosub x=b", does not.
            if (start.length() > 5 && start.toUpperCase(Locale.US).matches("TOSUB[ \t][^=][^=]*=:[^:][^:]*$")) {
            	// From "tosub x=:b", substring(5) and trim give "x=:b", which splits into ["x",
            	// ":b"]; the bind key becomes "B" and the substitution key "X".
            	String subBind[] = start.substring(5).trim().split("=");
            	Bind b = ctx.getVarMap().get(subBind[1].substring(1).toUpperCase(Locale.US));
            	if (b != null ) {
            		if ( b.getType().toUpperCase().indexOf("CHAR") > -1 ){
            			String val= b.getValue();
            			// A null bind value becomes an empty string, so the substitution variable
            			// is always defined after a successful TOSUB.
            			if ( val == null ) { val = ""; }
            			ctx.getMap().put(subBind[0].toUpperCase(Locale.US),val);
            			ctx.getSubVarTypeMap().put(subBind[0].toUpperCase(Locale.US),"VARCHAR2");
            		} else {
            			ctx.write(getHelp());
            			return true;
            		}
            	} else {
        			ctx.write(getHelp());
        			return true;
            	}
            } else {
            	ctx.write(getHelp());
            	return true;
            }
		}
		// Returns true on every path, including when the statement's subtype is not G_S_TOSUB.
		return true;
	}
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

    }

    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

    }
}
