/*
 * Finds the parts of SQL text that the parser recognizes as given grammar symbols and returns them
 * as character spans or substrings. recognize runs the Arbori program recognize.prg through
 * SqlProgram and passes this instance as the callback. Quoted predicates in the result become sets
 * of intervals; fragmentAtLocation turns these into substrings keyed by start position, and
 * getList turns them into the ordered lists that the static getters return. During the same run,
 * allTables, objects and references fill instance lists, which the object and type getters read
 * afterwards.
 */
package oracle.dbtools.app;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.dbtools.arbori.MaterializedPredicate;
import oracle.dbtools.arbori.SqlProgram;
import oracle.dbtools.arbori.Tuple;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.util.Service;

/**
 * Should be able to extract string from arbitrary SQL command
 */
public class SqlRecognizer {

static final String path = "/oracle/dbtools/app/";

	/**
	 * Runs SqlEarley.main on recognition_test.sql, then prints its return_stmt fragments and the
	 * offset of "return ;".
	 */
	public static void main(String[] args) throws Exception {
		final String input = Service.readFile(SqlRecognizer.class, "recognition_test.sql");
		SqlEarley.main(new String[] { input });
		test(input);
	}

	private static void test(String input) {
		System.out.println (fragmentAtLocation(input, "return_stmt"));
		System.out.println(input.indexOf("return ;"));
	}

	public SqlRecognizer() {
	}
	/**
	 * Recognizes at construction, after stripping enclosing braces, so that getObjectNames,
	 * getObjectType and getReferencedTypes can be read right away.
	 */
	public SqlRecognizer(String input) {
		input = massage(input);
		List<LexerToken> src = Lexer.parse(input);
		recognize(input, src, null);
	}

	public Map<String, Set<Long>> recognize(String input, List<LexerToken> src) {
		return recognize(input, src, null);
	}
	
	/**
	 * Call the parser to query some internal scheme.
	 * 
	 * @param input     : SQL string
	 * @param extraSymbol : must be null or grammar symbol string to query
	 */
	public Map<String, Set<Long>> recognize(String input, List<LexerToken> src,  String extraSymbol) {
		try {
		String program = Service.readFile(Obfuscator.class, path + "recognize.prg");
		// A token of the program equal to extraSymbol counts as already present. Otherwise a rule
		// under the quoted symbol name is appended, so its matches come back as a quoted
		// predicate.
		if(extraSymbol != null) {
			List<LexerToken> tmp = Lexer.parse(program);
			boolean found = false;
			for(LexerToken t : tmp) {
				if(t.content.equals(extraSymbol)) {
					found = true;
					break;
				}
			}
			if( ! found) {
				program += "\n\"" + extraSymbol + "\": [" + extraSymbol + ") " + extraSymbol + ";";
			}
		}
             SqlProgram app = new SqlProgram(program, this, null, null, false);
			Map<String, MaterializedPredicate> predicateVectors = app.run(input, this);
			Map<String, Set<Long>> ret = new TreeMap<String, Set<Long>>();
			for (String key : predicateVectors.keySet())
				if (key.startsWith("\"")) {
					String unquotedPredicateName = key.substring(1, key.length() - 1);
					fetch(unquotedPredicateName, src, predicateVectors, ret);
				}
				return ret;
		} catch (SyntaxError e) {
			throw e;
		} catch (AssertionError e) {
			System.err.println(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each tuple becomes one long packed by Service.lPair, running from the first token's begin to
	 * the last token's end. A predicate without an attribute of its own name adds no entry, one
	 * without tuples adds an empty set, and identical spans collapse into one.
	 */
	private void fetch(String predicate, List<LexerToken> src, Map<String, MaterializedPredicate> predicateVectors,
			Map<String, Set<Long>> ret) {
		MaterializedPredicate symbols = predicateVectors.get("\"" + predicate + "\"");
		Set<Long> intervals = new HashSet<Long>();
		if (null == symbols.getAttribute(predicate)) {
			return;
		}
		ret.put(predicate, intervals);
		for (Tuple t : symbols.getTuples()) {
			ParseNode pc = symbols.getAttribute(t, predicate);
			LexerToken first = src.get(pc.from);
			LexerToken last = src.get(pc.to - 1);
			intervals.add(Service.lPair(first.begin, last.end));
		}
	}

	/**
	 * Fragments of the input recognized as targetSymbol, keyed by their start position
	 */
	public static Map<Integer, String> fragmentAtLocation(String input, String targetSymbol) {
		final List<LexerToken> src = Lexer.parse(input);
		return fragmentAtLocation(input, src, targetSymbol);
	}

	/**
	 * 
	 * Only for targetSymbol. Might be a real performance bottleneck if executed for many
	 * targetSymbol because parser may be executed with high overhead.
	 * 
	 * @param input
	 * @param src
	 * @param targetSymbol
	 * @return map of < start position of fragment , fragment string>
	 */
	public static Map<Integer, String> fragmentAtLocation(String input, List<LexerToken> src,  String targetSymbol) {
	final SqlRecognizer o = new SqlRecognizer();
		Map<Integer, String> ret = new TreeMap<Integer, String>();
		Map<String, Set<Long>> output = o.recognize(input, src, targetSymbol);
		if (output == null)
			return ret;
		for (String symbol : output.keySet()) {
			if (targetSymbol.equals(symbol)) {
				for (Long interval : output.get(symbol)) {
					// lX and lY unpack the start and end offsets, so an interval from 7 to 12
					// gives 7 → input.substring(7, 12). Fragments with the same start share a key
					// and only one remains, and the HashSet order does not fix which one.
					int from = Service.lX(interval);
					int to = Service.lY(interval);
					ret.put(from, input.substring(from, to));
				}	
			}
		}
		return ret;
	}

	/**
	 * 
	 * @param input
	 * @param targetSymbol
	 * @return fragments recognized as targetSymbol, ordered by their start position
	 */
	public static List<String> getList(String input, String targetSymbol) {
		Map<Integer, String> fragments = fragmentAtLocation(input, targetSymbol);
		List<String> ret = new LinkedList<String>();

		// TreeMap keys ascend strictly, so the list follows input order.
		int lastPos = -1;
		for (int pos : fragments.keySet()) {
			if (pos <= lastPos) {
				throw new AssertionError("pos <= lastPos");
			}

			ret.add(fragments.get(pos));
			lastPos = pos;
		}
		return ret;
	}
	
	/**
	 * Get list of expression fragments found in select clause
	 */
	public static List<String> getColumns(String input) {
		return getList(input, "columnSelect");
	}
	
	/**
	 * Each select-list fragment is reparsed as select_term. A fragment whose root contains a
	 * column maps to itself. Otherwise the column child's text becomes the value and the last
	 * token of the as_alias child becomes the key; a fragment missing either one is left out.
	 */
	public static Map<String, String> getColumnMap(String input) {
		List<String> columns = getColumns(input);
		HashMap<String, String> ret = new HashMap<String, String>();
		SqlEarley earley = SqlEarley.newPartialRecognizer(new String[] { "select_term" });
		for(String column: columns) {
			List<LexerToken> src = Lexer.parse(column);
			ParseNode root = earley.parse(src);
			if (root.contains("column")) { 
				ret.put(column, column);
				continue;
			}
			String colexpr= null;
			String alias = null;
			for (ParseNode child : root.children()) {
				if (child.contains("column"))
					colexpr = column.substring(src.get(child.from).begin, src.get(child.to - 1).end);
				if (child.contains("as_alias"))
					alias = column.substring(src.get(child.to - 1).begin, src.get(child.to - 1).end);
			}
			if(colexpr != null && alias != null)
				ret.put(alias, colexpr);
		}
		return ret;
	}
	
	public static List<String> getTables(String input) {
		return getList(input, "tableFrom");
	}
	
	/**
	 * Get list of names that matched the alias-name-production rule and follow the FROM keyword
	 */
	public static List<String> getAllTables(String input) {
		final SqlRecognizer o = new SqlRecognizer();
		// A new list is set before recognize, so that allTables collects only this input's names.
		o.tables = new LinkedList<String>();
		final List<LexerToken> src = Lexer.parse(input);
		o.recognize(input, src);
		return o.tables;
	}

	public static List<String> getPredicates(String input) {
		return getList(input, "predicateWhere");
	}
	
	public static List<String> getOrderBy(String input) {
		return getList(input, "orderBy");
	}
	
	public static List<String> getGroupBy(String input) {
		return getList(input, "groupBy");
	}

	/**
	 * 
	 * @param input
	 * @return top level statements, or top level statements code blocks
	 */
	public static List<String> getStatements(String input) {
		input = massage(input);
		return getList(input, "sql_statement");
	}

	/**
	 * 
	 * @param input
	 * @return assigned bind fragments
	 */
	public static List<String> getAssignedBinds(String input) {
		input = massage(input);
		return getList(input, "assignedBind");
	}
	
	public static int[] getMatchRecognizeProblematicSymbols(String input) {
		Map<Integer, String> map = fragmentAtLocation(input, "matchRecognizeProblematicSymbols");
		int[] ret = new int[map.size()];
		int pos = 0;
		// Keys come from a TreeMap, so the offsets ascend.
		for (int i : map.keySet())
			ret[pos++] = i;
		return ret;
	}

	/**
	 * Get the character span of the with clause
	 * @param input
	 * @return start and end positions of the with clause, null if no with clause
	 */
	public static Pair<Integer, Integer> getWithClauseSpan(String input) {
		final SqlRecognizer o = new SqlRecognizer();
		Map<Integer, String> ret = new TreeMap<Integer, String>();
		final List<LexerToken> src = Lexer.parse(input);
		String targetSymbol = "withClause";
		Map<String, Set<Long>> output = o.recognize(input, src, targetSymbol);
		if (output == null)
			return null;
		for (String symbol : output.keySet()) {
			if (targetSymbol.equals(symbol)) {
				// Returns the first interval the set yields, so with several matches the chosen
				// span does not follow input order.
				for (Long interval : output.get(symbol)) {
					int from = Service.lX(interval);
					int to = Service.lY(interval);
					return new Pair<Integer, Integer>(from, to);
				}
			}
		}
		return null;
	}
	
	/**
	 * Trims, then removes one pair of enclosing braces when the text is longer than two
	 * characters: "{select 1 from dual}" becomes "select 1 from dual", while "{}" stays unchanged.
	 */
	private static String massage(String input) {
		input = input.trim();
		if(2 < input.length() && input.startsWith("{") && input.endsWith("}")) input = input.substring(1, input.length() - 1);
		return input;
	}
	
	/**
	 * @param input
	 * @return SQL role or user name that follows keyword for creating the role/user
	 */
	public static Map<Integer, String> getUserOrRole(String input) {
		// User fragments are looked up only when no role fragment is found.
		Map<Integer, String> ret = fragmentAtLocation(input, "role");
		if(0 < ret.size()) return ret;
		return fragmentAtLocation(input, "user");
	}

	/**
	 * Filled by the callbacks during recognize; the lists keep first-seen order without
	 * duplicates.
	 */
	private List<String> tables = new LinkedList<String>();
	/**
	 * Maps an object name to its type, keeping the first type seen; names holds the same keys in
	 * insertion order.
	 */
	private Map<String, String> objects = new HashMap<String, String>();
	private LinkedList<String> names = new LinkedList<String>();
	private List<String> references = new LinkedList<String>(); 

	public List<String> getObjectNames() {
		return names;                          // return list to maintain order
	}
	
	public String getObjectType(String name) {
		String ret = objects.get(name);  // try unmodified name first
		if(ret != null) return ret;
		return objects.get(Service.handleMixedCase(name)); // then the mixed-case handled name
	}
	
	/**
	 * Matched as case-insensitive prefixes, so for example varchar2 matches VARCHAR and is dropped
	 * from getReferencedTypes.
	 */
	static String[] builtInTypePrefixes = new String[] {
			"CHAR",
			"VARCHAR",
			"NCHAR",
			"NVARCHAR",
			"DATE",
			"TIMESTAMP",
			"INTERVAL",
			"BLOB",
			"CLOB",
			"NCLOB",
			"BFILE",
			"LONG",
			"RAW",
			"NUMBER",
			"FLOAT",
			"BINARY",
			"ROWID",
			"UROWID",
	};
	
	public List<String> getReferencedTypes() {
		List<String> ret = new LinkedList<String>();
		// The labelled loop sends a built-in match straight to the next reference.
		nextReference: for(String t: references) {
			for(String b: builtInTypePrefixes) {
				if(t.toUpperCase().startsWith(b)) continue nextReference; 
			}
			if( ! ret.contains(t))
				ret.add(t);
		}
		return ret;
	}
	
	/**
	 * @param input
	 * @return start positions of the "return" fragments
	 */
	public static int[] getReturns(String input) {
		Map<Integer, String> map = fragmentAtLocation(input, "return");
		int[] ret = new int[map.size()];
		int pos = 0;
		for (int i: map.keySet())
			ret[pos++] = i;
		return ret;
	}
	
	/**
	 * Masks passwords in the statement with asterisks
	 */
	public static String reductPwd(String stmt) {
		String ret = stmt;
		Map<Integer, String> map = SqlRecognizer.fragmentAtLocation(ret, "pwd");
		for(int key: map.keySet()) {
			String pwd = map.get(key);
			// Replaces the text from key to key + pwd.length(), so a five-character password at 20
			// covers characters 20 to 24. Later offsets stay aligned only while the mask has
			// pwd.length() characters.
			ret = ret.substring(0, key) + Service.identln(pwd.length(), "", "*") + ret.substring(key + pwd.length());
		}
		return ret;
	}
	
	/**
	 * Callback: records the table name of each tableFrom match (schema.table gives table), once per name.
	 */
	public void allTables(Parsed target, Map<String, ParseNode> tuple) {
		ParseNode node = tuple.get("tableFrom");
		int at = node.from + 2 < node.to && ".".equals(target.getSrc().get(node.from + 1).content) ? node.from + 2 : node.from;
		String name = target.getSrc().get(at).content;		
		if( ! tables.contains(name))
			tables.add(name);
	}

	/**
	 * Callback: when a name or type starts with a single quote, its first and last characters are
	 * dropped.
	 */
	public void objects(Parsed target, Map<String, ParseNode> tuple) {
		ParseNode node = tuple.get("object_name");
		String name = target.getSrc().get(node.from).content;
		if(name.charAt(0) == '\'') name = name.substring(1, name.length() - 1);
		ParseNode t = tuple.get("object_type");
		String type = target.getSrc().get(t.from).content;
		if(type.charAt(0) == '\'') type = type.substring(1, type.length() - 1);
		if( ! objects.containsKey(name)) {
			objects.put(name, type);
			names.add(name);
		}
	}
	
	/**
	 * Callback: records the first token of each type node once, for getReferencedTypes to filter.
	 */
	public void references(Parsed target, Map<String, ParseNode> tuple) {
		ParseNode node = tuple.get("type");
		String name = target.getSrc().get(node.from).content;		
		if( ! references.contains(name))
			references.add(name);
	}


}
