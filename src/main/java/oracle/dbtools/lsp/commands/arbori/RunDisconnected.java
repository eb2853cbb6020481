/*
 * Runs the whole buffer as a script without requiring a connected SQL file. It places the parser,
 * stream, command, LSP, server and root URI into the script globals, then evaluates in a new
 * thread. A buffer containing a js_block goes straight to the script engine; anything else goes
 * through RunScript.runArboriScript without CSV output. Errors become a failed-command diagnostic
 * plus a "Script error" message, and the buffer is bumped in every case.
 */
package oracle.dbtools.lsp.commands.arbori;

import java.io.OutputStream;

import oracle.dbtools.arbori.ScriptException;
import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.scripting.GlobalMap;

/**
 * Run Script CodeLens that does not need a connection
 *
 */
public class RunDisconnected extends CodeLens {

  final static String normalTitle = "Run Script";

  public RunDisconnected(final BackgroundParser parser) {
    this(parser, normalTitle);
  }

  public RunDisconnected(final BackgroundParser parser, String title) {
    // The node spans every token, from 0 to src.size(), so failures are reported against the whole
    // buffer.
    super(new ParseNode(0 , parser.src.size() - 0, -1, null), title, parser);
  }

  @Override
  public Object executeCommand(final OutputStream send) {
    parser.resetDiagnostics();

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
      @Override
      public void run() {
        try {
          if(parser.root.contains("js_block")) {
            parser.program.getEngine().eval(parser.text, globals);
            parser.languageServer.getLSP().notifyClient(send, "window/showMessage", "\"Script finished\"");
          } else {
            RunScript.runArboriScript(send, parser, false);
          }
        } catch (Throwable e) {
          Throwable error = e;
          if (error instanceof ScriptException) {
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
        }
      }
    }.start();

    // Returns at once; the result arrives as messages and document bumps from the thread.
    return "OK";
  }

}
