/*
 * Code lens that runs the SQL text covered by its parse node over the language server's last
 * connection, or cancels that statement if it is still running. The `stmt` field is shared by the
 * run and cancel paths: non-null means a statement is in flight, and every path that finishes with
 * it closes it and sets it back to null. In Standalone mode the lens title switches to the cancel
 * text and the statement runs on a new thread. Script modes run it inline and return its result to
 * the caller.
 */
package oracle.dbtools.lsp.commands.sql;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

public class ExecuteSql extends CodeLens {
    static final String normalTitle = "Execute statement:";
    static final String cancelTitle = "Cancel running statement:";
	public ExecuteSql(ParseNode node, BackgroundParser parser) {
		super(node, normalTitle, parser);
	}

	/**
	 * Non-null only while a statement is open, so the next invocation of this lens cancels instead
	 * of starting a second run.
	 */
	Statement stmt = null;
	@Override
	public Object executeCommand(OutputStream send) {
		return executeCommand(send, Query.Mode.Standalone);
	}
	
	public Object executeCommand(final OutputStream send2, Query.Mode mode) {
		// A second click during a run lands here: cancel, restore the title, bump the document so
		// the client redraws the lens, and let the finally block close and clear `stmt`.
		if (stmt!=null) {
			try {
				stmt.cancel();
				command.title = normalTitle;
				parser.documentBump(send2);
				return "OK";
			}
			catch (SQLException e) {
				if (!(e instanceof SQLException) &&
					!(e instanceof SQLSyntaxErrorException))
					LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
				return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()),stmt);
			}
			finally {
				if (stmt!=null) try { stmt.close(); stmt=null; } catch (SQLException e) {}
			}				
		}
				
		final String sql;
		{
		    // Node range is token indexes with `to` exclusive, so the text spans from the start of
		    // the first token to the end of the last one.
		    String s = parser.text.substring(parser.src.get(node.from).begin,parser.src.get(node.to-1).end);
			// Case-insensitive; for example "execute p(1)" becomes "begin \np(1)\n end;".
			if (s.toUpperCase().startsWith("EXECUTE ")) {
		    	s = "begin \n" + s.substring("EXECUTE ".length())+ "\n end;";
		    } else {
			    // A trailing ";" is dropped unless the node contains a block_stmt, which keeps its
			    // semicolon. A trailing "/" is always dropped, so "select 1 from dual;" is sent as
			    // "select 1 from dual".
			    if (s.endsWith(";") & !node.contains("block_stmt") ) s = s.substring(0,s.length()-1);
			    else if (s.endsWith("/")) s = s.substring(0,s.length()-1);
			}
			sql=s;
		}
		
		final LanguageServer server = parser.languageServer;
		 
		final Connection conn = (Connection)server.getLastConnection();
		if (conn==null) return new ResponseError(-32099, "Not connected", server.getLastUrl());

		try {
			stmt = conn.createStatement();
			// The worker runs in Script0 mode, so `command` does not bump documents in its finally
			// block; the thread restores the title and bumps the document itself.
			if (mode == Query.Mode.Standalone) {
				command.title = cancelTitle;
				parser.documentBump(send2);
				parser.resetDiagnostics();
				new Thread() {
                    public void run() {
                       command(send2, sql, Query.Mode.Script0);
                       command.title = normalTitle;
                       parser.documentBump(send2);
                    }
                }.start();
			} else {
				// Script callers such as RunScript get the statement's own result string back.
				return command(send2, sql, mode);
			}
			return "OK";
		}
		catch (Exception e) {
			if (!(e instanceof SQLException) &&
				!(e instanceof SQLSyntaxErrorException))
				LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
			return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), conn);
		}
	}
	/** Runs the statement; returns "OK", or the message of its failure. */
	private Object command(final OutputStream send2, String sql, Query.Mode mode) {
		// On an SQLException the node is reported through failedCommand; the finally block always
		// closes `stmt` and sets it to null, so the next click runs again instead of cancelling.
		final LanguageServer server = parser.languageServer;
		try {
			stmt.execute(sql);
			// Reached only when execute did not throw, so only successful statements are logged.
			server.logStatement(sql, send2);
			parser.languageServer.getLSP().notifyClient(send2, "telemetry/event", "\"Statement finished\"");
		}
		catch (Exception e) {
			if (!(e instanceof SQLException) &&
				!(e instanceof SQLSyntaxErrorException))
				LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
			
			if (e instanceof SQLException) parser.failedCommand(node, e);
			return String.valueOf(e.getMessage());
		}
		finally {
			if (mode == Query.Mode.Standalone) server.documentsBump(send2);
						
			if (stmt!=null) try { stmt.close(); stmt=null; } catch (SQLException e) {}			
		}
		return "OK";
	}		

}
