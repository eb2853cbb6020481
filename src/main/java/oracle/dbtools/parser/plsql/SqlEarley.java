/*
 * Builds the SQL and PL/SQL Earley parser from the sql.grammar resource. The file is parsed as a
 * grammar and turned into rule tuples with empty productions removed, and that rule set is cached
 * once and shared by every parser made here. Two parsers are created lazily and shared: one with
 * sql_statements as start symbol, and a recognizer whose roots are the top symbols it is given. A
 * reserved word never matches the identifier symbol. The main method parses a text, reports the
 * parse time, then prints the tree or the syntax error.
 */
package oracle.dbtools.parser.plsql;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Grammar;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.RuleTransforms;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.Token;
import oracle.dbtools.util.Service;

/**
 * The SQL and PL/SQL parser over sql.grammar.
 */
public class SqlEarley extends Earley {
    private static SqlEarley instance = null;
    private static SqlEarley partial = null;
    private static Set<RuleTuple> grammar = null;

    /** words that never are identifiers */
    private static final Set<String> reserved = Set.of("SELECT", "FROM", "WHERE", "GROUP", "ORDER", "BY", "HAVING",
            "UNION", "INTERSECT", "MINUS", "AND", "OR", "NOT", "IN", "IS", "LIKE", "BETWEEN", "AS", "ON", "JOIN", "INNER",
            "LEFT", "RIGHT", "FULL", "OUTER", "CROSS", "NATURAL", "WITH", "INTO", "VALUES", "SET", "BEGIN", "END", "IF",
            "THEN", "ELSE", "ELSIF", "LOOP", "WHILE", "FOR", "DECLARE", "EXCEPTION", "WHEN", "CASE", "RETURN",
            "RETURNING", "USING", "DISTINCT", "ALL", "CONNECT", "START", "TABLE", "CREATE", "DROP", "ALTER", "INSERT",
            "UPDATE", "DELETE", "MERGE", "GRANT", "REVOKE", "NULL", "EXISTS", "PRIOR", "CURRENT", "OF", "TO",
            "PROCEDURE", "FUNCTION", "PACKAGE", "CURSOR", "EXECUTE", "IMMEDIATE", "GOTO", "RAISE", "EXIT",
            "CONTINUE", "FORALL", "UNIQUE", "CHECK", "CONSTRAINT", "DEFAULT", "PRAGMA", "SUBTYPE",
            "NUMBER", "INTEGER", "SMALLINT", "DECIMAL", "FLOAT");

    public SqlEarley(Set<RuleTuple> rules) {
        super(rules);
        // The start symbol is sql_statements when the grammar has it, else -1.
        start = symbolIndexes.getOrDefault("sql_statements", -1);
    }

    public static synchronized SqlEarley getInstance() {
        if (instance == null)
            instance = new SqlEarley(rules());
        return instance;
    }

    /** A parser whose parse trees have one of the top symbols as root. */
    public static SqlEarley newPartialRecognizer(String[] tops) {
        SqlEarley ret = new SqlEarley(rules());
        // Roots take the place of the single start symbol as the symbols a complete parse may have
        // at its top.
        ret.roots = ret.symbols(tops);
        return ret;
    }

    /** The recognizer of scripts: statements one after another (sql_statements). */
    public static synchronized SqlEarley partialRecognizer() {
        if (partial == null)
            partial = newPartialRecognizer(new String[] { "sql_statements" });
        return partial;
    }

    /**
     * Builds the rule set on the first call only; because the method is synchronized on the class,
     * concurrent first callers wait and then share the one set.
     */
    private static synchronized Set<RuleTuple> rules() {
        if (grammar != null)
            return grammar;
        try {
            String input = Service.readFile(SqlEarley.class, "sql.grammar");
            List<LexerToken> src = LexerToken.parse(input, true, 49);
            ParseNode root = Grammar.parseGrammarFile(src, input);
            Set<RuleTuple> rules = new TreeSet<RuleTuple>();
            Grammar.grammar(root, src, rules);
            // Removing empty productions here, once, means every parser made from the cached set
            // shares the transformed rules.
            RuleTransforms.eliminateEmptyProductions(rules);
            grammar = rules;
            return grammar;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected boolean isIdentifier(int y, List<LexerToken> src, int symbol, Integer suspect) {
        LexerToken token = src.get(y);
        if (symbol != identifier)
            return false;
        if (token.type == Token.DQUOTED_STRING)
            return true;
        return token.type == Token.IDENTIFIER && !reserved.contains(token.content.toUpperCase());
    }

    /**
     * Parses the text of the first argument (or standard input) as sql_statements and prints the parse tree,
     * or the syntax error.
     */
    public static void main(String[] args) throws IOException {
        // Takes the first argument as the text, or else all of standard input decoded as UTF-8.
        String input = 0 < args.length ? args[0] : new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
        List<LexerToken> src = LexerToken.parse(input);
        SqlEarley earley = getInstance();
        Matrix matrix = new Matrix(earley);
        long t1 = System.nanoTime();
        earley.parse(src, matrix);
        long t2 = System.nanoTime();
        // Elapsed nanoseconds divided by one million gives whole milliseconds.
        System.out.println("parse time = " + (t2 - t1) / 1000000);
        // A null result means the chart has sql_statements over all the tokens, so the text
        // parsed.
        SyntaxError error = SyntaxError.checkSyntax(input, new String[] { "sql_statements" }, src, earley, matrix);
        if (error != null) {
            System.out.println(error.getDetailedMessage());
            return;
        }
        earley.forest(src, matrix, true, earley.symbols(new String[] { "sql_statements" })).printTree();
    }
}
