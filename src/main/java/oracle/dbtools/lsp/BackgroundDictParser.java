/*
 * Parses a listing of a schema's objects with the dictionary Earley parser and registers a
 * Dictionary over itself before lateInit. label names the category nodes for the code lenses, and
 * getOpenConnections gathers the connection strings of every open document.
 */
package oracle.dbtools.lsp;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;

import oracle.dbtools.lsp.dictionary.Dictionary;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.dictionary.DictionaryEarley;

/** The parser of a listing of a schema's objects, by category. */
class BackgroundDictParser extends BackgroundParser {

	public BackgroundDictParser(String input, String url, LanguageServer languageServer) throws IOException {
		super(input, DictionaryEarley.getInstance(), "dictionary", url, languageServer);
		initRegistry(new Dictionary(this));
		lateInit();
	}

	public String label(ParseNode node) {
		// Only category nodes are labelled, with the text of their first token; every other node
		// gets null.
		if (node.contains("category"))
			return src.get(node.from).content;
		return null;
	}

	@Override
	public String semanticActionsFile() {
		return "dictCodeLens.arbori";
	}

	public Set<String> getOpenConnections() {
		Set<String> ret = new HashSet<String>();
		// Takes every open parser whose registry holds a JDBC Connection and a connection string;
		// the Set keeps one copy when several documents share a connection.
		for (BackgroundParser parser : languageServer.parsers.values())
			if (parser.getRegistry().getConnection() instanceof Connection && parser.getRegistry().getConnString() != null)
				ret.add(parser.getRegistry().getConnString());
		return ret;
	}
}
