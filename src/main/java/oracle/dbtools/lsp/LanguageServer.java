/*
 * Implements the request and notification handlers of an SQL language server, keeping one
 * BackgroundParser per open document in parsers and one SqlCompleter per document in completers.
 * Both maps are keyed by the URL-decoded document URI, which still carries the surrounding JSON
 * double quotes. Most handlers decode the URI, record it in lastUrl, look up the document's
 * parser, and wait for its parse to finish before reading its tokens, parse tree, registry or code
 * lenses. Database connections live in each parser's Registry, and connection lookups scan every
 * open document's registry. A trace section appends each executed statement to a history.sql file
 * next to the last-used document, trimming it to the configured length.
 */
package oracle.dbtools.lsp;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.app.CompletionList;
import oracle.dbtools.app.Format;
import oracle.dbtools.app.SqlCompleter;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.dictionary.Dictionary;
import oracle.dbtools.lsp.dictionary.Registry;
import oracle.dbtools.lsp.dictionary.SymbolContext;
import oracle.dbtools.lsp.features.CodeAction;
import oracle.dbtools.lsp.features.Color;
import oracle.dbtools.lsp.features.ColorInformation;
import oracle.dbtools.lsp.features.ColorPresentation;
import oracle.dbtools.lsp.features.DocumentSymbol;
import oracle.dbtools.lsp.features.FoldingRange;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.lsp.features.SemanticTokens;
import oracle.dbtools.lsp.features.SymbolInformation;
import oracle.dbtools.lsp.features.WorkspaceEdit;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.NamedValue;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.scripting.Script;
import oracle.dbtools.scripting.ScriptingUtils;
import oracle.dbtools.util.Service;

public class LanguageServer {

	private LSP lsp;
	
	public LSP getLSP() {
		return lsp;
	}

	// API
	
	public HashMap<String,BackgroundParser> parsers = new HashMap<String,BackgroundParser>();
	/**
	 * Rebuilt in completion whenever the document's associated connection object changes, and
	 * dropped in didCloseTextDocument.
	 */
	public HashMap<String,SqlCompleter> completers = new HashMap<String,SqlCompleter>();

	/**
	 * Decoded, still-quoted URI of the document named by the most recent request; the overloads
	 * that take no URL act on this document.
	 */
	String lastUrl = null;
	public String rootUri;

	public String getLastUrl() { return lastUrl; }
	
	/**
	 * Chains lastUrl to its parser's connection string to the live connection, so a null at any
	 * step (no document yet, no parser, no connection string) gives null.
	 */
	public Object getLastConnection() {
		String url = getLastUrl();
		if( url == null ) return null;
		String connstr = getAssociatedConnstr(url);
		if( connstr == null ) return null;
		return getConnection(connstr);
	}
	
	public String getAssociatedConnstr(String url) {
		BackgroundParser parser = parsers.get(url);
		if( parser == null ) return null;
		Registry registry = parser.getRegistry();
		return registry.getConnString();
	}	
	
	public Registry getAssociatedRegistry(String url) {
		BackgroundParser parser = parsers.get(url);
		if( parser == null ) return null;
		return parser.getRegistry();
	}	
	
	/**
	 * Returns the connection of the first registry whose connection string Registry.isEqual judges
	 * equal to the argument, so one open connection serves every document naming the same target;
	 * null when none matches.
	 */
	public Object getConnection(String connectionString) {
		if( connectionString == null ) return null;
		for( BackgroundParser parser : parsers.values()) {
			Registry registry = parser.getRegistry();
			String candidate = registry.getConnString();
			if( candidate == null || ! registry.isEqual(connectionString, candidate)) {
				continue;
			}
			return registry.getConnection();
		}
		return null;
	}

	/**
	 * Returns the single registry whose connection is open, or null when none is open or when two
	 * registries hold different connection objects. Registries sharing one connection object by
	 * identity do not count as ambiguous, and the last of them is returned.
	 */
	public Registry getUnambiguousConnectedRegistry() {
		Registry ret = null;
		for( BackgroundParser parser : parsers.values()) {
			Registry registry = parser.getRegistry();
			Object candidate = registry.getConnection();
			if( candidate == null ) continue;
			if( ret != null && ret.getConnection() != candidate ) return null;
			ret = registry;
		}
		return ret;
	}
	
	public void dissociateConnection() {
		BackgroundParser parser = parsers.get(getLastUrl());
		Registry registry = parser.getRegistry();
		registry.dissociateConnection();
	}
	
	public void associateConnection(String connstr) {
		associateConnection(getLastUrl(), connstr);
	}
	public void associateConnection(String url, String connstr) {
		BackgroundParser parser = parsers.get(url);
		associateConnection(parser, connstr);
	}
	/**
	 * Reuses an open connection from another document instead of opening a new one. It scans the
	 * other parsers for a registry with exactly the same connection string (String.equals, unlike
	 * the isEqual test in getConnection) and a non-null connection, then stores that connection
	 * object in this parser's registry. When no such document exists, nothing changes.
	 */
	public void associateConnection(BackgroundParser parser, String connstr) {
		Registry old = parser.getRegistry();
		for( BackgroundParser other : parsers.values()) {
			if( parser == other ) continue;
			Registry registry = other.getRegistry();
			String candidate = registry.getConnString();
			if( candidate == null || ! connstr.equals(candidate)) {
				continue;
			}
			Object ret = registry.getConnection();
			if(ret == null) continue;
			old.setConnection(connstr, ret);
			return;
		}
	}
	
	/**
	 * Closes the connection of every registry whose connection string equals the argument, not
	 * just the first, because several documents can share one connection.
	 */
	public void closeConnection(String connstr) {
		for( BackgroundParser parser : parsers.values()) {
			Registry registry = parser.getRegistry();
			registry.getConnection();
			String candidate = registry.getConnString();
			if( candidate == null || ! connstr.equals(candidate)) {
				continue;
			}			
			registry.closeConnection();
		}
	}
	
	
	/**
	 * Map keys carry the JSON quotes, so an unquoted URL is wrapped first. A miss is retried with
	 * backslashes turned into forward slashes, so C:\w\a.sql also finds the key for "C:/w/a.sql".
	 */
	public BackgroundParser getParser(String url) throws IOException {
		if( url.charAt(0) != '"' ) {
			url = '"' + url +'"';
		}
		BackgroundParser ret = parsers.get(url);
		if( ret == null ) {
			return parsers.get(url.replace("\\", "/"));
		}
		return ret;
	}
		
	// Core

	public LanguageServer(LSP lsp) {
		this.lsp = lsp;
	}
	
	/**
	 * Finds the workspace folder whose name equals Dictionary.dictFolder, ignoring case, and
	 * returns the decoded, unquoted URI of its parent. When the folder URI ends with that name,
	 * the name and the separator before it are cut off, so a folder URI ending in /<dictFolder>
	 * yields the part before the slash. Returns null when the list is null or has no such folder.
	 */
	private String extractDictUri(NamedValue workspaceFolders) {
		String ret = null;
		if( workspaceFolders != null ) for ( NamedValue el : workspaceFolders.composite ) {
		    NamedValue name = el.child("\"name\"");
			if( name != null && name.atomic.equalsIgnoreCase('"'+Dictionary.dictFolder+'"'))
			{
				NamedValue uri = el.child("\"uri\"");
				String uriStr = java.net.URLDecoder.decode(uri.atomic);
				ret = uriStr.substring(1,uriStr.length()-1);
				String suffix = ret.substring(ret.length()-Dictionary.dictFolder.length());
				if( suffix.equalsIgnoreCase(Dictionary.dictFolder))
				{
					ret = ret.substring(0,ret.length()-Dictionary.dictFolder.length()-1);
				}
				break;
			}
		} 
		return ret;
	}
	
	/**
	 * Answers the initialize request. It records the root URI with its quotes stripped and picks
	 * the dictionary location, falling back to the root when no dictionary folder is named. It
	 * then returns the capabilities JSON. textDocumentSync 1 is full-text sync in the LSP, which
	 * is why didChangeTextDocument reads the whole text from the first content change.
	 */
	public String initialize(NamedValue param) {
		
		NamedValue rootUri = param.child("\"rootUri\"");
		// A JSON null rootUri is replaced by "inmemory:/", so the quote-stripping substring below
		// always has a quoted string to work on.
		if( ("null").equals(rootUri.atomic)) {
			rootUri.atomic = "\"inmemory:/\"";
		}
		this.rootUri = rootUri.atomic.substring(1,rootUri.atomic.length()-1);
		
		// Any failure while reading the workspace folders, such as a matching entry without a uri,
		// is swallowed so initialization still succeeds with the root URI as the dictionary
		// location.
		try {
			dictionaryUri  = extractDictUri(param.child("\"workspaceFolders\""));
		} catch ( Throwable e) {
		}
		if( dictionaryUri == null ) dictionaryUri = this.rootUri;
		
		// Builds the semantic-token legend as a comma-separated list of quoted names; a token's
		// type index in SemanticTokens refers to its position in this list.
		StringBuilder tokenTypes = new StringBuilder();
		for( int i = 0; i < SemanticTokens.semanticTokenTypes.length; i++ ) {
			if( 0 < i ) tokenTypes.append(',');
			tokenTypes.append('"');
			tokenTypes.append(SemanticTokens.semanticTokenTypes[i]);
			tokenTypes.append('"');
		}
		
		StringBuilder tokenModifiers = new StringBuilder();
		for( int i = 0; i < SemanticTokens.semanticTokenModifiers.length; i++ ) {
			if( 0 < i ) tokenModifiers.append(',');
			tokenModifiers.append('"');
			tokenModifiers.append(SemanticTokens.semanticTokenModifiers[i]);
			tokenModifiers.append('"');
		}
		
		return "{\"capabilities\": { "
		+ "\"completionProvider\": {\"triggerCharacters\":[\".\"],\"hoverProvider\":true} "
+ ", \"codeLensProvider\": {\"resolveProvider\":true} "
+ " ,\"dynamicRegistration\": true " 
+ " ,\"hoverProvider\" : true " 
+ " ,\"definitionProvider\" : true " 
+ " ,\"documentFormattingProvider\": true " 
+ " ,\"foldingRangeProvider\": true " 
+ " ,\"hasDiagnosticRelatedInformationCapability\": true ,"
+ " \"hasConfigurationCapability\": true " 
+ " ,\"colorProvider\": true "
+ " ,\"documentSymbolProvider\": true " 
+ " , \"renameProvider\": true "
+ " , \"codeActionProvider\": true " 
+ " ,  \"textDocumentSync\": 1  "
+ " ,  \"executeCommandProvider\": {\"commands\":[\"workspace/executeCommand\",\"run-command\"]}  " 
+ " ,\"semanticTokensProvider\": {\"full\": true,"
           + "\"legend\": {\"tokenTypes\":[ "+tokenTypes.toString()+" ],\"tokenModifiers\":["+tokenModifiers.toString()+"]} }"
+ " ,\"workspace\": {\"workspaceFolders\": {\"changeNotifications\": true}}"
 + " } }";
	}

	/**
	 * init.js is handed to createFile and then executed before the remaining menu files are copied
	 * into the workspace root.
	 */
	private void initWorkspace(OutputStream send) { 
		copyIntoWorkspace("menu/init.js",send);
		runInitJS();
		copyIntoWorkspace("menu/autotrace.sql",send);
		copyIntoWorkspace("menu/connections.sql",send);
		copyIntoWorkspace("menu/SqlPatroller.arbori",send);
	}

	/**
	 * Reads a bundled resource from the workspace/ folder beside this class and asks the client to
	 * create it under rootUri at the same relative path; a read failure only prints a stack trace.
	 */
	private void copyIntoWorkspace(String filename, OutputStream send) {
		try {
			String content = Service.readFile(this.getClass(), "workspace/"+filename);
			this.getLSP().createFile(send, rootUri + '/'+ filename, content, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the script source: if the system property dbtools.lsp.init ends in a slash or
	 * backslash it is a directory prefix, so "/cfg/" gives "/cfg/menu/init.js"; any other value is
	 * the full file path. Without the property, rootUri/menu/init.js is used. A missing file only
	 * logs and returns. The script runs as JavaScript with the bindings lsp and server, and its
	 * failures are logged rather than propagated.
	 */
	protected void runInitJS() {
		try {
			String content = null;
			String filename = "menu/init.js";
			Properties props = System.getProperties();
			String initOverride = (String) props.get("dbtools.lsp.init");
			if (initOverride != null) {
				if (!initOverride.endsWith("/") && !initOverride.endsWith("\\"))
					filename = initOverride;
				else
					filename = initOverride + filename;
			} else {
				filename = rootUri + '/' + filename;
			}
			try {
				content = Service.readFile(filename);
			} catch (IOException e) {
				this.getLSP();
				LSP.LOG.severe(filename + " not found");
				// This is not an error: project contains no init.js (and system property overriding this one is not set)
			}
			if (content == null) {
				return;
			}
	 
			Script s = new Script();
			s.setExtension("js");
			s.setScript(content);
	 
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("lsp", this.getLSP());
			map.put("server", this);
			ScriptingUtils.runScript(s,map);
		} catch (java.lang.AssertionError e) {
			this.getLSP();
			LSP.LOG.log(Level.SEVERE, e.getMessage(),e);
		} catch (Exception e) {
			e.printStackTrace();
			this.getLSP();
			LSP.LOG.log(Level.SEVERE, e.getMessage(),e);
		}
	}

	/**
	 * Workspace setup runs on its own thread so the initialized notification returns without
	 * waiting for file creation or init.js.
	 */
	public void initialized(OutputStream send) {
		new Thread() {public void run() {
			initWorkspace(send);
		}}.start();
		
	}
	
	public void shutdown() { 
		throw new RuntimeException("VT: shutdown");
	}
	
	// Notifications
	

	
	public void didChangeConfiguration(NamedValue param) { 
		throw new AssertionError("Not implemented");
	}
	
	/**
	 * Location of the dictionary folder; set by initialize and by didChangeWorkspaceFolders, and
	 * falls back to rootUri.
	 */
	public String dictionaryUri = null;
	
	/**
	 * Creates a parser only when none exists for the URI; an already open document keeps its
	 * parser, and the text in this notification is used only for a new one. Diagnostics come from
	 * checkErrors once parsing is done.
	 */
	public PublishDiagnosticsParams didOpenTextDocument(NamedValue param, OutputStream send) {
		
		NamedValue doc = param.child("\"textDocument\"");
		NamedValue uri = doc.child("\"uri\"");
		this.lastUrl = java.net.URLDecoder.decode(uri.atomic);		
		NamedValue text = doc.child("\"text\"");
		String input = Util.cleanText(text.atomic);
		
		BackgroundParser parser = parsers.get(lastUrl);
		if( parser == null ) {
			try {
				parser = BackgroundParser.factory(input, lastUrl, this);
				parsers.put(lastUrl, parser);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}

		
		return checkErrors(lastUrl);
	}
	
	/**
	 * Hands the full new text to the existing parser, which reparses it in the background, then
	 * publishes diagnostics. A document that was never opened has no parser here.
	 */
	public PublishDiagnosticsParams didChangeTextDocument(NamedValue param) {

		NamedValue doc = param.child("\"textDocument\"");
		NamedValue contentChanges = param.child("\"contentChanges\"");
		NamedValue text = contentChanges.firstChild().child("\"text\"");
		NamedValue uri = doc.child("\"uri\"");
		lastUrl = java.net.URLDecoder.decode(uri.atomic);
		String input = Util.cleanText(text.atomic);		
		
		BackgroundParser parser = parsers.get(lastUrl);
		parser.updateText(input);
		return checkErrors(lastUrl);
	}
	
	/**
	 * Returns null, meaning no diagnostics to publish, when the wait for parsing reports that it
	 * did not finish.
	 */
	private PublishDiagnosticsParams checkErrors(String url) {
		BackgroundParser parser = parsers.get(url);
		boolean done = parser.waitForParsingFinish();
		if( ! done ) return null;
		return parser.publishDiagnostics();
	}
	
	public void willSaveTextDocument(NamedValue param) { 
		throw new AssertionError("Not implemented");
	}
	public String willSaveWaitUntilTextDocument(NamedValue param) { 
		throw new AssertionError("Not implemented");
	}
	public void didSaveTextDocument(NamedValue param) { 
	}
	/**
	 * Setting quit on the parser lets its background work stop before the entry is dropped from
	 * the map; the completer for the URI is removed too.
	 */
	public void didCloseTextDocument(NamedValue param) { 
	    NamedValue doc = param.child("\"textDocument\"");
	    NamedValue uri = doc.child("\"uri\"");
	    String uriStr = java.net.URLDecoder.decode(uri.atomic);
		completers.remove(uriStr);
		BackgroundParser parser = parsers.get(uriStr);
		if( parser != null ) {
			parser.quit = true;
			parsers.remove(uriStr);
		}
	}
	public void didChangeWatchedFiles(NamedValue param) { 
		throw new AssertionError("Not implemented");
	}
		
	// Request
	public boolean isPrefixWildcard = true;

	/**
	 * Raises the SqlCompleter static result limits to 999 before each request. The per-document
	 * completer is rebuilt when the document's connection object differs by identity from the one
	 * it was built with. A null connection still yields a completer, while a non-JDBC connection
	 * object yields an empty list.
	 */
	public CompletionList completion(NamedValue param) throws SQLException { 
	    SqlCompleter.maxUsers = 999;
	    SqlCompleter.maxObjects = 999;
	    NamedValue doc = param.child("\"textDocument\"");
	    NamedValue uri = doc.child("\"uri\"");
	    lastUrl = java.net.URLDecoder.decode(uri.atomic);
	    SqlCompleter completer = completers.get(lastUrl);
	    Object conn = getConnection(getAssociatedConnstr(lastUrl));
	    if( completer == null || conn !=completer.getConnection() ) {
	        if( conn != null && ! (conn instanceof Connection) ) return new oracle.dbtools.app.CompletionList();
	        completer = new SqlCompleter((Connection) conn);
	        completers.put(lastUrl, completer);
	    }

	    if( completer != null ) {
	        // isPrefixWildcard selects whether completion matching puts % before the typed prefix
	        // or matches only from its start.
	        if( isPrefixWildcard ) {
	            completer.prefixWildcard = "%";
	        } else {
	            completer.prefixWildcard = "";
	        }
	        BackgroundParser parser = parsers.get(lastUrl);
	        String input = parser.text;

	        NamedValue position = param.child("\"position\"");
	        int line = Integer.parseInt(position.child("\"line\"").atomic);
	        int character = Integer.parseInt(position.child("\"character\"").atomic);
	        int pos = parser.lineNo2CharPos1(line + 1) + character;
	        return completer.complete(input, pos);
	    }
	    return new oracle.dbtools.app.CompletionList();
	}
	
	
	public String resolveCompletionItem(NamedValue param) {
		throw new AssertionError("Not implemented");
	}
	/**
	 * Returns null while the document is still parsing or when no symbol is found, which the
	 * caller sends as an empty hover. Otherwise it returns a markdown hover JSON string. The \\n
	 * sequences put a literal backslash-n into the Java string, which becomes a newline escape
	 * inside the JSON string.
	 */
	public String hover(int id, NamedValue param) {
		NamedValue doc = param.child("\"textDocument\"");
		NamedValue uri = doc.child("\"uri\"");
		this.lastUrl = java.net.URLDecoder.decode(uri.atomic);
		
		BackgroundParser parser = parsers.get(lastUrl);
		if( parser.isParsing() ) return null;
		
		NamedValue position = param.child("\"position\"");
	    int line = Integer.parseInt(position.child("\"line\"").atomic);
	    int character = Integer.parseInt(position.child("\"character\"").atomic);

	    Registry catalog = parser.getRegistry();
	    if( catalog == null ) return null;

	    int pos = parser.lineNo2CharPos1(line + 1) + character;
	    int from = oracle.dbtools.parser.LexerToken.char2lex(parser.src,pos);

		SymbolContext symbol = catalog.getSymbol(from);
		// When the cursor sits just past the end of a word, the token under it is not the symbol,
		// so the lookup is retried one character to the left.
		if( symbol == null ) {
			pos = parser.lineNo2CharPos1(line + 1) + character - 1;
			from = oracle.dbtools.parser.LexerToken.char2lex(parser.src,pos);

			symbol = catalog.getSymbol(from);
			if( symbol == null ) return null;
		}

		
		// The first candidate type is shown; a trailing ? below marks that the symbol has more
		// than one possible type.
		String type = symbol.types[0].toUpperCase();
		StringBuilder ret =new StringBuilder("{\"contents\":");
		ret.append("{ ");
		ret.append(" \"kind\": \"markdown\",");
		ret.append(" \"value\": \"");
		final String postfix = "\"} }";
		if( (("TABLE").equals(type) || ("VIEW").equals(type))
			&& catalog.getConnection() !=null ) {
			// Query the table structure
			try {
				// The short pause before querying lets a cancel or a newer hover for this id
				// arrive. In that case the marker string cancelResponce is returned instead of
				// running the dictionary query.
				java.lang.Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			if( this.getLSP().hasCancelMethod(id) || this.getLSP().hasPendingMethod("textDocument/hover", id)) return "cancelResponce";
			if( catalog instanceof oracle.dbtools.lsp.dictionary.Dictionary ) try {
				// Lists the columns of the named table or view owned by the symbol's owner, SYS or
				// SYSTEM. Single quotes in the name and owner are doubled so they stay inside the
				// SQL literals. No rows means the object does not exist, and it is shown struck
				// through.
				String query = "select 'N/A' owner, column_name object_name, data_type object_type \n"
						+ " from all_tab_cols \n"
						+ " where table_name = '"+String.valueOf(symbol.name).replace("'", "''")+"' and owner in ('" + String.valueOf(symbol.owner).replace("'", "''") + "','SYS', 'SYSTEM')";
				LinkedList<oracle.dbtools.lsp.dictionary.Item> cols = ((oracle.dbtools.lsp.dictionary.Dictionary)catalog).query(query);
				if( 0 < cols.size() ) {
					ret.append("#### "+Util.sugarcoatText(symbol.name)+" \\n");
					ret.append("| Column:       |  Type:         |\\n");
					ret.append("| :------------ | :------------  |\\n");
					for( oracle.dbtools.lsp.dictionary.Item col : cols) {
						ret.append("| "+Util.sugarcoatText(col.name)+" | "+col.type+" |\\n");
					}
				} else { 
					// Table doesn't exist, no columns
					ret.append("~~"+Util.sugarcoatText(symbol.name)+"~~\\n\\n");
					ret.append("*Table doesn't exist*");
				}
				ret.append(postfix);
				return ret.toString();
			} catch ( SQLException e ) {
				e.printStackTrace();
			}
		}
		ret.append("`");
		ret.append(Util.sugarcoatText(symbol.name));
		ret.append("    ");
		ret.append(Util.sugarcoatText(type));
		ret.append((1 < symbol.types.length) ? "?" : "");
		ret.append("`\\n\\n");
		// Without a connection, a symbol whose type is a known datatype name gets a "(Not
		// connected)" note.
		if( catalog.getConnection() == null ) {
			if( oracle.dbtools.lsp.dictionary.Dictionary.allDatatypes().contains(type)) {
				ret.append("(Not connected)");
			}
		}
		ret.append(postfix);
		return ret.toString();
		
	}
	
	public String signatureHelp(NamedValue param) { 
		throw new AssertionError("Not implemented");
	}
	
	final String definitionQuery = "select DBMS_METADATA.GET_DDL(?,?,?) FROM dual\n";

	/**
	 * Waits for parsing and resolves the symbol under the cursor to its location through
	 * parser.locate. If no symbol is found and the text has a syntax error, the error's detailed
	 * message is returned as a JSON-RPC error with code -32601. Otherwise the lookup is repeated
	 * before also giving up with -32601.
	 */
	public Object gotoDefinition(NamedValue param, OutputStream send) {
		NamedValue doc = param.child("\"textDocument\"");
		NamedValue uri = doc.child("\"uri\"");
		this.lastUrl = java.net.URLDecoder.decode(uri.atomic);
		
	    NamedValue position = param.child("\"position\"");
	    int line = Integer.parseInt(position.child("\"line\"").atomic);
	    int character = Integer.parseInt(position.child("\"character\"").atomic);

	    BackgroundParser parser = parsers.get(lastUrl);
		Registry catalog = parser.getRegistry();
		parser.waitForParsingFinish();
	   
	    int pos = parser.lineNo2CharPos1(line + 1) + character;
	    int from = oracle.dbtools.parser.LexerToken.char2lex(parser.src,pos);
	    String tokenContent = "N/A";
	    // A cursor past the last token would fail the lookup, so any error there keeps "N/A" as
	    // the token text used in the error message.
	    try {
	    	LexerToken token = parser.src.get(from);
	    	tokenContent = token.content;
	    } catch ( Throwable e ) {}
	    	
		SymbolContext symbol = catalog.getSymbol(from);
		if( symbol == null ) {
			SyntaxError err = SyntaxError.checkSyntax(parser.text, new String[] {parser.topSymbol},parser.src,parser.earley,parser.matrix); 
			String msg = "Didn't find the object "+tokenContent;
			if( err != null ) {
				msg += ". "+err.getDetailedMessage(); 
				
				LSP.LOG.log(Level.WARNING, msg, "");
				return new ResponseError(-32601,Util.sugarcoatText(msg),"");
			}
			pos = parser.lineNo2CharPos1(line + 1) + character;
			from = oracle.dbtools.parser.LexerToken.char2lex(parser.src,pos);

			symbol = catalog.getSymbol(from);
			if( symbol == null ) {
				msg = "Didn't find the object "+tokenContent;
				LSP.LOG.log(Level.WARNING, msg, "");
				return new ResponseError(-32601,Util.sugarcoatText(msg),"");
			}
			return parser.locate(send, symbol);
		}
		return parser.locate(send, symbol);
	}
	public String findReferences(NamedValue param) { 
		throw new AssertionError("Not implemented");
	}
	/**
	 * Returns an empty array when parsing did not finish or the document has no tokens; otherwise
	 * the symbols are taken from the parse tree root through parser.filter.
	 */
	public DocumentSymbol[] documentSymbol(NamedValue param) {
	    NamedValue doc = param.child("\"textDocument\"");
	    NamedValue uri = doc.child("\"uri\"");
	    lastUrl = java.net.URLDecoder.decode(uri.atomic);
	    BackgroundParser parser = parsers.get(lastUrl);

	    boolean done = parser.waitForParsingFinish();
	    if( ! done ) return new DocumentSymbol[0];
	    if( parser.src.size()==0) return new DocumentSymbol[0];
	    return parser.filter(parser.root).toArray(new DocumentSymbol[0]);
	}
	public SymbolInformation[] workspaceSymbols(NamedValue param) {
		throw new AssertionError("Not implemented");
	}
	public CodeAction codeAction(NamedValue param) { 
		NamedValue doc = param.child("\"textDocument\"");
	    NamedValue uri = doc.child("\"uri\"");
	    lastUrl = java.net.URLDecoder.decode(uri.atomic);
	    BackgroundParser parser = parsers.get(lastUrl);
	    parser.waitForParsingFinish();

	    NamedValue range = param.child("\"range\"");
	    NamedValue start = range.child("\"start\"");
	    int line = Integer.parseInt(start.child("\"line\"").atomic);
	    int character = Integer.parseInt(start.child("\"character\"").atomic);
	    int offset = parser.lineNo2CharPos1(line + 1) + character;
	    oracle.dbtools.parser.LexerToken.char2lex(parser.src,offset);

		return null;
	}
	/**
	 * Code lenses come from the Arbori pass that follows parsing, so both waits must succeed
	 * before the precomputed array is returned.
	 */
	public CodeLens[] codeLens(NamedValue param) {
		NamedValue doc = param.child("\"textDocument\"");
	    NamedValue uri = doc.child("\"uri\"");
	    lastUrl = java.net.URLDecoder.decode(uri.atomic);
	    BackgroundParser parser = parsers.get(lastUrl);
		boolean done = parser.waitForParsingFinish();
		if( ! done ) return new CodeLens[0];
	    done = parser.waitForArboriFinish();
	    if( ! done ) return new CodeLens[0];
		return parser.codeLens;
	}
	public CodeLens resolveCodeLens(NamedValue param) { 
		throw new AssertionError("Not implemented");
	}
	
	public String prepareRename(NamedValue param) {
		throw new AssertionError("Not implemented");
	}
	
	/**
	 * Gathers every symbol whose declaration token index equals that of the symbol under the
	 * cursor. Only a positive declaration index is used; otherwise the cursor's own token stands
	 * in as the declaration. Each occurrence becomes a single-line range: a token at offset 57 on
	 * a line starting at offset 50 spans columns 7 to 7 plus its length. Returns null when nothing
	 * matched.
	 */
	public WorkspaceEdit rename(NamedValue param) {

		NamedValue doc = param.child("\"textDocument\"");
	    NamedValue uri = doc.child("\"uri\"");
	    lastUrl = java.net.URLDecoder.decode(uri.atomic);
	    BackgroundParser parser = parsers.get(lastUrl);
	    
	    NamedValue position = param.child("\"position\"");
		int line = Integer.parseInt(position.child("\"line\"").atomic);
		int character = Integer.parseInt(position.child("\"character\"").atomic);
		int offset = parser.lineNo2CharPos1(line + 1) + character;
		
	    String newName = param.child("\"newName\"").atomic;
	    
	    int from = oracle.dbtools.parser.LexerToken.char2lex(parser.src,offset);
	    Registry registry = parser.getRegistry();

	    SymbolContext sym = registry.getSymbol(from);
	    int decl = -1;
	    if( sym != null && 0 < sym.declaration) {
	    	decl = sym.declaration;
	    } else {
	    	decl = from;
	    }
	    Map<oracle.dbtools.lsp.features.Range,String> changes = new HashMap<oracle.dbtools.lsp.features.Range,String>();

	    Map<Integer, SymbolContext> allSymbols = registry.getSymbols();
	    for( SymbolContext s : allSymbols.values()) {
	    	if( s.declaration == decl ) {
	    		LexerToken t = parser.src.get(s.pos);
	    		int l = parser.charPos2LineNo0(t.begin);
	    		int cb = t.begin-parser.lineNo2CharPos0(l);
	    		int ce = t.end-parser.lineNo2CharPos0(l);
	    		Range range = new Range(new Position(l,cb),new Position(l,ce));
	    		// newName arrives as a quoted JSON string, so its first and last characters are
	    		// cut off.
	    		changes.put(range, newName.substring(1,newName.length()-1));
	    	}
	    }
	    if( changes.size() == 0 ) return null;
	    
	    // Add declaration 
	    LexerToken t = parser.src.get(decl);
		int l = parser.charPos2LineNo0(t.begin);
		int cb = t.begin-parser.lineNo2CharPos0(l);
		int ce = t.end-parser.lineNo2CharPos0(l);
		Range range = new Range(new Position(l,cb),new Position(l,ce));
		changes.put(range, newName.substring(1,newName.length()-1));
	    return new WorkspaceEdit(lastUrl.substring(1,lastUrl.length()-1), changes);
	}
	
	/**
	 * A dictionary folder in the added list takes over as the dictionary location. Only when none
	 * was added does removing one reset the location to rootUri.
	 */
	public void didChangeWorkspaceFolders(NamedValue param) {
		NamedValue event = param.child("\"event\"");
		NamedValue added = event.child("\"added\"");
		String addedDictUri = extractDictUri(added);
		if( addedDictUri != null ) {
			dictionaryUri = addedDictUri;
		} else {
			NamedValue removed = event.child("\"removed\"");
			String removedDictUri = extractDictUri(removed);
			if( removedDictUri != null ) {
				dictionaryUri = rootUri;
			}
		}
	}
	
	public Format format = new Format();

	public Format getFormat() {
		return format;
	}
		
	public String formatting(NamedValue param) throws IOException {
		
		NamedValue doc = param.child("\"textDocument\"");
	    NamedValue uri = doc.child("\"uri\"");
	    lastUrl = java.net.URLDecoder.decode(uri.atomic);
	    BackgroundParser parser = parsers.get(lastUrl);
	    String input = parser.text;

	    
	    String formatted = format.format(input);
	    int lastLine = 999999;
	    String result = Util.sugarcoatText(formatted);
	    
	    return "[{\"range\":{\"start\":{\"line\":0,\"character\":0},\"end\":{\"line\":"+lastLine+",\"character\":0}}"
	    		+ ", \"newText\":\""+result+"\"}]";
	}
	
	/**
	 * Marks connect commands with a one-character color range at the start of each matching parse
	 * node: the connected color when a live connection exists for the target, otherwise the
	 * disconnected color. Nodes are visited in parse order from the root, and the walk ends at the
	 * first empty node.
	 */
	public ColorInformation[] documentColor(NamedValue param) {
		NamedValue doc = param.child("\"textDocument\"");
	    NamedValue uri = doc.child("\"uri\"");
	    lastUrl = java.net.URLDecoder.decode(uri.atomic);
	    BackgroundParser parser = parsers.get(lastUrl);

		boolean done = parser.waitForParsingFinish();
		if( ! done ) return new ColorInformation[0];

		Set<ColorInformation> ret = new HashSet<ColorInformation>();
		// The grammar has two symbols, CONNECT and connect, and either may be missing from the
		// grammar, hence the null checks below.
		Integer connect = parser.earley.symbolIndexes.get("connect");
		Integer CONNECT = parser.earley.symbolIndexes.get("CONNECT");
		for( ParseNode p = parser.root; p != null; p = p.next() ) {
			if( p.from == p.to) return ret.toArray(new ColorInformation[0]);
			int pos = parser.src.get(p.from).begin;
			// charPos2LineNo1 is 1-based, so line - 1 gives the LSP line and pos - lineStart the
			// column.
			int line = parser.charPos2LineNo1(pos);
			int lineStart = parser.lineNo2CharPos1(line);
			Position start = new Position(line-1,pos-lineStart);
			Position end = new Position(line-1,pos-lineStart+1);
			Range range = new Range(start, end);
			if(  null != CONNECT && p.contains(CONNECT) ) {
				// For CONNECT the user, password and target are taken from tokens 1, 3 and 5 and
				// turned into a connection alias, so commands with fewer than six tokens are
				// skipped.
				List<LexerToken> command = parser.src.subList(p.from, p.to);
				if( command.size() < 6 ) continue;
				String user = command.get(1).content;
				String pwd = command.get(3).content;
				String conn = command.get(5).content.trim();
				boolean isConnected = getConnection(Dictionary.connAlias(conn, user, pwd)) !=null;
				ret.add(new ColorInformation(range,isConnected ? Color.connected : Color.disconnected));
			}
			if(  null != connect && p.contains(connect) ) {
				List<LexerToken> command = parser.src.subList(p.from, p.to);
				String connStr = command.get(1).content;
				boolean isConnected = getConnection(connStr) !=null;
				ret.add(new ColorInformation(range,isConnected ? Color.connected : Color.disconnected));
			}
		}
		
		return ret.toArray(new ColorInformation[0]);
	}
	
	/**
	 * Every color request is answered with the single presentation "(+)".
	 */
	public Jsonable[] colorPresentation(NamedValue params) {
		return new ColorPresentation[] { new ColorPresentation("(+)")};
	}
	
	public FoldingRange[] foldingRange(NamedValue param) {
		
		NamedValue doc = param.child("\"textDocument\"");
	    NamedValue uri = doc.child("\"uri\"");
	    lastUrl = java.net.URLDecoder.decode(uri.atomic);
	    BackgroundParser parser = parsers.get(lastUrl);

		boolean done = parser.waitForParsingFinish();
		if( ! done ) return new FoldingRange[0];

		return parser.foldingRanges.toArray(new FoldingRange[0]);
	}
	
	/**
	 * Semantic tokens need only the lexer output, so this waits for lexing rather than for the
	 * full parse; null is returned if lexing did not finish.
	 */
	public SemanticTokens semanticTokensFull(NamedValue param) {
		
		NamedValue doc = param.child("\"textDocument\"");
	    NamedValue uri = doc.child("\"uri\"");
	    lastUrl = java.net.URLDecoder.decode(uri.atomic);
	    BackgroundParser parser = parsers.get(lastUrl);

		boolean done = parser.waitForLexingFinish();
		if( ! done ) return null;

		return new SemanticTokens(parser);
	}
	
	
	public String documentLink(NamedValue param) {
		throw new AssertionError("Not implemented");
	}
	
	public void doAsyncWork() {
	}

	/*
	 * workspace/executeCommand is sent by LanguageClient. Don't call directly 
	 */
	public Object executeCommand(NamedValue params, OutputStream send) {
		
		NamedValue args = params.child("\"arguments\"");
		if( args == null ) args = params;
		NamedValue cmd = args.firstChild();
		String cmdPlusArg = Util.cleanText(cmd.atomic);
	
		List<LexerToken> src = LexerToken.parse(cmdPlusArg,"`");
		String className = src.get(0).content.substring(1,src.get(0).content.length()-1);
		String node = src.get(1).content.substring(1,src.get(1).content.length()-1);
		String argument = "empty"; // TBD: other values
		if( 2 < src.size() ) {
			argument = src.get(2).content.substring(1,src.get(2).content.length()-1);
		}
		if( 1 < args.composite.size() ) { // the lens's own document
			lastUrl = Util.cleanText(args.composite.get(1).atomic);
		}
		BackgroundParser parser = parsers.get(getLastUrl());
		parser.waitForParsingFinish();

		try {
			CodeLens codeLens = CodeLens.find(parser.codeLens, className, node, argument);
			return codeLens.executeCommand(send);
		} catch ( Exception e ) { // TBD, should be XX not found
			String msg = "Didn't find the object "+node+"("+argument+")";
			LSP.LOG.log(Level.SEVERE, msg, "");
			return new ResponseError(-32601,Util.sugarcoatText(msg),"");
		}
	}

	/**
	 * Calls lsp.documentBump for every open document whose text is not empty.
	 */
	public void documentsBump(OutputStream send) {
		for( String u : parsers.keySet()) {
			BackgroundParser bp = parsers.get(u);
			if( 0 < bp.text.length()) {
			  lsp.documentBump(send, u, bp);
			}
		}
		
	}

	/*----------------------------*/
	/*  Trace                     */
	/*----------------------------*/

	private String historyUrl = null;
	/**
	 * Length restored by ON when history was never switched on before.
	 */
	final private int defaultHistoryLength = 200;
	private int lastHistoryLength = defaultHistoryLength;
	private int historyLength = -1; // -1: off; below 1 disables logging
	/**
	 * ON restores the length saved by the last OFF (200 initially), and OFF saves the current
	 * length unless history is already off. Any other value is parsed as the length, and a value
	 * below 1 disables logging as -1 does; non-numeric text throws NumberFormatException.
	 */
	public void setHistory(OutputStream send,String mode) {
		if( "ON".equalsIgnoreCase(mode)) {
			historyLength = lastHistoryLength;
		} else if( "OFF".equalsIgnoreCase(mode)) {
			if( historyLength != -1 ) {
				lastHistoryLength = historyLength;
			}
			historyLength = -1;
		} else {
			historyLength = Integer.parseInt(mode);
		}
	}

	public void logStatement(String sql, OutputStream send) {
		if( historyLength < 1 ) return; // History disabled
		if( historyUrl == null ) {
			int cut = getLastUrl().lastIndexOf('/');
			historyUrl = getLastUrl().substring(1,cut+1)+"history.sql";
		}
		String connStr = getAssociatedConnstr(getLastUrl());
		String historyUri = '"'+historyUrl +'"';
		String connectCmd = "connect "+ connStr;
		Date date = new Date();
		BackgroundParser historyParser = parsers.get(historyUri);

		if( historyParser == null ) {
		
			// A new history file starts with a connect command for the current connection string,
			// so each entry can be rerun against the right database.
			String content = connectCmd+"\n\n"
		                       +"/* "+date+" */\n"+sql+";\n\n";
			// TBD: shouldn't have to re-load the file in order to notify of the new directory
		    BackgroundParser parser = parsers.get(lastUrl);
			if( parser == null ) {
				try {
					parser = BackgroundParser.factory(content, historyUrl, this);
					parsers.put(historyUri, parser);
					associateConnection(historyUri, connStr);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}

			
			getLSP().createFile(send, historyUrl, content);
			return;
		}

		// Here, we have already an history file. 
		Position zero = new Position(0,0);
		Range delete = new Range(zero,zero);
		// The trim below needs the history file's code lenses, so nothing is logged when the
		// Arbori pass does not finish.
		boolean done = historyParser.waitForArboriFinish();
		if( ! done ) {
			System.err.println("**** historyParser.waitForArboriFinish()=false");
			System.err.println("historyParser.text="+historyParser.text+".");
			return;
		}
		// Once the file holds more lenses than historyLength, the oldest entry is deleted. If the
		// third lens is a CONNECT, the first two lenses are removed from the start of the first
		// through the line after the second. Otherwise the deletion starts two lines above the
		// second lens, which in the layout this method writes covers the blank line and date
		// comment before that statement.
		if( historyLength < historyParser.codeLens.length ) {
			CodeLens thirdCommand = CodeLens.rangedCommandAt(historyParser.codeLens,2);
			if( thirdCommand.node.contains("CONNECT")) {
				Range r0 = CodeLens.rangedCommandAt(historyParser.codeLens,0).getRange();
				Range r1 = CodeLens.rangedCommandAt(historyParser.codeLens,1).getRange();
				Position end = new Position(r1.end.line+1,0);
				delete = new Range(r0.start,end);
			} else {
				Range r1 = CodeLens.rangedCommandAt(historyParser.codeLens,1).getRange();
				Position start = new Position(r1.start.line-2,0);
				Position end = new Position(r1.end.line+1,0);
				delete = new Range(start ,end);
			}
		}
		
        String lastConnect = "";
		// Scans the lenses from the end for the latest CONNECT and takes its source text, so a new
		// connect line is written only when the current one differs, ignoring case.
		for(int i = historyParser.codeLens.length-1; 0<=i; i--) {
			CodeLens command = historyParser.codeLens[i];
	        if( command.node.contains("CONNECT")) {
	        		lastConnect = historyParser.text.substring(historyParser.src.get(command.node.from).begin,historyParser.src.get(command.node.to-1).end);
	        		break;
	        }
		}
        if( lastConnect.equalsIgnoreCase(connectCmd)) {
        	connectCmd = "";
        } else {
        	connectCmd += "\n\n";
        }
		getLSP().documentInsert(delete,new Range(new Position(999999,0),new Position(999999,0)),send, historyUrl, "", connectCmd+"/* "+date+" */\n"+sql+";\n\n");
		
	}

}
