/*
 * Handles SQL and SQL*Plus documents. It uses the partial SQL recognizer with top symbol
 * sql_statements, a Dictionary registry and the sqlCodeLens.arbori actions. It also labels and
 * classifies statements, subprogram bodies, declarations and parameters for the outline.
 */
package oracle.dbtools.lsp;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;

import oracle.dbtools.lsp.dictionary.Dictionary;
import oracle.dbtools.lsp.dictionary.Registry;
import oracle.dbtools.lsp.features.DocumentSymbol;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.plsql.SqlEarley;

class BackgroundSqlParser extends BackgroundParser {

	public BackgroundSqlParser(String input, String url, LanguageServer languageServer) {
		super(input, SqlEarley.partialRecognizer(), "sql_statements", url, languageServer);
		
		// The registry must exist before lateInit, because lateInit runs the first parse and
		// Arbori evaluation immediately.
		initRegistry(new Dictionary(this));
		lateInit();
	}

	/**
	 * Statements and SQL*Plus commands are labeled with their first token. Subprogram bodies and
	 * basic_d or prm_spec nodes are labeled with the source from the first token's start to the
	 * second token's end, including the whitespace between them. Any other node gives null and is
	 * transparent in filter.
	 */
	public String label(ParseNode node) {
		String label = src.get(node.from).content;
		if (node.contains("sql_statement") && !node.contains("sqlplus_command"))
			return label;
		else
			if (node.contains("sqlplus_command"))
				return label;
			else
				if (node.contains("subprg_body"))
					return text.substring(src.get(node.from).begin, src.get(node.from + 1).end);
				else
					if (node.contains("basic_d"))
						return text.substring(src.get(node.from).begin, src.get(node.from + 1).end);
					else
						if (node.contains("prm_spec"))
							return text.substring(src.get(node.from).begin, src.get(node.from + 1).end);
						else
							return null;
	}

	@Override
	int kind(ParseNode node) {
		// The tests run in order, so a node containing sql_statement is a Function even if it also
		// contains subprg_body. SQL*Plus commands not matched here fall to the default kind.
		if (node.contains("sql_statement"))
			return DocumentSymbol.SymbolKind.Function.getValue();
		else
			if (node.contains("subprg_body"))
				return DocumentSymbol.SymbolKind.Module.getValue();
			else
				if (node.contains("basic_d"))
					return DocumentSymbol.SymbolKind.Property.getValue();
				else
					if (node.contains("prm_spec"))
						return DocumentSymbol.SymbolKind.Variable.getValue();
					else
						return super.kind(node);
	}

	@Override
	public String semanticActionsFile() {
		return "sqlCodeLens.arbori";
	}
	
	/**
	 * Scans every registered parser, of any subclass, and keeps the distinct connection strings of
	 * registries that hold a live java.sql.Connection.
	 */
	public Set<String> getOpenConnections() {
		Set<String> ret = new HashSet<String>();
		for (BackgroundParser parser : languageServer.parsers.values()) {
			Registry catalog = parser.getRegistry();
			if (!(catalog.getConnection() instanceof Connection))
				continue; // no open connection
			
			String candidate = catalog.getConnString();
			if (candidate == null)
				continue;
			if (ret.contains(candidate))
				continue;
			ret.add(candidate);
		}
		
		return ret;
	}
	
	@Override
	public void associateUnambiguousConnection() {
		// Copies a connection only when the server reports a single unambiguous connected
		// registry.
		Registry connected = languageServer.getUnambiguousConnectedRegistry();
		if (connected != null)
			getRegistry().copyConnection(connected);
    }	
}
