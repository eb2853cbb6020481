package oracle.dbtools.app;

/**
 * The SQL formatter: its option values, and format, which lays a text out one clause a line.
 */
public class Format {
	private static final java.util.Set<String> clauses = new java.util.HashSet<String>(java.util.Arrays.asList(
			"FROM", "WHERE", "GROUP", "ORDER", "HAVING", "UNION", "MINUS", "INTERSECT", "VALUES", "SET", "CONNECT", "START"));
	/** operators that the lexer splits into one-character tokens */
	private static final java.util.Set<String> compound = new java.util.HashSet<String>(java.util.Arrays.asList(
			"||", ">=", "<=", "<>", "!=", "^=", "=>", "**", "<<", ">>"));

	/** the case of keywords */
	public Case kwCase = Case.UPPER;

	/**
	 * The text with keywords in kwCase, one space between tokens (but within the words and operators
	 * that the lexer splits, such as 1e5, :x and :=), each clause on a line of its own indented by the
	 * depth of parentheses, each statement of a PL/SQL block on a line, and a blank line after each
	 * statement of the script (after each ';' or '/' where no statement is recognised); comments are kept.
	 */
	public String format(String text) {
		oracle.dbtools.parser.Earley sql = oracle.dbtools.parser.plsql.SqlEarley.partialRecognizer();
		java.util.List<oracle.dbtools.parser.LexerToken> src = oracle.dbtools.parser.LexerToken.parse(text);
		oracle.dbtools.parser.Matrix matrix = new oracle.dbtools.parser.Matrix(sql);
		sql.parse(src, matrix);
		java.util.BitSet inner = new java.util.BitSet(); // the tokens within a statement, but its last
		java.util.BitSet ends = new java.util.BitSet();
		for (oracle.dbtools.parser.ParseNode n : oracle.dbtools.parser.Yelrae.duplexParse(sql, src, matrix).descendants())
			if (n.contains("sql_statement")) {
				inner.set(n.from, n.to - 1);
				ends.set(n.to - 1);
			}
		StringBuilder b = new StringBuilder();
		int depth = 0;
		int k = -1; // the index in src of the last token that is no comment
		boolean lineStart = true;
		boolean name = false; // the last token is a name: a '(' after it opens the arguments
		oracle.dbtools.parser.LexerToken prev = null;
		for (oracle.dbtools.parser.LexerToken t : oracle.dbtools.parser.LexerToken.parse(text, true)) {
			if (t.type == oracle.dbtools.parser.Token.WS)
				continue;
			boolean comment = t.type == oracle.dbtools.parser.Token.COMMENT || t.type == oracle.dbtools.parser.Token.LINE_COMMENT;
			if (!comment)
				k++;
			String s = t.content;
			boolean glued = prev != null && prev.end == t.begin && (compound.contains(prev.content + s) || ":".equals(prev.content)
					|| prev.type != oracle.dbtools.parser.Token.OPERATION && t.type != oracle.dbtools.parser.Token.OPERATION
					|| "%".equals(prev.content) || "%".equals(s) || "@".equals(prev.content) || "@".equals(s));
			prev = t;
			boolean keyword = t.type == oracle.dbtools.parser.Token.IDENTIFIER && 1 < s.length() && sql.symbolIndexes.containsKey("'" + s.toUpperCase() + "'");
			if (keyword)
				s = kwCase == Case.UPPER ? s.toUpperCase() : kwCase == Case.lower ? s.toLowerCase()
						: kwCase == Case.InitCap ? s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase() : s;
			if (")".equals(s))
				depth = Math.max(0, depth - 1);
			if (!lineStart && keyword && clauses.contains(s.toUpperCase()))
				b.append('\n').append("  ".repeat(depth));
			else if (!lineStart && !glued && !",".equals(s) && !";".equals(s) && !")".equals(s) && !".".equals(s) && !(name && "(".equals(s))
					&& !(b.length() > 0 && (b.charAt(b.length() - 1) == '(' || b.charAt(b.length() - 1) == '.')))
				b.append(' ');
			b.append(s);
			lineStart = false;
			name = !keyword && t.type == oracle.dbtools.parser.Token.IDENTIFIER;
			if ("(".equals(s))
				depth++;
			boolean end = !comment && (ends.get(k) || (";".equals(s) || "/".equals(s) && depth == 0) && !inner.get(k)); // or where no statement is
			if (end || ";".equals(s) || t.type == oracle.dbtools.parser.Token.LINE_COMMENT) {
				b.append(end ? "\n\n" : "\n");
				lineStart = true;
			}
		}
		return b.toString().trim() + "\n";
	}

	/** keyword and identifier case */
	public enum Case { UPPER, lower, InitCap, NoCaseChange }

	public enum InlineComments { CommentsUnchanged, SingleLine, MultiLine }

	/** line breaks around commas and operators */
	public enum Breaks { Before, After, None }

	/** whether a break doubles (an empty line) */
	public enum BreaksX2 { X1, X2, Keep }

	public enum Space { Default, Around, None }

	public enum FlowControl { IndentedActions, TerseActions }
}
