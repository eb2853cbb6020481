package oracle.dbtools.lsp.commands.arbori;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import oracle.dbtools.arbori.MaterializedPredicate;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.arbori.ScriptException;
import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.features.Diagnostics;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.scripting.GlobalMap;

/**
 * Run Script CodeLens
 *
 */
public class RunScript extends CodeLens {

  final static String normalTitle = "Run Script";

  public RunScript(BackgroundParser parser) {
    this(parser, normalTitle);
  }

  public RunScript(BackgroundParser parser, String title) {
    // A zero-width node at token 0 that only anchors failure reports.
    super(new ParseNode(0 , 0, -1, null), title, parser);
  }

  /**
   * When false, evaluation still runs but no .output.csv file is written; the thread reads the
   * value when it runs.
   */
  public boolean output2file = true;

  @Override
  public Object executeCommand(OutputStream send) {
    String conn = parser.getRegistry().getConnString();
    // Without a connection the script is not run at all.
    if (conn == null) {
      Position start = new Position(0, 0);
      Position end = new Position(0, 3);
      Range range = new Range(start, end);
      String msg =  "Not connected to SQL file";
      parser.diagnostics.add(new Diagnostics(range, msg));
      parser.documentBump(send);
      return new ResponseError(-32603, msg, "");
    }

    GlobalMap globals = parser.program.getGlobals();
    if (globals != null) {
      globals.put("parser", parser);
      globals.put("outputStream", send);
      globals.put("thisCommand", this);
      globals.put("lsp", parser.getLanguageServer().getLSP());
      globals.put("server", parser.getLanguageServer());
      globals.put("rootUri", parser.getLanguageServer().rootUri);
    }

    new Thread() {
      public void run() {
        try {
          runArboriScript(send, parser, output2file);
        } catch(Throwable e) {
          Throwable error = e;
          if(error instanceof ScriptException) {
            error = processScriptException(error);
          } else if (error instanceof javax.script.ScriptException) {
            error = processScriptException(error);
          } else {
            error.printStackTrace();
          }
          parser.failedCommand(node, error);
          parser.languageServer.getLSP().notifyClient(send, "window/showMessage", "\"Script error\"");
        } finally {
          parser.documentBump(send);
          // The connected buffer is fetched from the registry again after the run, so it is the
          // connection current at that moment.
          BackgroundParser p = (BackgroundParser) parser.getRegistry().getConnection();
          p.documentBump(send);
        }
      }
    }.start();
    return "OK";
  }

  /**
   * Throws instead of reporting, so error handling is left to the callers, which both run it
   * inside a thread.
   */
  public static void runArboriScript(OutputStream send, BackgroundParser parser, boolean output2file) throws IOException, javax.script.ScriptException, AssertionError, ScriptException {
    LanguageServer server = parser.languageServer;
    Object connection = parser.getRegistry().getConnection();
    // As in Query, every boolean bind variable evaluates to true.
    Program program = new Program(SqlEarley.getInstance(), null, parser.program.getEngine(),
                                  parser.program.getGlobals(), true) {
      @Override
      public Boolean getBoolBindVar(String name) {
        return true;
      }
    };
    program.compile(parser.text, null, true);

    program.setStruct(server);

    String conn = parser.getRegistry().getConnString();
    // The connection string is optional here so that disconnected runs work; a quoted name loses
    // its first and last character.
    if (conn != null) {
      if (conn.charAt(0) == '"') {  // strip surrounding quotes
        conn = conn.substring(1, conn.length() - 1);
      }
      program.setTargetFileName(conn);
    }
    parser.resetDiagnostics();
    // eval returns the results keyed by predicate name.
    Map<String, MaterializedPredicate> output = program.eval();
    if (output2file) {
      StringBuilder ret = new StringBuilder();
      for (String t : output.keySet()) {
        // Results named as anonymous JS blocks are left out of the file.
        if (t.startsWith("anonymous JS Block")) {
          continue;
        }
        // Each predicate becomes one section: its name, a rule line, then the CSV from
        // Query.render.
        ret.append(t + ":\n");
        ret.append("===============\n");
        MaterializedPredicate p = output.get(t);
        ret.append(Query.render(p, (BackgroundParser) connection));
        ret.append("\n");
      }
      String fileExt = ".output.csv";
      // Written next to the server's last URL, named the same way as in Query.
      String uri = server.getLastUrl().substring(1, server.getLastUrl().length() - 1) + fileExt;
      server.getLSP().createFile(send, uri, ret.toString());
    }
    parser.languageServer.getLSP().notifyClient(send, "window/showMessage", "\"Script finished\"");
  }

}
