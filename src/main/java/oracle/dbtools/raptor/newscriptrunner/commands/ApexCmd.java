/*
 * Runs the APEX script command. A missing connection or a missing APEX installation (empty version
 * query) stops it with a message. Otherwise the second word selects the action: "list" or "log"
 * run a named query from the bundled commands.xml and print its rows. "export" chooses an exporter
 * by APEX version, builds its argument array and runs the capture, and anything else prints help.
 * The query file is loaded once into a static cache shared by all instances. getDDL follows a
 * separate path: it looks up the workspace, starts the export and reads the result back from the
 * OWA page buffer as a CLOB.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.apex.APEXExport;
import oracle.dbtools.raptor.newscriptrunner.apex.APEXExportV1;
import oracle.dbtools.raptor.newscriptrunner.apex.ApexExportInterface;
import oracle.dbtools.raptor.newscriptrunner.apex.AppNotInstalledException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.InvalidParameterException;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.query.Query;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.raptor.utils.IListPrinter;
import oracle.dbtools.raptor.utils.ListPrinter;

@Restricted(level = Restricted.Level.R4)
public class ApexCmd extends CommandListener implements IHelp {
    /**
     * Static, so replacing the printer through setListPrinter changes the output of every ApexCmd
     * instance.
     */
    private static IListPrinter _listPrinter = new ListPrinter();

    public static void setListPrinter(IListPrinter listprinter)
    {
        _listPrinter = listprinter;
    }
    static QueryXMLSupport _queries = null;

    
    /**
     * Synchronized so that concurrent first calls load commands.xml only once into the shared
     * cache.
     */
    private synchronized static QueryXMLSupport getXMLQueries() {
        if (_queries == null) {
            _queries = QueryXMLSupport.getQueryXMLSupport(new MetaResource(ApexCmd.class.getClassLoader(), "oracle/dbtools/raptor/newscriptrunner/commands/commands.xml"));
        }
        return _queries;
    }

    // true when the installed APEX is newer than 19.2; throws when APEX is not installed
    private static boolean newApexVersion(Connection conn) throws AppNotInstalledException {
      DBUtil dbUtil = DBUtil.getInstance(conn);
      String version = dbUtil.executeReturnOneCol(getXMLQueries().getQuery("apex.version", conn).getSql());
      if( null == version || version.isEmpty() ) {
        throw new AppNotInstalledException();
      }
      // Hyphens are removed from the database value before it is parsed by Version and compared
      // with 19.2.
      String cleanversion = version.replaceAll("-", "");
      Version source = new Version(cleanversion);
      return source.compareTo(new Version("19.2")) > 0;
    }

	public void beginEvent(Connection conn, ScriptRunnerContext ctx,
			ISQLCommand cmd) {
	}

	public void endEvent(Connection conn, ScriptRunnerContext ctx,
			ISQLCommand cmd) {
	}

	@Override
	public String getCommand() {
		return "APEX";
	}

	/**
	 * Binds APPLICATION_ID to filter, looks up the workspace id with it, then runs owa_init and
	 * export with both binds before reading the generated page text.
	 */
	public String getDDL(Connection conn, String filter) {
		DBUtil dbUtil = DBUtil.getInstance(conn);
		HashMap<String, String> binds = new HashMap<String, String>();
		binds.put("APPLICATION_ID", filter);
		String worspaceId = dbUtil.executeReturnOneCol(getXMLQueries().getQuery("apex.workspace", conn).getSql(), binds);
		binds.put("WORKSPACE_ID", worspaceId);
		dbUtil.execute(getXMLQueries().getQuery("apex.owa_init", conn).getSql());
		dbUtil.execute(getXMLQueries().getQuery("apex.export", conn).getSql(), binds);
		String ret = getOWA(conn);
		// Keeps the text from the first blank line onward, so "head\n\nbody" becomes "\n\nbody";
		// text without a blank line, or null, is returned unchanged.
		if (ret != null && ret.indexOf("\n\n") > -1) {
			ret = ret.substring(ret.indexOf("\n\n"));
		}
		// A SQLException recorded by DBUtil takes precedence: its message, prefixed by a newline,
		// replaces any exported text.
		SQLException e = dbUtil.getLastException();
		if(e != null){
			return "\n"+e.getMessage();
		}

		return ret;
	}

	public String getHelp() {
		return Messages.getString("ApexCmd.help");
	}

	/**
	 * Returns the page buffer read through the apex.get_page call's CLOB out parameter, or null if
	 * any SQL step fails (the failure is logged as a warning).
	 */
	public String getOWA(Connection conn) {
		CallableStatement cs = null;

		String parcialContent = null;
		try {
            cs = conn.prepareCall(getXMLQueries().getQuery("apex.get_page", conn).getSql());
			cs.registerOutParameter(1, java.sql.Types.CLOB);
			cs.execute();
			Clob clob = cs.getClob(1);

			// The CLOB length is cast to int, so only content up to Integer.MAX_VALUE characters
			// can be read this way.
			parcialContent = clob.getSubString(1, (int) clob.length());
		} catch (SQLException e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
		} finally {
			if (cs != null) {
				try {
					cs.close();
				} catch (Exception e) {
				}
			}
		}
		return parcialContent;
	}
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		if (!cmd.getLoweredTrimmedNoWhitespaceSQL().startsWith("apex")) {
			return false;
		}
		// Splits on single spaces: "apex export 100" gives subCmd "export" and filter "100". "apex
		// list" yields an empty second token, which the check below turns back into "list".
		String parts[] = cmd.getSql().trim().split(" ");
		String subCmd = (parts.length>1&&parts[1]!=null)?parts[1]:"list";
		String filter = (parts.length>2&&parts[2]!=null)?parts[2]:null;
		if(subCmd.trim().equalsIgnoreCase("")) {
			subCmd ="list";
		}
		// Without a connection the command is still consumed: the message is written and logged,
		// and true is returned.
		if (conn == null) {
			ctx.write(Messages.getString("ApexCmd.7"));
			ctx.errorLog(ctx.getSourceRef(), Messages.getString("ApexCmd.7"), cmd.getSql());
			return true;
		}
		// Called only to detect a missing APEX installation; the version comparison result is
		// ignored at this point.
		try {
			newApexVersion(conn);
		} catch (AppNotInstalledException e1) {
			ctx.write("APEX is not installed stopping execution.");
			return true;
		}
		String report = null;
		if (subCmd.equalsIgnoreCase("list")) {
			report = "apex.list";
			printList(conn, ctx, report);
		} else if (subCmd.equalsIgnoreCase("log")) {
			report = "apex.log";
			printList(conn, ctx, report);
		} else if (subCmd.equalsIgnoreCase("export")) {
            try {

				String[] args = null;
				ApexExportInterface apexExport = null;

				// APEX newer than 19.2 uses APEXExport; 19.2 and older use APEXExportV1.
				if(newApexVersion(conn)) {
					apexExport = new APEXExport();
				} else {
					apexExport = new APEXExportV1();
				}
				apexExport.setConnection(conn);
				apexExport.setOutStream(ctx.getOutputStream());

				// "apex export" with no further words prints the chosen exporter's usage and does
				// no export.
				if( parts.length == 2 ){
					if (newApexVersion(conn)) {
						APEXExport.usage(ctx.getOutputStream());
					} else {
						APEXExportV1.usage(ctx.getOutputStream());
					}
					return true;
				} else if( parts.length == 3 &&
						!filter.contentEquals("-h") &&
						!filter.contentEquals("-help") ) {
					// A single extra word other than -h or -help is taken as an application id:
					// "apex export 100" becomes {"-applicationid", "100"}.
					args = new String[2];
					args[0] = "-applicationid";
					args[1] = filter;
				} else {
					// Otherwise every word after "export" is passed through as-is, so "apex export
					// -h" gives {"-h"} and "apex export -workspaceid 5" gives {"-workspaceid",
					// "5"}.
					args = new String[parts.length-2];
					System.arraycopy(parts, 2, args, 0, parts.length-2);
				}

				apexExport.processArgs(args);
				apexExport.setCWD(FileUtils.getCWD(ctx));
				apexExport.doCapture();

            } catch (NumberFormatException e) {
				// A NumberFormatException raised anywhere in the export path is reported with the
				// ApexCmd.0 message rather than the general error text.
				ctx.write(Messages.getString("ApexCmd.0"));
                return true;
			} catch (InvalidParameterException e) {
				// An InvalidParameterException with an empty message prints nothing, and execution
				// falls through to return true.
				if(!e.getMessage().isEmpty() ) {
					ctx.write(Messages.getString("ApexCmd.1"));
					ctx.write(e.getLocalizedMessage());
				}
			} catch (AppNotInstalledException apnf) {
				ctx.write("APEX is not installed stopping execution.");
				return true;
			} catch (Exception e) {
				ctx.write(Messages.getString("ApexCmd.1"));
				ctx.write(e.getLocalizedMessage());
			}

			return true;
		} else {
			ctx.write(getHelp());
			return true;
		}
		// Reached only by the list and log branches; every APEX command is reported as handled.
		return true;
	}

	public boolean isSqlPlus() {return false;
	}

    /**
     * Runs the named report with an empty bind map and prints the resulting rows through the
     * shared list printer.
     */
    private void printList(Connection conn, ScriptRunnerContext ctx, String report) {
        Query colSQL = getXMLQueries().getQuery(report, conn);
        DBUtil dbUtil = DBUtil.getInstance(conn);
        HashMap<String, String> binds = new HashMap<String, String>();
        List<List<?>> rows = dbUtil.executeReturnListofList(colSQL.getSql(),binds );
        _listPrinter.printListofList(ctx, rows);

    }
}
