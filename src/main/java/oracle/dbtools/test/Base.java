/*
 * Drives regression tests written in a small test language. The script text is parsed with an
 * Earley parser built from a grammar, and the resulting tree is walked to find numbered tests. A
 * numbering comment sets the current test number. An assertion runs its query through the
 * subclass's output(sql, lhsLength) and checks the expected names against the returned strings. An
 * output block only prints what its query returns. Test numbers and failures live in static fields
 * shared by every instance; test() resets them and reports success only when no assertion failed.
 */
package oracle.dbtools.test;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Grammar;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.Visual;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.util.Service;

public abstract class Base {

    /**
     * When set, only assertions and outputs whose current test number equals this value are run.
     */
    protected static Integer singleTest = null;
    /**
     * Highest test number seen so far in numbering comments; it also serves as the number of the
     * test being run.
     */
    private static int maxTestNo = 0;
    private static Set<Integer> failedTests = new TreeSet<>();

    /**
     * When true, each test that runs prints its number and OK or Failed. Failed expectations print
     * their own message either way.
     */
    public boolean printOKTests = false;

    Set<RuleTuple> rules;
    Earley earley;

    /**
     * Symbol indexes looked up once in the constructor. The grammar must define every one of these
     * names, since a missing name yields null and fails on unboxing.
     */
    private int assertion;
    protected int dotted_name;
    protected int digits;
    protected int element;
    private int output;
    private int query;
    protected int result;
    private int identifier;
    protected int parameters;
    private int comment;

    private String input;

    /**
     * Reads the test script from the testFile path; testGrammar is grammar text, not a path.
     */
    public Base(String testFile, String testGrammar) throws FileNotFoundException, IOException {
        input = Service.readFile(testFile);

        rules = rules(testGrammar);

        // Lets the identifier symbol accept plain identifiers as well as double- and back-quoted
        // tokens, so quoted names in the script parse as identifiers.
        earley = new Earley(rules) {
            @Override
            protected boolean isIdentifier(int y, List<LexerToken> src, int symbol, Integer suspect) {
                LexerToken token = src.get(y);
                return (symbol == identifier && token.type == Token.IDENTIFIER)
                        || (symbol == identifier && token.type == Token.DQUOTED_STRING)
                        || (symbol == identifier && token.type == Token.BQUOTED_STRING);
            }
        };

        output = earley.symbolIndexes.get("output");
        assertion = earley.symbolIndexes.get("assertion");
        query = earley.symbolIndexes.get("query");
        comment = earley.symbolIndexes.get("comment");
        result = earley.symbolIndexes.get("result");
        element = earley.symbolIndexes.get("element");
        dotted_name = earley.symbolIndexes.get("dotted_name");
        identifier = earley.symbolIndexes.get("identifier");
        parameters = earley.symbolIndexes.get("parameters");
        digits = earley.symbolIndexes.get("digits");
    }

    public Base(String input) throws FileNotFoundException, IOException {
        // Uses base.grammar read from its path under src/test/resources; here the argument is the
        // test script's file path.
        this(input, Service.readFile("src/test/resources/oracle/dbtools/test/base.grammar"));
    }

    public boolean test() throws Exception {
        // The static state is reset first, so a run does not inherit failures or numbering from an
        // earlier run in the same JVM.
        failedTests.clear();
        maxTestNo = 0;
        List<LexerToken> src = Lexer.parse(input, "`");
        Matrix matrix = new Matrix(earley);
        Visual visual = null;
        // The parse visualiser is built only for inputs under 100 tokens and is drawn only when a
        // syntax error is found.
        if (src.size() < 100) {
            visual = new Visual(src, earley);
        }
        earley.parse(src, matrix);

        // The script must parse as an atest. Otherwise the location and expected tokens are
        // printed, and an exception stops the run before any test executes.
        SyntaxError s = SyntaxError.checkSyntax(input, new String[]{"atest"}, src, earley, matrix);
        if (s != null) {
            if (visual != null) {
                visual.draw(matrix);
            }
            System.err.println("Syntax Error");
            System.err.println("at line#" + s.line);
            System.err.println(s.code);
            System.err.println(s.marker);
            System.err.println("Expected:  ");
            for (String tmp : s.getSuggestions()) {
                System.err.print(tmp + ',');
            }
            throw new Exception(">>>> syntactically invalid code fragment <<<<");
        }
        // build forest
        ParseNode root = earley.forest(src, matrix);
        // The timing covers only the tree walk that runs the tests, not lexing or parsing.
        long t1 = System.currentTimeMillis();
        atest(root, src, input);
        long t2 = System.currentTimeMillis();
        System.out.println("Total test time = " + (t2 - t1));
        if (failedTests.size() == 0) {
            System.out.println("*** ALL " + maxTestNo + " TESTS are OK *** ---> ");
            return true;
        } else {
            System.err.println("*** TEST FAILED! *** ---> " + failedTests.toString());
            return false;
        }
    }

    /**
     * Turns grammar text into its rule set; any failure becomes an AssertionError that does not
     * carry the original exception.
     */
    private static Set<RuleTuple> rules(String input) {
        try {
            List<LexerToken> src = Lexer.parse(input, false, 49);
            ParseNode root = Grammar.parseGrammarFile(src, input);
            Set<RuleTuple> ret = new TreeSet<>();
            Grammar.grammar(root, src, ret);
            return ret;
        } catch (Exception e) {
            throw new AssertionError("VT: failed to init grammar for regression test");
        }
    }

    /**
     * Depth-first walk. A node holding an assertion, output or comment is handled as a whole, and
     * its children are not visited. Any other node recurses into its children in order, so a
     * numbering comment must come before the tests it numbers.
     */
    private void atest(ParseNode root, List<LexerToken> src, String input) throws Exception {
        if (root.contains(assertion)) {
            if (singleTest != null && singleTest != maxTestNo) {
                return;
            }
            if (printOKTests) {
                System.out.print("TEST#" + maxTestNo + " -> ");
            }
            if (assertion(root, src, input, maxTestNo)) {
                if (printOKTests) {
                    System.out.println("OK \n");
                }
            } else if (printOKTests) {
                System.out.println("*** Failed ***" + "\n");
            }

        } else if (root.contains(output)) {
            if (singleTest != null && singleTest != maxTestNo) {
                return;
            }
            if (printOKTests) {
                System.out.print("TEST#" + maxTestNo + " -> ");
            }
            output(root, src, input, maxTestNo);
        } else if (root.contains(comment)) {
            comment(root, src, input);
        } else {
            for (ParseNode child : root.children()) {
                atest(child, src, input);
            }
        }
    }
    
    /**
     * Runs the query and prints its result under maxTestNo; nothing is compared and nothing is
     * recorded as failed.
     */
    protected void output(ParseNode root, List<LexerToken> src, String input, int testNum) throws SQLException {
        for (ParseNode child : root.children()) {
            if (child.contains(parameters)) {
                parameters(child, src, input);
            } else if (child.contains(query)) {
                System.out.println("TEST#" + maxTestNo + " ->\n" + query(child, src, input));
            }
        }
    }

    /**
     * Collects the query output and the expected names from the assertion's children, then checks
     * each expectation in turn. It returns false at the first expectation that fails and records
     * testNum in failedTests. A positive expectation needs an equal output string; a negative one
     * needs no output string to be equal.
     */
    protected boolean assertion(ParseNode root, List<LexerToken> src, String input, int testNum) throws SQLException {
        List<String> output = null;
        Map<String, Boolean> cmp = null;
        for (ParseNode child : root.children()) {
            if (child.contains(parameters)) {
                parameters(child, src, input);
            } else if (child.contains(query)) {
                output = query(child, src, input);
            } else if (child.contains(result)) {
                cmp = result(child, src, input);
            }
        }
        for (String c : cmp.keySet()) {
            boolean isPositive = cmp.get(c);
            String cC = c.replace("\r", "");
            boolean isCaseSensitive = false;
            // A leading double quote makes the comparison case-sensitive; otherwise both sides are
            // lowercased before they are compared.
            if (cC.charAt(0) == '\"') {
                isCaseSensitive = true;
            }
            // A back-quoted expectation loses its first and last character, so `a.b` compares as
            // a.b.
            if (cC.charAt(0) == '`') {
                cC = cC.substring(1, cC.length() - 1);
            }
            if (!isCaseSensitive) {
                cC = cC.toLowerCase();
            }
            boolean matched = false;
            String prefix = longestCommonPrefix(cC, "");
            String str1 = "";
            String str2 = "";
            for (String o : output) {
                String oO = o.replace("\r", "");
                // Under case-sensitive comparison, quoteOutput wraps an unquoted output so it can
                // equal the quoted expectation: the output Emp becomes "Emp".
                if (isCaseSensitive && oO.charAt(0) != '\"') {
                    oO = quoteOutput(oO);
                }
                if (!isCaseSensitive) {
                    oO = oO.toLowerCase();
                }
                if (cC.equals(oO)) {
                    matched = true;
                    break;
                } else {
                    // Keeps the output that shares the longest prefix with the expectation, plus
                    // up to three characters after that prefix from each side. For the expectation
                    // abcdef and the output abxyz, the prefix is ab, str1 is xyz and str2 is cde.
                    String p = longestCommonPrefix(cC, oO);
                    if (prefix.length() < p.length()) {
                        prefix = p;
                        int index = prefix.length() + 3;
                        if (oO.length() < index) {
                            index = oO.length();
                        }
                        str1 = oO.substring(prefix.length(), index);
                        index = prefix.length() + 3;
                        if (cC.length() < index) {
                            index = cC.length();
                        }
                        str2 = cC.substring(prefix.length(), index);
                    }
                }
            }
            if ((!matched && isPositive) || (matched && !isPositive)) {
                System.out.println((isPositive ? "no" : "unexpected") + " match for " + c);
                failedTests.add(testNum);
                // The prefix diagnostic is printed only for multi-line expectations; the example
                // above would print ab>>>xyz!=cde.
                if (cC.contains("\n")) {
                    System.out.println(prefix + ">>>" + str1 + "!=" + str2);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Subclasses can override the quoting applied to outputs in case-sensitive comparisons.
     */
    protected String quoteOutput(String output){
        return '\"' + output + '\"' ;
    }
    
    /**
     * Hook called for each parameters child, in document order with the query; it does nothing
     * here.
     */
    protected void parameters(ParseNode node, List<LexerToken> src, String input) {
    }

    /**
     * Flattens every element node below this node into one map from expected text to whether that
     * text must appear. A text listed twice keeps the flag of whichever occurrence is visited
     * last.
     */
    private Map<String, Boolean> result(ParseNode node, List<LexerToken> src, String input) {
        if (node.contains(element)) {
            return element(node, src, input);
        } else {
            Map<String, Boolean> output = new HashMap<>();
            for (ParseNode child : node.children()) {
                output.putAll(result(child, src, input));
            }
            return output;
        }
    }

    /**
     * A node that directly contains a dotted name records it as expected (true). Otherwise the
     * first child holding a dotted name records it as forbidden (false). A node with neither
     * yields an empty map.
     */
    private Map<String, Boolean> element(ParseNode node, List<LexerToken> src, String input) {
        Map<String, Boolean> output = new HashMap<>();
        if (node.contains(dotted_name)) {
            String current = node.content(src);
            output.put(current, true);
            return output;
        }
        for (ParseNode child : node.children()) {
            if (child.contains(dotted_name)) {
                String current = child.content(src);
                output.put(current, false);
                return output;
            }
        }
        return output;
    }

    /**
     * A query that is itself an identifier is sent whole with lhsLength -1. Otherwise the first
     * identifier child becomes the left part, the last later identifier child becomes the right
     * part, and they are joined; "abc" plus "de" gives "abcde" with lhsLength 3.
     */
    private List<String> query(ParseNode root, List<LexerToken> src, String input) throws SQLException {
        if (root.contains(identifier)) {
            return output(sql_fragment(root, src, input), -1);
        } else {
            String lhs = "";
            String rhs = "";
            for (ParseNode child : root.children()) {
                if (child.contains(identifier)) {
                    if (lhs == "") {
                        lhs = sql_fragment(child, src, input);
                    } else {
                        rhs = sql_fragment(child, src, input);
                    }
                }
            }
            return output(lhs + rhs, lhs.length());
        }
    }

    public abstract List<String> output(String sql, int lhsLength);

    /**
     * Takes the source text from the start of the node's first token to the end of its last token
     * (root.to is exclusive) and removes every back quote.
     */
    private static String sql_fragment(ParseNode root, List<LexerToken> src, String input) {
        return input.substring(src.get(root.from).begin, src.get(root.to - 1).end).replace("`", "");
    }

    /**
     * Parses the text from the token after the comment's first token to one character before the
     * end of its last token as the test number, and a non-number throws out of test(). The number
     * can only raise maxTestNo, so after comments 3 and then 1, the tests following the 1 still
     * run as test 3. This method always returns null.
     */
    private static ParseNode comment(ParseNode root, List<LexerToken> src, String input) throws Exception {
        String txt = input.substring(src.get(root.from + 1).begin, src.get(root.to - 1).end - 1);
        int testNo = Integer.parseInt(txt);
        if (maxTestNo < testNo) {
            maxTestNo = testNo;
        }
        if (singleTest != null && singleTest != testNo) {
            return null;
        }

        return null;
    }

    /**
     * Returns the leading part shared by a and b, taken from a: for abcdef and abxyz it returns
     * ab, and with an empty b it returns an empty string.
     */
    private String longestCommonPrefix(String a, String b) {
        int minLength = Math.min(a.length(), b.length());
        for (int i = 0; i < minLength; i++) {
            if (a.charAt(i) != b.charAt(i)) {
                return a.substring(0, i);
            }
        }
        return a.substring(0, minLength);
    }
}
