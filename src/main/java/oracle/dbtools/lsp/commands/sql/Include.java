/*
 * Code lens that reads the file named by the second token of its command and evaluates that file's
 * text in the program's script engine, using the program's globals. It returns null when there is
 * no engine or no globals, "OK" on success, and an error carrying the file name on any Throwable.
 * The document is bumped in every case.
 */
package oracle.dbtools.lsp.commands.sql;

import java.io.OutputStream;
import java.util.List;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.scripting.GlobalMap;
import oracle.dbtools.util.Service;

public class Include extends CodeLens {

	public Include(ParseNode node, BackgroundParser parser) {
		super(node, "Include JS Script", parser);
	}

	@Override
	public Object executeCommand(OutputStream send) {
	    String cmd = parser.text.substring(parser.src.get(node.from).begin,parser.src.get(node.to-1).end);
		List<LexerToken> src = LexerToken.parse(cmd);
		// Index 1 is the token after the command word; for "X a.js" the file name is "a.js".
		String filename = src.get(1).content;
		parser.resetDiagnostics();
		try {
			String text = Service.readFile(filename);
            if (parser.program.getEngine() == null) return null;
            GlobalMap _globals = parser.program.getGlobals();
            if (_globals == null) return null;
            parser.program.getEngine().eval(text, _globals );
				return "OK";
		}
		catch (Throwable e) {
			parser.failedCommand(node, e);
 			// Errors that are not Exceptions are printed as well as reported on the node.
 			if (!(e instanceof Exception)) e.printStackTrace();
			return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), filename);

		}
		finally {
			parser.documentBump(send);
		}
	}
}
