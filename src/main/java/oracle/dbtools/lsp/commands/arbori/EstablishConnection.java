/*
 * Links this buffer's registry to another buffer named in the command node, then writes that
 * buffer's token list and parse tree into a companion ".tree" file. The second lexed token of the
 * node gives the target name, which is looked up among the open parsers. If no parser is open, the
 * client is asked to create and bump the file, and a background thread polls for up to two seconds
 * before connecting. Otherwise the connection is made at once. In both paths the dump is written
 * only when waitForParsingFinish reports true.
 */
package oracle.dbtools.lsp.commands.arbori;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.dictionary.Registry;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

public class EstablishConnection extends CodeLens {

	public EstablishConnection(ParseNode node, BackgroundParser parser) {
		super(node, "Establish Connection", parser);
	}

	@Override
	public Object executeCommand(OutputStream send) {
    // Slices the buffer text from the start of the node's first token to the end of its last one;
    // to is exclusive, hence to - 1.
    String cmd = parser.text.substring(parser.src.get(node.from).begin, parser.src.get(node.to - 1).end);
    List<LexerToken> src = LexerToken.parse(cmd);
    String filename = src.get(1).content;
    LanguageServer server = parser.languageServer;

    parser.resetDiagnostics();

    try {
      Registry registry = parser.getRegistry();
      BackgroundParser p = server.getParser(filename);
      if (p == null) {
        // when the buffer is not opened, open it and register the file
        String uFilename = filename.replace("\\", "/");
        server.getLSP().createFile(send, uFilename.substring(1, uFilename.length() -1), "",
            false);
        server.getLSP().documentBump(send, uFilename);
        // wait for max two seconds
        new Thread() {
          public void run() {
            // Twenty tries of 100 ms give the two-second limit; a parser that is still missing
            // just moves on to the next try.
            for (int i = 0; i < 20; i++) {
              try {
                Thread.sleep(100);
                BackgroundParser p = server.getParser(filename);
                if(p == null) {
                  continue;
                }
                registry.setConnection(p);
                if (p.waitForParsingFinish()) {
                  parse(send, server, p);
                }
                parser.documentBump(send);
                return;
              } catch (InterruptedException e) {
                // intentional
              } catch (IOException e) {
                // An IOException is reported against this node and stops polling, as does any
                // other Throwable below.
                parser.failedCommand(node, e);
                parser.documentBump(send);
                return;
              } catch (Throwable e) {
                e.printStackTrace();
                parser.documentBump(send);
                return;
              }
            }

            // Reached only when all 20 tries found no parser for the name.
            String msg = "Please open associated sql file first";
            parser.failedCommand(node, new Exception(msg));
            parser.documentBump(send);
          }

        }.start();
        // Returns before the thread finishes; the outcome reaches the client through diagnostics
        // and document bumps.
        return "OK";
      } else {
        registry.setConnection(p);
        if (p.waitForParsingFinish()) {
          parse(send, server, p);
        }
        return "OK";
      }
    } catch (Exception e) {
      LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
      return new oracle.dbtools.parser.json.ResponseError(-32603, Util.sugarcoatText(e.getMessage()), filename);
    }
    finally {
      // Runs on every path, so in the background branch it fires before the polling thread has
      // connected.
      server.documentsBump(send);
    }
	}

	private void parse(final OutputStream send, LanguageServer server, BackgroundParser p) {
    StringBuilder out = new StringBuilder();
    out.append("*** Lexical Analysis:\n");
    int j = 0;
    for(LexerToken t : p.src) {
      out.append("  " + j + "    ");
      out.append(t.toString());
      out.append("\n");
      j++;
    }
    // Layout is one header line, one line per token, then this header and the tree; Query.render
    // counts on it when it builds links to line rowNo + token count + 3 of this file.
    out.append("*** ParseTree:\n");
    out.append(p.root.tree());
    // The file name is docUrl without its first and last character, plus ".tree".
    String baseFileName = p.docUrl.substring(1, p.docUrl.length() - 1);
    String uri = baseFileName  + ".tree";
    server.getLSP().createFile(send, uri, out.toString(), true);
	}

}
