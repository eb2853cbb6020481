/*
 * Exports Oracle APEX applications, workspaces, workspace feedback and workspace static files from
 * a database, or lists recent changes, driven by command-line style options. processArgs resets
 * and then fills the public option fields, main connects through setupConnection, and doCapture
 * picks exactly one export mode from those fields. Each mode reads the IDs to export with SQL
 * loaded from commands.xml by getXMLQueries, then runs one PL/SQL block per item built by
 * getExportStmt with flags bound by bind_yn. handle_write_or_save then either keeps the returned
 * CLOBs in _clobData keyed by file path or writes them to disk, replacing a file only when its
 * content changed. All methods share _gConn, the option fields and the static _out stream.
 */
package oracle.dbtools.raptor.newscriptrunner.apex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.raptor.newscriptrunner.commands.ApexCmd;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.InvalidParameterException;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.jdbc.OracleDriver;

/**
 * 
 * <P>
 * <CODE> public class APEXExport </CODE>
 * </P>
 * 
 * <DL>
 * <DT>Description:</DT>
 * <DD>export an apex application, workspace etc</DD>
 * </DL>
 * 
 */

public class APEXExport implements ApexExportInterface {

    // parameters:
    public boolean _debug = false;
    /**
     * When true, every export block binds p_with_date as 'N', because the flag is inverted
     * wherever it is bound.
     */
    public boolean _skipDate = false;
    /**
     * Makes ExportFiles export every application returned by gStmtInstance, ignoring _appID and
     * _workspaceID.
     */
    public boolean _instance = false;
    public boolean _pubReports = false;
    public boolean _savedReports = false;
    public boolean _IRNotifications = false;
    /**
     * Checked first in doCapture, so it wins over every other mode flag.
     */
    public boolean _expWorkspace = false;
    /**
     * Bound inverted as p_with_misc, so a minimal export sends 'N'.
     */
    public boolean _expMinimal = false;
    public boolean _expTeamdevdata = false;
    public boolean _expFeedback = false;
    public boolean _expTranslations = false;
    public boolean _expFiles = false;
    public boolean _expOriginalIds = false;
    public boolean _expLocked = false;
    public boolean _split = false;
    public boolean _expNoSubscriptions = false;
    public boolean _expComments = false;
    public String _expSupportingObjects = "";
    public boolean _expACLAssignments = false;
    /**
     * True by default; -nochecksum clears it, which makes targetNeedsUpdate return true so every
     * file is rewritten.
     */
    public boolean _checksum = true;
    public boolean _list = false;
    /**
     * Output directory put in front of every returned file name; when empty the names are used as
     * returned. setCWD fills it only while it is still empty.
     */
    public String _dir = "";
    
    /**
     * Either opened by setupConnection or supplied through setConnection; main closes it when the
     * export ends.
     */
    public Connection _gConn;
    public String _url = null;
    public String _userName = null;
    public String _password = null;
    public String _deploymentSystem = null;
    public BigDecimal _appID = null;
    public BigDecimal _workspaceID = null;
    /**
     * The -expFeedbackSince value parsed as yyyyMMdd; this copy is only printed in debug output,
     * while _expFeedbackSince is the one bound to SQL.
     */
    public java.util.Date _expFeedbackSinceU = null;
    public java.sql.Date _expFeedbackSince = null;
    /**
     * Together with _changesBy, bound twice each by List, to positions 2-3 and 4-5.
     */
    public String _changesSince = "";
    public String _changesBy = "";
    /**
     * Each argument after -expComponents is appended with a leading '#', so the arguments A and B
     * give "#A#B", which the export block splits on '#'.
     */
    public String _components = "";
    /**
     * Filled only in _noFileStoreClob mode, keyed by the output path including the _dir prefix;
     * insertion order follows the returned array, and a repeated path replaces the earlier CLOB.
     */
    public LinkedHashMap<String, Clob> _clobData = new LinkedHashMap<String, Clob>();

    
    /**
     * Chooses both the connection source in setupConnection and whether handle_write_or_save
     * stores CLOBs or writes files.
     */
    private boolean _noFileStoreClob = false;

    /**
     * Loaded lazily by getXMLQueries and reused for every named query.
     */
    private QueryXMLSupport _queries = null;
    
    /**
     * Usage.
     */
    public final static void usage() 
    {
        // Goes through write, so it honours a stream set by usage(OutputStream) or setOutStream.
        write(ApexMessages.getString("LB_APEX_NEW_USAGE"));
    }
    
    /**
     * Static, so setting it through one instance redirects the output of every instance; while it
     * is null, write uses standard output.
     */
    private static OutputStream _out;
    
    /**
     * Keeps the given stream in the static field, so later messages from any instance go there
     * too, not just this usage text.
     */
    public final static void usage(OutputStream out) {
        _out = out;
        usage();
    }
    
    /**
     * Writes the text as UTF-8 followed by a newline; if the stream throws IOException, the text
     * is printed to standard output instead.
     */
    private static void write(Object o) {
        if (_out != null && o != null) {
            try {
                _out.write(o.toString().getBytes("UTF8"));
                _out.write("\n".getBytes("UTF8"));
            } catch (IOException ioe) {
                System.out.println(o.toString());
            }
        } else { System.out.println(o.toString()); }
    }
    
    /**
     * Default mode: setupConnection opens its own connection and export results are written as
     * files.
     */
    public APEXExport() {
        super();
        _noFileStoreClob = false;
    }

    /**
     * Passing true collects results in _clobData instead of writing files and expects the
     * connection to come from setConnection.
     */
    public APEXExport(boolean noFileStoreClob) {
        super();
        _noFileStoreClob = noFileStoreClob;
    }
    
    /**
     * Only one mode runs, in the order workspace, feedback, static files, list, applications; for
     * example, -expWorkspace together with -expFeedback exports workspaces only.
     */
    public void doCapture() throws Exception {
        if (_expWorkspace) {
            ExportWorkspaces(_workspaceID,_expTeamdevdata,_expMinimal);
        } else if (_expFeedback) {
            ExpFeed(_workspaceID,_deploymentSystem,_expFeedbackSince);
        } else if (_expFiles) {
            ExportStaticFiles(_workspaceID);
        } else if (_list) {
            List(_workspaceID,_appID,_changesSince,_changesBy);
        } else {
            ExportFiles(_appID, _workspaceID, _userName, _components);
        }
    }
    
    @Override
    public LinkedHashMap<String, Clob> getClobData() {
        return _clobData;
    }
    
    /**
     * With an application ID, lists the changed components of that application; otherwise lists
     * the changed applications of the workspace. Each row prints the date, the ID left-aligned in
     * 39 characters, and the name; the result set is released when the statement is closed.
     */
    public void List(BigDecimal workspaceID, BigDecimal appID, String since, String by) throws SQLException, IOException {
        PreparedStatement stmt = null;
        ResultSet result = null;
        if (appID != null)
        {
            stmt = _gConn.prepareStatement(
                    getXMLQueries().getQuery("gStmtListCompChanges", _gConn).getSql());
            stmt.setBigDecimal(1, appID);
        }
        else
        {
            stmt = _gConn.prepareStatement(
                getXMLQueries().getQuery("gStmtListAppChanges", _gConn).getSql());
            stmt.setBigDecimal(1, workspaceID);
        }
        stmt.setString(2, since);
        stmt.setString(3, since);
        stmt.setString(4, by);
        stmt.setString(5, by);
        result = stmt.executeQuery();
        // The dashes match the widths used by the row format below.
        write("Date             ID                                      Name");
        write("---------------- --------------------------------------- -----------------------");
        while (result.next()) {
            String d = result.getString(1);
            String id = result.getString(2);
            String name = result.getString(3);
            write(String.format("%s %-39s %s", d, id, name));
        }
        stmt.close();
    }
    
    /**
     * An instance method despite its name: arguments must be parsed before connecting because the
     * URL and credentials come from them, and the finally block closes the connection even when
     * the export fails.
     */
    public void main(String args[]) throws Exception {
        
        processArgs(args);
        DriverManager.registerDriver (new OracleDriver());

        // connect
        setupConnection();
        try {
            doCapture();
        } finally {
            _gConn.close();
        }
    }
   
    /**
     * Every option is reset first so one instance can parse several argument lists. Value-taking
     * flags consume the next argument with ++i, and -expComponents consumes all remaining
     * arguments, so it must come last. An unknown flag throws InvalidParameterException.
     */
    public void processArgs(String[] args) throws InvalidParameterException {
        _url = null;
        _userName = null;
        _password = null;
        _workspaceID = null;
        _appID = null;
        _debug = false;
        _skipDate = false;
        _pubReports = false;
        _savedReports = false;
        _IRNotifications = false;
        _expTranslations = false;
        _instance = false;
        _expWorkspace = false;
        _expMinimal = false;
        _expFiles = false;
        _expFeedback = false;
        _expTeamdevdata = false;
        _deploymentSystem = null;
        _expFeedbackSinceU = null;
        _expFeedbackSince = null;
        _expOriginalIds = false;
        _split = false;
        _expNoSubscriptions = false;
        _expComments = false;
        _expSupportingObjects = "";
        _expACLAssignments = false;
        _expLocked = false;
        _checksum = true;
        _dir = "";
        _list = false;
        _changesSince = "";
        _changesBy = "";
        _components = "";

        for(int i = 0; i < args.length; i++) {
            // The exception has an empty message and only stops processing after the help text is
            // printed.
            if(args[i].equalsIgnoreCase("-h") || args[i].equalsIgnoreCase("-help")) {
                APEXExport.usage();
                throw new InvalidParameterException("");
            } else if (args[i].equalsIgnoreCase("-db")) {
                _url = args[++i];
            } else if (args[i].equalsIgnoreCase("-user")) {
                _userName = args[++i];
            } else if (args[i].equalsIgnoreCase("-password")) {
                _password = args[++i];
            } else if (args[i].equalsIgnoreCase("-workspaceid")) {
                // new BigDecimal throws NumberFormatException for a non-numeric value; the same
                // holds for -applicationid.
                _workspaceID = new BigDecimal(args[++i]);
            } else if (args[i].equalsIgnoreCase("-applicationid")) {
                _appID = new BigDecimal(args[++i]);
            } else if (args[i].equalsIgnoreCase("-debug")) {
                _debug = true;
            } else if (args[i].equalsIgnoreCase("-skipExportDate")) {
                _skipDate = true;
            } else if (args[i].equalsIgnoreCase("-expPubReports")) {
                _pubReports = true;
            } else if (args[i].equalsIgnoreCase("-expSavedReports")) {
                _savedReports = true;
            } else if (args[i].equalsIgnoreCase("-expIRNotif")) {
                _IRNotifications = true;
            } else if (args[i].equalsIgnoreCase("-expTranslations")) {
                _expTranslations = true;
            } else if (args[i].equalsIgnoreCase("-instance")) {
                _instance = true;
            } else if (args[i].equalsIgnoreCase("-expWorkspace")) { 
                _expWorkspace = true;
            } else if (args[i].equalsIgnoreCase("-expMinimal")) {
                _expMinimal = true;
            } else if (args[i].equalsIgnoreCase("-expFiles")) {
                _expFiles = true;
            } else if (args[i].equalsIgnoreCase("-expFeedback")) {
                _expFeedback = true;
            } else if (args[i].equalsIgnoreCase("-expTeamdevdata")) {
                _expTeamdevdata = true;
            } else if (args[i].equalsIgnoreCase("-deploymentSystem")) {
                _deploymentSystem = args[++i];
            } else if (args[i].equalsIgnoreCase("-expFeedbackSince")) {
                SimpleDateFormat dtFmt = new SimpleDateFormat("yyyyMMdd");
                try {
                    _expFeedbackSinceU = dtFmt.parse(args[++i]);
                    _expFeedbackSince = new java.sql.Date(_expFeedbackSinceU.getTime());
                } catch (ParseException pe) {
                    // i was already advanced by the parse call, so the message shows the rejected
                    // value.
                    throw new InvalidParameterException("Invalid date format: " + args[i]);
                }
            } else if (args[i].equalsIgnoreCase("-expOriginalIds")) {
                _expOriginalIds = true;
            } else if (args[i].equalsIgnoreCase("-split")) {
                _split = true;
            } else if (args[i].equalsIgnoreCase("-expNoSubscriptions")) {
                _expNoSubscriptions = true;
            } else if (args[i].equalsIgnoreCase("-expComments")) {
                _expComments = true;
            } else if (args[i].equalsIgnoreCase("-expSupportingObjects")) {
                _expSupportingObjects = args[++i];
                // The check is case-sensitive, so "y" is rejected.
                if (!Arrays.asList(new String [] {"Y", "I", "N"}).contains(_expSupportingObjects)) {
                    throw new InvalidParameterException("Bad expSupportingObjects");
                }
            } else if (args[i].equalsIgnoreCase("-expACLAssignments")) {
                _expACLAssignments = true;
            } else if (args[i].equalsIgnoreCase("-expLocked")) {
                _expLocked = true;
            } else if (args[i].equalsIgnoreCase("-nochecksum")) {
                _checksum = false;
            } else if (args[i].equalsIgnoreCase("-dir")) {
                // A trailing -dir with no value prints usage and returns early, skipping the debug
                // dump and the final ID check; -changesSince and -changesBy behave the same way.
                if (i == args.length - 1) { APEXExport.usage(); return; }
                _dir = args[++i];
            } else if (args[i].equalsIgnoreCase("-list")) {
                _list = true;
            } else if (args[i].equalsIgnoreCase("-changesSince")) {
                if (i == args.length - 1) { APEXExport.usage(); return; }
                _changesSince = args[++i];
            } else if (args[i].equalsIgnoreCase("-changesBy")) {
                if (i == args.length - 1) { APEXExport.usage(); return; }
                _changesBy = args[++i];
            } else if (args[i].equalsIgnoreCase("-expComponents")) {
                // Skips the flag itself; the loop then takes every argument up to the end of the
                // array as a component.
                i++;
                while (i < args.length)
                {
                    _components += "#" + args[i];
                    i++;
                }
            } else { throw new InvalidParameterException("ERROR: Unknown parameter " + args[i]); }
        }
        
        // Echoes every parsed option, with the password masked when it was given.
        if (_debug) {
            write("-db" + "\t\t\t" + _url);
            write("-user" + "\t\t" + _userName);
            write("-password" + "\t" + (_password == null ? null : "********"));
            write("workspaceid" + _workspaceID);
            write("-applicationid" + "\t" + _appID);
            write("-debug" + "\t\t" + _debug);
            write("-skipExportDate" + "\t" + _skipDate);
            write("-expPubReports" + "\t" + _pubReports);
            write("-expSavedReports" + "\t" + _savedReports);
            write("-expIRNotif " + "\t" + _IRNotifications);
            write("-expTranslations " + "\t" + _expTranslations);
            write("-instance " + "\t" + _instance);
            write("-expWorkspace " + "\t" + _expWorkspace);
            write("-expMinimal " + "\t" + _expMinimal);
            write("-expFiles " + "\t" + _expFiles);
            write("-expFeedback " + "\t" + _expFeedback);
            write("-expTeamdevdata " + "\t" + _expTeamdevdata);
            write("-deploymentSystem " + "\t" + _deploymentSystem);
            write("-expFeedbackSince " + "\t" + _expFeedbackSinceU);
            write("-expOriginalIds " + "\t" + _expOriginalIds);
            write("-split " + "\t" + _split);
            write("-expNoSubscriptions " + "\t" + _expNoSubscriptions);
            write("-expComments " + "\t" + _expComments);
            write("-expSupportingObjects " + "\t" + _expSupportingObjects);
            write("-expACLAssignments " + "\t" + _expACLAssignments);
            write("-expLocked " + "\t" + _expLocked);
            write("-nochecksum " + "\t" + _checksum);
            write("-dir " + "\t" + _dir);
            write("-list " + "\t" + _list);
            write("-changesSince " + "\t" + _changesSince);
            write("-changesBy " + "\t" + _changesBy);
            write("-expComponents " + "\t" + _components);
            
        }
        
        // reject when both the application and the workspace id are 0
        if (_appID != null && _appID.longValue() == 0 && _workspaceID != null && _workspaceID.longValue() == 0) {
            // Only throws when both IDs were given and both are zero; an ID that was never given
            // is null and does not trigger it.
            throw new InvalidParameterException();
        }
    }

    /**
     * Needed in _noFileStoreClob mode, where setupConnection does not open a connection itself.
     */
    public void setConnection(Connection conn) {
        this._gConn = conn;
    }

    /**
     * Supplies a default directory; a directory set with -dir is kept.
     */
    public void setCWD(String cwd) {
        if ((_dir == null || _dir.equals("")) && cwd != null) {
            _dir = cwd;
        }
    }


    public void setOutStream(OutputStream out) {
        _out = out;
    }
    
/**
 * The PL/SQL blocks compare the bound value with 'Y' to get a boolean, so each flag is bound as
 * the string "Y" or "N".
 */
private void bind_yn (oracle.jdbc.OracleCallableStatement p_stmt, int p_pos, boolean p_val) throws SQLException
    {
        p_stmt.setString(p_pos, p_val ? "Y" : "N");
    }
    
/**
 * Copies in 4 KB chunks until read no longer returns a positive count, which happens at end of
 * file.
 */
private void copyFile (File p_src, File p_dest) throws IOException
    {
        InputStream  l_is = new FileInputStream (p_src);
        OutputStream l_os = new FileOutputStream (p_dest);
        byte [] l_buffer = new byte [1024*4];
        int     l_length;
        
        while ((l_length = l_is.read (l_buffer)) > 0)
        {
            l_os.write (l_buffer, 0, l_length);
        }
        
        try { if (l_is!=null) l_is.close(); } catch (IOException ioe) {}
        try { if (l_os!=null) l_os.close(); } catch (IOException ignore) {}
    }

/**
 * Runs the block and reads OUT parameter 1, which getExportStmt registered as an
 * APEX_T_EXPORT_FILES array. Each element is a struct whose first attribute is the file name and
 * whose second is the CLOB content; the CLOBs are stored in _clobData and are not read here.
 */
private void exec_and_save_files (oracle.jdbc.OracleCallableStatement p_stmt) throws SQLException, IOException
    {
        if (_debug)
        {
            Date now = new Date();
            write("  Start " + (now));
        }
        
        p_stmt.execute();
        
        java.lang.Object [] l_result = (java.lang.Object [])(((Array)p_stmt.getObject(1)).getArray());

        for (java.lang.Object l_tmp : l_result)
        {
            Struct l_rec = (Struct) l_tmp;
            
            if (_debug) {
                write("  SQLTypeName: " + l_rec.getSQLTypeName());
                write("  Attr0: " + l_rec.getAttributes()[0].toString());
            }
            
            String l_name = (String)l_rec.getAttributes()[0];
            // Removes one trailing slash from _dir before joining, so "out/" and "f100.sql" give
            // "out/f100.sql".
            if (_dir != "") l_name = _dir.replaceAll("/$", "") + "/" + l_name;
            
            Clob l_contents = (Clob)l_rec.getAttributes()[1];
            _clobData.put(l_name, l_contents);
        }
        
        // The statement is closed here, so a caller cannot run it a second time.
        p_stmt.close();
        
        if (_debug)
        {
            Date now = new Date();
            write("  Completed at " + (now));
        }
    }

/**
 * Same array handling as exec_and_save_files, but each CLOB is written to a UTF-8 temp file and
 * copied over the target only when targetNeedsUpdate reports a change.
 */
private void exec_and_write_files (oracle.jdbc.OracleCallableStatement p_stmt) throws SQLException, IOException
    {
        if (_debug)
        {
            Date now = new Date();
            write("  Start " + (now));
        }
        
        p_stmt.execute();
        
        java.lang.Object [] l_result = (java.lang.Object [])(((Array)p_stmt.getObject(1)).getArray());

        for (java.lang.Object l_tmp : l_result)
        {
            Struct l_rec = (Struct) l_tmp;
            
            if (_debug) {
                write("  SQLTypeName: " + l_rec.getSQLTypeName());
                write("  Attr0: " + l_rec.getAttributes()[0].toString());
            }
            
            String l_name = (String)l_rec.getAttributes()[0];
            Clob l_contents = (Clob)l_rec.getAttributes()[1];
            
            if (_dir != "") l_name = _dir.replaceAll("/$", "") + "/" + l_name;
            
            if (_debug) {
                write("  " + l_name + ": Copying from clob to temp file.");
            }
            
            // A temp file is created for each returned file and is deleted on both branches below.
            File l_temp = File.createTempFile("apex", ".sql");

            BufferedWriter l_writer = new BufferedWriter(
                                      new OutputStreamWriter(
                                      new FileOutputStream(l_temp), "UTF-8"));
            
            BufferedReader l_reader = new BufferedReader(l_contents.getCharacterStream());
            
            String l_line;
            
            // readLine drops line terminators and the code appends "\n", so CRLF content becomes
            // LF and the last line always ends with a newline.
            while ((l_line = l_reader.readLine()) != null) {
                l_line = l_line + "\n";
                l_writer.write(l_line, 0, l_line.length());
            }
            
            l_reader.close();
            l_writer.close();
            
            if (_debug) {
                write("  ..Temp file written, now checking for changes.");
            }
            
            // Compare the temporary file against the target file. If they differ, copy the temporary file over the target file.
            // Also creates any missing parent directories for the target file.
            File l_target = new File(l_name);
            
            // Comparing against the temp file before replacing the target leaves unchanged files
            // untouched.
            if (targetNeedsUpdate(l_temp, l_target)) {
                // mkdirs creates the parent directories but also a directory at the target path
                // itself; delete then removes that empty directory, or the old file if one
                // existed, so copyFile can create the file.
                l_target.mkdirs();
                l_target.delete();
                
                if (_debug) {
                    write("  Copying temp file " + l_temp.getAbsolutePath());
                }

                copyFile(l_temp, l_target);
                l_temp.delete();
                
                if (_debug) {
                    write("  Wrote " + l_target.length() + " bytes to " + l_target.getAbsolutePath());
                }
            } else {
                l_temp.delete();
                if (_debug) {
                    write("  File " + l_target.getAbsolutePath() + " has not changed.");
                }
            }
        }
        
        p_stmt.close();
        
        if (_debug)
        {
            Date now = new Date();
            write("  Completed at " + (now));
        }
    }

    /**
     * A nonzero ID is looked up with gStmtWorkspace and feedback is exported once for each
     * returned row, so an unknown ID exports nothing; a null or zero ID exports feedback for every
     * workspace returned by gStmtWorkspacesFeedback.
     */
    private void ExpFeed (BigDecimal workspaceID, String deploymentSystem, java.sql.Date expFeedbackSince) throws SQLException, IOException
    {
        PreparedStatement stmt = null;
        ResultSet result = null;
        
        if (workspaceID != null && workspaceID.longValue() != 0) 
        {
            String wkspName = null;
            stmt = _gConn.prepareStatement(
                    getXMLQueries().getQuery("gStmtWorkspace", _gConn).getSql());
            stmt.setBigDecimal(1, workspaceID);
            result = stmt.executeQuery();
            while (result.next()) 
            {
                wkspName = result.getString(1);
                write("Exporting Feedback for Workspace " + workspaceID + ":'" + wkspName + "' ");
                ExportFeedback (workspaceID, deploymentSystem, expFeedbackSince);
            }
            result.close();
            stmt.close();
        } 
        else 
        {
            String wkspName = null;
            stmt = _gConn.prepareStatement(
                    getXMLQueries().getQuery("gStmtWorkspacesFeedback", _gConn).getSql());
            result = stmt.executeQuery();
            while (result.next()) 
            {
                BigDecimal wkspID = result.getBigDecimal(1);
                wkspName = result.getString(2);
                write("Exporting Feedback for Workspace " + wkspID + ":'" + wkspName + "' ");
                ExportFeedback (wkspID, deploymentSystem, expFeedbackSince);
            }
            result.close();
            stmt.close();
        }
    }
    
    /**
     * Placeholder 1 is the OUT array registered by getExportStmt, so the inputs are bound from
     * position 2 onward.
     */
    private void ExportFeedback (BigDecimal workspaceID,String deploymentSystem, java.sql.Date expFeedbackSince) throws SQLException,IOException
    {
        oracle.jdbc.OracleCallableStatement l_stmt = getExportStmt(
                
               "begin\n" +
               "    ? := apex_export.get_feedback (\n" +
               "             p_workspace_id      => ?,\n" +
               "             p_with_date         => ?='Y',\n" +
               "             p_since             => ?,\n" +
               "             p_deployment_system => ? );\n" +
               "end;");

        l_stmt.setBigDecimal(2, workspaceID);
        bind_yn(l_stmt,3,!_skipDate);
        l_stmt.setDate(4, expFeedbackSince);
        l_stmt.setString(5, deploymentSystem);

        handle_write_or_save(l_stmt);
    }
    
    /**
     * Positions 2 to 15 must follow the order of the placeholders in the block. expPkgAppMapping
     * is true when the application comes from an instance or workspace loop and false for a single
     * requested ID.
     */
    private void ExportFile (BigDecimal appID, boolean expPkgAppMapping, String components) throws SQLException,IOException
    {
        oracle.jdbc.OracleCallableStatement l_stmt = getExportStmt(
                "begin\n" +
                "    ? := apex_export.get_application (\n" +
                "             p_application_id          => ?,\n" +
                "             p_split                   => ?='Y',\n" +
                "             p_with_date               => ?='Y',\n" +
                "             p_with_ir_public_reports  => ?='Y',\n" +
                "             p_with_ir_private_reports => ?='Y',\n" +
                "             p_with_ir_notifications   => ?='Y',\n" +
                "             p_with_translations       => ?='Y',\n" +
                "             p_with_pkg_app_mapping    => ?='Y',\n" +
                "             p_with_original_ids       => ?='Y',\n" +
                "             p_with_no_subscriptions   => ?='Y',\n" +
                "             p_with_comments           => ?='Y',\n" +
                "             p_with_supporting_objects => ?,\n" +
                "             p_with_acl_assignments    => ?='Y',\n" +
                "             p_components              => apex_string.split(?,'#') );\n" +
                "end;");

            l_stmt.setBigDecimal(2, appID);
            bind_yn(l_stmt,3,_split);
            bind_yn(l_stmt,4,!_skipDate);
            bind_yn(l_stmt,5,_pubReports);
            bind_yn(l_stmt,6,_savedReports);
            bind_yn(l_stmt,7,_IRNotifications);
            bind_yn(l_stmt,8,_expTranslations);
            bind_yn(l_stmt,9,expPkgAppMapping);
            bind_yn(l_stmt,10,_expOriginalIds);
            bind_yn(l_stmt,11,_expNoSubscriptions);
            bind_yn(l_stmt,12,_expComments);
            l_stmt.setString(13, _expSupportingObjects);
            bind_yn(l_stmt,14,_expACLAssignments);
            // The '#'-joined string built by processArgs is split back into a list inside PL/SQL.
            l_stmt.setString(15, components);
            
        handle_write_or_save(l_stmt);
    }
    
    /**
     * Three paths: every application in the instance, a single nonzero application ID, or every
     * application in a workspace. The workspace path first checks the ID by setting the security
     * group and reading it back.
     */
    private void ExportFiles (BigDecimal appIDToExport, BigDecimal workspaceID, String userName, String components) throws SQLException,IOException
    {
        PreparedStatement stmt = null;
        ResultSet result = null;
        
        if (_instance)
        {
            String appName = null;
            stmt = _gConn.prepareStatement(
                    getXMLQueries().getQuery("gStmtInstance", _gConn).getSql());
            result = stmt.executeQuery();
            while (result.next())
            {
                BigDecimal appID = result.getBigDecimal(1);
                appName = result.getString(2);
                write("Exporting Application " + appID + ":'" + appName + "' ");
                ExportFile (appID, true, components);                
            }
            result.close();
            stmt.close();
        } 
        else if (appIDToExport != null && appIDToExport.longValue() != 0) 
        {
            write("Exporting Application " + appIDToExport);
            ExportFile (appIDToExport, false, components);
        } 
        else 
        {
            // The value stays zero when gStmtGetSGID returns no rows; when it returns several, the
            // last one wins.
            BigDecimal securityGroupID = new BigDecimal(0);
            String appName = null;
            stmt = _gConn.prepareStatement(
                    getXMLQueries().getQuery("gStmtSetSGID", _gConn).getSql());
            stmt.setBigDecimal(1, workspaceID);
            stmt.executeUpdate();
            stmt.close();
            
            stmt = _gConn.prepareStatement(
                    getXMLQueries().getQuery("gStmtGetSGID", _gConn).getSql());
            result = stmt.executeQuery();
            while (result.next()) {
                securityGroupID = result.getBigDecimal(1);
            }
            result.close();
            stmt.close();
            
            // A mismatch, including a null workspace ID, prints a message and exports nothing.
            if (!securityGroupID.equals(workspaceID)) {
                write("Invalid Workspace ID '" + workspaceID);
                return;
            }
            
            // The query is chosen by _expLocked; both variants bind the workspace ID twice.
            if (!_expLocked)
            {
                stmt = _gConn.prepareStatement(
                        getXMLQueries().getQuery("gStmt", _gConn).getSql());
            } 
            else 
            {
                stmt = _gConn.prepareStatement(
                        getXMLQueries().getQuery("gStmt2", _gConn).getSql());
            }
            stmt.setBigDecimal(1, workspaceID);
            stmt.setBigDecimal(2, workspaceID);
            result = stmt.executeQuery();
            while (result.next()) 
            {
                BigDecimal appID = result.getBigDecimal(1);
                appName = result.getString(2);
                write("Exporting Application " + appID + ":'" + appName + "' ");
                ExportFile (appID, true, components);
            }
            result.close();
            stmt.close();
        }

    }
    
    /**
     * Exports the workspace's static files as one export call, with the export date controlled by
     * _skipDate.
     */
    private void ExportStaticFiles (BigDecimal workspaceID) throws SQLException,IOException
    {
        oracle.jdbc.OracleCallableStatement l_stmt = getExportStmt(
                
               "begin\n" +
                "    ? := apex_export.get_workspace_files (\n" +
                "             p_workspace_id          => ?,\n" +
                "             p_with_date             => ?='Y' );\n" +
                "end;");
        
        l_stmt.setBigDecimal(2, workspaceID);
        bind_yn(l_stmt,3,!_skipDate);

        handle_write_or_save(l_stmt);
    }
    
    /**
     * minimal is inverted into p_with_misc, and team development data is passed through as given.
     */
    private void ExportWorkspace(BigDecimal workspaceID, boolean teamdevdata, boolean minimal) throws SQLException, IOException
    {
        oracle.jdbc.OracleCallableStatement l_stmt = getExportStmt(
                
               "begin\n" +
                "    ? := apex_export.get_workspace (\n" +
                "             p_workspace_id          => ?,\n" +
                "             p_with_team_development => ?='Y',\n" +
                "             p_with_misc             => ?='Y',\n" +
                "             p_with_date             => ?='Y' );\n" +
                "end;");

        l_stmt.setBigDecimal(2, workspaceID);
        bind_yn(l_stmt,3,teamdevdata);
        bind_yn(l_stmt,4,!minimal);
        bind_yn(l_stmt,5,!_skipDate);
        
        handle_write_or_save(l_stmt);
    }
    
    /**
     * Same selection as ExpFeed: one workspace when a nonzero ID is given and found, otherwise
     * every workspace returned by gStmtWorkspaces.
     */
    private void ExportWorkspaces (BigDecimal workspaceID, boolean teamdevdata, boolean minimal) throws SQLException,IOException
    {
        PreparedStatement stmt = null;
        ResultSet result = null;
        
        if (workspaceID != null && workspaceID.longValue() != 0)
        {
            String wkspName = null;
            stmt = _gConn.prepareStatement(
                    getXMLQueries().getQuery("gStmtWorkspace", _gConn).getSql());
            stmt.setBigDecimal(1, workspaceID);
            result = stmt.executeQuery();
            while (result.next()) 
            {
                wkspName = result.getString(1);
                write("Exporting Workspace " + workspaceID + ":'" + wkspName + "' ");
                ExportWorkspace (workspaceID, teamdevdata, minimal);
            }
            result.close();
            stmt.close();
        }
        else
        {
            String wkspName = null;
            stmt = _gConn.prepareStatement(
                    getXMLQueries().getQuery("gStmtWorkspaces", _gConn).getSql());
            result = stmt.executeQuery();
            while (result.next()) 
            {
                BigDecimal wkspID = result.getBigDecimal(1);
                wkspName = result.getString(2);
                write("Exporting Workspace " + wkspID + ":'" + wkspName + "' ");
                ExportWorkspace (wkspID, teamdevdata, minimal);
            }
            result.close();
            stmt.close();
        }
    }
    
/**
 * In debug mode the block is printed with each line indented. Every block passed here must return
 * its file array through the first placeholder, because that is the only OUT parameter registered
 * and the parameter that exec_and_save_files and exec_and_write_files read.
 */
private oracle.jdbc.OracleCallableStatement getExportStmt(String p_stmt) throws SQLException
    {
        if (_debug) { 
            try {
                  write ("  " + p_stmt.replace("\n", "\n  ")); 
            } catch (Exception e) {} 
        }
            
        oracle.jdbc.OracleCallableStatement l_stmt = (oracle.jdbc.OracleCallableStatement) _gConn.prepareCall (p_stmt);
            
        l_stmt.registerOutParameter (1, oracle.jdbc.OracleTypes.ARRAY, "PUBLIC.APEX_T_EXPORT_FILES");
        
        return l_stmt;
    }


/**
 * Synchronized so that concurrent first calls load the query file only once; it is read through
 * ApexCmd's class loader.
 */
private synchronized QueryXMLSupport getXMLQueries()
    {
        if (_queries == null)
            {
                _queries = QueryXMLSupport.getQueryXMLSupport(new MetaResource(ApexCmd.class.getClassLoader(),
                                                                               "oracle/dbtools/raptor/newscriptrunner/commands/commands.xml"));
            }
        
        return _queries;
    }
    
/**
 * Every export method goes through here, so _noFileStoreClob alone decides between storing and
 * writing.
 */
private void handle_write_or_save(oracle.jdbc.OracleCallableStatement p_stmt) throws SQLException,IOException
    {
        if (_noFileStoreClob)
            exec_and_save_files(p_stmt);
        else 
            exec_and_write_files(p_stmt);
    }

private void setupConnection() throws Exception 
    {
        if (!_noFileStoreClob) {
            _gConn = DriverManager.getConnection("jdbc:oracle:thin:@" + _url, _userName, _password);
        } else {
            if (_gConn == null) { usage(); return; }
        }
        _gConn.setAutoCommit(true);
    }
    
    
    // Compares whether the temporary file needs to be copied to the target system. The only case which is possible to be checked
    // efficiently is if the length of the temporary file is different to the length of the target file. If not, a line by line
    // comparison is made.
private boolean targetNeedsUpdate(File p_temp, File p_target) throws IOException
    {
        // checksum option allows to force the export without doing a comparison if there is a file in place.

        if (_checksum && p_target.exists() && p_temp.length() == p_target.length()) {
            // Both files are read with the same default-charset reader and 32767-character
            // buffers, so the comparison is consistent even though the temp file was written as
            // UTF-8.
            BufferedReader b1 = new BufferedReader(new FileReader(p_temp), Short.MAX_VALUE);
            BufferedReader b2 = new BufferedReader(new FileReader(p_target), Short.MAX_VALUE);

            boolean l_more  = true;
            boolean l_equal = true;
            String  s1;
            String  s2;
            
            // Compare as long as the lines are equal and there are lines to be read from the streams
           while (l_equal && l_more) {
               s1 = b1.readLine();
               s2 = b2.readLine();
               // l_more follows only the temp file; if the temp file ends while the target still
               // has lines, s1 is null and s2 is not, so l_equal becomes false and the loop stops.
               l_more = (s1 != null);
               l_equal = (s1 == null && s2 == null) || (s1 != null && s2 != null && s1.equals(s2));
            }

            b1.close();
            b2.close();
            // The loop ends either on a mismatch or when both files end together, so an update is
            // needed exactly when a mismatch was found.
            return !l_equal;
        } else {
            // Covers a missing target, a different length, or -nochecksum; in each case the file
            // is replaced without reading it.
            return true;
        }
    }
    
    
}
