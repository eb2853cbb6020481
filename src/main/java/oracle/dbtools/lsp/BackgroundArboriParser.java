package oracle.dbtools.lsp;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import oracle.dbtools.arbori.Program;
import oracle.dbtools.lsp.dictionary.Catalog;
import oracle.dbtools.lsp.dictionary.Registry;
import oracle.dbtools.parser.ParseNode;

/** The parser of an Arbori program; its registry ties it to the SQL document that it runs over. */
class BackgroundArboriParser extends BackgroundParser {

	public BackgroundArboriParser(String input, String url, LanguageServer languageServer) throws IOException {
		super(input, Program.getArboriParser(), "program", url, languageServer);
		initRegistry(new Catalog(this));
		lateInit();
	}

	public String label(ParseNode node) {
		if (node.contains("rule"))
			return src.get(node.from).content;
		return null;
	}

	@Override
	public String semanticActionsFile() {
		return "arboriCodeLens.arbori";
	}

	/** The documents that Arbori programs are tied to. */
	public Set<String> getOpenConnections() {
		Set<String> ret = new HashSet<String>();
		for (BackgroundParser parser : languageServer.parsers.values()) {
			Registry catalog = parser.getRegistry();
			if (catalog instanceof Catalog && catalog.getConnString() != null)
				ret.add(catalog.getConnString());
		}
		return ret;
	}
}
