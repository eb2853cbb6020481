/*
 * Code lens that runs the script file named by the second token of its command. The file is read
 * synchronously, so a read failure comes back at once as an error with the file name. Otherwise a
 * background thread parses the file with the server's parser for that name, creating and
 * registering one if needed. It links the file to this document's connection and runs all its code
 * lenses through RunScript.iterateCodeLenses, then notifies the client. "OK" is returned as soon
 * as the thread starts.
 */
package oracle.dbtools.lsp.commands.sql;

import java.io.OutputStream;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.util.Service;

public class RunFile extends CodeLens {

	public RunFile(ParseNode node, BackgroundParser parser) {
		super(node, "Run File", parser);
	}

	@Override
	public Object executeCommand(OutputStream send) {
	    String cmd = parser.text.substring(parser.src.get(node.from).begin,parser.src.get(node.to-1).end);
		List<LexerToken> src = LexerToken.parse(cmd);
		final String filename = src.get(1).content;
		parser.resetDiagnostics();
		try { 
			final String text = Service.readFile(filename);
				new Thread() {
					public void run() {
						try {
							final LanguageServer server = parser.languageServer;
							// This local `parser` shadows the field; `RunFile.this.parser` still
							// refers to the document that holds this lens.
							BackgroundParser parser = server.getParser(filename);
							// An already registered parser is reused, and the freshly read `text`
							// is not given to it.
							if (parser==null) {
								parser = BackgroundParser.factory(text, filename, server);
				        		server.parsers.put(filename, parser);
							}
				            String connStr = RunFile.this.parser.getAssociatedConnstr();
				            // associate the script file with this connection
				            server.associateConnection(filename, connStr);
							parser.parse();
							// The file is parsed and the Arbori stage is awaited before its code
							// lenses are iterated.
							parser.waitForArboriFinish();
							Object log = RunScript.iterateCodeLenses(parser, send);
							if (log instanceof ResponseError ) {
								// The error is wrapped in an Exception so it can be reported on
								// this lens's node in the calling document.
								RunFile.this.parser.failedCommand(RunFile.this.node, new Exception(log.toString()));
							}
							server.getLSP().notifyClient(send, "window/showMessage", "\"Script finished\"");
						} catch (Exception e) {
							LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
						}			
					}
				}.start();
			return "OK";
		}
		catch (Exception e) {
			LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
			return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), filename);

		}
	}
}
