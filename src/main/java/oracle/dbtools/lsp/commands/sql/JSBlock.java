/*
 * Code lens that evaluates the text inside a node's outer braces in the program's script engine.
 * Before evaluating, it puts the parser and output stream into the globals as "parser" and
 * "outputStream" for the script to use. It returns an error if the text is not wrapped in braces,
 * null when there is no engine or no globals, and "OK" on success. The document is bumped after
 * every attempt to evaluate.
 */
package oracle.dbtools.lsp.commands.sql;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.scripting.GlobalMap;

public class JSBlock extends CodeLens {
    static final String normalTitle = "Run JS Block:";

	public JSBlock(ParseNode node, BackgroundParser parser) {
		super(node, normalTitle, parser);
	}

	List<LexerToken> full;
	String sql;
	
	@Override
	public Object executeCommand(OutputStream send) {

		// Token offsets are read from a copy taken after lexing finishes, not from the live token
		// list.
		parser.waitForLexingFinish();
		
		full = new ArrayList<LexerToken>();
		full.addAll(parser.src);
		
		String s = parser.text.substring(full.get(node.from).begin,full.get(node.to-1).end);
		s = s.trim();
		// The check runs after trimming, and only the outer braces are removed: "{ x }" evaluates
		// " x ".
		if (!(s.startsWith("{")&&s.endsWith("}"))) {
			return new ResponseError(-32603, Util.sugarcoatText("JS Block doesn't start with {"), "");
		} 
		s = s.substring(1, s.length()-1);
		
		try {
            if (parser.program.getEngine() == null) return null;
            GlobalMap _globals = parser.program.getGlobals();
            if (_globals == null) return null;
    		// These two globals are replaced on every run.
    		_globals.put("parser", parser);
    		_globals.put("outputStream", send);
    		parser.program.getEngine().eval(s, _globals );
				return "OK";
		}
		catch (Throwable e) {
			parser.failedCommand(node, e);
 			if (!(e instanceof Exception)) e.printStackTrace();
			return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), "");

		}
		finally {
			parser.documentBump(send);
		}
	}
}
