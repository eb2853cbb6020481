package oracle.dbtools.app;

/**
 * The SQL formatter: its option values, and format, which lays a text out one clause a line.
 */
public class Format {
    private static final java.util.Set<String> clauses = new java.util.HashSet<String>(java.util.Arrays.asList(
            "FROM", "WHERE", "GROUP", "ORDER", "HAVING", "UNION", "MINUS", "INTERSECT", "VALUES", "SET", "CONNECT", "START"));

    /** the case of keywords */
    public Case kwCase = Case.UPPER;

    /**
     * The text with keywords in kwCase, one space between tokens, each clause on a line of its own
     * indented by the depth of parentheses, and a blank line after each statement; comments are kept.
     */
    public String format(String text) {
        oracle.dbtools.parser.Earley sql = oracle.dbtools.parser.plsql.SqlEarley.getInstance();
        StringBuilder b = new StringBuilder();
        int depth = 0;
        boolean lineStart = true;
        boolean name = false; // the last token is a name: a '(' after it opens the arguments
        for (oracle.dbtools.parser.LexerToken t : oracle.dbtools.parser.LexerToken.parse(text, true)) {
            if (t.type == oracle.dbtools.parser.Token.WS)
                continue;
            String s = t.content;
            boolean keyword = t.type == oracle.dbtools.parser.Token.IDENTIFIER && 1 < s.length() && sql.symbolIndexes.containsKey("'" + s.toUpperCase() + "'");
            if (keyword)
                s = kwCase == Case.UPPER ? s.toUpperCase() : kwCase == Case.lower ? s.toLowerCase()
                        : kwCase == Case.InitCap ? s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase() : s;
            if (")".equals(s))
                depth = Math.max(0, depth - 1);
            if (!lineStart && keyword && clauses.contains(s.toUpperCase()))
                b.append('\n').append("  ".repeat(depth));
            else if (!lineStart && !",".equals(s) && !";".equals(s) && !")".equals(s) && !".".equals(s) && !(name && "(".equals(s))
                    && !(b.length() > 0 && (b.charAt(b.length() - 1) == '(' || b.charAt(b.length() - 1) == '.')))
                b.append(' ');
            b.append(s);
            lineStart = false;
            name = !keyword && t.type == oracle.dbtools.parser.Token.IDENTIFIER;
            if ("(".equals(s))
                depth++;
            if (";".equals(s) || "/".equals(s) && depth == 0 || t.type == oracle.dbtools.parser.Token.LINE_COMMENT) {
                b.append(t.type == oracle.dbtools.parser.Token.LINE_COMMENT ? "\n" : "\n\n");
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
