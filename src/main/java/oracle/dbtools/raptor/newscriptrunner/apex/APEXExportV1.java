/*
 * Exports one application into a SQL file named after its id. The caller parses the options with
 * processArgs, may then set a directory with setCWD, sets the connection, and calls doCapture.
 * doCapture prepares the session, has the database generate the export into the web toolkit's page
 * buffer, reads that page back and writes its body to disk. Output text goes to one stream shared
 * by every instance.
 */
package oracle.dbtools.raptor.newscriptrunner.apex;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Clob;
import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashMap;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.newscriptrunner.commands.ApexCmd;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.InvalidParameterException;
import oracle.dbtools.raptor.query.QueryXMLSupport;

/**
 * The export for application builders up to release 19.2: one application, read through the web toolkit's page
 * buffer (the {@code apex.*} queries of commands.xml), into {@code f<id>.sql}.
 */
public class APEXExportV1 implements ApexExportInterface {
    /**
     * Static, so usage, write and every instance share it; when it is null, output goes to
     * standard out.
     */
    private static OutputStream _out;
    private Connection _conn;
    private BigDecimal _appID;
    private String _dir = "";
    private final LinkedHashMap<String, Clob> _clobData = new LinkedHashMap<>();

    public static void usage(OutputStream out) {
        _out = out;
        write(ApexMessages.getString("LB_APEX_USAGE"));
    }

    private static void write(String text) {
        try {
            (_out != null ? _out : System.out).write((text + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.out.println(text);
        }
    }

    @Override
    public void processArgs(String[] args) throws InvalidParameterException {
        // Both are cleared first so options from an earlier call don't carry over, which is why
        // setCWD must be called after processArgs and not before.
        _appID = null;
        _dir = "";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-h") || args[i].equalsIgnoreCase("-help")) {
                usage(_out);
                // Thrown after the usage text, with an empty message, so the command stops without
                // running the export.
                throw new InvalidParameterException("");
            } else if (args[i].equalsIgnoreCase("-applicationid") && i + 1 < args.length) {
                _appID = new BigDecimal(args[++i]);
            } else if (args[i].equalsIgnoreCase("-dir") && i + 1 < args.length) {
                _dir = args[++i];
            } else {
                // A trailing -applicationid or -dir with no value after it also ends up here.
                throw new InvalidParameterException("ERROR: Unknown parameter " + args[i]);
            }
        }
        if (_appID == null) {
            throw new InvalidParameterException("ERROR: -applicationid is required");
        }
    }

    @Override
    public void setConnection(Connection connection) {
        _conn = connection;
    }

    @Override
    public void setOutStream(OutputStream outStream) {
        _out = outStream;
    }

    @Override
    public void setCWD(String currentPath) {
        // An explicit -dir wins; the current directory only fills an empty one.
        if (_dir.isEmpty() && currentPath != null) {
            _dir = currentPath;
        }
    }

    @Override
    public void doCapture() throws Exception {
        QueryXMLSupport queries = QueryXMLSupport.getQueryXMLSupport(new MetaResource(ApexCmd.class.getClassLoader(),
                "oracle/dbtools/raptor/newscriptrunner/commands/commands.xml"));
        DBUtil dbUtil = DBUtil.getInstance(_conn);
        HashMap<String, String> binds = new HashMap<>();
        // toPlainString keeps the id free of exponent notation, so an id given as 1E+2 binds as
        // 100 and names the file f100.sql.
        binds.put("APPLICATION_ID", _appID.toPlainString());
        write("Exporting Application " + _appID);
        binds.put("WORKSPACE_ID", dbUtil.executeReturnOneCol(queries.getQuery("apex.workspace", _conn).getSql(), binds));
        // The order of these checks matters: the session is initialised only when the workspace
        // lookup left no exception, and the export runs only after initialisation succeeds. Any
        // failure rethrows the database utility's last exception.
        if (dbUtil.getLastException() != null || !dbUtil.execute(queries.getQuery("apex.owa_init", _conn).getSql())
                || !dbUtil.execute(queries.getQuery("apex.export", _conn).getSql(), binds)) {
            throw dbUtil.getLastException();
        }
        String page = new ApexCmd().getOWA(_conn);
        if (page == null) {
            throw new IOException("The exported page cannot be read");
        }
        // the page starts with its HTTP header, which ends at the first empty line
        page = page.substring(page.indexOf("\n\n") + 2);
        // The file is f<id>.sql in _dir, and an existing file of that name is replaced.
        Files.write(new File(_dir, "f" + _appID.toPlainString() + ".sql").toPath(), page.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public LinkedHashMap<String, Clob> getClobData() {
        return _clobData;
    }
}
