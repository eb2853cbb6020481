/*
 * Base for code lenses tied to a parse node. Each lens carries a Command that the client runs
 * through arbori.oneLinerCommand with three backtick-quoted values: the creating class name, the
 * node interval and an optional argument. find locates a lens by those same three values,
 * comparing class names after normalizedClassName. processScriptException turns a script exception
 * into a diagnostic at the script line it names, or at the node's first token, and relies on
 * jsLine1 to choose the pattern it parses.
 */
package oracle.dbtools.lsp.commands;

import java.io.OutputStream;
import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.features.Command;
import oracle.dbtools.lsp.features.Diagnostics;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;

public abstract class CodeLens implements Jsonable, Comparable<CodeLens> {

	protected BackgroundParser parser;
	public ParseNode node;
	protected Command command = null;
	protected String argument = "empty";
	
	public Range getRange() {return parser.nodeRange(node);}
	public String getTitle(){return command.title;}
	
	public CodeLens(ParseNode node, String title, BackgroundParser parser) {
		super();
		this.node = node;
		// Stack element 0 is getStackTrace itself and element 1 is this constructor, so element 2
		// is its caller, normally the subclass constructor calling super, and cmd names the
		// concrete lens class.
		String cmd = Thread.currentThread().getStackTrace()[2].getClassName();
		command = new Command(title, "arbori.oneLinerCommand", "`"+cmd+"` `"+node.interval()+"`", parser.docUrl);
		this.parser=parser;
	}

	public CodeLens(ParseNode node, String title,String argument, BackgroundParser parser) {
		super();
		this.node = node;
		String cmd = Thread.currentThread().getStackTrace()[2].getClassName();
		command = new Command(title, "arbori.oneLinerCommand", "`"+cmd+"` `"+node.interval()+"` `"+argument+"`", parser.docUrl);
		this.parser=parser;
		this.argument = argument;
	}

	/**
	 * Content is the lens range and its command.
	 */
	@Override
	public String toJson() {
		return "{ \"range\": " + getRange().toJson() + ", \"command\": " + command.toJson() + " }";
		}

	
	// for debugging, log output, console output ...
	@Override
	public String toString(){
		return "node=" + node.toString() +
				", command.title=" + command.title +
				", command.command=" + command.command +
				", command.class=" + command.getClass() +
				",parser=" + parser;
	}
	
	// prints output,  easier to spot diffs
	public static void print(CodeLens[] arr) {
		if (arr==null) {
			return;
		}
		for (int i=0;i<arr.length;i++) {
			System.out.println(arr[i].toString());
		}		
	}
	
	// when code lens  requires server side action (e.g. call repl in background thread)
	public abstract Object executeCommand(OutputStream send);
	
	
	/**
	 * Returns the index-th lens among those whose node.to is at least 1; with node.to values 0, 3,
	 * 5 and index 1, the lens with 5 is returned. No match throws AssertionError.
	 */
	public static CodeLens rangedCommandAt(CodeLens[] codeLens, int index) {
		int trueIndex=0;
		for (int i=0;i<codeLens.length;i++) {
			if (codeLens[i].node.to>=1) {
				if (trueIndex==index) {
					return codeLens[i];
				}
				trueIndex++;
			}
		}
		throw new AssertionError("Index out of bounds: " + (codeLens.length - 1) + "<" + index);
	}

	
	/**
	 * Checks class, interval and argument in that order; the first lens that matches all three is
	 * returned, and if none matches an AssertionError is thrown.
	 */
	public static CodeLens find(CodeLens[] codeLens, String classname, String interval, String argument) {
		String name = normalizedClassName(classname);
		for(int i=0;i<codeLens.length;i++) {
			if(name.equals(normalizedClassName(codeLens[i].getClass().getName()))) {
				if(interval.equals(codeLens[i].node.interval())) {
					if(argument.equals(codeLens[i].argument)) {
						return codeLens[i];
					}
				}
			}
		}
		throw new AssertionError("Index out of bounds: " + (codeLens.length - 1));
	}

	/**
	 * Orders by node, then by the command's JSON text, then by argument, so two lenses compare
	 * equal only when all three match.
	 */
	@Override
	public int compareTo(CodeLens o) {
		int posDiff = node.compareTo( o.node );
		if ( posDiff != 0 ) {
			return posDiff;
		}

		{
			int cmdDiff = command.toJson().compareTo( o.command.toJson() );
			if ( cmdDiff != 0 ) {
				return cmdDiff;
			}
		}

		{
			int argDiff = argument.compareTo( o.argument );
			if( argDiff != 0 ) {
				return argDiff;
			}
		}


		return 0;
	}

	/**
	 * E.g. x_oracle_dbtools_lsp_Foo becomes x.oracle.dbtools.lsp.Foo and then
	 * oracle.dbtools.lsp.Foo; a name that starts with oracle.dbtools or lacks it keeps everything
	 * after the underscore swap.
	 */
	public static String normalizedClassName(String name) {
		String ret = name;
		
		// treat '_' as a package separator
		ret=ret.replace('_', '.');
		
		//cut preamble
		int pos = ret.indexOf("oracle.dbtools");
		if(0<pos) ret=ret.substring(pos);
		return ret;
	}
	
	/**
	 * Generate spurious diagnostics (warnings/errors) for code lens otherwise we wouldn't now what's wrong with JS.
	 * Create spurious diagnostics and attach it now to this plugin. 
	 */
	public Throwable processScriptException(Throwable e) {
		e.printStackTrace();
		final String jsLine = jsLine1(e);
		try {
			int pos = jsLine.indexOf(pattern);
			pos += pattern.length();
			int pos2 = jsLine.indexOf(")", pos);
			if (pos2 < 0) {
				pos2 = jsLine.indexOf(" ", pos);
			}
			if (pos2 < 0) {
				pos2 = jsLine.length();
			}
			int line = Integer.parseInt(jsLine.substring(pos, pos2).trim()) - 1; // test.js:line
			{
				int offset = 0;
				try {
					final LexerToken t = LexerToken.getTokenAtCharOffset(parser.src,
							parser.lineNo2CharPos0(line));
					offset = t.begin - parser.lineNo2CharPos0(line);
					if (offset < 0) {
						offset = 0;
					}				
					// if the token lies outside the node, point at the node's first token
					int to = node.to;
					// A node with to 0 covers no token, so the diagnostic goes to the start of the
					// source. A token that ends before the node's first token or starts after its
					// last one moves the diagnostic to the node's first token.
					if(to==0) { //no token
						line=0;
						offset=0;
					}else if (
							parser.src.get(to - 1).end <= t.begin ||
							t.end <= parser.src.get(node.from).begin)
					{
						int from = node.from;
						final LexerToken current = parser.src.get(from);
						final int commandOffset = current.begin;
						line = parser.charPos2LineNo0(commandOffset);
						offset = commandOffset - parser.lineNo2CharPos0(line);						
					}					
				} catch (final Exception e1) {
					e1.printStackTrace();
					LSP.LOG.log(Level.SEVERE, e1.getMessage(), e1);
					int from = node.from;
					final LexerToken current = parser.src.get(from);
					final int commandOffset = current.begin;
					line = parser.charPos2LineNo0(commandOffset);
					offset = commandOffset - parser.lineNo2CharPos0(line);
				}
				final Position start = new Position(line, offset);
				// The range is three characters wide from the chosen offset.
				final Position end = new Position(line, offset + 3);
				final Range range = new Range(start, end);

				// spuriousDiagnostics
				{
					Diagnostics diag = new Diagnostics(range, e.getMessage());
					if (!parser.diagnostics.contains(diag)) {
						parser.diagnostics.add(diag);
					}
				}

			}
			return e;
		} catch (Throwable e1) {
			e1.printStackTrace();
			return e;
		}
	}
	
	private final String pattern1 = "<eval>:";
	private final String pattern2 = "<eval> at line number ";
	/**
	 * Shared with processScriptException: jsLine1 sets it to the marker it matched and
	 * processScriptException then reads the number after it, so jsLine1 must run first.
	 */
	private String pattern = pattern1;
	/**
	 * Returns Javascript 'eval' line that caused exception
	 */
	private String jsLine1(Throwable cause) {
		if (cause == null) {
			return "N/A";
		}
		StackTraceElement elems[] = cause.getStackTrace();
		String ret = cause.getMessage();
		if (0< ret.indexOf(pattern1)) {
			pattern = pattern1;
		}else if (0< ret.indexOf(pattern2)) {
			pattern = pattern2;
		}else {
			ret = "N/A";
		}
		for (StackTraceElement elem : elems) {
			String line = elem.toString();
			if (0 < line.indexOf(pattern1)) {
				pattern = pattern1;
			}else if (0 < line.indexOf(pattern2)) {
				pattern = pattern2;
			}else {
				continue;
			}
			ret = line;
		}
		return ret;
	}
}
