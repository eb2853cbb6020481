/*
 * Runs the whole Arbori program of this buffer against the connected SQL buffer and, when its node
 * is a rule, writes that rule's result as CSV. A fresh Program is compiled from the full buffer
 * text, with every boolean bind variable forced to true. It gets the language server as its struct
 * and the unquoted connection string as its target file. render turns each tuple into quoted node
 * intervals with links into the connected buffer's .tree dump written by EstablishConnection.
 */
package oracle.dbtools.lsp.commands.arbori;

import java.io.OutputStream;
import java.util.Map;

import oracle.dbtools.arbori.MaterializedPredicate;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.arbori.ScriptException;
import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.scripting.GlobalMap;

/**
 * Query CodeLens
 *
 */
public class Query extends CodeLens {

  final static String normalTitle = "Query:";

  public Query(ParseNode node, BackgroundParser parser) {
    this(node, parser, normalTitle);
  }

  public Query(ParseNode node, BackgroundParser parser, String title) {
    super(node, title, parser);
  }

  @Override
  public Object executeCommand(OutputStream send) {
    String sql = parser.text.substring(parser.src.get(node.from).begin, parser.src.get(node.to - 1).end);
    LanguageServer server = parser.languageServer;
    // The connection is cast to BackgroundParser below, both for rendering links and for the final
    // bump.
    Object connection = parser.getRegistry().getConnection();
    try {
      GlobalMap globals = parser.program.getGlobals();
      // Globals let the script reach this parser and the output stream; the step is skipped when
      // the engine has no globals.
      if (globals != null) {
        globals.put("parser", parser);
        globals.put("outputStream", send);
      }
      // getBoolBindVar answers true for every name, so each boolean bind condition in the script
      // holds.
      Program program = new Program(SqlEarley.getInstance(), null, parser.program.getEngine(), globals, true) {
        @Override
        public Boolean getBoolBindVar(String name) {
          return true;
        }
      };
      // The whole buffer is compiled, not only the node's text.
      program.compile(parser.text, null, true);

      program.setStruct(server);

      String conn = parser.getRegistry().getConnString();
      // A leading quote drops the first and last character, so "a.sql" with quotes becomes a.sql;
      // this reads charAt(0), so the string must be non-empty.
      if (conn.charAt(0) == '"') {  // strip surrounding quotes
        conn = conn.substring(1, conn.length() - 1);
      }
      program.setTargetFileName(conn);
      parser.resetDiagnostics();
      Map<String, MaterializedPredicate> output = program.eval();
      // Only a rule node writes a file: its first token is taken as the rule name and looked up in
      // the eval output.
      if (node.contains("rule")) {
        String content = parser.src.get(node.from).content;
        MaterializedPredicate p = output.get(content);
        String fileExt = ".output.csv";
        // The output goes to the server's last URL without its first and last character, with
        // ".output.csv" appended.
        String uri = server.getLastUrl().substring(1, server.getLastUrl().length() - 1) + fileExt;
        server.getLSP().createFile(send, uri, render(p, (BackgroundParser) connection));
      }
      parser.languageServer.getLSP().notifyClient(send, "window/showMessage", "\"Query finished\"");
      return "OK";
    } catch (Throwable e) {
      Throwable error = e;
      if (error instanceof ScriptException) {
        error = processScriptException(error);
      } else {
        error.printStackTrace();
      }
      return new ResponseError(-32603, Util.sugarcoatText(error.getMessage()), "");
    } finally {
      // Both buffers are bumped so the client refreshes the script and the connected SQL buffer.
      parser.documentBump(send);
      ((BackgroundParser) connection).documentBump(send);
    }
  }

  /**
   * The header row is the attribute names joined by commas; each tuple then gives one row, where a
   * bound node appears as its interval plus a link conn.tree#L<line> and an unbound one as "?".
   */
  static String render(MaterializedPredicate rs, BackgroundParser p) {
    StringBuilder ret = new StringBuilder();
    int cols = rs.arity();
    for(int i = 0; i < cols; i++) {
      if(0 < i) {
        ret.append(",");
      }
      ret.append(rs.getAttribute(i));
    }
    ret.append("\n");
    String conn = p.docUrl;
    if (conn.charAt(0) == '"') {  // strip surrounding quotes
      conn = conn.substring(1, conn.length() - 1);
    }
    for (oracle.dbtools.arbori.Tuple tu : rs.getTuples()) {
      for (int i = 0; i < cols; i++) {
        String attr = rs.getAttribute(i);
        ParseNode pn = rs.getAttribute(tu, attr);
        if(0 < i) {
          ret.append(",");
        }
        if (pn != null) {
          int line = pn.rowNo() + p.src.size() + 3;
          ret.append('"' + pn.interval() + "  " + conn + ".tree#L" + line + '"');
        } else {
          ret.append("?");
        }
      }
      ret.append("\n");
    }
    return ret.toString();
  }

}
