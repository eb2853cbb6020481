/*
 * Code lens for a whole document, built on a fixed placeholder node instead of a parsed one.
 * Running it resets diagnostics and starts a thread that runs all of the parser's code lenses
 * through iterateCodeLenses. The thread then bumps documents and asks the client to create a
 * ".log" file named after the document URL, holding the result. `cmdCount` only counts calls to
 * addCommand, and isEmpty reports whether it is still zero. iterateCodeLenses is static so RunFile
 * can run another file's lenses with it.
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

public class RunScript extends CodeLens {
	private int cmdCount=0;
	public RunScript(String notUsed, BackgroundParser parser) {
		super(new ParseNode(0,0,-1,null), "Run SQL Script", "", parser);
	}
	@Override
	public Object executeCommand(OutputStream send) {
		parser.resetDiagnostics();
		new Thread() {
			public void run() {
				Object log = iterateCodeLenses(parser, send);
				String fileExt = ".log";
		        // The first and last characters of docUrl are removed, so a quoted "\"x.sql\""
		        // gives "x.sql.log".
		        String uri = parser.docUrl.substring(1,parser.docUrl.length()-1)+fileExt;
				parser.languageServer.documentsBump(send);
				parser.languageServer.getLSP().createFile(send, uri, log.toString());
			}
		}.start();
		return "OK";
		
	}
	public void addCommand() {
		cmdCount++;
	}
	public boolean isEmpty() {
		return cmdCount == 0;
	}
	public int cmdCount() {
		return cmdCount;
	}
	
	/**
	 * Returns either a log of "text  result" entries or the first ResponseError.
	 */
	public static Object iterateCodeLenses(BackgroundParser parser, OutputStream send) {
		
		parser.waitForLexingFinish();
				
		List<LexerToken> src = new ArrayList<LexerToken>();
		src.addAll(parser.src);
		
		StringBuilder log = new StringBuilder();
		int lastPos = -1;
		boolean isFirstQuery = true;
		for (CodeLens candidate : parser.codeLens) 
		    {
		        String cmd = "";
		        // Lenses whose node ends at token 0 or earlier are skipped.
		        if (candidate.node.to > 0) {
		            if (0<=candidate.node.from) cmd = parser.text.substring(src.get(candidate.node.from).begin,src.get(candidate.node.to-1).end);
		            // Log labels are cut to 30 characters, and "..." is added when they are
		            // longer.
		            if ( 30 < cmd.length() ) {
		                cmd = cmd.substring(0,30)+"...";
		            }
		            // A lens that starts within the last lens that ran is skipped: after a run
		            // over tokens 5..9, `lastPos` is 9, so a lens from 7 is skipped and one from
		            // 10 runs.
		            if (lastPos < candidate.node.from) {
						Object result;
						if (candidate instanceof Query) {
							Query query = (Query)candidate;
							// Only the first Query gets Script0 and every later one gets Script1;
							// ExecuteSql lenses always run in Script1, which is synchronous.
							result = query.executeCommand(send, isFirstQuery?Query.Mode.Script0:Query.Mode.Script1);
							isFirstQuery = false;
						} else if (candidate instanceof ExecuteSql) {
							result = ((ExecuteSql)candidate).executeCommand(send, Query.Mode.Script1);
						} else result = candidate.executeCommand(send);
						// The first ResponseError stops the loop, and the log built so far is
						// discarded.
						if (result instanceof ResponseError) return result;
                    		log.append(cmd+"  "+result.toString()+"\n\n");
		                lastPos = candidate.node.to-1;
		            }
		        }
		    }
		    
		return log.toString();
	}

}
