package oracle.dbtools.app;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.arbori.Program;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Grammar;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.util.Service;

/**
 * An Arbori program over XML text: elements, their tags and their text content.
 */
public class XML2Table extends Program {
	/** the resource folder of the programs over XML */
	public static String currentDir = "/oracle/dbtools/app/";
	private static Earley xmlParser = null;

	public boolean debug = false;

	public XML2Table(String programText) throws IOException {
		super(xmlParser(), null);
		try {
			compile(programText, null);
		} catch (javax.script.ScriptException e) {
			throw new AssertionError(e);
		}
	}

	/** The parser of XML text (xml.grammar), with the root "nodes". */
	public static Earley xmlParser() throws IOException {
		if (xmlParser != null)
			return xmlParser;
		Parsed grammar = new Parsed(Service.readFile(XML2Table.class, "xml.grammar"), Grammar.bnfParser(), "grammar");
		Set<RuleTuple> rules = new TreeSet<RuleTuple>();
		Grammar.grammar(grammar.getRoot(), grammar.getSrc(), rules);
		xmlParser = new Earley(rules);
		return xmlParser;
	}
}
