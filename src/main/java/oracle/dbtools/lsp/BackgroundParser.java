/*
 * Holds one open document's text and keeps its lexer tokens, line map, Earley matrix, parse tree,
 * folding ranges, code lenses and diagnostics current for the language server. updateText stores
 * new text and marks the results stale. The thread started by lateInit checks every 100 ms and
 * calls parse while they are stale. parse works on a snapshot of the text, then runs the compiled
 * Arbori program over the result. Subclasses supply the grammar, top symbol, outline labels and
 * the semantic actions file, and factory picks the subclass from the document URL.
 */
package oracle.dbtools.lsp;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.arbori.Program;
import oracle.dbtools.arbori.ScriptException;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.dictionary.Dictionary;
import oracle.dbtools.lsp.dictionary.Item;
import oracle.dbtools.lsp.dictionary.Registry;
import oracle.dbtools.lsp.dictionary.SymbolContext;
import oracle.dbtools.lsp.features.Diagnostics;
import oracle.dbtools.lsp.features.DocumentSymbol;
import oracle.dbtools.lsp.features.FoldingRange;
import oracle.dbtools.lsp.features.Location;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Yelrae;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.util.Service;
import oracle.jdbc.OracleDatabaseException;

public abstract class BackgroundParser {

	/**
	 * Per-instance sequence number taken from objCnt; it only appears in toString.
	 */
	private int objRef;
	private static int objCnt = 0;
	public Earley earley;
	String topSymbol;

	public BackgroundParser(String input, Earley earley, String topSymbol, String url,
			LanguageServer languageServer) {
		this.text = input;
		this.earley = earley;
		this.topSymbol = topSymbol;
		this.docUrl = url;
		this.languageServer = languageServer;
		this.objRef = objCnt++;
	}

	/**
	 * Whether the parse results reflect the current text of the document.
	 */
	private volatile boolean up2date = true;

	/**
	 * The text of the document.
	 */

	public String text = null;

	/**
	 * The tokens constructed by the lexer.
	 */

	public List<LexerToken> src = null;
	/**
	 * The tokens constructed by the lexer, including comments and white spaces.
	 */

	public List<LexerToken> allSrc = null;

	/**
	 * The Earley matrix constructed by scanner/parser.
	 */
	public Matrix matrix = null;

	/**
	 * The parse forest.
	 */
	public ParseNode root = null;

	/**
	 * Maps line numbers to character offsets. It is built by parse from the parsed snapshot and is
	 * null before the first parse or when the text is null.
	 */
	private int[] lineMap = null;

	/**
	 * The compiled Arbori program
	 */
	public Program program = null;

	public Program getProgram() {
		return program;
	}

	/**
	 * The array of code lens commands, sorted by sortCodeLens.
	 */
	public CodeLens codeLens[] = null;

	/**
	 * Collected from failedCommand and addDiagnostics, and reported by publishDiagnostics only
	 * when there is no syntax error.
	 */
	public List<Diagnostics> diagnostics = new LinkedList<Diagnostics>();
	public String docUrl;

	public void resetDiagnostics() {
		diagnostics = new LinkedList<Diagnostics>();
	}

	/**
	 * Recreates the list if it was nulled so that adding never fails on a null list.
	 */
	public void addDiagnostics(Diagnostics add) {
		if (diagnostics == null)
			resetDiagnostics();
		diagnostics.add(add);
	}

	public LanguageServer languageServer;

	/**
	 * Must run before setCodeLens. waitForArboriFinish treats a non-null array as the signal that
	 * evaluation finished.
	 */
	public void initCodeLens(int len) {
		codeLens = new CodeLens[len];
	}

	public void setCodeLens(int index, CodeLens value) {
		codeLens[index] = value;
	}

	public void sortCodeLens() {
		Arrays.sort(codeLens);
	}

	public LanguageServer getLanguageServer() {
		return languageServer;
	}

	private Registry registry = null;

	public Registry getRegistry() {
		return registry;
	}
	
	public void initRegistry(Registry value) {
		registry = value;
	}

	/**
	 * Requires initRegistry to have run first; otherwise getRegistry returns null.
	 */
	public String getAssociatedConnstr() {
		return getRegistry().getConnString();
	}

	/**
	 * When the computed line start falls on a '\r', one is added so the offset skips it. A start
	 * at or past the end of the text is returned unchanged through the caught index exception.
	 */
	public int lineNo2CharPos0(int line) {
		int ret = Service.lineNo2CharPos0(lineMap, line);

		try {
			if (text.charAt(ret) != '\r')
				return ret;
		}
		catch (IndexOutOfBoundsException e) {
			return ret;
		}
		return ret + 1;
	}

	public int lineNo2CharPos1(int line) {
		return lineNo2CharPos0(line - 1);
	}

	public int charPos2LineNo0(int pos) {
		return Service.charPos2LineNo0(lineMap, pos);
	}

	public int charPos2LineNo1(int pos) {
		return Service.charPos2LineNo1(lineMap, pos);
	}

	Set<FoldingRange> foldingRanges = new HashSet<FoldingRange>();

	public void addFoldingRange(ParseNode p) {
		if (!this.up2date)
			return;
		int lineBegin = charPos2LineNo1(src.get(p.from).begin);
		int lineEnd = charPos2LineNo1(src.get(p.to - 1).end);
		if (lineBegin < lineEnd)
			foldingRanges.add(new FoldingRange(lineBegin - 1, lineEnd - 1));
	}

	public void clearFoldingRanges() {
		foldingRanges = new HashSet<FoldingRange>();
	}

	/**
	 * Synchronized with the identity check in parse, so a change made during a parse leaves
	 * up2date false and forces another parse.
	 */
	public synchronized void updateText(String newText) {
		this.text = newText;
		this.up2date = false;
	}

	/**
	 * The polling loop runs until quit becomes true.
	 */
	boolean quit = false;
	static int cnt = 0;
	int instance;

	/**
	 * Parses once on the calling thread so results exist as soon as construction ends, then starts
	 * the polling thread. Exceptions from that first parse are printed and do not stop the thread
	 * from starting.
	 */
	protected void lateInit() {
		this.up2date = false;
		try {
			parse();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			// Instance counter used only in the thread name.
			instance = cnt++;
			Thread parsingThread = new Thread("Background Parser#" + instance) {
				public void run() {
					quit = false;
					while (!quit) {
						try {
							// 100 ms polling interval; an interrupt only cuts the current sleep
							// short.
							Thread.sleep(100);
						}
						catch (InterruptedException e) {
						}
						if (up2date)
							continue;

						try {
							parse();
						}
						catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			};
			parsingThread.start();
		}
		catch (IllegalThreadStateException e) {
		}
	}

	/**
	 * Lexing and parsing share one flag, so this and isParsing always agree.
	 */
	public boolean isLexing() {
		return !up2date;
	}

	public boolean isParsing() {
		return !up2date;
	}

	// wait for at most 2s
	public boolean waitForLexingFinish() {
		// 20 tries at 100 ms bound the wait to about 2 s; it returns false if the text is still
		// stale.
		for (int i = 0; i < 20; i++) {
			if (!isLexing())
				return true;
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e1) {
			}
		}
		return false;
	}

	// wait for at most 2s
	public boolean waitForParsingFinish() {
		for (int i = 0; i < 20; i++) {
			if (!isParsing())
				return true;
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e1) {
			}

		}
		return false;
	}

	// wait for at most 2s
	public boolean waitForArboriFinish() {
		// codeLens becomes non-null at the end of every parse of non-null text, even when
		// evaluation fails.
		for (int i = 0; i < 20; i++) {
			if (codeLens != null)
				return true;
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e1) {
			}

		}
		return false;
	}

	public void parse() {
		// A null text clears every derived result and counts as up to date, so the polling thread
		// stays idle.
		if (this.text == null) {
			lineMap = null;
			src = null;
			allSrc = null;
			matrix = null;
			root = null;
			codeLens = null;
			this.up2date = true;
			return;
		}

		long t1 = System.currentTimeMillis();
		// Snapshot: everything below uses parsedText, so a concurrent updateText cannot mix two
		// versions within one parse.
		String parsedText = this.text;
		lineMap = Service.lineMap(parsedText);
		// allSrc keeps comments and whitespace; src comes from Program.tokens and is the list the
		// parser and Arbori see.
		allSrc = LexerToken.parse(parsedText, true);
		src = Program.tokens(parsedText); // a {...} JavaScript block is one token

		matrix = new Matrix(this.earley);

		earley.parse(src, matrix);
		root = Yelrae.duplexParse(this.earley, src, matrix);

		// Reference comparison: the results are marked current only if no updateText replaced the
		// text during this parse; otherwise the thread parses again.
		synchronized (this) {
			if (parsedText == this.text)
				this.up2date = true;
		}

		clearFoldingRanges();
		Parsed target = new Parsed(parsedText, src, root);

		// The Arbori program is created and compiled once, on the first parse, and reused
		// afterwards.
		if (program == null) {
			program = new Program(earley, this) {
			};
			try {
				String prg = null;
				String filename = semanticActionsFile();
				Properties pr = System.getProperties();
				String m = (String) pr.get("dbtools.lsp.codeLensDir");
				if (m != null) {
					if (!m.endsWith("/") && !m.endsWith("\\"))
						m += '/';
					filename = m + filename;
				}
				else {
					m = (String) pr.get("dbtools.lsp." + semanticActionsFile());
					if (m != null)
						filename = m;
				}

				try {
					if (m == null)
						prg = Service.readFile(LSP.class, filename);
					else
						prg = Service.readFile(filename);
				}
				catch (IOException e2) {
					// A missing file becomes an AssertionError so it is logged as severe below.
					// The program object then stays assigned but uncompiled.
					throw new AssertionError(filename + " not found");
				}
				program.compile(prg, null, true);
			}
			catch (AssertionError e) {
				LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
			}
			catch (Exception e) {
				e.printStackTrace();
				LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
			}
		}

		try {
			// Evaluated against the same snapshot that was tokenized and parsed.
			program.eval(target, this);
		}
		catch (ScriptException e) {
			e.printStackTrace();
		}

		// Guarantees a non-null array so waitForArboriFinish can return.
		if (codeLens == null)
			codeLens = new CodeLens[0];

		long elapsed = System.currentTimeMillis() - t1;
		// Only parses slower than 400 ms are reported.
		if (400 < elapsed)
			System.out.println("***** Background parser parser timing = " + elapsed);
	}

	public Range nodeRange(ParseNode node) {
		if (node == null) {
			@SuppressWarnings("unused")
			int i = 1;
		}
		// A node with from and to both 0 maps to an empty range at the origin.
		if (node.from == 0 && node.to == 0) {
			Position start = new Position(0, 0);
			return new Range(start, start);
		}

		int pos = -1;
		try {
			// A from index outside src gives position -1 instead of an exception.
			pos = src.get(node.from).begin;
		}
		catch (IndexOutOfBoundsException e) {
			pos = -1;
		}
		// Service returns 1-based lines; Position is 0-based, so the line is decreased by one and
		// the column is measured from the line start.
		int line = Service.charPos2LineNo1(lineMap, pos);
		int lineStart = Service.lineNo2CharPos1(lineMap, line);
		Position start = new Position(line - 1, pos - lineStart);

		Position end = null;
		if (node.to == 0)
			end = start;
		else {
			// to is exclusive, so the end comes from the last covered token.
			pos = src.get(node.to - 1).end;
			line = Service.charPos2LineNo1(lineMap, pos);
			lineStart = Service.lineNo2CharPos1(lineMap, line);
			end = new Position(line - 1, pos - lineStart);
		}
		return new Range(start, end);
	}

	public String tokenAt(int pos) {
		return src.get(pos).content;
	}

	/**
	 * The URL is wrapped in double quotes unless it already starts with one, and the suffix is
	 * then tested inside the quotes. For example, a.sql becomes "a.sql" and gives a
	 * BackgroundSqlParser, while x.prg gives a BackgroundArboriParser.
	 */
	public static BackgroundParser factory(String input, String url, LanguageServer languageServer)
			throws IOException {
		if (url.indexOf("\"") != 0)
			url = '\"' + url + '\"';

		if (url.endsWith(".dict\""))
			return new BackgroundDictParser(input, url, languageServer);
		else
			if (url.endsWith(".arbori\"") || url.endsWith(".prg\""))
				return new BackgroundArboriParser(input, url, languageServer);
			else
				return new BackgroundSqlParser(input, url, languageServer);
	}

	/**
	 * Builds the outline tree recursively. A node with a label becomes a symbol that holds its
	 * children's symbols; a node without one is transparent, and its children's symbols move up.
	 * The range covers only the node's first token.
	 */
	List<DocumentSymbol> filter(ParseNode node) {
		int pos = src.get(node.from).begin;
		int line = Service.charPos2LineNo1(lineMap, pos);
		int lineStart = Service.lineNo2CharPos1(lineMap, line);

		Position start = new Position(line - 1, pos - lineStart);
		Position end = new Position(line - 1, src.get(node.from).end - lineStart);
		Range range = new Range(start, end);

		LinkedList<DocumentSymbol> ret = new LinkedList<>();
		String label = label(node);
		if (label != null) {
			DocumentSymbol ds = new DocumentSymbol(label, range, kind(node));
			for (ParseNode child : node.children()) {
				ds.addChildren(filter(child));
			}
			ret.add(ds);
		}
		else
			for (ParseNode child : node.children()) {
				ret.addAll(filter(child));
			}

		return ret;
	}

	public abstract String label(ParseNode node);

	/**
	 * Default symbol kind; subclasses override it for specific grammar nodes.
	 */
	int kind(ParseNode node) {
		return DocumentSymbol.SymbolKind.Namespace.getValue();
	}

	public abstract String semanticActionsFile();

	public void documentBump(OutputStream send) {
		languageServer.getLSP().documentBump(send, this.docUrl, this);
	}

	/**
	 * The error starts at the command's first token. It is shifted by the database error position
	 * when the cause is an OracleDatabaseException, and by the Arbori offset for ScriptException
	 * unless the command starts with "include". Script line numbers are 1-based and are added as
	 * offsets to the command's line, with the column then taken from the first token on that line.
	 */
	public void failedCommand(ParseNode command, Throwable exception) {
		int from = command.from;
		// Waits up to 2 s so src is likely to match the current text before it is indexed.
		waitForLexingFinish();
		LexerToken current = src.get(from);
		int commandOffset = current.begin;
		int errorOffset = commandOffset;

		if (exception.getCause() instanceof OracleDatabaseException) {
			OracleDatabaseException exc = (OracleDatabaseException) exception.getCause();
			errorOffset += exc.getErrorPosition();
		}
		if (exception instanceof ScriptException
				&& !current.content.equalsIgnoreCase("include")) {
			ScriptException exc = (ScriptException) exception;
			errorOffset += exc.offset;
		}

		int line = charPos2LineNo0(errorOffset);
		int offset = -1;

		if (exception instanceof javax.script.ScriptException
				&& !current.content.equalsIgnoreCase("include")) {
			javax.script.ScriptException exc = (javax.script.ScriptException) exception;
			line += exc.getLineNumber() - 1;
			try {
				LexerToken t = LexerToken.getTokenAtCharOffset(src, lineNo2CharPos0(line));
				offset = t.begin - lineNo2CharPos0(line);
			}
			catch (Exception e) {
				e.printStackTrace();
				LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		if (exception instanceof ScriptException
				&& !current.content.equalsIgnoreCase("include")) {
			ScriptException exc = (ScriptException) exception;
			// Assumes the cause is a javax.script.ScriptException that supplies the line number.
			int localLine = ((javax.script.ScriptException) exc.getCause()).getLineNumber();
			line += localLine - 1;
			try {
				LexerToken t = LexerToken.getTokenAtCharOffset(src, lineNo2CharPos0(line));
				offset = t.begin - lineNo2CharPos0(line);
			}
			catch (Exception e) {
				e.printStackTrace();
				LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
			}
		}

		// Fallback column is the raw offset minus the line start, clamped to 0.
		if (offset < 0)
			offset = errorOffset - lineNo2CharPos0(line);
		if (offset < 0)
			offset = 0;

		Position start = new Position(line, offset);
		// Diagnostics span a fixed three characters.
		Position end = new Position(line, offset + 3);
		Range range = new Range(start, end);

		diagnostics.add(new Diagnostics(range, exception.getMessage()));
	}

	/**
	 * A syntax error takes precedence and is published alone. Otherwise all collected diagnostics
	 * are sent, and an empty array clears earlier ones in the client.
	 */
	public PublishDiagnosticsParams publishDiagnostics() {
		String topSymbols[] = { topSymbol };
		SyntaxError err = SyntaxError.checkSyntax(this.text, topSymbols, src, this.earley, this.matrix);
		if (err != null) {
			Position start = new Position(err.line, err.offset);
			Position end = new Position(err.line, err.offset + 3);
			return new PublishDiagnosticsParams(docUrl,
					new Diagnostics(new Range(start, end), err.getDetailedMessage()));
		}

		if (0 < diagnostics.size())
			return new PublishDiagnosticsParams(docUrl, diagnostics.toArray(new Diagnostics[0]));
		else
			return new PublishDiagnosticsParams(docUrl, new Diagnostics[0]);
	}

	public abstract Set<String> getOpenConnections();

	/**
	 * Reads tokens 1, 3 and 5 of the connection string as user, password and target, removing
	 * surrounding quotes from the target. Any failure, including too few tokens, gives false.
	 * isValid waits at most 1 second.
	 */
	public boolean isAlive(String connStr) {
		List<LexerToken> src = LexerToken.parse(connStr);
		try {
			String user = src.get(1).content;
			String pwd = src.get(3).content;
			String conn = src.get(5).content.trim();
			if (conn.startsWith("\""))
				conn = conn.substring(1, conn.length() - 1);
			Object oconnection = languageServer.getConnection(Dictionary.connAlias(conn, user, pwd));

			if (oconnection == null)
				return false;
			Connection connection = (Connection) oconnection;
			return connection.isValid(1);
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Find the declaration of a symbol. A symbol without a local declaration is
	 * looked up in the registry and its source is displayed.
	 * 
	 * @return a ResponseError if not found and the Location of the declaration
	 *         otherwise
	 */
	public Object locate(OutputStream send, SymbolContext symbol) {
		// A declaration index of -1 means there is no local declaration, so the symbol is looked
		// up in the registry. The registry is assumed to be a Dictionary. The error codes are the
		// JSON-RPC "method not found" and "internal error" codes.
		if (symbol.declaration == -1) {
			try {
				Registry catalog = getRegistry();
				Item object = catalog.getObject(symbol);
				if (object == null)
					return new ResponseError(-32601, Util.sugarcoatText("Object " + symbol.name + " not found"), "");

				// --- Display the source
				return locate(send, object, (Dictionary) catalog, true);
			}
			catch (SQLWarning e) {
				return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), e);
			}
			catch (SQLException e) {
				LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
				return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), e);
			}
		}
		// A local declaration is reported as the declaring token's range in the server's last URL.
		int offset = src.get(symbol.declaration).begin;
		int line = charPos2LineNo1(offset);
		int character = offset - lineNo2CharPos1(line);
		Range range = new Range(new Position(line - 1, character),
				new Position(line - 1, character + src.get(symbol.declaration).content.length()));
		return new Location(Util.cleanText(languageServer.getLastUrl()), range);
	}

	/**
	 * Fetches the object's DDL and returns null when it is empty. The DDL is prefixed with a
	 * connect line and a blank line, and ';' is appended unless it already ends in ';' or '/' with
	 * any of the listed line endings. It is then published as a virtual file under dictionaryUri,
	 * in a folder per type, with an "Other Users/<owner>" level for objects outside the current
	 * schema.
	 */
	public Object locate(OutputStream send, Item object, Dictionary catalog, boolean initParser) {
		try {
			String definition = catalog.queryObjectDefinition(object).trim();
			if (definition.length() == 0)
				return null;
			String content = "connect " + catalog.dirName2conn(catalog.getConnString()) + "\n" + "\n"
					+ definition;

			if (!content.endsWith(";") && !content.endsWith(";\n") && !content.endsWith(";\n\r")
					&& !content.endsWith(";\r\n") && !content.endsWith("/") && !content.endsWith("/\n")
					&& !content.endsWith("/\n\r") && !content.endsWith("/\r\n"))
				content += ";";

			String typeFolder = (object.secondClassCitizen() ? "Other Datatypes/" : "") + object.pluralType();
			String otherUsers = "";
			if (object.owner != null && !object.owner.equals(catalog.getSchema()))
				otherUsers = "/Other Users/" + object.owner;

			String url = languageServer.dictionaryUri + '/' + catalog.dirName() + otherUsers + '/' + typeFolder
					+ '/' + object.name + ".sql";
			String uri = '\"' + url + '\"';

			// The parser is registered under the quoted URI and tied to the catalog's connection
			// before the file is created, so the file is analysed under that connection.
			if (initParser) {
				BackgroundParser parser = factory(content, uri, languageServer);
				languageServer.parsers.put(uri, parser);
				languageServer.associateConnection(parser, catalog.getConnString());
			}

			languageServer.getLSP().createFile(send, url, content);

			Range zero = new Range(new Position(0, 0), new Position(0, 0));
			return new Location(url, zero);
		}
		catch (Exception e) {
			LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
			return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), object.toString());
		}
	}

	public void recordSymbol(ParseNode symbol, ParseNode type) {
		getRegistry().recordSymbol(symbol, type, this);
	}

	public void recordSymbol(ParseNode symbol, String[] types) {
		getRegistry().recordSymbol(symbol, types, this);
	}

	public void recordSymbol(ParseNode symbol, String type, int decl) {
		getRegistry().recordSymbol(symbol, type, decl, this);
	}

	/**
	 * Shared renderer, CSV by default. getRenderer overwrites its stream on each call.
	 */
	GridRenderer renderer = new CsvRenderer(this, null);

	public GridRenderer getRenderer(OutputStream send) {
		renderer.send = send;
		return renderer;
	}

	public void setRenderer(GridRenderer newValue) {
		renderer = newValue;
	}

	@Override
	public String toString() {
		return this.getClass().getName() + '@' + this.objRef;
	}

	/**
	 * Does nothing here; subclasses may override it to adopt a connection.
	 */
	public void associateUnambiguousConnection() { }
	
}
