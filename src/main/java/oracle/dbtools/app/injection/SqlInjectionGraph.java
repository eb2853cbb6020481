/*
 * Finds SQL injection paths in PL/SQL source. The constructor parses the input with the Earley
 * parser, loads package declarations through LoadDbRefs, marks the DBMS_ASSERT sanitisers as safe,
 * and then walks the parse tree. At each node, parse looks up the handler bound to the node's
 * grammar rule in the dispatch table; initializeDispatch fills that table by reflection from the
 * methods annotated with Reduction. The handlers build ValueNodes, define symbols in nested
 * SymbolTables, and link Usage objects in globalFlow. Injectable parameters are registered as
 * sources and EXECUTE IMMEDIATE expressions as sinks, so getInjections can then read the paths
 * from globalFlow. Failures are collected in parsingErrors rather than thrown.
 */
package oracle.dbtools.app.injection;

import static oracle.dbtools.app.injection.ValueNode.ValueType.*;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import oracle.dbtools.app.injection.Loc.LocType;
import oracle.dbtools.app.injection.PlsqlType.ScalarType;
import oracle.dbtools.app.injection.SqlInjectionAnalysisFailure.SqlInjectionFailureTypes;
import oracle.dbtools.app.injection.SymbolTable.ScopeType;
import oracle.dbtools.app.injection.ValueNode.ArgNode;
import oracle.dbtools.app.injection.ValueNode.ExprNode;
import oracle.dbtools.app.injection.ValueNode.MultiArgNode;
import oracle.dbtools.app.injection.ValueNode.MultiNode;
import oracle.dbtools.app.injection.ValueNode.TokenNode;
import oracle.dbtools.app.injection.ValueNode.ValueType;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Parser;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.util.Service;

public class SqlInjectionGraph {

    /**
     * Pairs a handler's Reduction annotation with the callable that invokes it. parse reads
     * annotation.beforeChildren to decide whether to parse the children first, and
     * conflictedDispatch may build an entry whose annotation is null.
     */
    static class DispatchInfo {
        Reduction annotation;
        NodeParser parser;

        public DispatchInfo(Reduction annotation, NodeParser parser) {
            super();
            this.annotation = annotation;
            this.parser = parser;
        }

        @Override
        public String toString() {
            return "DispatchInfo [annotation=" + annotation + ", parser=" + parser + "]";
        }
    }

    /**
     * Each constructor points this at its own linenum, so code that holds only a Loc can print a
     * line number. Because the field is static, the graph built most recently is the one it uses.
     */
    static Function<Loc, Integer> linenumDebug;
    /** The top level symbol table. */
    private SymbolTable topLevelSymbolsDebug;
    /**
     * Cap used by parsingFailed: once ten failures are stored, one SAF_TOO_MANY_FAILS entry is
     * added and every later failure is dropped, so the list never holds more than eleven entries.
     */
    private static final int MAX_PARSING_FAILS = 10;
    /** The dispatch information for each rule, indexed by rule index */
    private final DispatchInfo[] dispatch;
    /**
     * Maps each grammar symbol name to its index in parser.allSymbols; the rule strings in the
     * Reduction, Token and PickTokens annotations are resolved through it.
     */
    private final HashMap<String, Integer> tokenInt;
    /** The parser to use */
    private final Earley parser;
    /**
     * All the rules in a parseable form whose nonterminals are presented with
     * integers
     */
    private final Parser.Tuple[] sortedRules;
    /** All the tokens in the source */
    private final List<LexerToken> src;
    /**
     * The parse of the whole input. The walk in the constructor starts at its root, and its input
     * and tokens back the line-number lookups in linenum.
     */
    private final Parsed target;
    /**
     * Collects the sources and sinks the handlers register and holds the labels pushed around
     * subprograms; getInjections reads the paths from it once the walk is done.
     */
    private final FlowGraph globalFlow;

    /**
     * One switch per area of diagnostic output, each tested through its debug field. The parms of
     * DUMP_GRAMMAR give the file the grammar is written to, and the parms of DUMP_USAGES name the
     * methods whose usages are dumped, as tested with has.
     */
    enum Debug {
        TIMINGS(false),
        RULE_TYPE_SYSTEM(false),
        PARSE_SOURCE(true),
        PARSING_ERRORS_FATAL(true),
        SAF_PRINT_STACK_TRACE(true),
        DUMP_GRAMMAR(false, "/tmp/dumped-grammar.txt"),
        DUMP_EARLEY(false),
        DUMP_RULES(false),
        GROUP_TYPE_SYSTEM_ERRORS(true),
        PARSE_COMPUTERULE(false),
        PARSE_DISPATCH(false),
        PARSE_REDUCTION(true),
        PARSE_CHILDREN(false),
        PARSE_FUNCTION_DEFINE(false),
        ASSIGNMENT(false),
        DATAFLOW(false),
        EXCEPTION(false),
        FUNCRESOLVE(false),
        IF_ENDIF(false),
        LOOP_AND_BLOCK(false),
        WARNING(false),
        MISC(false),
        SYM_DEFINE(false),
        SYM_WRITE(false),
        SYM_READ(false),
        REDEFINITIONS(true),
        LOAD_COUNTS(false),
        PLSQL(false),
        USAGE_CREATION(false),
        USAGE_LINKING(false),
        USAGE_SAVEALL(false),
        DUMP_USAGES(false, "/tmp/dumpUsage", "parse_subprg_body", "parse_function_call_helper", "getInjections"),
        DB_FUNCS(false);

        static final boolean DEBUG = false;
        // the constructors ignore their flag, so all debug output stays off
        boolean debug = false;
        /**
         * Null for switches made with the one-argument constructor, so has may only be called on a
         * switch built with parms; on any other, Arrays.asList receives null and throws.
         */
        Object[] parms;

        Debug(boolean debug) {}

        Debug(boolean debug, Object... parms) {
            this.parms = parms;
        }

        void out(String string) {
            if (debug) {
                System.out.print(string);
            }
        }

        /**
         * Appends the switch's name in brackets, so each printed line shows which switch produced
         * it.
         */
        void outln(String line) {
            if (debug) {
                System.out.println(line + "[" + toString() + "]");
            }
        }

        void outln() {
            outln("");
        }

        /**
         * True when any of the switch's parms matches; for example, DUMP_USAGES.has(obj ->
         * "getInjections".equals(obj)) is true because that name is among its parms.
         */
        boolean has(Predicate<Object> p) {
            return Arrays.asList(parms).stream().anyMatch(p);
        }
    }

    public static boolean debugging() {
        return false;
    }

    /**
     * One message per call to warn, each holding the text, a line number and a source excerpt;
     * getWarnings exposes the list read-only.
     */
    ArrayList<String> warnings = new ArrayList<>();
    /**
     * Failures stored by parsingFailed in the order they occur, at most MAX_PARSING_FAILS of them
     * plus one overflow marker.
     */
    List<SqlInjectionAnalysisFailure> parsingErrors = new ArrayList<>();
    /**
     * Character offsets of every newline in the input, in ascending order. line binary-searches
     * them to turn a token's start offset into a line number.
     */
    int[] newLines;

    int line(ParseNode pn) {
        int linenum = Arrays.binarySearch(newLines, target.getSrc().get(pn.from).begin);
        if (linenum >= 0)
            return linenum + 1;
        return -linenum;
    }

    /**
     * Lexes the string and passes the tokens to the main constructor.
     */
    public SqlInjectionGraph(String s, Connection conn) throws Exception {
        this(s, Lexer.parse(s), conn);
    }

    /**
     * The order of steps here matters. createSortedRules asserts that tokenInt is already filled,
     * and the dispatch array is sized from sortedRules before initializeDispatch binds handlers to
     * rule indices. The database loads must come before hardCodedSafety, and all of this must come
     * before the tree walk.
     */
    public SqlInjectionGraph(String input, List<LexerToken> src, Connection conn) throws Exception {
        this.src = src;
        // A single pass over the input records each newline position; because the loop runs
        // forward, the offsets come out ascending, which the binary search in line requires.
        ArrayList<Integer> newLines = new ArrayList<Integer>();
        for (int i = 0; i < input.length(); i++)
            if (input.charAt(i) == '\n')
                newLines.add(i);

        this.newLines = newLines.stream().mapToInt(i -> i).toArray(); // unbox
        newLines = null;
        globalFlow = new FlowGraph(this);
        parser = SqlEarley.getInstance();

        tokenInt = createTokenInt();
        sortedRules = createSortedRules();
        dispatch = new DispatchInfo[sortedRules.length];
        initializeDispatch();

        target = new Parsed(input, src, parser, new String[] {"parse with errors"});
        if (Debug.DUMP_EARLEY.debug) {
            target.getRoot().printTree();
            dumpParse(target.getRoot(), -1, 0);
        }
        if (Debug.DUMP_RULES.debug) {
            dumpParse(target.getRoot(), -1, 0);
        }
        // Rebinds the static line-number hook to this instance, so every Loc is resolved against
        // this input.
        linenumDebug = loc -> linenum(loc);
        SymbolTable toplevelSymbols = new SymbolTable();
        topLevelSymbolsDebug = toplevelSymbols;
        long now = System.nanoTime();
        // The loader is attached to the top-level table and also handed to the root ParseParm,
        // which passes it on to every child and nested scope.
        LoadDbRefs dbRefs = new LoadDbRefs(conn);
        toplevelSymbols.setLoadDbRefs(dbRefs);
        if (Debug.TIMINGS.debug) {
            System.out.println("LoadDbRefs connect " + (System.nanoTime() - now) / 1e9);
        }

        // When the loader reports a current user, that user becomes the schema used to qualify
        // package bodies named without one (see parse_pkg_body), and DBMS_ASSERT is loaded at
        // once.
        String defaultSchema = dbRefs.getCurrentUser();
        if (defaultSchema != null) {
            toplevelSymbols.setCurrentUser(dbRefs.getCurrentUser());
            dbRefs.loadPackage(toplevelSymbols, "SYS", "DBMS_ASSERT");
        }

        // All packages are loaded first, then DBMS_ASSERT and STANDARD explicitly, so both are in
        // the table whether or not a current user was found.
        dbRefs.loadAllPackages(toplevelSymbols);
        if (Debug.TIMINGS.debug) {
            System.out.println("loadAllPackages    " + (System.nanoTime() - now) / 1e9);
        }
        dbRefs.loadPackage(toplevelSymbols, "SYS", "DBMS_ASSERT");
        dbRefs.loadPackage(toplevelSymbols, "SYS", "STANDARD");
        if (Debug.TIMINGS.debug) {
            System.out.println("Default pckgs load " + (System.nanoTime() - now) / 1e9);
        }
        // Must follow the loads above: it marks only those DBMS_ASSERT overloads that are already
        // in the table.
        Predefined.hardCodedSafety(toplevelSymbols);
        try {
            ParseNode cur = target.getRoot();
            int[] rootSymbols = cur.content();

            // A root with no symbols, or with a single negative symbol, means the parser found no
            // parse. That case is recorded as one syntax error and the walk is skipped.
            if (rootSymbols.length < 1 || (rootSymbols.length == 1 && rootSymbols[0] < 0)) {
                parsingFailed(new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_SYNTAX_ERROR), null);
                return;
            }
            // Depth 0 at the root; passing -1 as the expected symbol makes computeNodeReduction
            // try every symbol the root holds.
            parse(new ParseParm(cur, -1, toplevelSymbols, 0, dbRefs)); // -1 : the 'root' is before the parse
        } catch (SqlInjectionAnalysisFailure saf) {
            parsingFailed(saf, null);
        } catch (final Exception e) {
            // Any failure ends the whole walk. Analysis failures are stored as they are, and any
            // other exception is wrapped as SAF_BAD_PARSE.
            parsingFailed(new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_BAD_PARSE, e), null);
        }
    }

    /**
     * Stores a failure, or rethrows it when PARSING_ERRORS_FATAL is set. The eleventh call stores
     * SAF_TOO_MANY_FAILS in place of its own failure, and every call after that stores nothing.
     * For example, with ten entries already stored, the list grows to eleven and the new failure
     * is lost.
     */
    void parsingFailed(SqlInjectionAnalysisFailure saf, ParseParm pp) {
        if (Debug.PARSING_ERRORS_FATAL.debug) {
            throw saf;
        }
        // stop recording errors after MAX_PARSING_FAILS
        if (parsingErrors.size() == MAX_PARSING_FAILS) {
            parsingErrors.add(new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_TOO_MANY_FAILS));
        }
        if (parsingErrors.size() >= MAX_PARSING_FAILS) {
            return;
        }
        parsingErrors.add(saf);

    }

    /**
     * The initial capacity is the symbol count times four thirds, plus three, so the default 0.75
     * load factor is never reached while the map fills and no rehash occurs.
     */
    private HashMap<String, Integer> createTokenInt() {
        HashMap<String, Integer> tokInt = new HashMap<>(parser.allSymbols.length * 4 / 3 + 3);
        for (int i = 0; i < parser.allSymbols.length; ++i)
            tokInt.put(parser.allSymbols[i], i);
        return tokInt;
    }

    /**
     * Builds the lookup table: every grammar rule plus one empty-bodied entry for each symbol
     * index from 1, sorted in Parser.Tuple order. Later lookups binary-search for the entry (head,
     * empty body) and walk forward from the returned or insertion position; they rely on this
     * landing at or before the first rule with that head.
     */
    private Parser.Tuple[] createSortedRules() {

        assert !tokenInt.isEmpty();
        // Room for every rule plus one entry per symbol. Symbol 0 gets no entry, so the last slot
        // stays null; sorting and copying both stop at len, so that slot is never read.
        Parser.Tuple[] rulesAndTerms = Arrays.copyOf(parser.rules, parser.rules.length + parser.allSymbols.length);
        int len = parser.rules.length;
        // add terminals
        for (int tok = 1; tok < parser.allSymbols.length; tok++) {
            // Adds an empty-bodied pseudo-rule for every symbol index from 1, nonterminals
            // included.
            rulesAndTerms[len++] = parser.new Tuple(tok, new int[] {});
        }
        // sort rules and terminals together
        Arrays.sort(rulesAndTerms, 0, len);
        // remove duplicate terminals
        int copyTo = 0;
        // Keeps every rule that has a body. An empty-bodied entry is kept only when the entry
        // after it has a different head or it is the last entry, so among same-head entries only
        // the final one can be an empty-bodied survivor. copyTo never passes idx, so the
        // compaction can safely happen in place.
        for (int idx = 0; idx < len; idx++) {
            // only keep 1 terminal but keep all actual rules
            if (rulesAndTerms[idx].rhs.length != 0 || idx + 1 >= len
                    || rulesAndTerms[idx + 1].head != rulesAndTerms[idx].head) {
                rulesAndTerms[copyTo++] = rulesAndTerms[idx];
            }
        }
        return Arrays.copyOf(rulesAndTerms, copyTo);
    }


    /*------------------------------------------------------------------------
     * Annotations here control the Java reflection bindings
     * from the parser into the reduction methods.
     */

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Tokens {
        /**
         * Container that lets Token repeat on a single method.
         */
        Token[] value();
    }


    /**
     * Declares the value type of the named tokens; checked against the
     * inferred types when the rule type system is being debugged.
     */
    @Repeatable(Tokens.class)
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Token {
        String[] token();

        ValueNode.ValueType type();


    }

    /**
     * Right-hand side tokens whose positions in the rule are passed to the
     * handler method as an index array (-1 where the token is absent).
     */

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface PickTokens {
        /**
         * The order of these names fixes the order of the pickIdx array the handler receives. A
         * name missing from a rule leaves -1 in its slot; a name that occurs twice in a rule's
         * body is recorded at its last position.
         */
        String[] tokens();
    }

    /**
     * Indicate what type of value this method returns for the SqlInjection Value Node tree.
     */

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Returns {
        /**
         * initializeDispatch takes this type as the value type of every head the method handles.
         * If two methods declare different types for the same head, the scan of the second one
         * throws.
         */
        ValueNode.ValueType type();
    }

	@SuppressWarnings("javadoc")
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public static @interface Reduction {
		/** The rules which this dispatch function deals with */
		String[] rules();

		/** Whether {@link SqlInjectionGraph#parse(ParseParm)} should call this
		 * function's {@link NodeParser} before the children are parsed.
		 *
		 * @return true if this function is called without the children
		 * having been parsed first
		 */
		boolean beforeChildren() default false;

		// When non-empty, lists the value types allowed for every body symbol of the heads named
		// alone in rules(); this is checked only when RULE_TYPE_SYSTEM is set.
		ValueNode.ValueType[] genericChildren() default {};
	}

    /**
     * Fills the dispatch table from the methods annotated with {@link Reduction}
     * and, when the rule type system is being debugged, verifies the declared
     * value types.
     */
    private void initializeDispatch() {
        // This code depends on the actual parser used, especially the Tuple class.
        HashMap<Integer, ValueNode.ValueType> tokenTypesDeclared = new HashMap<>();
        // Writes every symbol name, then a separator line, then every sorted rule to the file
        // named in the switch's parms, and then stops construction by throwing InternalError.
        if (Debug.DUMP_GRAMMAR.debug) {
            System.out.println("Dumping grammar to " + Debug.DUMP_GRAMMAR.parms[0]);
            try (FileWriter writer = new FileWriter((String) (Debug.DUMP_GRAMMAR.parms[0]))) {

                for (String sym: parser.allSymbols) {
                    writer.write(sym + System.lineSeparator());
                }
                writer.write("----------------------------------------------------" + System.lineSeparator());
                for (Parser.Tuple rule: sortedRules) {
                    writer.write(tupleToString(rule) + System.lineSeparator());
                }
            } catch (IOException e) {
                throw new InternalError(e);
            }
            throw new InternalError("DUMP_GRAMMAR(true), exiting");
        }
        // Seed the value types of these non-terminals.
        Debug.RULE_TYPE_SYSTEM.outln("Filling dispatch table: ");
        // Seeds the value types of three nonterminals before any Returns annotation is read. A
        // handler that declares a different type for one of these heads makes its own scan throw.
        for (Object[] tokType : new Object[][] {
                    { "function", ValueNode.ValueType.EXPRNODE },
                    { "identifier", ValueNode.ValueType.DOTTEDNODE },
                    { "expr", ValueNode.ValueType.EXPRNODE }
                    }) {
            Integer tokInt = tokenInt.get(tokType[0]);
            if (tokInt == null) {
                throw new IllegalStateException("'" + tokType[0] + "' not a recognized non-terminal");
            }
            tokenTypesDeclared.put(tokInt, (ValueNode.ValueType) tokType[1]);
        }
        // Reflection scans the declared methods in no fixed order, so the rebinding rule below is
        // written so that the result does not depend on which method comes first.
        for (Method method : SqlInjectionGraph.class.getDeclaredMethods()) {
            int ruleNum = -1;
            try {
                if (method.isAnnotationPresent(Reduction.class)) {
                    Reduction anno = method.getDeclaredAnnotation(Reduction.class);

                    if (Debug.PARSE_DISPATCH.debug) {
                        if (anno.beforeChildren()) {
                            System.out
                                    .println("beforeChildren = true: " + anno.rules()[0] + " &etc");
                        }
                    }
                    // Checked before any rule of the method is bound, so a handler without Returns
                    // is bound to nothing; the catch at the end swallows the error unless
                    // RULE_TYPE_SYSTEM is set.
                    Returns annoRet = method.getDeclaredAnnotation(Returns.class);
                    if (annoRet == null) {
                        throw new IllegalArgumentException("Missing @Returns annotation");
                    }
                    ValueNode.ValueType headType = annoRet.type();
                    PickTokens picks = method.getDeclaredAnnotation(PickTokens.class);

                    for (ruleNum = 0; ruleNum < anno.rules().length; ruleNum++) {
                        // One slot for each PickTokens name, set to -1 until the name is found in
                        // this rule's body. A new array is made for each rule and captured by that
                        // rule's lambda, so different rules of the same method never share a
                        // pickIdx.
                        int[] pickIdx; // the corresponding entry in the node array
                        if (picks == null) {
                            pickIdx = null;
                        } else {
                            pickIdx = new int[picks.tokens().length];
                            Arrays.fill(pickIdx, -1);
                        }
                        String ruleStr = anno.rules()[ruleNum];
                        // A rule string is either a head alone, meaning every entry with that
                        // head, or "head: body symbols" for one exact rule. The limit of 2 splits
                        // only at the first colon, so in "assignment_stmt: name ':' '=' pls_expr
                        // ';'" the quoted colon stays in the body.
                        String[] ruleColonSplit = ruleStr.split(":", 2);

                        //  Split rule specifier in to lhs & rhs.

                        Integer head = tokenInt.get(ruleColonSplit[0]);
                        if (head == null) {
                            throw new IllegalStateException ("Internal Error: Token "
                                    + ruleColonSplit[0] + " not in parser.allSymbols list");
                        }

                        ArrayList<Integer> ruleIdxList = new ArrayList<>();
                        boolean noColon = ruleColonSplit.length == 1;
                        if (noColon) {
                            // No colon in rule.  Find all rule matches.
                            int ruleIdx = Arrays.binarySearch(sortedRules, parser.new Tuple(head, new int[0]));

                            // use insertion value (first rule with this lhs)
                            for (ruleIdx = ruleIdx >= 0 ? ruleIdx : -(ruleIdx + 1);
                                    ruleIdx < sortedRules.length &&
                                    sortedRules[ruleIdx].head == head; ruleIdx++) {
                                ruleIdxList.add(ruleIdx);
                            }
                            // A head that has no entries in sortedRules cannot be dispatched, so
                            // the scan of this method stops here.
                            if (ruleIdxList.size() == 0) {
                                throw new IllegalStateException(ruleStr +" has no rules");
                            }
                        } else {
                            // The leading space makes split return an empty first element, so body
                            // symbols start at index 1; for example, " a b" splits to ["", "a",
                            // "b"] and rhs gets two symbols.
                            String[] ruleStrSplit = (" " + ruleColonSplit[1]).split(" +");
                            //  Split rule RHS in to token components.
                            int[] rhs;
                            // A body of nothing but spaces, as in "head:", splits to an empty
                            // array because split drops trailing empty strings. Its rhs is then
                            // empty and it matches the head's empty-bodied entry.
                            if (ruleStrSplit.length == 0) {
                                rhs = new int[0];
                            } else {
                                rhs = new int[ruleStrSplit.length-1];
                                // iterate over tokens in RHS specification
                                for (int j = 1; j < ruleStrSplit.length; j++) {
                                    String token = ruleStrSplit[j];
                                    Integer tok = tokenInt.get(token);
                                    if (tok == null) {
                                        System.out.flush();
                                        throw new IllegalStateException(
                                                "'" + ruleStrSplit[j] + "' not a token");
                                    }
                                    rhs[j-1] = tok;
                                    // Records where each picked name sits in this body. The inner
                                    // break stops at the first PickTokens entry that matches. A
                                    // later occurrence of the same symbol overwrites an earlier
                                    // one, so in "'TYPE' identifier '.' identifier" the pick for
                                    // identifier ends up at index 3.
                                    if (pickIdx != null) {
                                        for (int k = 0; k < picks.tokens().length; k++) {
                                            if (picks.tokens()[k].equals(token)) {
                                                pickIdx[k] = j-1;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            Parser.Tuple rule = parser.new Tuple(head, rhs);
                            // Exact lookup: the body must equal a grammar rule symbol for symbol,
                            // or the scan of this method throws.
                            int ruleIdx = Arrays.binarySearch(sortedRules, rule);
                            if (ruleIdx < 0) {
                                throw new IllegalStateException("Internal error: "+tupleToString(rule)
                                + " is not a grammar rule");
                            }
                            ruleIdxList.add(ruleIdx);
                        }
                        // The handler receives the position of this string in rules() as its
                        // ruleid. Every rule reached through a head-only string gets that same
                        // number, so such a handler cannot tell those rules apart by ruleid.
                        int ruleNumF = ruleNum;
                        for (int ruleIdx : ruleIdxList) {
                            // A head-only string never replaces a binding that is already there.
                            // An exact string may replace an existing binding only when the
                            // earlier method listed this head alone. So an exact rule wins over a
                            // head-only one whichever method is scanned first, while two exact
                            // bindings of the same rule throw.
                            if (dispatch[ruleIdx] != null) {
                                if (noColon) {
                                    continue;
                                }
                                // a head named alone yields its rule to the method that names the whole rule
                                if (!Arrays.asList(dispatch[ruleIdx].annotation.rules()).contains(ruleColonSplit[0]))
                                    throw new IllegalStateException("Rule with multiple dispatches: "
                                            + tupleToString(sortedRules[ruleIdx]));
                            }
                            // Diagnostic label for the rule, built once per binding; it is empty
                            // unless SAF_PRINT_STACK_TRACE is set.
                            String dispatchString;
                            if (Debug.SAF_PRINT_STACK_TRACE.debug) {
                                dispatchString = tupleToString(sortedRules[ruleIdx])
                                            + " beforeChildren=" + anno.beforeChildren();
                            } else {
                                dispatchString = "";
                            }
                            if (pickIdx == null) {
                                // Handlers without PickTokens are invoked as (pp, ruleid,
                                // childValues). Reflection wraps a handler's exception in
                                // InvocationTargetException, so the cause is checked: an analysis
                                // failure is rethrown, first tagged with the node's line and
                                // source if it has no tag yet. Anything else becomes SAF_BAD_PARSE
                                // naming the method and the rule.
                                dispatch[ruleIdx] = new DispatchInfo(anno, (pp, unused, childValues) -> {
                                        try {
                                                return (ValueNode) method.invoke(this, pp, ruleNumF, childValues);
                                            } catch (IllegalAccessException|IllegalArgumentException|InvocationTargetException e2) {
                                                if (e2.getCause() instanceof SqlInjectionAnalysisFailure) {
                                                    SqlInjectionAnalysisFailure saf =
                                                            (SqlInjectionAnalysisFailure) e2.getCause();
                                                    if (saf.getWhileParsingSource() == null) {
                                                        saf.setWhileParsingSource(linenum(pp.cur) + ":" +
                                                                correspondingSource(pp.cur));
                                                    }
                                                    throw saf;
                                                }
                                                Debug.SAF_PRINT_STACK_TRACE.outln("Exception while invoking: " + dispatchString);
                                                Debug.SAF_PRINT_STACK_TRACE.outln(SqlInjectionAnalysisFailure.stackTrace(e2));
                                                throw new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_BAD_PARSE,
                                                        method.getName() + "(rule " + tupleToString(sortedRules[ruleIdx]) + ")" ,
                                                        e2);
                                            }
                                        });
                            } else {
                                // Same as above, except that this rule's pickIdx is passed as a
                                // fourth argument, and the wrapped cause, when there is one, is
                                // kept in place of the reflection wrapper.
                                dispatch[ruleIdx] = new DispatchInfo(anno, (pp, unused, childValues) -> {
                                        try {
                                                return (ValueNode) method.invoke(this, pp, ruleNumF, childValues, pickIdx);
                                            } catch (IllegalAccessException|IllegalArgumentException|InvocationTargetException e2) {
                                                if (e2.getCause() instanceof SqlInjectionAnalysisFailure) {
                                                    SqlInjectionAnalysisFailure saf =
                                                            (SqlInjectionAnalysisFailure) e2.getCause();
                                                    if (saf.getWhileParsingSource() == null) {
                                                        saf.setWhileParsingSource(linenum(pp.cur) + ":" +
                                                                correspondingSource(pp.cur));
                                                    }
                                                    throw saf;
                                                }
                                                Debug.SAF_PRINT_STACK_TRACE.outln("Exception while invoking: " + dispatchString);
                                                Debug.SAF_PRINT_STACK_TRACE.outln(SqlInjectionAnalysisFailure.stackTrace(e2));
                                                throw new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_BAD_PARSE,
                                                        method.getName() + "(rule " + tupleToString(sortedRules[ruleIdx]) + ")",
                                                        e2.getCause() == null ? e2 : e2.getCause());
                                            }
                                        });
                            }
                            Parser.Tuple rule = sortedRules[ruleIdx];
                            // Stores the head's declared type. A conflict with a type stored
                            // earlier throws only after the dispatch entry has already been set,
                            // so the entry stays in place.
                            ValueNode.ValueType oldType = tokenTypesDeclared.put(rule.head, headType);
                            if (oldType != null && !oldType.equals(headType)) {
                                throw new IllegalStateException(rule + " LHS="
                                        + headType +" != " + oldType);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An error while scanning a method is dropped unless RULE_TYPE_SYSTEM is set. The
                // rules bound before the error keep their handlers, and the method's remaining
                // rules stay unbound.
                if (Debug.RULE_TYPE_SYSTEM.debug) {
                    throw new IllegalStateException("While scanning " + method.getName() +
                            (ruleNum < 0 ? "" : " rule " + ruleNum) +
                            System.lineSeparator() + e.toString() +
                            System.lineSeparator() + e.getStackTrace()[0], e);
                }
            }
        }

        // Everything below checks the declared types against the inferred ones and runs only when
        // RULE_TYPE_SYSTEM is set.
        VerifyValueNodeTypes typeVerifier = null;
        if (Debug.RULE_TYPE_SYSTEM.debug) {
            List<String> allIllegalStateMessages = new ArrayList<>();
            typeVerifier  = new VerifyValueNodeTypes (parser, tokenInt,
                    sortedRules, dispatch, tokenTypesDeclared);
            // From here on, the map holds the inferred types. A symbol inferred as CONFLICTED only
            // prints a message, while any other mismatch with a Token declaration throws after
            // printing its inference tree.
            tokenTypesDeclared = typeVerifier.inferTypes();

            // Check the @Token and @Reduction declarations against the inferred types
            for (Method method : SqlInjectionGraph.class.getDeclaredMethods()) {
                try {
                    Tokens annoTs = method.getDeclaredAnnotation(Tokens.class);
                    if (annoTs != null) {
                            for (Token annoT : annoTs.value()) {
                            ValueNode.ValueType reqdType = annoT.type();
                            for (String tok : annoT.token()) {
                                Integer tokInt = tokenInt.get(tok);
                                if (tokInt == null) {
                                    throw new IllegalStateException("'" + tok + "' not a recognized non-terminal");
                                }
                                ValueNode.ValueType actualType = tokenTypesDeclared.get(tokInt);
                                if (actualType == ValueNode.ValueType.CONFLICTED) {
                                    String err = method.getName() + " @Token("
                                            + tok + " = " + reqdType + ") but is actually "
                                            + actualType;
                                    System.out.println(err);
                                } else if (actualType != reqdType) {
                                    typeVerifier.printInferenceTree(tokInt, 1);
                                    throw new IllegalStateException("@Token for '" + tok + "' says " + reqdType + " but is actually " + actualType);
                                }
                            }
                        }
                    }
                    Reduction annoR = method.getDeclaredAnnotation(Reduction.class);
                    // For each head a method names alone, every body symbol of every rule of that
                    // head must have an inferred type compatible with one of the allowed types.
                    // Symbols inferred as BOGUS_SYMBOL or CONFLICTED are skipped.
                    if (annoR != null && annoR.genericChildren().length > 0) {
                        List<ValueNode.ValueType> allowedTypes = Arrays.asList(annoR.genericChildren());
                        for (String generic : annoR.rules()) {
                            if (!generic.contains(":")) {
                                Integer tokInt = tokenInt.get(generic);
                                if (tokInt == null) {
                                    throw new IllegalStateException("'" + generic + "' not a recognized non-terminal");
                                }
                                int ruleIdx = Arrays.binarySearch(sortedRules, parser.new Tuple(tokInt, new int[0]));
                                for (ruleIdx = ruleIdx >= 0 ? ruleIdx : -(ruleIdx + 1);
                                        ruleIdx < sortedRules.length; ruleIdx++) {
                                    Parser.Tuple rule = sortedRules[ruleIdx];
                                    if (rule.head != tokInt) {
                                        break;
                                    }
                                    for (int i = 0; i < rule.rhs.length; i++) {
                                        int rhsTok = rule.rhs[i];
                                        ValueNode.ValueType actualType = tokenTypesDeclared.get(rhsTok);
                                        if (actualType != ValueNode.ValueType.BOGUS_SYMBOL &&
                                                actualType != ValueNode.ValueType.CONFLICTED) { // Ignore pre-inferred bad parse rules
                                            boolean compatible = false;
                                            for (ValueNode.ValueType allowed : allowedTypes) {
                                                if (ValueNode.ValueType.inferCompatibleType(true, allowed, actualType) == allowed) {
                                                    compatible = true;
                                                    break;
                                                }
                                            }
                                            if (!compatible) {
                                                throw new IllegalStateException("'" + generic +
                                                        ":..." + parser.allSymbols[rhsTok] +
                                                        "' type " + actualType + " not in @VerifyChildren list");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    String msg = "Error while checking method " + method.getName();
                    // With grouping on, the messages of all methods are collected and one
                    // exception is thrown at the end, so a single run reports every inconsistency.
                    if (Debug.GROUP_TYPE_SYSTEM_ERRORS.debug) {
                        allIllegalStateMessages.add(msg + ": " + e);
                    } else {
                        throw new IllegalStateException(msg, e);
                    }
                }
            }
            if (Debug.GROUP_TYPE_SYSTEM_ERRORS.debug) {
                if (allIllegalStateMessages.size() > 0) {
                    System.out.flush();
                    for (String msg : allIllegalStateMessages) {
                        System.err.println(msg);
                    }
                    throw new IllegalStateException("Type system inconsitencies detected");
                }
            }
            // Any rule whose body contains a CONFLICTED symbol gets a handler that always throws;
            // the handler keeps the rule's annotation, so beforeChildren still applies.
            for (int ruleIdx = 0; ruleIdx < sortedRules.length; ruleIdx++) {
                Parser.Tuple rule = sortedRules[ruleIdx];
                for (int tok : rule.rhs) {
                    if (tokenTypesDeclared.get(tok) == ValueNode.ValueType.CONFLICTED) {
                        // Replace with a failing handler, keeping the existing annotation if any
                        dispatch[ruleIdx] = conflictedDispatch(dispatch[ruleIdx],
                                parser.allSymbols[tok] + " CONFLICTED in " + rule);
                    }
                }
            }
        }
    }



    /**
     * @param existingDispatch current handler for the rule, may be null
     * @param msg error message
     * @return handler that always fails for a conflicted rule
     */
    static DispatchInfo conflictedDispatch(DispatchInfo existingDispatch, String msg) {
        // Keeping the existing annotation means a beforeChildren rule still fails before any child
        // is parsed. With no existing entry the annotation is null, so parse treats the rule as
        // not beforeChildren and parses the children before the failure is thrown.
        Reduction anno = null;
        if (existingDispatch != null) {
            anno = existingDispatch.annotation;
        }
        return new DispatchInfo(anno, (pp, unused, childValues) -> {
            throw new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_INTERNAL_ERROR, "CONFLICTED "
                    + (msg.length() > 0 ? " " : "") + msg);
            });
    }


    ValueNode.ValueType[] emptyValueTypes = new ValueNode.ValueType[0];

    /**
     * How to use the database object arguments.
     */
    enum ParameterMode {
        /** Both IN and OUT. */
        INOUT,
        /** Only IN. */
        IN,
        /** Only OUT. */
        OUT;

        /**
         * Parses the parameter mode.
         *
         * @param mode mode format <code>IN/OUT|INOUT|IN|OUT</code>
         * @return parsed representation
         */
        static ParameterMode parse(String mode) {
            // Accepts "IN", "OUT", "IN/OUT" and "INOUT". Any other string goes to valueOf, which
            // throws IllegalArgumentException for an unknown name; a null mode throws
            // NullPointerException from the switch itself.
            switch (mode) {
            case "IN":
                return IN;
            case "OUT":
                return OUT;
            case "IN/OUT":
                /* DBTools syntax */
            case "INOUT":
                /* an alias */
                return INOUT;
            default:
                return valueOf(mode);
            }
        }

        /** Is this an IN parameter? */
        boolean isIn() {
            return this == IN || this == INOUT;
        }

        /** Is this an OUT parameter? */
        boolean isOut() {
            return this == OUT || this == INOUT;
        }
    }

    /**
     * Hook for tracing parse steps; does nothing.
     *
     * @param cur
     *            current parse point during execution
     * @param curtok
     *            the token under consideration for parsing
     * @param depth
     *            depth of the parse point
     */
    private void dumpParse(ParseNode cur, int curtok, int depth) {
    }

    /**
     * Dump the children nodes for a given node to standard out,
     * used for diagnosis of parse tree.
     *
     * @param function the constructor or function that the children belong to
     * @param children the children values
     */
    private void dumpChildren(String function, List<ValueNode> children) {
        System.out.print(function + "(");
        for (ValueNode child : children) {
            System.out.println(child +", ");
        }
        System.out.println(")");
    }

	/**
	 * The chain of rule indices reducing a parse node: the first rule matches
	 * the node's children, each later one is a unit rule whose body is the
	 * head of the rule before it.
	 */
	private class NodeReduction {
		/**
		 * Index 0 is the rule matching the node's children, and each later entry is a unit rule
		 * one level up. parse dispatches them in this order, feeding each handler the value
		 * produced by the one before.
		 */
		ArrayList<Integer> rules = new ArrayList<>();

		void add(int ruleIdx) {
			rules.add(ruleIdx);
		}

		List<Integer> getIdxs() {
			return rules;
		}

		Parser.Tuple getRule(int i) {
			int idx = rules.get(i);
			return sortedRules[idx];
		}

		int getHead(int i) {
			int idx = rules.get(i);
			return sortedRules[idx].head;
		};

		int getIdx(int i) {
			return rules.get(i);
		}

		Parser.Tuple getLastRule() {
			return getRule(rules.size() - 1);
		}

		/**
		 * Prints the chain from the outermost head down to the matched rule, for example "A<=B: x
		 * y", where A: B is a unit rule. An index out of range is shown inline and the whole
		 * string is prefixed with PROBLEM. The asserts check that each later rule has a one-symbol
		 * body equal to the previous head.
		 */
		@Override
		public String toString() {
			final StringBuffer sb = new StringBuffer();
			String sep = "";
			boolean problem = false;
			for (int i = rules.size() - 1; i >= 0; --i) {
				sb.append(sep);
				sep = "<=";
				final int ruleIdx = rules.get(i);
				if (ruleIdx < 0 || ruleIdx >= sortedRules.length) {
					sb.append("[NOT 0<=" + ruleIdx + "<" + sortedRules.length + "]");
					problem = true;
				} else {
					final Parser.Tuple rule = sortedRules[ruleIdx];
					sb.append(parser.allSymbols[rule.head]);
					if (i == 0) {
						String childSep = ": ";
						for (int child : rule.rhs) {
							sb.append(childSep + parser.allSymbols[child]);
							childSep = " ";
						}
					} else
						assert rule.rhs.length == 1;
				}
			}
			if (!problem) {
				int prevHead = -1;
				for (int i = 0; i < rules.size(); ++i) {
					if (i > 0)
						assert getRule(i).rhs[0] == prevHead;
					prevHead = getHead(i);
				}
			}
			return (problem ? "PROBLEM: " : "") + sb.toString();
		}
	}

	/**
	 * @param cur
	 *            the parse node to reduce
	 * @param childList
	 *            the children of cur
	 * @param token
	 *            the symbol expected for cur, or a negative number to try
	 *            every symbol of cur
	 * @return the rule matching the children, followed by the unit rules
	 *         leading up to token
	 * @throws SqlInjectionAnalysisFailure if no rule matches
	 */
	NodeReduction computeNodeReduction(final ParseNode cur, final List<ParseNode> childList, final int token)
			throws SqlInjectionAnalysisFailure {
		// The symbols the parser assigned to cur. The scans below advance one index through this
		// array without going back, so they rely on it being in ascending order and on a head's
		// unit rules appearing in ascending order of their body symbol.
		final int[] parses = cur.content();
		// Maps a symbol to the unit rule "X: symbol" through which the search reached it, so that
		// after a match the chain can be climbed from the matched rule back up to token.
		final Map<Integer, Integer> reverse121 = new HashMap<>();

		if (Debug.PARSE_COMPUTERULE.debug) {
			System.out.print("computeNodeReduction (");
			for (int tok : parses) {
				System.out.print(" " + parser.allSymbols[tok]);
			}
			System.out.println(
					", [" + childList.size() + "], " + (token < 0 ? "-1" : parser.allSymbols[token]) + ")");
		}

		final ArrayDeque<Integer> possibleTokens = new ArrayDeque<>();

		// With a negative token, every symbol of cur is a starting candidate; otherwise only token
		// is, plus whatever its unit rules reach.
		if (token < 0) {
			for (int i = 0; i < parses.length; ++i) {
				possibleTokens.addLast(parses[i]);
			}
		} else {
			possibleTokens.addLast(token);
		}

		final NodeReduction ret = new NodeReduction();
		int matchingRulesCount = 0;
		// A leaf node: starting from each candidate, the search descends through unit rules to
		// symbols cur holds, breadth first. The result is the empty-bodied entry of the last
		// symbol reached that has one; if none is reached, the chain holds -1.
		if (childList.size() == 0) {
			assert !possibleTokens.isEmpty();

			int tok = -1;
			int lastTerminalIdx = -1;
			while (!possibleTokens.isEmpty()) {
				tok = possibleTokens.removeFirst();
				int parsesIdx = 0;
				int ruleIdx = Arrays.binarySearch(sortedRules, this.parser.new Tuple(tok, new int[] {}));
				for (ruleIdx = ruleIdx >= 0 ? ruleIdx : -(ruleIdx + 1); ruleIdx < sortedRules.length; ++ruleIdx) {
					// Rules of the head are scanned in sorted order: an empty-bodied entry is
					// remembered, a one-symbol body queues its symbol when cur holds it, and the
					// first longer body ends the scan. This relies on longer bodies sorting after
					// one-symbol ones.
					final Parser.Tuple rule = sortedRules[ruleIdx];
					if (rule.head != tok)
						break;
					else if (rule.rhs.length < 1) {
						lastTerminalIdx = ruleIdx;
						continue;
					} else if (rule.rhs.length > 1)
						break;

					for (/* use parsesIdx */; parsesIdx < parses.length && parses[parsesIdx] < rule.rhs[0]; ++parsesIdx) {
						;
					}

					if (parsesIdx < parses.length && parses[parsesIdx] == rule.rhs[0]) {
						possibleTokens.add(rule.rhs[0]);
						reverse121.put(rule.rhs[0], ruleIdx);
					}
				}
			}
			ret.add(lastTerminalIdx);
		} else {
			// An inner node: the search is breadth first over the candidates. It queues the symbol
			// of each unit rule whose body cur holds, and stops at the first rule whose body
			// length equals the child count and whose every symbol is among the symbols of the
			// child in that position.
			matchRules:
			while (!possibleTokens.isEmpty()) {
				final int tok = possibleTokens.removeFirst();
				int parsesIdx = 0;
				int ruleIdx = Arrays.binarySearch(sortedRules, this.parser.new Tuple(tok, new int[] {}));
				ruleIdx = ruleIdx >= 0 ? ruleIdx : -(ruleIdx + 1);
				assert ruleIdx >= 0;
				assert ruleIdx < sortedRules.length;
				assert ruleIdx == 0 || sortedRules[ruleIdx - 1].head < tok;
				for (; ruleIdx < sortedRules.length; ++ruleIdx) {
					final Parser.Tuple rule = sortedRules[ruleIdx];
					// A body longer than the child count ends the scan of this head; this relies
					// on bodies being sorted by increasing length within a head.
					if (rule.head != tok || rule.rhs.length > childList.size())
						break;

					if (rule.rhs.length == 1) {
						for (/* use parsesIdx */; parsesIdx < parses.length
								&& parses[parsesIdx] < rule.rhs[0]; ++parsesIdx) {
							;
						}

						if (parsesIdx < parses.length && parses[parsesIdx] == rule.rhs[0]) {
							possibleTokens.add(rule.rhs[0]);
							reverse121.put(rule.rhs[0], ruleIdx);
						}
					}

					// For a rule such as "x: a b" to match two children, the first child must hold
					// a and the second must hold b among their symbols.
					if (rule.rhs.length == childList.size()) {
						{
							boolean childrenMatch = true;
							for (int childIdx = 0; childIdx < rule.rhs.length; ++childIdx) {
								final ParseNode child = childList.get(childIdx);
								boolean childHasMatchingToken = false;
								for (int childTok : child.content()) {
									if (childTok == rule.rhs[childIdx]) {
										childHasMatchingToken = true;
										break;
									}
								}

								if (!childHasMatchingToken) {
									childrenMatch = false;
									break;
								}
							}
							if (childrenMatch) {
								++matchingRulesCount;
								ret.add(ruleIdx);
								break matchRules;
							}
						}
					}
				}
			}
		}

		// Reached when no rule of any candidate fitted the children. The message names the
		// expected symbol when it is in range.
		if (ret.rules.size() == 0) {
			System.out.flush();
			throw new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_BAD_PARSE,
					"No rule for " + token + " " + ((token >= 0 && this.parser != null && this.parser.allSymbols != null
							&& token < this.parser.allSymbols.length) ? this.parser.allSymbols[token] : ""));
		}
		assert ret.rules.size() == 1;

		// Climbs from the matched rule's head through the recorded unit rules until token is
		// reached or nothing is recorded. For example, children matching "sim_expr: a b", with
		// token expr and a recorded "expr: sim_expr", give the chain [sim_expr: a b, expr:
		// sim_expr].
		for (int tok = ret.getHead(0); tok != token; tok = ret.getLastRule().head) {
			final Integer prevRule = reverse121.get(tok);
			if (prevRule == null)
				break;
			assert prevRule >= 0;
			ret.add(prevRule);
		}

		if (Debug.PARSE_COMPUTERULE.debug) {
			System.out.println("computeRule: " + ret);
		}
		return ret;
	}

	final Parser.Tuple rule(int i) {
		return this.sortedRules[i];
	}

	/**
	 * Asks the flow graph for the source-to-sink paths. Each link's Loc is mapped to a tuple with
	 * an empty file name and the Loc's line number, which is 0 for a Loc not tied to a parse node.
	 */
	public List<List<DependencyLink>> getInjections() {
		return globalFlow.getInjections(e ->
				new DependencyLink.LocationTuple("", linenum(e.getLoc())),
				topLevelSymbolsDebug,
				true);
	}

	/**
	 * A read-only view of the live list, so failures stored later show through it.
	 */
	public List<SqlInjectionAnalysisFailure> getParsingErrors() {
		return Collections.unmodifiableList(parsingErrors);
	}

	/**
	 * Produces "SQL injection <first link>" followed by " -> <link>" for each later link, dropping
	 * synthetic links after the first and, when skipFinal is set, the last link. For example,
	 * three links whose middle one is synthetic, with skipFinal set, print only the first link.
	 * The first link is printed even when it is synthetic.
	 */
	public static String getEditorWarningText(final List<DependencyLink> injection, boolean skipFinal) {
		final StringBuffer sb = new StringBuffer("SQL injection " + SqlInjectionGraph.getEditorWarningOneLink(injection, 0));
		for (int i = 1; i < injection.size() - (skipFinal ? 1 : 0); ++i)
			if (!injection.get(i).getLoc().isSynthetic()) // synthetic links are not shown
				sb.append(" -> " + SqlInjectionGraph.getEditorWarningOneLink(injection, i));
		return sb.toString();
	}

	/**
	 * By default, the final link is left out.
	 */
	public static String getEditorWarningText(List<DependencyLink> injection) {
		return getEditorWarningText(injection, true);
	}

	/**
	 * A variable name that begins with '(' is shown as "(EXCEPTION)"; every link is printed as its
	 * name, then "line", then its Loc.
	 */
	private static String getEditorWarningOneLink(final List<DependencyLink> injection, final int i) {
		String name = injection.get(i).getVar() + " ";
		if (name.length() > 0 && name.startsWith("("))
			name = "(EXCEPTION) ";
		return name + "line " + injection.get(i).getLoc();
	}

	/**
	 * Holds information about the rule and token which corresponds to a part
	 * of the parse tree {@link ParseNode} in {@link SqlInjectionGraph#parse(ParseParm)}.
	 * This allows {@link SqlInjectionGraph#parse(ParseParm)} to recurse
	 * using only this class, a little collection which captures state.
	 *
	 */
	class ParseParm {
		/** The parser node for this item */
		final ParseNode cur;
		/** The token used to decide the rule for this parse node */
		final int curTok;

		/** The value parsed for this node */
		ValueNode value;
		/** The children of this node in the parse tree */
		final List<ParseNode> childList;
		/**
		 * Computed in the constructor, so creating a ParseParm already throws SAF_BAD_PARSE when
		 * no rule fits the node.
		 */
		final NodeReduction reduces;

		/** The scope of this node. */
		final SymbolTable symbols;
		/**
		 * Passed unchanged to every child and nested scope made from this one.
		 */
		final LoadDbRefs loadDbRefs;

		/** The lazily created location of this element */
		Loc locLazy;

		/**
		 * How deep in the parse tree this node is
		 */
		final int depth;

		ParseParm(final ParseNode cur, final int curTok, final SymbolTable symbols, final int depth,
				final LoadDbRefs loadDbRefs) {
			this.cur = cur;
			this.curTok = curTok;
			this.value = null;
			this.childList = cur.childList();
			this.reduces = computeNodeReduction(cur, this.childList, curTok);
			this.symbols = symbols;
			this.depth = depth;
			this.loadDbRefs = loadDbRefs;
		}

		/**
		 * Creates a duplicate of this parse node arguments with a {@link ParseNode}
		 * for the given child, using the child's symbol in the first rule as its token
		 * @param childIdx the index into the childList
		 * @return the {@link ParseParm} that refers to the child given
		 */
		ParseParm createChildParm(int childIdx) {
			// The expected symbol for the child is the body symbol at the same position in rule 0;
			// this is what lets computeNodeReduction choose among the child's several symbols. The
			// child shares this ParseParm's scope and is one level deeper.
			return new ParseParm(this.childList.get(childIdx), this.reduces.getRule(0).rhs[childIdx],
					this.symbols, this.depth + 1, this.loadDbRefs);
		}

		/**
		 * Creates a new ParseParm for the same parse node, but with a new scope
		 * nested in the current one.
		 *
		 * @param scopeType the type of the new scope
		 * @return the {@link ParseParm} using the new scope
		 */
		ParseParm createNestedScope(SymbolTable.ScopeType scopeType) {
			// Recomputes the reduction for the same node with a new inner table. Handlers that
			// open a scope (IF, LOOP, subprogram body) parse their children through the returned
			// ParseParm, so declarations and hooks land in the inner table. loc() here is that of
			// the outer ParseParm.
			final SymbolTable scope = new SymbolTable("", this.symbols, scopeType, loc());
			return new ParseParm(this.cur, this.curTok, scope, this.depth, this.loadDbRefs);
		}

		/**
		 * Used by package bodies: the given table takes the place of the current scope instead of
		 * nesting inside it.
		 */
		ParseParm createReplaceScope(SymbolTable scope) {
			return new ParseParm(this.cur, this.curTok, scope, this.depth, this.loadDbRefs);
		}

		SymbolTable scope() {
			return symbols;
		}

		/**
		 * Created on first use and cached, with its line number taken from line(cur).
		 */
		Loc loc() {
			if (locLazy == null) {
				locLazy = new Loc(cur);
				locLazy.setLinenum(line(cur));
			}
			return locLazy;
		}

		/**
		 * Prints cur's symbols separated by '|', then the rule chain and the depth, for example
		 * "<expr|sim_expr> expr<=sim_expr: a b depth 3".
		 */
		@Override
		public String toString() {
			final StringBuffer sb = new StringBuffer("<");
			String sep = "";
			for (int tok : cur.content()) {
				sb.append(sep + parser.allSymbols[tok]);
				sep = "|";
			}
			sb.append("> " + reduces);
			sb.append(" depth " + depth);
			return sb.toString();
		}
	}

	/**
	 * Parses a {@link ParseNode} of the parse tree into a {@link ValueNode} starting
	 * with the given {@link ParseParm}. This method also takes care of error handling for parsing.
	 *
	 * @param pp The {@link ParseParm} for the parse tree to be examined
	 * @return the {@link ValueNode} corresponding to the parse tree.
	 * @throws SqlInjectionAnalysisFailure if there was a problem in the parse tree which prevented
	 *   the nodes from being successfully parsed into {@link ValueNode}s
	 */
	private ValueNode parse(final ParseParm pp) throws SqlInjectionAnalysisFailure {
		if (Debug.PARSE_SOURCE.debug) {
			System.out.print(printableLine(pp.cur, pp.reduces, pp.depth));
			System.out.flush();
			if (pp.reduces.getRule(0).rhs.length == 0)
				System.out.print(" [" + src.get(pp.cur.from) + "]");
			System.out.println();
		}
		try {
			// childValues is null until the first step runs. After each step it holds exactly one
			// value, the result of that rule's handler, which becomes the single child of the next
			// unit rule in the chain.
			List<ValueNode> childValues = null;

			boolean isRule0 = true;
			final Iterator<Integer> ruleIterator = pp.reduces.getIdxs().iterator();
			while(ruleIterator.hasNext()) {
				int ruleIdx = ruleIterator.next();
				// A beforeChildren handler at rule 0 receives null children and must parse its own
				// children through createChildParm. At a later position in the chain it receives
				// the previous step's value like any other handler, since the children are parsed
				// only once.
				final DispatchInfo di = dispatch[ruleIdx];

				if (Debug.PARSE_DISPATCH.debug)
					System.out.println("Dispatching: " + tupleToString(sortedRules[ruleIdx]) + System.lineSeparator() + di);

				// The children are parsed first unless the handler asks to be called before them
				if ((di == null || di.annotation == null || !di.annotation.beforeChildren())
						&& childValues == null) {
					// A leaf's only child value is a TokenNode for the token at cur.from.
					if(pp.childList.isEmpty()) {
						// This node is a token, not a non-terminal symbol
						assert sortedRules[ruleIdx].rhs.length == 0;

						childValues = Arrays.asList(new ValueNode.TokenNode(pp.cur, src.get(pp.cur.from)));

					} else {
						childValues = new ArrayList<>(pp.childList.size());
						for(int childIdx = 0; childIdx < pp.childList.size(); childIdx++) {
							childValues.add(this.parse(pp.createChildParm(childIdx)));
						}
					}
				}

				if (Debug.PARSE_DISPATCH.debug) {
					final Parser.Tuple rule = sortedRules[ruleIdx];
					if (isRule0)
						if (rule.rhs.length == 0)
							System.out.print("=" + (childValues.get(0) == null ? "[TOKEN]"
									: "[" + childValues.get(0) + "]"));
						else
							System.out.print(
									"{dispatching " + tupleToString(rule) + " ## " + correspondingSource(pp.cur) + "}");
				}

				boolean didReduction = false;
				// With no handler bound, a single value passes up unchanged and several values are
				// merged by parseMergeValueNodes.
				if (di == null) {
					if (childValues.size() > 1) {
						childValues = Arrays.asList(parseMergeValueNodes(pp, -1, childValues));
						didReduction = true;
					}
				} else {
					// The ruleid passed here is -1; the bound lambdas ignore it and supply the
					// rule's position in its Reduction instead.
					childValues = Arrays.asList(di.parser.parse(pp, -1, childValues));
					didReduction = true;
				}

				if (Debug.PARSE_REDUCTION.debug) {
					if (didReduction) {
						Debug.PARSE_REDUCTION
								.outln("R:" + tupleToString(sortedRules[ruleIdx]) + "=" + childValues.get(0));
					}
				}

				isRule0 = false;
			}

			if (Debug.PARSE_DISPATCH.debug)
				System.out.println();

			// The value from the outermost rule of the chain; it is null when that handler returns
			// null.
			return childValues.get(0);
		} catch (final SqlInjectionAnalysisFailure e) {
			// The innermost failing node tags the failure with its own line and source, and the
			// outer frames leave that tag as it is.
			if (e.getWhileParsingSource() == null)
				e.setWhileParsingSource(linenum(pp.cur) + ":" + correspondingSource(pp.cur));
			throw e;
		} catch (final Exception e) {
			// Any other exception becomes SAF_INTERNAL_ERROR, tagged with this node.
			final SqlInjectionAnalysisFailure saf = new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_INTERNAL_ERROR, "While parsing", e);
			saf.setWhileParsingSource(linenum(pp.cur) + ":" + correspondingSource(pp.cur));
			Debug.SAF_PRINT_STACK_TRACE.outln(SqlInjectionAnalysisFailure.stackTrace(e));
			throw saf;
		}
	}

	/**
	 * An identifier token as a {@link ValueNode.DottedNode}.
	 */
	@Reduction(rules = "identifier")
	@Returns(type = ValueNode.ValueType.DOTTEDNODE)
	private ValueNode parse_identifier(final ParseParm pp, final int ruleNum, final List<ValueNode> ignored) {
		// The name is the text of the node's first token.
		return new ValueNode.DottedNode(pp.cur, src.get(pp.cur.from).content);
	}

	/**
	 * Parameter specifications; not handled yet.
	 */
	@Reduction(rules = {"interface_prm_spec: decl_id interface_constrained_type",
			"interface_prm_spec: decl_id interface_constrained_type interface_indicator_opt"
			})
	@Tokens(value = {
			@Token(type = ValueNode.ValueType.DOTTEDNODE, token = "decl_id"),
			@Token(type = ValueNode.ValueType.EXPRNODE, token = "interface_constrained_type")
			})
	@Returns(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
	private ValueNode parse_interface_prm_spec(final ParseParm pp, final int ruleNum, final List<ValueNode> ignored) {
		throw new IllegalStateException("Unimplemented dispatch method");
	}

	/**
	 * A type with its kind of type and modifiers as an {@link ValueNode.ExprNode}.
	 * Some of this information is dropped (like NOT_NULL)
	 */
	@Reduction(rules = {"interface_constrained_type: unconstrained_type",
			"interface_constrained_type: unconstrained_type NOT_NULL_opt",
			"interface_constrained_type: unconstrained_type paren_expr_list",
			"interface_constrained_type: unconstrained_type paren_expr_list NOT_NULL_opt"
			})
	@Tokens(value = {
			@Token(type = ValueNode.ValueType.MULTIARGNODE, token = "paren_expr_list"),
			@Token(type = ValueNode.ValueType.TYPENODE, token = "unconstrained_type")
			})
	@Returns(type = ValueNode.ValueType.EXPRNODE)
	private ValueNode parse_interface_constrained_type(final ParseParm pp, final int rulenum, final List<ValueNode> childValues) {
		// The result carries the type from child 0 and is built without usages, whatever the size
		// list in child 1 holds.
		final ValueNode.TypeNode tnode = childValues.get(0).asTypeNode();
		final List<Usage> uses = new ArrayList<>();
		if (childValues.size() >= 2) {
			for (final ValueNode.ArgNode expr : childValues.get(1).asMultiArgNode().getValues())
				uses.addAll(expr.getUsages());
		}
		return new ValueNode.ExprNode(pp.cur, tnode.getType());
	}

	/**
	 * The json_object constructors: the value merges the picked arguments, or is
	 * a VARCHAR2 when there are none.
	 */
	@Reduction(rules = {
			"json_object",
			"function_call: json_object '(' ')'",
			"function_call: json_object '(' json_flag_list ')'",
			"function_call: json_object '(' json_object_arg ')'",
			"function_call: json_object '(' json_object_arg json_flag_list ')'",
			"function_call: json_object '(' json_object_arg json_object_arg_list ')'",
			"function_call: json_object '(' json_object_arg json_object_arg_list json_flag_list ')'"})
	@Token(type = ValueNode.ValueType.MULTIEXPRNODE, token = {"json_object_arg", "json_object_arg_list"})
	@PickTokens(tokens = {"json_object_arg", "json_object_arg_list"})
	@Returns(type = ValueNode.ValueType.EXPRNODE)
	private ValueNode parse_json_constructors(final ParseParm pp, final int rulenum, final List<ValueNode> childValues, final int[] pickIdx) {
		// pickIdx[0] is json_object_arg and pickIdx[1] is json_object_arg_list, in the PickTokens
		// order. Either may be -1, and both are -1 for rules reached through the head-only
		// "json_object" string.
		final List<ValueNode> args = new ArrayList<>();
		for(int i = 0; i < 2; ++i) {
			if(pickIdx[i] >= 0) {
				args.addAll(childValues.get(pickIdx[i]).asMultiArgNode().getValues());
			}
		}

		if(args.size() > 0) {
			// Merging the arguments lets SQL text in any one of them reach the result; with no
			// arguments, the result is an unconstrained VARCHAR2, which counts as injectable.
			return parseMergeValueNodes(pp, -1, args).asExprNode(pp.symbols);
		} else {
			return new ValueNode.ExprNode(pp.cur, new PlsqlType.Scalar(PlsqlType.ScalarType.VARCHAR2));
		}
	}

	/**
	 * A list of declaration identifiers
	 */
	@Reduction(rules = {"basic_decl_item_list: basic_decl_item",
			"basic_decl_item_list: basic_decl_item_list basic_decl_item"})
	@Tokens(value = {
			@Token(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION, token = "basic_decl_item"),
			@Token(type = ValueNode.ValueType.MULTIIDENTIFIERNODEDECLARATION, token = "later_decl_item_list")
			})
	@Returns(type = ValueNode.ValueType.MULTIIDENTIFIERNODEDECLARATION)
	private ValueNode.MultiIdentifierNodeDeclaration parse_basic_decl_item_list(final ParseParm pp, final int rulenum,
			final List<ValueNode> childValues) {
		// A new list is built on every reduction: with two children, the items of the earlier list
		// are copied first, so the items stay in source order.
		final ValueNode.MultiIdentifierNodeDeclaration ret = new ValueNode.MultiIdentifierNodeDeclaration(pp.cur);
		if(childValues.size() > 1) {
			// Add the items of the earlier part of the list
			ret.addAll(childValues.get(0).asMultiIdentifierNodeDeclaration().getValues());
		}
		ret.add(childValues.get(childValues.size() - 1).asIdentiferNodeDeclared());
		return ret;
	}

    @Reduction( rules = {
        "basic_decl_item: full_cursor_body",
        "basic_decl_item: basic_d ';'",
        "basic_decl_item: pragma ';'",
    })
    @Tokens({
        @Token(type=ValueType.IDENTIFIERNODEDECLARATION, token="full_cursor_body"),
        @Token(type=ValueType.IDENTIFIERNODEDECLARATION, token="basic_d"),
        @Token(type=ValueType.IDENTIFIERNODEDECLARATION, token="pragma"),
    })
    @Returns(type=ValueType.IDENTIFIERNODEDECLARATION)
    private ValueNode.IdentifierNodeDeclaration parse_decl_item(ParseParm pp, int rulenum, List<ValueNode> childValues) {
        // Defines each declared name in the current scope as soon as its item is reduced. A
        // FUNCTION type gets a FunctionSym, while collections, records, scalars and exceptions go
        // through createSymbolForType.
        ValueNode.IdentifierNodeDeclaration id = childValues.get(0).asIdentiferNodeDeclared();
        PlsqlType type = id.getType();
        switch (type.getTypeClass()) {
        case FUNCTION:
            new Symbol.FunctionSym(pp.symbols, id.getName(), (PlsqlType.Function)id.getType(), 
                pp.loc(), globalFlow.getNodeLabel());
            break;
        case COLLECTION:
            Symbol.createSymbolForType(pp.symbols, id.getName(), type, pp.loc(), globalFlow.getNodeLabel());
            // no fallthru on collection
            break;
        case EXCEPTION:
        case RECORD:
        case SCALAR:
            Symbol.createSymbolForType(pp.symbols, id.getName(), type, pp.loc(), globalFlow.getNodeLabel());
            break;
        // Declarations are not expected to have these kinds. With assertions on, one fails here;
        // otherwise the name is simply not defined.
        case ELLIPSIS: case SCOPE: case UNRESOLVED: assert false;
        }
        return id;
    }

    @Reduction( rules = {
        "json_common_expr_flag: 'DEFAULT' pls_expr 'ON' 'CONVERSION' 'ERROR' ',' sim_expr ',' sim_expr",
        "json_common_expr_flag",
        "json_common_flag",
        "json_datetime_returning_flag"
    })
    @Token(type=ValueType.EXPRNODE, token={"pls_expr", "sim_expr"})
    @PickTokens(tokens={"pls_expr", "sim_expr"})
    @Returns(type=ValueType.MULTIEXPRNODE)
    private ValueNode parse_json_flags(ParseParm pp, int rulenum, List<ValueNode> childValues, int[] pickIdx) {
        // The picked pls_expr and sim_expr are gathered; since the rule has sim_expr twice, only
        // its last occurrence is picked. With none picked, the flag is a safe NUMBER expression.
        List<ValueNode> args = new ArrayList<ValueNode>();
        for (int i=0; i<2; i++) {
            if (pickIdx[i] >= 0) {
                args.add(childValues.get(pickIdx[i]).asMultiArgNode());
            }
        }
        if (args.size() > 0) {
            return parseMergeValueNodes(pp, -1, args);
        } else {
            return PlsqlType.safeExprNode(pp.cur);
        }
    }

    @Reduction( rules = {})
    @Returns(type=ValueType.EXPRNODE)
    private ExprNode parseMergeExprNode(ParseParm pp, int rulenum, List<? extends ValueNode> childValues) throws SqlInjectionAnalysisFailure {
        ExprNode expr = null;
        for (ValueNode node : childValues) {
            if (node instanceof ExprNode) {
                if (expr != null) {
                    throw new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_INTERNAL_ERROR, 
                        "Found > 1 ExprNode: " + expr + " : " +  node);
                }
                expr = (ExprNode)node;
            }
        }
        if (expr == null) {
            expr = new ValueNode.ExprNode(pp.cur, PlsqlType.safeType());
        }
        return expr;
    }

    /**
     * Folds the non-null, non-token values into one. A single value is returned as it is. A second
     * value turns the first into a multi node of the first value's multi type, and multi children
     * are flattened into it; for example, an ExprNode followed by a two-item MultiExprNode gives a
     * MultiExprNode of three. When the first value is already a multi node, later values are added
     * to that node itself, not to a copy.
     */
    private ValueNode parseMergeValueNodes(ParseParm pp, int UNUSED, List<? extends ValueNode> childValues) {
        ValueNode single = null;
        ValueType type = null;
        MultiNode multi = null;
        for (int i=0; i< childValues.size(); i++) {
            ValueNode childvalue = childValues.get(i);
            if (null == childvalue) {
                continue;
            }
            if (childvalue instanceof TokenNode) {
                continue;
            }
            // The first value's type decides the multi type; later values are added without
            // checking their type.
            if (single == null) { 
                single = childvalue;
                type = single.getValueType().asMulti();
                if (single instanceof MultiNode) {
                    multi = (MultiNode)single;
                }
            } else {
                if (multi == null) {
                    switch (type) {
                    case MULTIARGNODE:
                        multi = new ValueNode.MultiArgNode(pp.cur);
                        break;
                    case MULTIEXPRNODE:
                        multi = new ValueNode.MultiExprNode(pp.cur);
                        break;
                    case MULTIIDENTIFIERNODEDECLARATION:
                        multi = new ValueNode.MultiIdentifierNodeDeclaration(pp.cur);
                        break;
                    default:
                        throw new IllegalStateException("Not a known multi type: " + type 
                            + " (from " + single.getClass() + ")" + System.lineSeparator() + pp.reduces);
                    }
                    multi.add(single);
                }
                if (childvalue instanceof MultiNode) {
                    MultiNode<ValueNode> multichild = ((MultiNode)childvalue);
                    multi.getValues().addAll(multichild.getValues());
                } else {
                    multi.add(childvalue);
                }
            }
        }
        if (multi != null) {
            return multi;
        } else {
            return single;
        }
    }

    /**
     * These nodes yield no value. The rules are not beforeChildren, so their children are still
     * parsed first, and the effects of statements inside them, such as assignments, still take
     * place.
     */
    @Reduction( rules = {
        "ext_tbl_string_literal[4,24)",
        "count[41,46)",
        "datetime_expression[13,58)",
        "datetime_expression[32,57)",
        "labeled_nonblock_stmt",
        "sim_stmt",
        "stmt_list_opt",
    })
    @Returns(type=ValueType.NULLNODE)
    private ValueNode parseAsNull(ParseParm pp, int UNUSED, List<ValueNode> childValues) {
        return null;
    }

    private void print(ParseParm pp, NodeReduction rule) {
        if (Debug.PARSE_SOURCE.debug) {
            System.out.println(printableLine(pp.cur, rule, pp.depth));
        }
    }

    /**
     * Builds the indentation with its line prefix, then the rule chain, " ## ", and a source
     * excerpt of about 80 characters.
     */
    private String printableLine(ParseNode node, NodeReduction rule, int depth) {
        StringBuffer sb = new StringBuffer(linePrefix(node, depth));
        sb.append(rule);
        sb.append(" ## ");
        sb.append(correspondingSource(node));
        return sb.toString();
    }

    /**
     * Renders "head: a b", or "head TERM" for an empty body. A symbol out of range shows its
     * number followed by "(!)range", and if the lookup throws, raw numbers are printed after the
     * exception class.
     */
    static String tupleToString(Parser.Tuple rule, Parser parser) {
        if (rule == null) {
            return "[null Tuple]";
        }
        StringBuffer sb = new StringBuffer();
        try {
            sb.append(rule.head >= 0 && rule.head <= parser.allSymbols.length ? 
                parser.allSymbols[rule.head] : (rule + "(!)range"));
            sb.append(rule.rhs.length == 0 ? " TERM" : ":");
            for (int childTok : rule.rhs) {
                sb.append(" " + (childTok >= 0 && childTok < parser.allSymbols.length ? 
                    parser.allSymbols[childTok] : childTok + "(!)range"));
            }
            return sb.toString();
        } catch (ArrayIndexOutOfBoundsException | NullPointerException ex) {
            sb.append(ex.getClass().toString());
            sb.append(" " + rule.head);
            if (rule.rhs == null) {
                return sb + " null RHS";
            }
            for (int childTok : rule.rhs) {
                sb.append(" " + childTok);
            }
            return sb.toString();
        } 
    }

    String tupleToString(Parser.Tuple rule) {
        return SqlInjectionGraph.tupleToString(rule, parser);
    }

    /**
     * Joins the token texts with spaces and stops with "..." once the next token would push the
     * text past 80 characters. The first four tokens are always shown, whatever their length.
     */
    private String correspondingSource(ParseNode node) {
        StringBuffer sb = new StringBuffer();
        String space = "";
        for (int i=node.from; i<node.to; i++) {
            String s = space + src.get(i).content;
            space = " ";
            if (sb.length() + s.length() > 80 && (i-node.from > 3)) {
                sb.append("...");
                break;
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Starts from one "| " per depth level and overwrites the start of that with the longest of
     * "line $from-to", "line $from" or "line" that is shorter than the indent minus two
     * characters. For example, depth 5 gives an indent of 10 and a limit of 8: "12 $40-45" has 9
     * characters and does not fit, so "12 $40" is used.
     */
    private String linePrefix(ParseNode node, int depth) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<depth; i++) {
            sb.append("| ");
        }
        String line = "" + linenum(node);
        String linePos = line + " $" + node.from;
        String lineRange = line + " $" + node.from + (node.to > node.from + 1 ? "-" + node.to : "");
        int space = sb.length()-2;
        String prefix = "";
        if (space > lineRange.length()) {
            prefix = lineRange;
        } else if (space > linePos.length()) {
            prefix = linePos;
        } else if (space > line.length()) {
            prefix = line;
        } else {
            prefix = "";
        }
        sb.replace(0, prefix.length(), prefix);
        return sb.toString();
    }

    /**
     * Returns the text of the child's first token, after checking, when token is given, that the
     * child's whole text equals it; otherwise it throws IllegalArgumentException.
     */
    private String getText(List<ParseNode> children, int childIdx, String token) {
        ParseNode child = children.get(childIdx);
        if (token != null) {
            if (! child.content(src).equals(token)) {
                throw new IllegalArgumentException("Expected token '" + token + "' but got '" + child.content(src) + "'");
            }
        }
        LexerToken t = src.get(child.from);
        return t.content;
    }

    /**
     * Returns 0 for a null Loc or for one that is not tied to a parse node.
     */
    int linenum(Loc loc) {
        if (loc == null) {
            return 0;
        } 
        if (loc.getLocType() == LocType.PARSENODE) {
            return linenum(loc.getParseNode());
        } else {
            return 0;
        }
    }

    /**
     * Counts lines with Service.charPos2LineNo from the node's first token. A node whose to is
     * Integer.MIN_VALUE gets a negated line number, and any exception during the lookup yields
     * Integer.MAX_VALUE.
     */
    int linenum(ParseNode pos) {
        if (pos == null) {
            return 0;
        } 
        try {
            int linenum = Service.charPos2LineNo(target.getInput(), target.getSrc().get(pos.from).begin);
            if (pos.to == Integer.MIN_VALUE) {
                linenum = -linenum;
            }
            return linenum;
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * A placeholder node marked by to being Integer.MIN_VALUE, which isFake and linenum test for;
     * the IF and LOOP handlers build their synthetic END IF, CONTINUE and EXIT positions on these.
     */
    static ParseNode fakeParseNode(int token) {
        return new ParseNode(token, Integer.MIN_VALUE, -1, -1, null);
    }

    static boolean isFake(ParseNode node) {
        return node.to == Integer.MIN_VALUE;
    }

    /**
     * A missing Loc counts as fake as well.
     */
    static boolean isFake(Loc loc) {
        return loc == null || loc.isSynthetic();
    }

    @Reduction( rules = {
        "if_stmt: 'IF' pls_expr 'THEN' seq_of_stmts 'END' 'IF' ';'",
        "if_stmt: 'IF' pls_expr 'THEN' seq_of_stmts 'END' 'IF' identifier ';'",
        "if_stmt: 'IF' pls_expr 'THEN' seq_of_stmts else_clause_opt 'END' 'IF' ';'",
        "if_stmt: 'IF' pls_expr 'THEN' seq_of_stmts else_clause_opt 'END' 'IF' identifier ';'",
        "if_stmt: 'IF' pls_expr 'THEN' seq_of_stmts elsif_clause_opt 'END' 'IF' ';'",
        "if_stmt: 'IF' pls_expr 'THEN' seq_of_stmts elsif_clause_opt 'END' 'IF' identifier ';'",
        "if_stmt: 'IF' pls_expr 'THEN' seq_of_stmts elsif_clause_opt else_clause_opt 'END' 'IF' ';'",
        "if_stmt: 'IF' pls_expr 'THEN' seq_of_stmts elsif_clause_opt else_clause_opt 'END' 'IF' identifier ';'",
    }, beforeChildren=true)
    @Tokens({
        @Token(type=ValueType.EXPRNODE, token = "pls_expr"),
        @Token(type=ValueType.NULLNODE, token = "if_stmt"),
        @Token(type=ValueType.NULLNODE, token = "seq_of_stmts"),
        @Token(type=ValueType.NULLNODE, token = "else_clause_opt"),
        @Token(type=ValueType.NULLNODE, token = "elsif_clause_opt"),
    })
    @Returns(type=ValueType.NULLNODE)
    private ValueNode parse_if_stmt(ParseParm pp, int ruleid, List<ValueNode> childValues) {
        // Opens a block scope so that the read and write hooks below act only inside this
        // statement. The rule is beforeChildren, so the children are parsed here, branch by
        // branch.
        pp = pp.createNestedScope(ScopeType.BLOCK);
        SymbolTable scope = pp.symbols;
        assert scope.getSymbols().size() == 0;
        scope.pushMetadata();
        // Holds, for the branch being parsed, each symbol's latest value. After each branch a copy
        // goes into forkWritesList and the map is cleared.
        HashMap<Symbol, Usage> forkList = new HashMap<Symbol, Usage>();
        ArrayList<HashMap<Symbol, Usage>> forkWritesList = new ArrayList<HashMap<Symbol, Usage>>();
        // var -> its value before the conditional
        HashMap<Symbol, Usage> allUnmodReads = new HashMap<Symbol, Usage>();

        // A read returns the branch's own latest value. A symbol read before anything was written
        // to it in this branch records the outside value as its pre-IF value and makes it the
        // branch value. Because reads also enter forkList, a symbol that is only read in a branch
        // is later joined as if that branch had assigned its unchanged value.
        pp.symbols.setReadHook(u1 -> {
            Symbol sym1 = u1.getSymbol();
            Usage forkU1 = forkList.get(sym1);
            Debug.IF_ENDIF.outln("Read forkWrite: " + forkU1);
            if (forkU1 == null) {
                forkU1 = u1;
                Debug.IF_ENDIF.outln("Unmod value read: " + u1);
                allUnmodReads.put(sym1, u1);
                forkList.put(sym1, u1);
            }
            return forkU1;
        });
        // A write becomes the branch value. On the first entry for a symbol in this branch, its
        // assigned value before the write is saved as the pre-IF value.
        pp.symbols.setWriteHook(u1 -> {
            Symbol sym1 = u1.getSymbol();
            if (forkList.put(sym1, u1) == null) {
                Usage originalUsage = sym1.getAssigned();
                allUnmodReads.put(sym1, originalUsage);
                Debug.IF_ENDIF.outln("Unmod value before write: " + originalUsage);
            }
            return null;
        });

        // The condition (child 1) is parsed first, and then the THEN statements (child 3), which
        // form the first fork.
        parse(pp.createChildParm(1)).asExprNode(pp.symbols);
        parse(pp.createChildParm(3));
        forkWritesList.add(new HashMap<>(forkList));
        forkList.clear();

        // Rules 2 and up have an ELSE or ELSIF clause at child 4, which forms the second fork. For
        // rules 0 and 1, an empty second fork is still recorded.
        if (ruleid >= 2) {
            parse(pp.createChildParm(4));
        }
        forkWritesList.add(new HashMap<>(forkList));
        forkList.clear();

        // Rules 6 and 7 have both ELSIF and ELSE; child 5 forms a third fork.
        if (ruleid >= 6) {
            parse(pp.createChildParm(5));
            forkWritesList.add(new HashMap<>(forkList));
        }
        forkList.clear();
        pp.symbols.popMetadata();

        // Any variable that is modified on any fork of the If/Else-if/Else
        // is a candidate for modification at the join point
        HashMap<Symbol, Usage> allForkWrites = new HashMap<Symbol, Usage>();
        // Every symbol touched in any fork gets one synthetic usage at END IF. It is written once
        // to the enclosing scope and fed from the symbol's value in each fork that has one.
        for (HashMap<Symbol, Usage> oneForkWrite : forkWritesList) {
            for (Entry<Symbol, Usage> e : oneForkWrite.entrySet()) {
                Symbol sym = e.getKey();
                Usage forkU = e.getValue();
                Usage fakeU = allForkWrites.get(sym);
                if (fakeU == null) {
                    Loc loc = new Loc(fakeParseNode(pp.cur.to-1), "END IF");
                    fakeU = new Usage(sym, loc, globalFlow.getNodeLabel());
                    allForkWrites.put(sym, fakeU);
                    pp.symbols.getEnclosingScope().write(fakeU);
                }
                fakeU.from(forkU);
                scope.write(fakeU);
                Debug.IF_ENDIF.outln(forkU + " -> " + fakeU);
            }
        }

        // What did any fork miss? For those we set usage to pre-if value
        ArrayList<Symbol> missed = new ArrayList<Symbol>();
        // Rules 0, 1, 4 and 5 have no ELSE, so control can pass through without taking any branch;
        // every joined symbol then also takes its pre-IF value. Otherwise only symbols missing
        // from some fork do. For example, x assigned only in THEN, with an ELSE present, still has
        // its pre-IF value fed into its END IF usage.
        switch (ruleid) {
        case 0: case 1: case 4: case 5:
            Debug.IF_ENDIF.outln("Null branch, all " + allForkWrites.size() + " vars miss");
            missed.addAll(allForkWrites.keySet());
            break;
        default:
            symloop: for (Symbol sym: allForkWrites.keySet()) {
                for (Map<Symbol, Usage> fork : forkWritesList) {
                    if (fork.get(sym) == null) {
                        missed.add(sym);
                        Debug.IF_ENDIF.outln(sym + " misses a branch");
                        continue symloop;
                    }
                }
                Debug.IF_ENDIF.outln(sym + " doesn't miss any branch");
            }
        }

        // Fix up all vars that were missed in a branch of the conditional
        for (Symbol sym : missed) {
            Usage u = allForkWrites.get(sym);
            // allUnmodReads holds the value the symbol had before it was first touched inside the
            // statement.
            u.from(allUnmodReads.get(sym));
        }

        return null;
    }
    
    /**
     * beforeChildren, and it returns null without parsing anything, so iterator subtrees are never
     * walked.
     */
    @Reduction( rules = {
        "iterator",
    }, beforeChildren=true)
    @Returns(type=ValueType.NULLNODE)
    private ValueNode parse_iterator(ParseParm pp, int ruleid, List<ValueNode> childValues) {
        return null;
    }

    @Reduction( rules = {
        "loop_stmt: 'LOOP' seq_of_stmts 'END' 'LOOP' ';'",
        "loop_stmt: 'LOOP' seq_of_stmts 'END' 'LOOP' identifier ';'",
        "loop_stmt: iteration_scheme 'LOOP' seq_of_stmts 'END' 'LOOP' ';'",
        "loop_stmt: iteration_scheme 'LOOP' seq_of_stmts 'END' 'LOOP' identifier ';'",
    }, beforeChildren=true)
    @Tokens({
        @Token(type=ValueType.EXPRNODE, token = {"pls_expr"}),
        @Token(type=ValueType.NULLNODE, token = "loop_stmt"),
        @Token(type=ValueType.NULLNODE, token = "iteration_scheme"),
    })
    @Returns(type=ValueType.NULLNODE)
    private ValueNode parse_loop_stmt(ParseParm pp, int ruleid, List<ValueNode> childValues) {
        // Models the body as running once. Synthetic usages stand for the loop top (CONTINUE) and
        // the exit (EXIT), so values assigned late in the body flow back to reads at the top and
        // out through the exits.
        pp = pp.createNestedScope(ScopeType.BLOCK);
        SymbolTable scope = pp.symbols;
        assert scope.getSymbols().size() == 0;
        scope.pushMetadata();
        
        // The loop top sits at the statement's first token and the exit at its last token.
        Loc fakeContPos = new Loc(fakeParseNode(pp.cur.from), "CONTINUE");
        Loc fakeExitPos = new Loc(fakeParseNode(pp.cur.to-1), "EXIT");

        // Symbol to the usage standing for its value at the start of each iteration.
        HashMap<Symbol, Usage> loopTop = new HashMap<Symbol, Usage>();
        // Symbol to the usage standing for its value once the loop has been left by an EXIT.
        HashMap<Symbol, Usage> loopBottom = new HashMap<Symbol, Usage>();
        // Symbol to its latest value written in the body so far.
        HashMap<Symbol, Usage> varsAssigned = new HashMap<Symbol, Usage>();
        // Counts the EXIT statements seen so far; it is held in an array so that the lambdas can
        // update it.
        int exitCount[] = { 0 };
        // The scope's write hook before this one is installed. Each write is passed on to it, so
        // an enclosing IF or LOOP still sees writes made inside this loop.
        Function<Usage, Usage> oldWrite = pp.symbols.getWriteHook();

        // On a symbol's first write in the body, its exit usage is created, and also a top usage
        // if none exists yet. When an EXIT has already been seen, the exit usage also takes the
        // top value, because that EXIT could leave before this write.
        pp.symbols.setWriteHook(u1 -> {
            Symbol sym1 = u1.getSymbol();
            if (varsAssigned.put(sym1, u1) == null) {
                Usage botU = loopBottom.get(sym1);
                if (botU == null) {
                    botU = new Usage(sym1, fakeExitPos, globalFlow.getNodeLabel());
                    loopBottom.put(sym1, botU);
                }
                // First write since after loop top -- tie to top of loop
                if (loopTop.get(sym1) == null) {
                    Usage topU = new Usage(sym1, fakeContPos, globalFlow.getNodeLabel()); 
                    loopTop.put(sym1, topU);
                    if (exitCount[0] > 0) {
                        botU.from(topU);
                    }
                }
            }
            oldWrite.apply(u1);
            return null;    // Hide write
        });
        pp.symbols.getReadHook();
        // A read before the first write ties the top usage to the value from outside the loop. A
        // read returns this pass's latest write when there is one, and the outside value
        // otherwise.
        pp.symbols.setReadHook(u1 -> {
            Symbol sym1 = u1.getSymbol();
            // If we read before write -- tie loop top to this read
            if (loopTop.get(sym1) == null) {
                Usage topU = new Usage(sym1, fakeContPos, globalFlow.getNodeLabel());
                topU.from(u1);
                loopTop.put(sym1, topU);
            }
            Usage ourVal = varsAssigned.get(sym1);
            if (ourVal != null) {
                return ourVal;
            } else {
                return u1;
            }
        });
        // At CONTINUE, every value assigned so far feeds the loop top, standing for the next
        // iteration; each assigned symbol already has a top usage, made when it was first written.
        pp.symbols.hookContinue(contScope -> {
            // Whatever we assigned -> assign to loop top
            for (Entry<Symbol, Usage> e1 : varsAssigned.entrySet()) {
                Symbol sym1 = e1.getKey();
                Usage uAssigned1 = e1.getValue();
                Usage uTop1 = loopTop.get(sym1);
                assert uTop1 != null;
                uTop1.from(uAssigned1);
            }
        });
        // At EXIT, every value assigned so far feeds the exit usage, and the EXIT is counted.
        pp.symbols.hookExit(exitScope -> {
            exitCount[0]++;
            // Whatever we assigned -> assign to loop exit
            for (Entry<Symbol, Usage> e1 : varsAssigned.entrySet()) {
                Symbol sym1 = e1.getKey();
                Usage u1 = e1.getValue();
                Usage uBot = loopBottom.get(sym1);
                uBot.from(u1);
            }
        });

        // Rules 0 and 1 have the body at child 1. Rules 2 and 3 parse the iteration scheme at
        // child 0 first and then the body at child 2.
        if (ruleid < 2) {
            parse(pp.createChildParm(1));
        } else {
            parse(pp.createChildParm(0));
            parse(pp.createChildParm(2));
        }

        // Reaching the end of the body is the implicit next iteration, so the final values feed
        // the loop top.
        for (Entry<Symbol, Usage> e : varsAssigned.entrySet()) {
            Symbol sym = e.getKey();
            Usage uAssigned = e.getValue();
            Usage uTop = loopTop.get(sym);
            if (uTop != null) {
                uTop.from(uAssigned);
            }
        }

        pp.symbols.popMetadata();
        // The exit usages are written to the scope only when at least one EXIT was seen.
        if (exitCount[0] > 0) {
            for (Entry<Symbol, Usage> e : loopBottom.entrySet()) {
                Symbol sym = e.getKey();
                Usage u = e.getValue();
                scope.write(u);
            }
        }
        return null;
    }
  
  private enum SubprgBodyState { SEEKING_SUBPRG_SPEC, SEEKING_BEGIN, SEEKING_EXCEPTION_HANDLERS, SKIP_TO_END }

  @Reduction(rules = {
      "seq_of_stmts: stmt", 
      "seq_of_stmts: pragma_list_opt stmt", 
      "seq_of_stmts: stmt stmt_list_opt", 
      "seq_of_stmts: pragma_list_opt stmt stmt_list_opt"})
  @Token(token="stmt", type=NULLNODE)
  @Returns(type=NULLNODE)
  private ValueNode parse_seq_of_stmts(ParseParm pp, int ruleid, List<ValueNode> children) {
     // Not beforeChildren, so every statement is parsed, with its effects, before this null is
     // returned.
     return null;
  }
  
  @Reduction(rules = {
      "block_stmt",
      "lock_table",
      "bulk_loop_stmt",
      "case_stmt",
      "if_stmt",
      "loop_stmt",
      "unlabeled_nonblock_stmt: exec_immediate_statement ';'",
      "unlabeled_nonblock_stmt: sql_stmt ';'",
      "unlabeled_nonblock_stmt: static_ddl_stmt ';'",
      "unlabeled_nonblock_stmt: static_dml_stmt ';'",
  }, beforeChildren = true)
  @Token(token={"block_stmt", "lock_table", "assignment_stmt",
      "bulk_loop_stmt", "case_stmt", "if_stmt", "loop_stmt" }, type=NULLNODE)
  @Returns(type=NULLNODE)
  private ValueNode parse_stmt(ParseParm pp, int ruleid, List<ValueNode> children) {
    // A failure inside one of these statements is stored through parsingFailed and this statement
    // yields null, so the walk goes on with the next statement. Any children of this statement
    // after the failing one are skipped.
    try {
      for (int i = 0; i < pp.childList.size(); i++) {
        parse(pp.createChildParm(i));
      }
    } catch (SqlInjectionAnalysisFailure saf) {
      if (saf.getWhileParsingSource() == null) {
        saf.setWhileParsingSource(linenum(pp.cur) + ":" + correspondingSource(pp.cur));
      }
      parsingFailed(saf, pp);
    }
    return null;
  }
  
  @Reduction(rules = {
      "subprg_body: ff_w_external ';'",
     "subprg_body: subprg_spec is_or_as 'BEGIN' seq_of_stmts 'END' ';'",
     "subprg_body: subprg_spec is_or_as 'BEGIN' seq_of_stmts 'END' designator ';'",
     "subprg_body: subprg_spec is_or_as 'BEGIN' seq_of_stmts exception_handlers_opt 'END' ';'",
     "subprg_body: subprg_spec is_or_as decl_list 'BEGIN' seq_of_stmts 'END' ';'",
     "subprg_body: subprg_spec is_or_as 'BEGIN' seq_of_stmts exception_handlers_opt 'END' designator ';'",
     "subprg_body: subprg_spec is_or_as decl_list 'BEGIN' seq_of_stmts 'END' designator ';'",
     "subprg_body: subprg_spec is_or_as decl_list 'BEGIN' seq_of_stmts exception_handlers_opt 'END' ';'",
     "subprg_body: subprg_spec is_or_as decl_list 'BEGIN' seq_of_stmts exception_handlers_opt 'END' designator ';'",
  }, beforeChildren = true)
  @Tokens({
    @Token(token="designator", type=DOTTEDNODE),
    @Token(token="subprg_spec", type=FUNCTIONNODEDECLARATION),
    @Token(token="decl_list", type=MULTIIDENTIFIERNODEDECLARATION),
    @Token(token="seq_of_stmts",type=NULLNODE),
    @Token(token="exception_handlers_opt", type=NULLNODE),
  })
  @PickTokens(tokens={"decl_list", "seq_of_stmts", "designator", "exception_handlers_opt"})
  @Returns(type=NULLNODE)
  private ValueNode parse_subprg_body(ParseParm pp, int ruleid, List<ValueNode> children, int[] pickIdx) {
      // Rule 0, an external declaration, has no body to walk.
      if (ruleid == 0) {
            return null;
      }
      if (Debug.DUMP_USAGES.has(obj -> "parse_subprg_body".equals(obj))) {
        Usage.dumpSaveAll(null, "parse_subprg_body START");
      }
      // This push and the pop near the end bracket the walk of the subprogram, so every usage and
      // symbol created inside it is made while this label is pushed.
      globalFlow.pushNodeLabel(new Object());
      // The spec is parsed before the function scope is opened, so the function symbol is defined
      // in the enclosing scope.
      ValueNode.FunctionNodeDeclaration spec = parse(pp.createChildParm(0)).asFunctionNodeDeclaration();
      Symbol.FunctionSym func = spec.func;
      FuncFormal formal = spec.formal;
      // The function scope nests in the enclosing one. Each parameter symbol of the chosen
      // signature is defined in it, and each injectable parameter's assigned value is registered
      // as a flow source.
      pp = pp.createNestedScope(SymbolTable.ScopeType.FUNCTION);
      // add the parameters
      for (Symbol parmSym: formal.getParmSymbols()) {
        assert parmSym.scope == null;
        parmSym.setScope(pp.scope());
        pp.symbols.define(parmSym, pp.loc());
        if (parmSym.getType().isInjectable()) {
            globalFlow.addSource(parmSym.getAssigned());
        }
      }

      // local declarations
      if (pickIdx[0] >= 0) {
          // Each local declaration also becomes a symbol in the function scope, with its own
          // declaration position.
          ValueNode.MultiIdentifierNodeDeclaration declList = parse(pp.createChildParm(pickIdx[0])).asMultiIdentifierNodeDeclaration();
          for (ValueNode.IdentifierNodeDeclaration IdDecl: declList.getValues()) {
              String name = IdDecl.getName();
              PlsqlType type = IdDecl.getType();
              new Symbol(pp.symbols, name, type, new Loc(IdDecl.pos), globalFlow.getNodeLabel());
          }
      }

      // Exception handlers are walked before the statements.
      if (pickIdx[3] >= 0) {
          // exception handlers
          parse(pp.createChildParm(pickIdx[3]));
      }
      // do the statements
      parse(pp.createChildParm(pickIdx[1]));

      // Get the afterCall usages
      List<Usage> afterCall = formal.getAfterCall();
      
      // the afterCall usages take the final values of the parameters, so that they propagate further
      for (int i = 0; i < formal.getParmSymbols().size(); i++) {
          // afterCall is matched to getParmSymbols by index, so it must have at least as many
          // entries.
          Symbol parmSym = formal.getParmSymbols().get(i);
          Usage u = afterCall.get(i);
          u.from(parmSym.getAssigned());
      }
      globalFlow.popNodeLabel();
      if (Debug.DUMP_USAGES.has(obj -> "parse_subprg_body".equals(obj))) {
        Usage.dumpSaveAll(null, "parse_subprg_body END "+func);
      }
      return null;
  }
  
  @Reduction(rules = {
      "subprg_spec: 'FUNCTION' designator 'RETURN' func_return_prm_spec_unconstrained_type", 
      "subprg_spec: 'FUNCTION' designator 'RETURN' func_return_prm_spec_unconstrained_type func_properties_opt", 
      "subprg_spec: 'FUNCTION' designator 'RETURN' func_return_prm_spec_unconstrained_type subprg_properties", 
      "subprg_spec: 'FUNCTION' designator 'RETURN' func_return_prm_spec_unconstrained_type subprg_properties func_properties_opt", 
      "subprg_spec: 'FUNCTION' designator fml_part 'RETURN' func_return_prm_spec_unconstrained_type", 
      "subprg_spec: 'FUNCTION' designator fml_part 'RETURN' func_return_prm_spec_unconstrained_type func_properties_opt", 
      "subprg_spec: 'FUNCTION' designator fml_part 'RETURN' func_return_prm_spec_unconstrained_type subprg_properties", 
      "subprg_spec: 'FUNCTION' designator fml_part 'RETURN' func_return_prm_spec_unconstrained_type subprg_properties func_properties_opt", 
      "subprg_spec: 'PROCEDURE' decl_id", 
      "subprg_spec: 'PROCEDURE' decl_id fml_part", 
      "subprg_spec: 'PROCEDURE' decl_id fml_part proc_interface_opt", 
      "subprg_spec: 'PROCEDURE' decl_id fml_part subprg_properties", 
      "subprg_spec: 'PROCEDURE' decl_id fml_part subprg_properties proc_interface_opt", 
      "subprg_spec: 'PROCEDURE' decl_id proc_interface_opt", 
      "subprg_spec: 'PROCEDURE' decl_id subprg_properties", 
      "subprg_spec: 'PROCEDURE' decl_id subprg_properties proc_interface_opt",
      }, beforeChildren = true)
  @Tokens({
    @Token(token={"decl_id","designator"}, type=DOTTEDNODE),
    @Token(token="fml_part", type=MULTIIDENTIFIERNODEDECLARATION),
    @Token(token="func_return_prm_spec_unconstrained_type",type=TYPENODE)
  })
  @PickTokens(tokens={"decl_id", "designator", "fml_part", "func_return_prm_spec_unconstrained_type"})
  @Returns(type=FUNCTIONNODEDECLARATION)
  private ValueNode parse_subprg_spec(ParseParm pp, int ruleid, List<ValueNode> children, int[] pickIdx) {
        // pickIdx holds decl_id for procedures, designator for functions, fml_part, and the return
        // type, in that order. Its own label is pushed while the signature is built.
        globalFlow.pushNodeLabel(new Object());
        ValueNode.DottedNode dottedNode;
        if (pickIdx[0] >= 0) {
            dottedNode = parse(pp.createChildParm(pickIdx[0])).asDottedNode(); 
        } else {
            assert pickIdx[1]>=0;
            dottedNode = parse(pp.createChildParm(pickIdx[1])).asDottedNode(); 
        }
        ValueNode.MultiIdentifierNodeDeclaration fml_part = null;
        if (pickIdx[2] >= 0) {
            fml_part = parse(pp.createChildParm(pickIdx[2])).asMultiIdentifierNodeDeclaration();
        }
        ArrayList<ParmSpec> parms = new ArrayList<>();
        ValueNode.TypeNode returnType = null;
        if (pickIdx[3] >= 0) {
            returnType = parse(pp.createChildParm(pickIdx[3])).asTypeNode();  
        }
        // A function's return type becomes parameter 0, an unnamed OUT, and declared parameters
        // follow from position 1. For example, FUNCTION f(a VARCHAR2) RETURN NUMBER gives [0: OUT
        // NUMBER, 1: a VARCHAR2].
        if (returnType != null) {
          parms.add(new ParmSpec(0,null,returnType.getType(), ParameterMode.OUT));            
        }
               
        if (fml_part != null) {      
            for (int i = 0; i < fml_part.getValues().size(); i++) {
                ValueNode.IdentifierNodeDeclaration idDecl = fml_part.getValues().get(i);
                parms.add(new ParmSpec(i+1,idDecl.getName(), idDecl.getType(), idDecl.mode, idDecl.noCopy, idDecl.defaulted));
            }            
        }
        FuncFormal formal = new FuncFormal(parms, pp.loc(), globalFlow.getNodeLabel());
        if (Debug.PARSE_FUNCTION_DEFINE.debug) {
          System.out.println("Dotted: " + dottedNode);
          System.out.println("fml_part: "+ fml_part);
          System.out.println("returnType: "+ returnType);
        }
        
        // add this signature to an existing local function, or define a new one
        
        Symbol existingFunc = pp.symbols.getLocalDeclaration(dottedNode.getName());
        // A name already declared as a function in this scope gets the signature added, and
        // addSignature returns the earlier one when the parameters match, so a body shares the
        // FuncFormal of its declaration. Any other existing symbol of that name is not reused.
        Symbol.FunctionSym func;
        if (existingFunc != null && existingFunc instanceof Symbol.FunctionSym) {
              func = (Symbol.FunctionSym) existingFunc;
              formal = func.addSignature(formal);
              Debug.PARSE_FUNCTION_DEFINE.outln("Add: " + func);
        } else {
            func = new Symbol.FunctionSym(pp.symbols, dottedNode.getName(), parms, pp.loc(), globalFlow.getNodeLabel());
            Debug.PARSE_FUNCTION_DEFINE.outln("New: " + func);
        }
        globalFlow.popNodeLabel();
        // The formal returned here is the one the function keeps, which parse_subprg_body reads
        // the parameters and afterCall from.
        return new ValueNode.FunctionNodeDeclaration(pp.cur, dottedNode.getDotted(), func, formal);
  }
  
  private ValueNode preparse_BEGIN_END(SubprgBodyState subprgbodystate, ParseNode cur, List<ValueNode> children, SymbolTable symbols, int depth) {
    throw new IllegalStateException("Unimplemented dispatch method");
  }

  @Reduction (rules={"assignment_stmt: name ':' '=' pls_expr ';'"})
  @Tokens ({
    @Token (token="name", type=LHSNODE),
    @Token (token="pls_expr", type=EXPRNODE),
  })
  @Returns(type=NULLNODE)
  private ValueNode parse_assignment_stmt(ParseParm pp, int ruleid, List<ValueNode> childValues) {
    // The target is resolved in the current scope, so hooks installed by an enclosing IF or LOOP
    // apply to it.
    ValueNode.LHSNode lhs = childValues.get(0).asLHSNode();  //name
    SymbolTable.ResolvedSymbol rSym = pp.symbols.resolveDotted(lhs.getDotted());
    Symbol symbol = rSym.symbol;
    
    ValueNode.ExprNode expr = (ValueNode.ExprNode) childValues.get(3);
    
    List<Usage> propagatesFrom = expr.getUsages();
    
    // Declares in the scope the PL/SQL exceptions that the implicit conversion from the
    // expression's type to the target's type can raise.
    EnumSet<PlsqlException> exceptions = 
        TypeConversion.conversionExceptions(expr.getType(), symbol.getType());
    if (! exceptions.isEmpty()) {
      pp.symbols.exceptions(exceptions, pp.cur); 
    }    
      // Every assignment writes a new usage, but it is linked to the expression's usages only when
      // the target type is injectable, so assigning to a NUMBER breaks the flow.
      Usage newUse = new Usage(symbol, pp.loc(), globalFlow.getNodeLabel()); 
      pp.symbols.write(newUse);
      if (symbol.getType().isInjectable()) {
        for (Usage use: propagatesFrom) {
            newUse.from(use);
        }
        Debug.ASSIGNMENT.out("Assignment: " + newUse + " [" + newUse.getType()+"] from: ");
        for (Usage use: propagatesFrom) {
          Debug.ASSIGNMENT.out(" " + use);
        }
        Debug.ASSIGNMENT.outln();
      } else {
        Debug.ASSIGNMENT.outln(symbol.name + " is safe: " + symbol.getType());
      }
      return null;
    }

  @Reduction(rules = {
      "excptn_d",
      "subprg_i",
      "ty_d"
  })
  @Returns (type=IDENTIFIERNODEDECLARATION)
  private ValueNode.IdentifierNodeDeclaration parse_VARIOUS_d(ParseParm pp, int ruleid, List<ValueNode> childValues) {
    // Turns the child into a declaration: a declaration passes through, an identifier keeps its
    // type, a bare name gets the safe type, a type node becomes an unnamed declaration of that
    // type, and anything else becomes an unnamed safe declaration.
    ValueNode node = childValues.get(0);
    if (node instanceof ValueNode.IdentifierNodeDeclaration) {
      return node.asIdentiferNodeDeclared();
    }
   if (node instanceof ValueNode.IdentifierNode) {
      ValueNode.IdentifierNode idNode = node.asIdentifierNode();
      return new ValueNode.IdentifierNodeDeclaration(pp.cur, idNode.getDotted(), idNode.getType(), null);
    }
    if (node instanceof ValueNode.DottedNode) {
      return new ValueNode.IdentifierNodeDeclaration(pp.cur, node.asDottedNode().getDotted(), PlsqlType.safeType(), null);
    }
    if (node instanceof ValueNode.TypeNode) {
      ValueNode.TypeNode tNode = node.asTypeNode();
      return new ValueNode.IdentifierNodeDeclaration(pp.cur, new Dotted(), tNode.getType(), null);
    }
     return new ValueNode.IdentifierNodeDeclaration(pp.cur, new Dotted(), PlsqlType.safeType(), null);
  }
 
  @Reduction(rules = {
      "basic_d: cursor_d",
      "basic_d: excptn_d",
      "basic_d: object_d",
      "basic_d: subprg_i",
      "basic_d: subty_d",
      "basic_d: ty_d",
      }
  )
  @Token(token = {
      "cursor_d",
      "excptn_d",
      "object_d",
      "subprg_i",
      "subty_d",
      "ty_d",
  }, type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
  @Returns(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
  private ValueNode.IdentifierNodeDeclaration parse_basic_d(ParseParm pp, int ruleid, List<ValueNode> childValues) {
    // A null child value stays null.
    ValueNode v0 = childValues.get(0);
    if (v0 == null) {
      return null;
    }
    return v0.asIdentiferNodeDeclared();
  }
  
  @Reduction(rules =  { 
      "continue_stmt: 'CONTINUE' 'WHEN' pls_expr ';'",
      "continue_stmt: 'CONTINUE' dotted_name ';'",
      "continue_stmt: 'CONTINUE' dotted_name 'WHEN' pls_expr ';'"
  }
  )
  @Tokens ({
   @Token(token="dotted_name", type=DOTTEDNODE),
   @Token(token="pls_expr", type=EXPRNODE)
  })
  @PickTokens (tokens={"dotted_name"})
  @Returns(type=NULLNODE)
  private ValueNode parse_continue(ParseParm pp, int rulenum, List<ValueNode> childValues, int[] pickIdx) {
    // The label is read but plays no part. cont() is called whether or not a WHEN condition is
    // present, so a conditional CONTINUE is treated like an unconditional one.
    ValueNode.DottedNode dotted = null;
    if (pickIdx[0] >= 0) {
      dotted = childValues.get(pickIdx[0]).asDottedNode();
    }
    // continue handled by pp.symbols
    pp.symbols.cont(); // what about labels?
    return null;
  }
  
  @Reduction(rules =  { 
      "exit_stmt: 'EXIT' ';'",
      "exit_stmt: 'EXIT' WHEN_cond_opt ';'",
      "exit_stmt: 'EXIT' dotted_name ';'",
      "exit_stmt: 'EXIT' dotted_name WHEN_cond_opt ';'"
  }
  )
  @Tokens ({
    @Token(token="dotted_name", type=DOTTEDNODE),
    @Token(token="WHEN_cond_opt", type=EXPRNODE)
  })
  @PickTokens (tokens={"dotted_name"})
  @Returns(type=NULLNODE)
  private ValueNode parse_exit_stmt(ParseParm pp, int rulenum, List<ValueNode> childValues, int[] pickIdx) {
    // exit() is called whether or not a WHEN condition is present, so a conditional EXIT also
    // counts as an exit point of the enclosing loop.
    ValueNode.DottedNode dotted = null;
    if (pickIdx[0] >= 0) {
      dotted = childValues.get(pickIdx[0]).asDottedNode();
    }
    // exit handled by pp.symbols
    pp.symbols.exit(); // what about labels?
    return null;
  }

  @Reduction(rules =  { 
      "goto_stmt: 'GOTO' dotted_name ';'"
  })
  @Token(token="dotted_name", type=DOTTEDNODE)
  @PickTokens (tokens={"dotted_name"})
  @Returns(type=NULLNODE)
  private ValueNode parse_goto_stmt(ParseParm pp, int rulenum, List<ValueNode> childValues, int[] pickIdx) {
    // Only checks that the label is a dotted name; GOTO does not change the flow model.
    childValues.get(pickIdx[0]).asDottedNode();

    return null;
  }

  @Reduction(rules =  { 
      "raise_stmt: 'RAISE' ';'",
      "raise_stmt: 'RAISE' dotted_name ';'"
  })
  @Token(token="dotted_name", type=DOTTEDNODE)
  @PickTokens (tokens={"dotted_name"})
  @Returns(type=NULLNODE)
  private ValueNode parse_raise_stmt(ParseParm pp, int rulenum, List<ValueNode> childValues, int[] pickIdx) {
    // The exception name, when present, is only checked to be a dotted name; RAISE does not change
    // the flow model.
    if (pickIdx[0] >= 0) {
      childValues.get(pickIdx[0]).asDottedNode();
    }
    return null;
  }

  @Reduction(rules = {
      "field: decl_id constrained_type",
      "field: decl_id constrained_type default_expr_opt",
      "field: decl_id constrained_type external_atr_opt",
      "field: decl_id constrained_type external_atr_opt default_expr_opt"
  })
  @Tokens ({
      @Token(token = "decl_id", type = DOTTEDNODE),
      @Token(token = "constrained_type", type = TYPENODE),
      @Token(token = "default_expr_opt", type= EXPRNODE),
      @Token(token = "external_atr_opt", type = LITERALNODE)
  })
  @Returns (type=IDENTIFIERNODEDECLARATION)
  private ValueNode parse_field(ParseParm pp, int token, List<ValueNode> childValues) {
    // The name comes from child 0 and the type from child 1; a default value or an external
    // attribute does not change the declaration.
    Dotted name = childValues.get(0).asDottedNode().getDotted();
    PlsqlType type = childValues.get(1).asTypeNode().getType();
    return new ValueNode.IdentifierNodeDeclaration(pp.cur, name, type, null);
  }

    @Reduction(rules = {"field_list: field", "field_list: field_list ',' field"})
    @Tokens({@Token(type = ValueNode.ValueType.ARGNODE, token = "call_arg"),
            @Token(type = ValueNode.ValueType.MULTIIDENTIFIERNODEDECLARATION, token = "call_arg_list")})
    @PickTokens(tokens = {"field_list", "field"})
    @Returns(type = ValueNode.ValueType.MULTIIDENTIFIERNODEDECLARATION)
    private ValueNode.MultiIdentifierNodeDeclaration parse_field_list(ParseParm pp, int rulenum,
            List<ValueNode> childValues, int[] pickIdx) {
        // pickIdx[0] is the earlier field_list, or -1 for the first field; the new field is
        // appended to that list in place.
        ValueNode.MultiIdentifierNodeDeclaration marg;
        if (pickIdx[0] >= 0) {
            marg = childValues.get(pickIdx[0]).asMultiIdentifierNodeDeclaration();
        } else {
            marg = new ValueNode.MultiIdentifierNodeDeclaration(pp.cur);
        }
        marg.add(childValues.get(pickIdx[1]).asIdentiferNodeDeclared());
        return marg;
    }

    @Reduction(rules = "rec_ty_def")
    @Returns(type = ValueNode.ValueType.TYPENODE)
    private ValueNode.TypeNode parse_rec_ty_def(ParseParm pp, int rulenum, List<ValueNode> childValues) {
        // Child 2 holds the fields. The record keeps them in declaration order, and a repeated
        // name keeps its first position but takes the later type.
        ValueNode.MultiIdentifierNodeDeclaration decls = childValues.get(2).asMultiIdentifierNodeDeclaration();
        LinkedHashMap<String, PlsqlType> parms = new LinkedHashMap<>();
        for (ValueNode.IdentifierNodeDeclaration idDecl : decls.getValues()) {
            parms.put(idDecl.getName(), idDecl.getType());
        }
        PlsqlType.Record rec = new PlsqlType.Record(parms);
        return new ValueNode.TypeNode(pp.cur, rec);
    }

    @Reduction(rules = {"full_ty_d: 'TYPE' identifier 'IS' nty_def",
            "full_ty_d: 'TYPE' identifier 'FORCE' 'IS' nty_def",
            "full_ty_d: 'TYPE' identifier package_properties_opt 'IS' nty_def",
            "full_ty_d: 'TYPE' identifier '.' identifier 'IS' nty_def",
            "full_ty_d: 'TYPE' identifier 'FORCE' package_properties_opt 'IS' nty_def",
            "full_ty_d: 'TYPE' identifier '.' identifier 'FORCE' 'IS' nty_def",
            "full_ty_d: 'TYPE' identifier '.' identifier package_properties_opt 'IS' nty_def",
            "full_ty_d: 'TYPE' identifier '.' identifier 'FORCE' package_properties_opt 'IS' nty_def"})
    @Tokens({@Token(type = ValueNode.ValueType.DOTTEDNODE, token = "identifier"),
            @Token(type = ValueNode.ValueType.TYPENODE, token = "nty_def")})
    @PickTokens(tokens = {"identifier", "nty_def"})
    @Returns(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
    private ValueNode parse_full_ty_d(ParseParm pp, int rulenum, List<ValueNode> childValues, int[] pickIdx) {
        // For TYPE a.b IS ..., the pick keeps the last identifier, so the type is named b.
        Dotted name = childValues.get(pickIdx[0]).asDottedNode().getDotted();
        PlsqlType type = childValues.get(pickIdx[1]).asTypeNode().getType();
        return new ValueNode.IdentifierNodeDeclaration(pp.cur, name, type, null);
    }

    @Reduction(rules = "full_cursor_body: cursor_d 'IS' select ';'")
    @Tokens({@Token(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION, token = "cursor_d"),
            @Token(type = ValueNode.ValueType.MULTIIDENTIFIERNODEDECLARATION, token = "select")})
    @Returns(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
    private ValueNode.IdentifierNodeDeclaration parse_full_cursor_body(ParseParm pp, int ruleid,
            List<ValueNode> childValues) {
        // Keeps the cursor's name and mode from cursor_d but replaces its type with a record of
        // the selected columns; noCopy is passed as false.
        ValueNode.IdentifierNodeDeclaration cursor_d = childValues.get(0).asIdentiferNodeDeclared();
        Dotted dotted = cursor_d.getDotted();
        ValueNode.MultiIdentifierNodeDeclaration decls = childValues.get(2).asMultiIdentifierNodeDeclaration();
        // the cursor's type is a record of the selected columns
        LinkedHashMap<String, PlsqlType> parms = new LinkedHashMap<>();
        for (ValueNode.IdentifierNodeDeclaration idDecl : decls.getValues()) {
            parms.put(idDecl.getName(), idDecl.getType());
        }
        PlsqlType type = new PlsqlType.Record(parms);
        return new ValueNode.IdentifierNodeDeclaration(pp.cur, dotted, type, cursor_d.getMode(), false);
    }

    @Reduction(rules = "pragma")
    @Returns(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
    private ValueNode.IdentifierNodeDeclaration parse_pragma(ParseParm pp, int ruleid, List<ValueNode> childValues) {
        return new ValueNode.IdentifierNodeDeclaration(pp.cur, new Dotted(), PlsqlType.safeType(), null);
    }

    /**
     * Handles every rule of these heads that no exact rule string claims, since they are named
     * alone. Children are parsed first and merged into one expression.
     */
    @Reduction(rules = {"arith_expr", "aggregate_function", "analytic_function", "case_expr", "conversion_function",
            "default_expr_opt", "expr", "pls_expr", "sim_expr", "single_row_function", "user_defined_function"}, genericChildren = {ValueNode.ValueType.EXPRNODE,
            ValueNode.ValueType.MULTIEXPRNODE, ValueNode.ValueType.DOTTEDNODE,
            ValueNode.ValueType.IDENTIFIERNODEDECLARATION, ValueNode.ValueType.IDENTIFIERNODE,
            ValueNode.ValueType.NULLNODE, ValueNode.ValueType.TOKENNODE})
    @Returns(type = ValueNode.ValueType.EXPRNODE)
    private ValueNode parseMergeExpressions(ParseParm pp, int ruleid, List<ValueNode> childValues) {
        // Every non-token child is merged into an expression of unknown (null) type, and multi
        // expressions are unpacked. ExprNode.merge decides the type, so a rule whose children are
        // all tokens leaves it null and throws SAF_BAD_TYPE.
        ValueNode.ExprNode expr = new ValueNode.ExprNode(pp.cur, null);
        // merge all non-token children into one expression
        for (ValueNode child : childValues) {
            if (child == null || child.getValueType() == ValueNode.ValueType.TOKENNODE) {
                continue;
            }
            if (expr == null) {
                if (child instanceof ValueNode.ExprNode) {
                    expr = (ValueNode.ExprNode) child;
                    child.setPos(pp.cur);
                    continue;
                }
                expr = new ValueNode.ExprNode(pp.cur, null);
            }
            switch (child.getValueType()) {
            case MULTIEXPRNODE: {
                ValueNode.MultiExprNode multi = (ValueNode.MultiExprNode) child;
                for (ValueNode.ExprNode childExpr : multi.getValues()) {
                    expr.merge(childExpr);
                }
                continue;
            }
            case EXPRNODE:
            case LITERALNODE: {
                ValueNode.ExprNode childExpr = (ValueNode.ExprNode) child;
                expr.merge(childExpr);
                continue;
            }
            case IDENTIFIERNODEDECLARATION:
            case IDENTIFIERNODE: {
                ValueNode.ExprNode childExpr = child.asExprNode(pp.symbols);
                expr.merge(childExpr);
                continue;
            }
            default:
                throw new IllegalStateException("Can't convert " + child.getClass() + " to ExprNode");
            }
        }
        if (expr != null && expr.getType() != null) {
            return expr;
        }
        throw new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_BAD_TYPE,
                "" + expr);
    }

    @Reduction(rules = {"arg: assoc_arg", "arg: pls_expr"})
    @Tokens({@Token(type = ValueNode.ValueType.ARGNODE, token = "assoc_arg"),
            @Token(type = ValueNode.ValueType.EXPRNODE, token = "pls_expr")})
    @Returns(type = ValueNode.ValueType.ARGNODE)
    private ValueNode.ArgNode parse_arg(ParseParm pp, int ruleid, List<ValueNode> childValues) {
        // Rule 0 passes a named argument through as it is; rule 1 wraps a plain expression as a
        // positional argument.
        switch (ruleid) {
        case 0:
            return childValues.get(0).asArgNode();
        default: {
            ValueNode.ExprNode expr = childValues.get(0).asExprNode(pp.symbols);
            return new ValueNode.ArgNode(expr);
        }
        }
    }

    @Reduction(rules = {"array_ty_initial_def: 'TABLE' 'OF' constrained_type",
            "array_ty_initial_def: 'TABLE' 'OF' '(' constrained_type ')'",
            "array_ty_initial_def: 'TABLE' 'OF' '(' constrained_type ')' NOT_opt_PERSISTABLE",
            "array_ty_initial_def: 'TABLE' 'OF' constrained_type 'INDEX' 'BY' constrained_type",
            "array_ty_initial_def: array_ '(' sim_expr ')' 'OF' constrained_type",
            "array_ty_initial_def: 'SPARSE' 'TABLE' 'OF' constrained_type 'INDEX' 'BY' constrained_type",
            "array_ty_initial_def: array_ '(' sim_expr ')' 'OF' constrained_type fixed_varying_opt",
            "array_ty_initial_def: array_ '(' sim_expr ')' 'OF' '(' constrained_type ')'",
            "array_ty_initial_def: array_ '(' sim_expr ')' 'OF' '(' constrained_type ')' NOT_opt_PERSISTABLE",
            "array_ty_initial_def: array_ '(' sim_expr ')' 'OF' '(' constrained_type fixed_varying_opt ')'",
            "array_ty_initial_def: array_ '(' sim_expr ')' 'OF' '(' constrained_type fixed_varying_opt ')' NOT_opt_PERSISTABLE"})
    @Token(type = ValueNode.ValueType.TYPENODE, token = "constrained_type")
    @PickTokens(tokens = "constrained_type")
    @Returns(type = ValueNode.ValueType.TYPENODE)
    private ValueNode.TypeNode parse_array_ty_initial_def(ParseParm pp, int rulenum, List<ValueNode> childValues,
            int[] pickIdx) {
        // The element type is taken from the picked constrained_type, which is the last one in the
        // rule, and wrapped as a collection.
        ValueNode.TypeNode typeNode = childValues.get(pickIdx[0]).asTypeNode();
        PlsqlType collType = new PlsqlType.Collection(typeNode.getType());
        return new ValueNode.TypeNode(pp.cur, collType);
    }

    @Reduction(rules = {"attribute: 'SQL' '%' attribute_designator", "attribute: name '%' attribute_designator"})
    @Token(type = ValueNode.ValueType.DOTTEDNODE, token = "name")
    @Returns(type = ValueNode.ValueType.DOTTEDNODE)
    private ValueNode parse_attribute(ParseParm pp, int token, List<ValueNode> childValues) {
        throw new IllegalStateException("Unimplemented dispatch method");
    }

    @Reduction(rules = {"bind_var: ':' digits", "bind_var: ':' identifier", "bind_var: ':' identifier '.' identifier",
            "bind_var: '?'"})
    @Tokens({@Token(type = ValueNode.ValueType.TOKENNODE, token = "digits"),
            @Token(type = ValueNode.ValueType.DOTTEDNODE, token = "identifier")})
    @Returns(type = ValueNode.ValueType.EXPRNODE)
    private ValueNode.ExprNode parse_bind_var(ParseParm pp, int rulenum, List<ValueNode> childValues) {
        // A bind variable is typed as a safe NUMBER expression, so nothing flows through it.
        return PlsqlType.safeExprNode(pp.cur);
    }

    @Reduction(rules = "call_arg: pls_expr json_format")
    @Token(type = ValueNode.ValueType.EXPRNODE, token = "pls_expr")
    @Returns(type = ValueNode.ValueType.ARGNODE)
    private ValueNode.ArgNode parse_call_arg(ParseParm pp, int ruleid, List<ValueNode> childValues) {
        // The JSON format child is dropped, and the expression becomes a positional argument.
        return new ValueNode.ArgNode(childValues.get(0).asExprNode(pp.symbols));
    }

    @Reduction(rules = {"call_arg_list: ',' call_arg", "call_arg_list: call_arg_list ',' call_arg"})
    @Tokens({@Token(type = ValueNode.ValueType.ARGNODE, token = "call_arg"),
            @Token(type = ValueNode.ValueType.MULTIARGNODE, token = "call_arg_list")})
    @PickTokens(tokens = {"call_arg_list", "call_arg"})
    @Returns(type = ValueNode.ValueType.MULTIARGNODE)
    private ValueNode.MultiArgNode parse_call_arg_list(ParseParm pp, int rulenum, List<ValueNode> childValues,
            int[] pickIdx) {
        // Appends to the earlier list in place; the rule "',' call_arg" starts a new list.
        ValueNode.MultiArgNode marg;
        if (pickIdx[0] >= 0) {
            marg = childValues.get(pickIdx[0]).asMultiArgNode();
        } else {
            marg = new ValueNode.MultiArgNode(pp.cur);
        }
        marg.add(childValues.get(pickIdx[1]).asArgNode());
        return marg;
    }

    @Reduction(rules = {"charset_csname: bind_var", "charset_csname: identifier",
            "charset_csname: link_expanded_n '%' 'CHARSET'"})
    @Tokens({@Token(type = ValueNode.ValueType.EXPRNODE, token = "bind_var"),
            @Token(type = ValueNode.ValueType.DOTTEDNODE, token = "identifier"),
            @Token(type = ValueNode.ValueType.TYPENODE, token = "link_expanded_n")})
    @Returns(type = ValueNode.ValueType.TYPENODE)
    private ValueNode parse_charset_csname(ParseParm pp, int token, List<ValueNode> childValues) {
        // Any character-set designation is given the safe type.
        return new ValueNode.TypeNode(pp.cur, PlsqlType.safeType());
    }

    @Reduction(rules = {"column: column[4,12) identifier", "column: identifier"})
    @Token(type = ValueNode.ValueType.DOTTEDNODE, token = {"identifier", "column[4,12)"})
    @Returns(type = ValueNode.ValueType.DOTTEDNODE)
    private ValueNode.DottedNode parse_column(ParseParm pp, int rulenum, List<ValueNode> childValues) {
        // Appends the second part's names to the first DottedNode in place, so parts a and b give
        // the path a then b.
        ValueNode.DottedNode dotted = (ValueNode.DottedNode) childValues.get(0);
        if (childValues.size() > 1) {
            dotted.dotted.addAll(((ValueNode.DottedNode) childValues.get(1)).getDotted());
        }
        return dotted;
    }

    @Reduction(rules = {"constrained_datetime_type: datetime_link_expanded_n",
            "constrained_datetime_type: datetime_link_expanded_n 'WITH' 'LOCAL' 'TIME' 'ZONE'",
            "constrained_datetime_type: datetime_link_expanded_n 'WITH' 'TIME' 'ZONE'",
            "constrained_datetime_type: datetime_link_expanded_n constraint",
            "constrained_datetime_type: datetime_link_expanded_n constraint 'WITH' 'LOCAL' 'TIME' 'ZONE'",
            "constrained_datetime_type: datetime_link_expanded_n constraint 'WITH' 'TIME' 'ZONE'"})
    @Token(type = ValueNode.ValueType.NULLNODE, token = "datetime_link_expanded_n")
    @Returns(type = ValueNode.ValueType.TYPENODE)
    private ValueNode.TypeNode parse_constrained_datetime_type(ParseParm pp, int rulenum, List<ValueNode> childValues) {
        return childValues.get(0).asTypeNode();
    }

    @Reduction(rules = {"constrained_type: 'NATIONAL' constraint",
            "constrained_type: constrained_datetime_interval_type",
            "constrained_type: constrained_datetime_interval_type NOT_NULL_opt",
            "constrained_type: constrained_datetime_interval_type charset_spec_opt",
            "constrained_type: constrained_datetime_interval_type charset_spec_opt NOT_NULL_opt",
            "constrained_type: unconstrained_type_wo_datetime_wo_national NOT_NULL_opt",
            "constrained_type: unconstrained_type_wo_datetime_wo_national charset_spec_opt",
            "constrained_type: unconstrained_type_wo_datetime_wo_national charset_spec_opt NOT_NULL_opt",
            "constrained_type: unconstrained_type_wo_datetime_wo_national constraint",
            "constrained_type: unconstrained_type_wo_datetime_wo_national constraint NOT_NULL_opt",
            "constrained_type: unconstrained_type_wo_datetime_wo_national constraint charset_spec_opt",
            "constrained_type: unconstrained_type_wo_datetime_wo_national constraint charset_spec_opt NOT_NULL_opt"})
    @Token(type = ValueNode.ValueType.TYPENODE, token = "constrained_datetime_interval_type")
    @Returns(type = ValueNode.ValueType.TYPENODE)
    private ValueNode.TypeNode parse_constrained_type(ParseParm pp, int rulenum, List<ValueNode> childValues) {
        // rule 0 is 'NATIONAL' constraint
        if (rulenum < 1) {
            // NATIONAL with a constraint is typed as NCHAR of size 32, whatever the constraint
            // says.
            return new ValueNode.TypeNode(pp.cur, new PlsqlType.Scalar(PlsqlType.ScalarType.NCHAR, 32));
        }
        // The other rules take child 0's type; NOT NULL, charset and size constraints do not
        // change it.
        return childValues.get(0).asTypeNode();
    }

    @Reduction(rules = {"constraint: '(' sim_expr 'BYTE' ')'", "constraint: '(' sim_expr 'CHAR' ')'",
            "constraint: 'RANGE' range", "constraint: id_or_qualid", "constraint: identifier '.' identifier '@' dblink",
            "constraint: inline_constraint", "constraint: inline_ref_constraint", "constraint: out_of_line_constraint",
            "constraint: out_of_line_ref_constraint", "constraint: paren_expr_list"})
    @Returns(type = ValueNode.ValueType.NULLNODE)
    private ValueNode parse_constraint(ParseParm pp, int token, List<ValueNode> childValues) {
        // A constraint yields no value, but its subtree is still parsed first.
        return null;
    }

    @Reduction(rules = {"cursor_d: 'CURSOR' identifier", "cursor_d: 'CURSOR' identifier fml_part",
            "cursor_d: 'CURSOR' identifier fml_part return_type_opt", "cursor_d: 'CURSOR' identifier return_type_opt"})
    @Token(type = ValueNode.ValueType.DOTTEDNODE, token = "identifier")
    @PickTokens(tokens = {"fml_part", "return_type_opt"})
    @Returns(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
    private ValueNode.IdentifierNodeDeclaration parse_cursor_d(ParseParm pp, int UNUSED, List<ValueNode> childValues,
            int[] pickIdx) {
        // A cursor is modelled as a function: parameters from fml_part take positions from 1, and
        // the return type, appended after them, takes position 0. The FunctionSym is defined in
        // the current scope under the final part of the name.
        Dotted dotted = childValues.get(1).asDottedNode().getDotted();
        ValueNode.MultiIdentifierNodeDeclaration fml_part = null;
        if (pickIdx[0] >= 0) {
            fml_part = parse(pp.createChildParm(pickIdx[0])).asMultiIdentifierNodeDeclaration();
        }
        ValueNode.TypeNode returnType = null;
        if (pickIdx[1] >= 0) {
            returnType = parse(pp.createChildParm(pickIdx[1])).asTypeNode();
        }
        ArrayList<ParmSpec> parms = new ArrayList<>();
        if (fml_part != null) {
            for (int i = 0; i < fml_part.getValues().size(); i++) {
                ValueNode.IdentifierNodeDeclaration idDecl = fml_part.getValues().get(i);
                parms.add(new ParmSpec(i + 1, idDecl.getName(), idDecl.getType(), idDecl.mode, idDecl.noCopy,
                        idDecl.defaulted));
            }
        }
        // the return type is recorded as parameter 0
        if (returnType != null) {
            parms.add(new ParmSpec(0, null, returnType.getType(), ParameterMode.OUT));
        }
        Symbol.FunctionSym rec = new Symbol.FunctionSym(pp.symbols, dotted.getFinal(), parms, pp.loc(),
                globalFlow.getNodeLabel());
        return new ValueNode.IdentifierNodeDeclaration(pp.cur, dotted, rec.getType(), null);
    }

	@Reduction(rules = "datetime_expression: expr 'AT' datetime_expression[13,58)")
	@Token(token = "expr", type = ValueType.EXPRNODE)
	@Returns(type = ValueType.EXPRNODE)
	private ValueNode.ExprNode parse_datetime_expression(ParseParm pp, int ruleid, List<ValueNode> childValues) {
		// The AT time-zone part is dropped; the value is the left expression.
		return childValues.get(0).asExprNode(pp.symbols);
	}

	@Reduction(rules = { "datetime_link_expanded_n: datetime_expanded_n",
			"datetime_link_expanded_n: datetime_expanded_n '@' dblink" })
	@Token(token = "datetime_expanded_n", type = ValueType.TYPENODE)
	@Returns(type = ValueType.TYPENODE)
	private ValueNode.TypeNode parse_datetime_link_expanded_n(ParseParm pp, int ruleid, List<ValueNode> childValues) {
		return childValues.get(0).asTypeNode();
	}

	@Reduction(rules = { "decl_id: identifier", "decl_id: identifier '.' identifier",
			"decl_id: 'CURRENT'", "decl_id: 'DELETE'", "decl_id: 'EXISTS'", "decl_id: 'PRIOR'" })
	@Token(token = "identifier", type = ValueType.DOTTEDNODE)
	@Returns(type = ValueType.DOTTEDNODE)
	private ValueNode.DottedNode parse_decl_id(ParseParm pp, int ruleid, List<ValueNode> childValues) {
		// Rules 2 to 5 (CURRENT, DELETE, EXISTS, PRIOR) give an empty name. Rule 1 appends the
		// second identifier to the first one's Dotted in place.
		if (ruleid > 1) {
			return new ValueNode.DottedNode(pp.cur, new Dotted());
		} else {
			Dotted dotted = childValues.get(0).asDottedNode().dotted;
			if (ruleid == 1) {
				dotted.addAll(childValues.get(2).asDottedNode().dotted);
			}
			return new ValueNode.DottedNode(pp.cur, dotted);
		}
	}

	@Reduction(rules = { "designator: decl_id", "designator: string_literal" })
	@Tokens({ //
			@Token(token = "decl_id", type = ValueType.DOTTEDNODE), //
			@Token(token = "string_literal", type = ValueType.LITERALNODE) //
	})
	@Returns(type = ValueType.DOTTEDNODE)
	private ValueNode.DottedNode parse_designator(ParseParm pp, int ruleid, List<ValueNode> childValues) {
		// A quoted name becomes a DottedNode built from the literal's value.
		switch (ruleid) {
			case 0:
				return (ValueNode.DottedNode) childValues.get(0);
			case 1:
				return new ValueNode.DottedNode(pp.cur, ((ValueNode.LiteralNode) childValues.get(0)).getVal());
			default:
				throw new IllegalStateException("Unexpected ruleid=" + ruleid);
		}

	}

	@Reduction(rules = { //
			"dblink_alts: '!'", //
			"dblink_alts: '@' identifier", //
			"dblink_alts: dotted_name", //
			"dblink_alts: dotted_name '@' identifier", //
	})
	@Token(token = { "identifier", "dotted_name" }, type = ValueType.DOTTEDNODE)
	@Returns(type = ValueType.DOTTEDNODE)
	private ValueNode parse_dblink_alts(ParseParm pp, int ruleid, List<ValueNode> childValues) {
		throw new IllegalStateException("Unimplemented dispatch method");
	}

	@Reduction(rules = {"dotted_expr: 'STANDARD' '.' decl_id", "dotted_expr: name '.' decl_id" })
	@Tokens({ //
			@Token(token = "name", type = ValueType.LHSNODE), //
			@Token(token = "decl_id", type = ValueType.DOTTEDNODE) //
	})
	@Returns(type = ValueType.LHSNODE)
	private ValueNode.LHSNode parse_dotted_expr(ParseParm pp, int ruleid, List<ValueNode> childValues) {
		// decl_id is expected to be a single name part.
		Dotted decl_id_node = childValues.get(2).asDottedNode().getDotted();
		assert decl_id_node.size() == 1;
		String decl_id = decl_id_node.get(0);
		if (ruleid == 0) { // 'STANDARD' '.' decl_id
			Dotted newDotted = new Dotted("STANDARD", decl_id);
			return new ValueNode.LHSNode(pp.cur, newDotted);
		}
		// otherwise...
		ValueNode v0 = childValues.get(0); // name
		// When name is a plain path, the member is appended to it unresolved; for example, path
		// p.q with member x gives p.q.x.
		if (v0 instanceof ValueNode.LHSNode) { // name is Dotted
			ValueNode.LHSNode lhs = (ValueNode.LHSNode) v0;
			Dotted dotted = lhs.getDotted();
			if (dotted != null) { // name is a simple DottedString
				Dotted newDotted = new Dotted(dotted, decl_id);
				return new ValueNode.LHSNode(pp.cur, newDotted);
			}
		}
		// otherwise, name.
		ValueNode.ExprNode name = v0.asExprNode(pp.symbols); // FUTURE: may not be true expr
		List<Usage> usages = name.getUsages();
		assert usages.size() == 1;
		Symbol LHSsym = usages.get(0).getSymbol();
		SymbolTable record = (SymbolTable) LHSsym; // FUTURE: not safe?
		Symbol sym = record.getLocalDeclaration(decl_id);
		ValueNode.ExprNode expr = new ValueNode.ExprNode(pp.cur, sym.getType(), new Usage(sym, pp.loc(), globalFlow.getNodeLabel()));
		return new ValueNode.LHSNode(pp.cur, expr);
	}

	@Reduction(rules = {"name: function_call", "name: name_wo_function_call" })
	@Tokens({ //
			@Token(token = "function_call", type = ValueType.EXPRNODE), //
			@Token(token = "name_wo_function_call", type = ValueType.DOTTEDNODE) //
	})
	@Returns(type = ValueType.LHSNODE)
	private ValueNode.LHSNode parse_name(ParseParm pp, int ruleid, List<ValueNode> childValues) {
		// A null child, from a handler that returned null, gives null.
		if (childValues.get(0) == null) {
			return null;
		}
		// A function call becomes an expression-valued LHS node, and a dotted name becomes a
		// path-valued one; any other child must already be an LHS node.
		if (ruleid == 0) { // function_call
			ValueNode.ExprNode fcall = childValues.get(0).asExprNode(pp.symbols);
			return new ValueNode.LHSNode(pp.cur, fcall);
		} else { // name_wo_function_call
			if (childValues.get(0) instanceof ValueNode.DottedNode) {
				Dotted dotted = childValues.get(0).asDottedNode().getDotted();
				return new ValueNode.LHSNode(pp.cur, dotted);
			}
			return childValues.get(0).asLHSNode();
		}
	}

	@Reduction(rules = { //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr BULK_COLLECT_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr into_list", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr returning_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr using_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr BULK_COLLECT_opt into_list", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr BULK_COLLECT_opt returning_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr BULK_COLLECT_opt using_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr into_list returning_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr into_list using_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr using_clause_opt returning_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr BULK_COLLECT_opt into_list returning_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr BULK_COLLECT_opt into_list using_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr BULK_COLLECT_opt using_clause_opt returning_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr into_list using_clause_opt returning_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr BULK_COLLECT_opt into_list using_clause_opt returning_clause_opt" })
	@Token(token = "pls_expr", type = ValueType.EXPRNODE)
	@Returns(type = ValueType.NULLNODE)
	private ValueNode parse_exec_immediate_statement(ParseParm pp, int ruleid, List<ValueNode> childValues) {
		// These are the sinks: for each usage that contributes to the dynamic SQL text, a new
		// usage is created here, fed from it and registered as a sink. INTO, USING and RETURNING
		// parts add no sinks, so bound values are never counted.
		ValueNode.ExprNode expr = childValues.get(2).asExprNode(pp.symbols);
		for (Usage u : expr.getUsages()) {
			Usage exec = new Usage(u, pp.loc(), globalFlow.getNodeLabel());
			exec.from(u);
			globalFlow.addSink(exec);
		}
		return null;
	}

	@Reduction(rules = { //
			"func_return_prm_spec_unconstrained_type: prm_spec_unconstrained_type", //
			"func_return_prm_spec_unconstrained_type: prm_spec_unconstrained_type 'SQL_MACRO'", //
			"func_return_prm_spec_unconstrained_type: 'SELF' 'AS' 'RESULT'", //
			"func_return_prm_spec_unconstrained_type: prm_spec_unconstrained_type 'SQL_MACRO' '(' identifier ')'" //
	})
	@Token(token = "prm_spec_unconstrained_type", type = ValueType.TYPENODE)
	@PickTokens(tokens = { "prm_spec_unconstrained_type" })
	@Returns(type = ValueType.TYPENODE)
	private ValueNode.TypeNode func_return_prm_spec_unconstrained_type(ParseParm pp, int rulenum, List<ValueNode> childValues, int[] pickIdx) {
		// SELF AS RESULT, where nothing is picked, is typed as an empty record, which is not
		// injectable.
		if (pickIdx[0] >= 0) {
			// TODO: postpone this processing to be where SQL_MACRO is valid
			// plsql_declarations: function_declaration
			return childValues.get(pickIdx[0]).asTypeNode();
		} else {
			// struct { SELF AS Result }
			return new ValueNode.TypeNode(pp.cur, new PlsqlType.Record());
		}
	}

	@Reduction(beforeChildren = true, rules = {//
			"pkg_body: 'PACKAGE' 'BODY' identifier is_or_as 'END' ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier is_or_as 'END' identifier ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier is_or_as block_opt 'END' ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier is_or_as decl_list 'END' ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier '.' identifier is_or_as 'END' ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier is_or_as block_opt 'END' identifier ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier is_or_as decl_list 'END' identifier ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier is_or_as decl_list block_opt 'END' ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier '.' identifier is_or_as 'END' identifier ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier '.' identifier is_or_as block_opt 'END' ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier '.' identifier is_or_as decl_list 'END' ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier is_or_as decl_list block_opt 'END' identifier ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier '.' identifier is_or_as block_opt 'END' identifier ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier '.' identifier is_or_as decl_list 'END' identifier ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier '.' identifier is_or_as decl_list block_opt 'END' ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier '.' identifier is_or_as decl_list block_opt 'END' identifier ';'", //
	})
	@Tokens({
			@Token(token = "identifier", type = ValueType.DOTTEDNODE),
			@Token(token = "decl_list", type = ValueType.MULTIIDENTIFIERNODEDECLARATION)
	})
	@PickTokens(tokens = { "decl_list" })
	@Returns(type = ValueType.NULLNODE)
	private ValueNode parse_pkg_body(ParseParm pp, int rulenum, List<ValueNode> childValues, int[] pickIdx) {
		// TODO: need valuetype for package
		BitSet parsed = new BitSet(pp.childList.size());
		// Child 2 is the first name. Rules that spell out identifier '.' identifier also parse
		// child 4 here, and both children are marked as parsed so they are skipped below.
		ValueNode.DottedNode id1 = parse(pp.createChildParm(2)).asDottedNode();
		parsed.set(2); // already parsed
		ValueNode.DottedNode id2 = null;
		switch (rulenum) {
			case  4: case  8: case  9: case 10:
			case 12: case 13: case 14: case 15:
				id2 = parse(pp.createChildParm(4)).asDottedNode();
				parsed.set(4);
				break;
			default:
				break;
		}
		Dotted dotted = new Dotted(id1.getDotted(), 0);
		// With two names the body is schema.package. With one name it is qualified by the current
		// user; for example, PACKAGE BODY p run as user u gives u.p.
		if (id2 != null) {
			dotted.addAll(id2.getDotted());
		} else {
			// qualify by user
			dotted = new Dotted(pp.symbols.getCurrentUser(), dotted);
		}
		// Fetches or creates the package's table.
		SymbolTable scope = pp.symbols.getMakeSchemaPackage(dotted.get(0), dotted.get(1));
		// The package table replaces the scope, and every child not yet parsed is walked in order
		// within it, so the body's declarations land in the package.
		pp = pp.createReplaceScope(scope);
		// parse the remaining children within the package scope
		for (int i = parsed.nextClearBit(0); i >= 0 && i < pp.childList.size(); i = parsed.nextClearBit(i + 1)) {
			parse(pp.createChildParm(i));
		}
		return null;
	}

	@Reduction(rules = { //
			"function_call: 'MOD' paren_expr_list",
			"function_call: name '(' ')'", //
			"function_call: name '(' '+' ')'", //
			"function_call: name '(' cast_expression_arg 'AS' unconstrained_type ')'", //
			"function_call: name '(' cast_expression_arg 'AS' unconstrained_type cast_conversion_error ')'",
			"function_call: name '(' cast_expression_arg 'AS' unconstrained_type cast_conversion_error cast_nls_params ')'",
			"function_call: name '(' cast_expression_arg 'AS' unconstrained_type cast_nls_params ')'", //
			"function_call: name '(' datetime_field 'FROM' sim_expr ')'", //
			"function_call: name '(' datetime_string_field 'FROM' sim_expr ')'", //
			"function_call: name '(' pls_expr 'USING' charset_csname ')'", //
			"function_call: name '(' trim_options_sim_expr 'FROM' sim_expr ')'", //
			"function_call: name paren_expr_list", //
			"function_call: name '(' call_arg json_flag_list ')'", //
			"function_call: name '(' call_arg call_arg_list json_flag_list ')'"
	})
	@Tokens({ //
			@Token(token = "name", type = ValueType.LHSNODE), //
			@Token(token = { "paren_expr_list", "call_arg_list" }, type = ValueType.MULTIARGNODE), //
			@Token(token = "call_arg", type = ValueType.ARGNODE), //
			@Token(token = "cast_expression_arg", type = ValueType.BOGUS_SYMBOL) //
	})
	@Returns(type = ValueType.EXPRNODE)
	private ValueNode parse_function_call(ParseParm pp, int ruleid, List<ValueNode> children) {
		if (Debug.PARSE_CHILDREN.debug) {
			dumpChildren("parse_function_call", children);
		}
		// The ruleid is the rule's position in the list above.
		switch (ruleid) {
			case 0: // MOD ( paren_expr_list )
				// MOD is resolved by name, like any other function.
				return parse_function_call_helper(pp, new ValueNode.DottedNode(pp.cur, "MOD"), children.get(1).asMultiArgNode());
			case 1: // name '(' ')'
			case 2: // name '(' '+' ')'
				return parse_function_call_helper(pp, children.get(0).asDottedNode(), new ValueNode.MultiArgNode(pp.cur));
			// Rules 7 and 8 pass a single argument with no usages, typed PLS_INTEGER or VARCHAR2,
			// in place of the expression after FROM.
			case 7: // name '(' datetime_field 'FROM' sim_expr ')'
			{
				return parse_function_call_helper(pp, children.get(0).asDottedNode(),
						new ValueNode.ExprNode(pp.cur, new PlsqlType.Scalar(ScalarType.PLS_INTEGER), Collections.emptyList()).asMultiArgNode());
			}
			case 8: // name '(' datetime_string_field 'FROM' sim_expr ')'
			{
				return parse_function_call_helper(pp, children.get(0).asDottedNode(),
						new ValueNode.ExprNode(pp.cur, new PlsqlType.Scalar(ScalarType.VARCHAR2), Collections.emptyList()).asMultiArgNode());
			}
			case 11: // name paren_expr_list
				return parse_function_call_helper(pp, children.get(0).asDottedNode(), children.get(1).asMultiArgNode());
			case 12: { // name '(' call_arg json_flag_list ')'
				ValueNode.MultiArgNode parms = new ValueNode.MultiArgNode(pp.cur);
				parms.add(children.get(2).asArgNode());
				return parse_function_call_helper(pp, children.get(0).asDottedNode(), parms);
			}
			case 13: { // name '(' call_arg call_arg_list json_flag_list ')'
				ValueNode.MultiArgNode parms = new ValueNode.MultiArgNode(pp.cur);
				parms.add(children.get(2).asArgNode());
				parms.addAll(children.get(3).asMultiArgNode().getValues());
				return parse_function_call_helper(pp, children.get(0).asDottedNode(), parms);
			}
			case 3: // name '(' cast_expression_arg 'AS' unconstrained_type ')'
			case 4: // name '(' cast_expression_arg 'AS' unconstrained_type cast_conversion_error ')'
			case 5: // name '(' cast_expression_arg 'AS' unconstrained_type cast_conversion_error cast_nls_params ')'
			case 6: // name '(' cast_expression_arg 'AS' unconstrained_type cast_nls_params ')'
			case 9: // name '(' pls_expr 'USING' charset_csname ')'
			case 10: // name '(' trim_options_sim_expr 'FROM' sim_expr ')'
			default:
				throw new NullPointerException();
		}
	}

	/**
	 * Resolves the name in the current scope. A function goes to overload resolution. A collection
	 * is being indexed: the result is a usage of a new element symbol, fed from the index
	 * arguments' usages and typed as the whole collection. Any other symbol throws InternalError.
	 */
	private ValueNode.ExprNode parse_function_call_helper(ParseParm pp, ValueNode.DottedNode name, MultiArgNode argNode) {
		pp.symbols.resolveDotted(name.getDotted());
		Symbol sym = pp.symbols.resolveDotted(name.getDotted()).symbol; // TODO: resolution expansion
		if (sym instanceof Symbol.FunctionSym) {
			Symbol.FunctionSym func = (Symbol.FunctionSym) sym;
			if (Debug.FUNCRESOLVE.debug) {
				System.out.println("Function: " + func);
			}
			return parse_function_call_helper(pp, func.getType(), argNode, name.getDotted().toString());
		} else {
			// resolution problem -- probably array index rather than function call
			// TODO: support different collection kinds
			PlsqlType type = sym.getType();
			if (type instanceof PlsqlType.Collection) {
				PlsqlType.Collection coll = (PlsqlType.Collection) type;
				// The element symbol has no scope and is named after the call text followed by
				// "()".
				Usage usage = new Usage(Symbol.createSymbolForType(null, name + "()", coll.collectionOf(), pp.loc(), globalFlow.getNodeLabel()), pp.loc(), globalFlow.getNodeLabel());
				for (ValueNode.ArgNode arg : argNode.getValues()) {
					usage.from(arg.getUsages()); // may be collection primary index
				}
				return new ValueNode.ExprNode(pp.cur, coll, usage);
			} else {
				throw new InternalError(name + "/" + sym.getType() + " not function nor collection");
			}
		}
	}

	private ValueNode.ExprNode parse_function_call_helper(ParseParm pp, PlsqlType.Function func, MultiArgNode argNode, String name) {
		List<ArgNode> args = argNode.getValues();
		if (Debug.DUMP_USAGES.has(obj->"parse_function_call_helper".equals(obj))) {
			Usage.dumpSaveAll(null, "parse_function_call_helper START " + name);
		}
		// resolveArguments picks the overload; argsToParms gives the parameter index for each
		// argument.
		PlsqlType.Function.FuncFormalResolved resolved = func.resolveArguments(argNode.getValues());
		int[] argsToParms = resolved.argsToParms;
		List<ArgNode> argsIPO; {
			// Lays the arguments out by parameter index, leaving null for the result slot and for
			// parameters left to their defaults. For example, with parameters [0 result, 1 a, 2 b]
			// and arguments (x, b => y), x goes to slot 1 and y to slot 2, giving [null, x, y].
			ArgNode[] argsInParmOrder = new ArgNode[resolved.formal.getParms().size()];
			for (int argIdx = 0; argIdx < args.size(); ++argIdx) {
				argsInParmOrder[argsToParms[argIdx]] = args.get(argIdx);
			}
			argsIPO = Arrays.asList(argsInParmOrder);
		}
		// doCallLink returns the result usage of this call; the assert requires it to be null
		// exactly when the overload has no result parameter.
		Usage result = resolved.formal.doCallLink(argsIPO, pp.loc(), globalFlow.getNodeLabel());
		ParmSpec resultSpec = resolved.getResultParm();
		assert (result == null) == (resultSpec == null);
		// A procedure call yields no expression.
		if (resultSpec == null) {
			return null; // TODO: kludge
		}
		ValueNode.ExprNode funcResult = new ValueNode.ExprNode(pp.cur, resultSpec.getType(), Collections.singletonList(result));
		if (Debug.DUMP_USAGES.has(obj->"parse_function_call_helper".equals(obj))) {
			Usage.dumpSaveAll(null, "parse_function_call_helper END " + name);
		}
		return funcResult;
	}
	
	@Reduction(rules = { "function_expression: function",
			"function_expression: function_call",
			"function_expression: function_expression '.' function_call",
			"function_expression: function_expression '.' identifier" })
	@Token(type = ValueType.EXPRNODE, token = { "function", "function_call", "function_expression"})
	@Returns(type = ValueType.EXPRNODE)
	private ValueNode parse_function_expression(ParseParm pp, int ruleid, List<ValueNode> children) {
		// Rules 0 and 1 pass the function or call through as an expression.
		switch(ruleid) {
		case 0:
		case 1:
			return children.get(0).asExprNode(pp.symbols);
		case 2:
		case 3:
			// This will be a package.function(foo) call
			throw new NullPointerException();
		default:
			throw new NullPointerException();
		}
	}
	
	@Reduction(rules = { "gen_call: '(' pls_expr 'AS' unconstrained_type ')' '.' procedure_call" })
	@Returns(type = ValueType.EXPRNODE)
	private ValueNode parse_gen_call(ParseParm pp, int token, List<ValueNode> childValues) {
		throw new IllegalStateException("Unimplemented dispatch method");
	}

	@Reduction(rules = { "paren_aggr", "paren_expr_list", "arg_list" })
	@Tokens(value = {
			@Token(type = ValueType.ARGNODE, token = "arg"),
			@Token(type = ValueType.MULTIARGNODE, token = "arg_list"),
			@Token(type = ValueType.ARGNODE, token = "assoc_arg"),
			@Token(type = ValueType.EXPRNODE, token = "pls_expr")	})
	@Returns(type = ValueType.MULTIARGNODE)
	private ValueNode parse_paren_expr(ParseParm pp, int token, List<ValueNode> childValues) {
		// Flattens the children into one argument list: arguments are kept as they are, lists are
		// unpacked, and expressions are wrapped as positional arguments, while tokens and nulls
		// are dropped. For example, '(' a ',' b ')' gives [a, b].
		ValueNode.MultiArgNode multi = new ValueNode.MultiArgNode(pp.cur);
		for (ValueNode child : childValues) {
			if (child == null)
				continue;
			if (child instanceof ValueNode.ArgNode) {
				multi.add((ValueNode.ArgNode) child);
				continue;
			}
			if (child instanceof ValueNode.MultiArgNode) {
				ValueNode.MultiArgNode man = (ValueNode.MultiArgNode) child;
				multi.addAll(man.getValues());
				continue;
			}
			if (child instanceof ValueNode.ExprNode) {
				multi.add(new ValueNode.ArgNode((ValueNode.ExprNode) child));
				continue;
			}
			if (child instanceof ValueNode.MultiExprNode) {
				for (ValueNode.ExprNode expr : ((ValueNode.MultiExprNode) child).getValues()) {
					multi.add(new ValueNode.ArgNode(expr));
				}
			}
		}

		return multi;
	}

	@Reduction(rules = { "simple_expression: 'CONNECT_BY_ISCYCLE'",
			"simple_expression: 'CONNECT_BY_ISLEAF'",
			"simple_expression: 'CONNECT_BY_ROOT' expr", "simple_expression: 'NULL'",
			"simple_expression: 'ROWID'", "simple_expression: 'ROWNUM'",
			"simple_expression: col_oj", "simple_expression: column",
			"simple_expression: identifier '.' simple_expression[59,78)",
			"simple_expression: literal",
			"simple_expression[59,78): 'CURRVAL'",
			"simple_expression[59,78): 'NEXTVAL'" })
	@Token(type = ValueType.EXPRNODE, token = { "col_oj", "column", "identifier",
			"simple_expression[59,78)", "literal", })
	@Returns(type = ValueType.EXPRNODE)
	private ValueNode parse_simple_expression(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		throw new IllegalStateException("Unimplemented dispatch method");
	}

	@Reduction(rules = { "alternatively_quoted_nonnative_string_literal",
			"alternatively_quoted_string_literal", "COMMENT_literal_opt",
			"datetime_literal", "ext_tbl_string_literal", "interval_literal",
			"interval_literal_qualifier", "level_member_literal", "literal",
			"literal_list", "nonnative_string_literal",
			"static_or_string_literal", "string_literal" })
	@Returns(type = ValueType.LITERALNODE)
	private ValueNode parse_string_literals(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		// A literal is a single token; its type is CHAR, sized by the length of the token's text.
		assert(childValues.size() == 1);
		assert(childValues.get(0).getClass() == ValueNode.TokenNode.class);
		assert(pp.cur.to == (pp.cur.from + 1));
		int size = src.get(pp.cur.from).content.length();
		PlsqlType type = new PlsqlType.Scalar(ScalarType.CHAR, size);
		return new ValueNode.LiteralNode(pp.cur, type, src.get(pp.cur.from).content);
	}
	
	@Reduction(rules = { "subquery_restriction_clause: 'WITH' subquery_restriction_clause[11,32)",
			"subquery_restriction_clause: 'WITH' subquery_restriction_clause[11,32) 'CONSTRAINT' constraint",
			"subquery_restriction_clause[11,32): 'CHECK' 'OPTION'",
			"subquery_restriction_clause[11,32): 'READ' 'ONLY'"
		} )
	@Returns(type = ValueType.MULTIARGNODE)
	private ValueNode parse_subquery_restriction_clause(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		throw new IllegalStateException("Unimplemented dispatch method");
	}
	
	@Reduction(rules = { "subty_d: 'SUBTYPE' identifier 'IS' constrained_type" } )
	@Tokens(value = {
			@Token(type = ValueType.DOTTEDNODE, token = "identifier"),
			@Token(type = ValueType.TYPENODE, token = "constrained_type") } )
	@Returns(type = ValueType.IDENTIFIERNODEDECLARATION)
	private ValueNode.IdentifierNodeDeclaration parse_subty_d(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		// Child 1 names the subtype and child 3 gives its type; the subtype is declared as a value
		// of that type.
		return new ValueNode.IdentifierNodeDeclaration(pp.cur, childValues.get(1).asDottedNode().getDotted(), childValues.get(3).asTypeNode().getType(), null);
	}
	
	
	@Reduction(rules = { "link_expanded_n: dotted_name",
			"link_expanded_n: dotted_name '@' dblink"} )
	@Returns(type = ValueType.TYPENODE)
	private ValueNode.TypeNode parse_link_expanded_n(ParseParm pp, int ruleid, List<ValueNode> childValues) {
		// A type written as a path takes the type of the symbol the path resolves to in the
		// current scope; the dblink part plays no part. Types of any other kind fail the assert,
		// or give null when assertions are off.
		SymbolTable.ResolvedSymbol rs = pp.symbols.resolveDotted(childValues.get(0).asDottedNode().getDotted());
		Symbol sym = rs.symbol;
		PlsqlType type = sym.getType();
		
		switch(type.getTypeClass()) {
		case FUNCTION:
		case COLLECTION:
		case EXCEPTION:
		case RECORD:
		case SCALAR:
			return new ValueNode.TypeNode(pp.cur, type);
		default:
			assert(false);
		}
		return null;
	}

	@Reduction(rules = { "mode: 'IN'",
						 "mode: 'IN' 'OUT'",
						 "mode: 'OUT'"} )
	@Returns(type = ValueType.MODENODE)
	private ValueNode parse_mode(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		// IN OUT becomes INOUT. None of these modes is NOCOPY; parse_prm_spec builds the NOCOPY
		// modes itself.
		switch(rulenum) {
		case 0: return new ValueNode.ModeNode(pp.cur, ParameterMode.IN, false);
		case 1: return new ValueNode.ModeNode(pp.cur, ParameterMode.INOUT, false);
		case 2: return new ValueNode.ModeNode(pp.cur, ParameterMode.OUT, false);
		}
		throw new SqlInjectionAnalysisFailure(SqlInjectionFailureTypes.SAF_BAD_PARSE, "Unable to parse mode: " + pp.cur);
	}

	@Reduction(rules= { "number_literal", "numeric_literal"})
	@Returns(type = ValueType.LITERALNODE)
	private ValueNode parse_numeric_literals(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		assert(childValues.size() == 1);
		assert(childValues.get(0) instanceof ValueNode.TokenNode);
		assert(pp.cur.to == (pp.cur.from + 1));
		// A number is typed NUMBER, sized by the length of the token's text; for example, 123
		// gives NUMBER(3).
		int size = src.get(pp.cur.from).content.length();
		PlsqlType type = new PlsqlType.Scalar(ScalarType.NUMBER, size);
		return new ValueNode.LiteralNode(pp.cur, type, src.get(pp.cur.from).content);
	}

	@Reduction(rules= "assoc_arg")
	@Returns(type = ValueType.ARGNODE)
	private ValueNode parse_assoc_arg(ParseParm pp, int token, List<ValueNode> childValues) {
		throw new IllegalStateException("Unimplemented dispatch method");
	}

	@Reduction(rules= {
			"pri: '(' pls_expr 'AS' unconstrained_type ')'",
			"pri: 'NEW' procedure_call",
			"pri: 'NULL'",
			"pri: alternatively_quoted_nonnative_string_literal",
			"pri: alternatively_quoted_string_literal",
			"pri: case_expr",
			"pri: conversion_function",
			"pri: datetime_literal",
			"pri: gen_call",
			"pri: nonnative_string_literal",
			"pri: numeric_literal",
			"pri: paren_aggr",
			"pri: procedure_call",
			"pri: string_literal"})
	@Tokens(value = {
			@Token(type = ValueType.EXPRNODE, token = { "case_expr", "conversion_function", "gen_call", "pls_expr" }),
			@Token(type = ValueType.LHSNODE, token = { "procedure_call" }),
			@Token(type = ValueType.TYPENODE, token = { "unconstrained_type" }),
			@Token(type = ValueType.LITERALNODE, token = { "alternatively_quoted_nonnative_string_literal", "alternatively_quoted_string_literal", "datetime_literal", "nonnative_string_literal", "numeric_literal", "string_literal" }),
			@Token(type = ValueType.MULTIARGNODE, token = { "paren_aggr" })})
	@Returns(type = ValueType.EXPRNODE)
	private ValueNode parse_pri(ParseParm pp, int token, List<ValueNode> childValues) {
		// Three or more children means '(' expr AS type ')', and the expression takes the type of
		// child 3. Two children means NEW procedure_call, which takes child 1. A single child is
		// converted to an expression.
		ValueNode.ExprNode ret;
		if (childValues.size() > 2) {
			// ( expr AS type )
			ret = childValues.get(1).asExprNode(pp.symbols);
			// The child expression object itself is retyped in place.
			ret.setType(childValues.get(3).asExprNode(pp.symbols).getType());
		} else if (childValues.size() == 2) {
			// NEW procedure_call
			ret = childValues.get(1).asExprNode(pp.symbols);
		} else {
			assert (childValues.size() == 1);
			ValueNode child = childValues.get(0);
			ret = child.asExprNode(pp.symbols);
		}
		return ret;
	}

	@Reduction(rules = { "unconstrained_type_wo_national: alldatetime_d", "unconstrained_type_wo_national: unconstrained_type_wo_datetime_wo_national" })
	@Tokens(value = {
			@Token(type = ValueType.TYPENODE, token = "pls_number_datatypes"),
			@Token(type = ValueType.DOTTEDNODE, token = "datetime_link_expanded_n" ),
			@Token(type = ValueType.NULLNODE, token = "link_expanded_n"),
			@Token(type = ValueType.TYPENODE, token = "attribute_designator")
	})
	@Returns(type = ValueType.TYPENODE)
	private ValueNode.TypeNode parse_unconstrained_type_wo_national(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		// Every datetime type is typed DATE, whatever its exact form.
		switch(rulenum) {
			case 0: return new ValueNode.TypeNode(pp.cur, new PlsqlType.Scalar(ScalarType.DATE));
			default: return childValues.get(0).asTypeNode();
		}
	}

	@Reduction(rules = { "unconstrained_type_wo_datetime_wo_national: datetime_link_expanded_n '%' attribute_designator",
			"unconstrained_type_wo_datetime_wo_national: link_expanded_n",
			"unconstrained_type_wo_datetime_wo_national: link_expanded_n '%' attribute_designator",
			"unconstrained_type_wo_datetime_wo_national: pls_number_datatypes",
			"unconstrained_type_wo_datetime_wo_national: 'REF' link_expanded_n",
			"unconstrained_type_wo_datetime_wo_national: 'BFILE'",
			"unconstrained_type_wo_datetime_wo_national: 'BINARY'",
			"unconstrained_type_wo_datetime_wo_national: 'BINARY' 'LARGE' 'OBJECT'",
			"unconstrained_type_wo_datetime_wo_national: 'BLOB'",
			"unconstrained_type_wo_datetime_wo_national: 'CHAR'",
			"unconstrained_type_wo_datetime_wo_national: 'CHAR' 'LARGE' 'OBJECT'",
			"unconstrained_type_wo_datetime_wo_national: 'CHAR' 'VARYING'",
			"unconstrained_type_wo_datetime_wo_national: 'CHARACTER'",
			"unconstrained_type_wo_datetime_wo_national: 'CHARACTER' 'LARGE' 'OBJECT'",
			"unconstrained_type_wo_datetime_wo_national: 'CHARACTER' 'VARYING'",
			"unconstrained_type_wo_datetime_wo_national: 'CLOB'",
			"unconstrained_type_wo_datetime_wo_national: 'COLUMNS'",
			"unconstrained_type_wo_datetime_wo_national: 'COLUMNS' 'WITH' 'TYPE'",
			"unconstrained_type_wo_datetime_wo_national: 'DOUBLE' 'PRECISION'",
			"unconstrained_type_wo_datetime_wo_national: 'LONG'",
			"unconstrained_type_wo_datetime_wo_national: 'LONG' 'RAW'",
			"unconstrained_type_wo_datetime_wo_national: 'MLSLABEL'",
			"unconstrained_type_wo_datetime_wo_national: 'NATIONAL' 'CHAR'",
			"unconstrained_type_wo_datetime_wo_national: 'NATIONAL' 'CHAR' 'VARYING'",
			"unconstrained_type_wo_datetime_wo_national: 'NATIONAL' 'CHARACTER'",
			"unconstrained_type_wo_datetime_wo_national: 'NATIONAL' 'CHARACTER' 'LARGE' 'OBJECT'",
			"unconstrained_type_wo_datetime_wo_national: 'NATIONAL' 'CHARACTER' 'VARYING'",
			"unconstrained_type_wo_datetime_wo_national: 'NCHAR'",
			"unconstrained_type_wo_datetime_wo_national: 'NCHAR' 'LARGE' 'OBJECT'",
			"unconstrained_type_wo_datetime_wo_national: 'NCHAR' 'VARYING'",
			"unconstrained_type_wo_datetime_wo_national: 'NCLOB'",
			"unconstrained_type_wo_datetime_wo_national: 'NVARCHAR2'",
			"unconstrained_type_wo_datetime_wo_national: 'RAW'",
			"unconstrained_type_wo_datetime_wo_national: 'REF' 'XMLTYPE'",
			"unconstrained_type_wo_datetime_wo_national: 'ROWID'",
			"unconstrained_type_wo_datetime_wo_national: 'STRING'",
			"unconstrained_type_wo_datetime_wo_national: 'SYS_REFCURSOR'",
			"unconstrained_type_wo_datetime_wo_national: 'TABLE'",
			"unconstrained_type_wo_datetime_wo_national: 'UROWID'",
			"unconstrained_type_wo_datetime_wo_national: 'VARCHAR'",
			"unconstrained_type_wo_datetime_wo_national: 'VARCHAR2'",
			"unconstrained_type_wo_datetime_wo_national: 'XMLTYPE'"
			 })
	@Tokens(value = {
			@Token(type = ValueType.TYPENODE, token = "pls_number_datatypes"),
			@Token(type = ValueType.DOTTEDNODE, token = "datetime_link_expanded_n" ),
			@Token(type = ValueType.TYPENODE, token = "link_expanded_n"),
			@Token(type = ValueType.TYPENODE, token = "attribute_designator")
	})
	@Returns(type = ValueType.TYPENODE)
	private ValueNode.TypeNode parse_unconstrained_type_wo_datetime(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		// Rules 0 to 3 take child 0's type, and REF takes the referenced type. The keyword rules
		// join the token names with spaces and look the result up as a scalar name; for example,
		// 'LONG' 'RAW' becomes LONG_RAW.
		switch(rulenum) {
		case 0:
		case 2:
			return childValues.get(0).asTypeNode();
		case 1:  {
			return childValues.get(0).asTypeNode();
		}
		case 3: {
			return childValues.get(0).asTypeNode();
		}
		case 4: {
			// REF case
			return childValues.get(1).asTypeNode();
			}
		default: {
			String typeString = "";
			String sep = "";
			for (ValueNode tokenNode : childValues) {
				typeString = typeString + sep + tokenNode.asTokenNode().getName();
				sep = " ";
			}
			
			// A name with no matching scalar, such as XMLTYPE or CHAR VARYING, is warned about and
			// typed VARCHAR2, so it counts as injectable.
			ScalarType type = ScalarType.fromString(typeString);
			if (type == null) {
				warn(pp.cur, "unconstrained_type_wo_datetime unrecognized type " + typeString);
				type = ScalarType.VARCHAR2; // This should probably be the Unknown type.
			}
			return new ValueNode.TypeNode(pp.cur, new PlsqlType.Scalar(type));
		} 
		}
	}
	
	@Reduction(rules = { "pls_number_datatypes" } )
	@Returns(type = ValueType.TYPENODE)
	private ValueNode.TypeNode parse_pls_number_datatypes(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		// Joins the token names and looks them up in the same way; for example, 'DOUBLE'
		// 'PRECISION' gives DOUBLE_PRECISION, and an unknown name is warned about and typed
		// VARCHAR2.
		String typeString = "";
		String sep = "";
		for (ValueNode tokenNode : childValues) {
			typeString = typeString + sep + tokenNode.asTokenNode().getName();
			sep = " ";
		}
		ScalarType type = ScalarType.fromString(typeString);
		if (type == null) {
			warn(pp.cur, "pls_number_datatypes unrecognized type " + typeString);
			type = ScalarType.VARCHAR2; // This should probably be the Unknown type.
		}
		return new ValueNode.TypeNode(pp.cur,  new PlsqlType.Scalar(type));
	}

	@Reduction(rules = { "attribute_designator: 'TYPE'", "attribute_designator: identifier" } )
	@Returns(type = ValueType.TYPENODE)
	private ValueNode.TypeNode parse_attribute_designator(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		throw new IllegalStateException("Unimplemented dispatch method");
	}
	
	@Reduction(rules = {  "object_d_rhs: constrained_type",
			"object_d_rhs: tbl_ty_def",
			"object_d_rhs: 'CONSTANT' constrained_type",
			"object_d_rhs: constrained_type default_expr_opt",
			"object_d_rhs: 'CONSTANT' constrained_type default_expr_opt" })
	
	@Tokens(value = {
			@Token(type = ValueType.TYPENODE, token = "constrained_type"),
			@Token(type = ValueType.EXPRNODE, token = "default_expr_opt"),
			@Token(type = ValueType.IDENTIFIERNODEDECLARATION, token = "tbl_ty_def") })
	@PickTokens(tokens = { "constrained_type", "default_expr_opt", "tbl_ty_def" })
	@Returns(type = ValueType.TYPENODE)
	private ValueNode.TypeNode parse_object_d_rhs(ParseParm pp, int rulenum, List<ValueNode> childValues, int [] pickIdx) {
		// The picked constrained_type wins; otherwise the table type definition supplies the type.
		// A default expression does not change the declared type.
		if (pickIdx[0] >= 0) {
			return childValues.get(pickIdx[0]).asTypeNode();
		} else {
			assert(pickIdx[2] >= 0);
			PlsqlType type = childValues.get(pickIdx[2]).asIdentiferNodeDeclared().getType();
			return new ValueNode.TypeNode(pp.cur, type);
		}
	}

    @Reduction(rules = {
            "object_d: decl_id object_d_rhs"
    })
    @Tokens({
            @Token(type = ValueNode.ValueType.DOTTEDNODE, token = "decl_id"),
            @Token(type = ValueNode.ValueType.TYPENODE, token = "object_d_rhs")
    })
    @Returns(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
    private ValueNode.IdentifierNodeDeclaration parse_object_d(ParseParm pp, int rulenum, List<ValueNode> childValues) {
        // A variable or constant declaration: the name comes from decl_id and the type from the
        // right-hand side. The symbol itself is made later by parse_decl_item.
        ValueNode.DottedNode dotted = (childValues.get(0)).asDottedNode();
        PlsqlType type = childValues.get(1).asTypeNode().getType();
        return new ValueNode.IdentifierNodeDeclaration(pp.cur, dotted.getDotted(), type, null);
    }

    @Reduction(rules = {
            "prm_spec: decl_id 'ELLIPSIS'",
            "prm_spec: decl_id 'IN' 'OUT' 'NOCOPY'",
            "prm_spec: decl_id 'IN' 'OUT' 'NOCOPY' charset_spec_opt",
            "prm_spec: decl_id 'IN' 'OUT' 'NOCOPY' charset_spec_opt default_expr_opt",
            "prm_spec: decl_id 'IN' 'OUT' 'NOCOPY' default_expr_opt",
            "prm_spec: decl_id 'IN' 'OUT' 'NOCOPY' prm_spec_unconstrained_type",
            "prm_spec: decl_id 'IN' 'OUT' 'NOCOPY' prm_spec_unconstrained_type default_expr_opt",
            "prm_spec: decl_id 'OUT' 'NOCOPY'",
            "prm_spec: decl_id 'OUT' 'NOCOPY' charset_spec_opt",
            "prm_spec: decl_id 'OUT' 'NOCOPY' charset_spec_opt default_expr_opt",
            "prm_spec: decl_id 'OUT' 'NOCOPY' default_expr_opt",
            "prm_spec: decl_id 'OUT' 'NOCOPY' prm_spec_unconstrained_type",
            "prm_spec: decl_id 'OUT' 'NOCOPY' prm_spec_unconstrained_type default_expr_opt",
            "prm_spec: decl_id mode prm_spec_unconstrained_type",
            "prm_spec: decl_id mode prm_spec_unconstrained_type default_expr_opt",
            "prm_spec: decl_id prm_spec_unconstrained_type",
            "prm_spec: decl_id prm_spec_unconstrained_type default_expr_opt"
    })
    @Tokens({
            @Token(type = ValueNode.ValueType.DOTTEDNODE, token = "decl_id"),
            @Token(type = ValueNode.ValueType.TYPENODE, token = "charset_spec_opt"),
            @Token(type = ValueNode.ValueType.EXPRNODE, token = "default_expr_opt"),
            @Token(type = ValueNode.ValueType.TYPENODE, token = "prm_spec_unconstrained_type"),
            @Token(type = ValueNode.ValueType.MODENODE, token = "mode"),
            @Token(type = ValueNode.ValueType.TYPENODE, token = "prm_spec_unconstrained_type")
    })
    @Returns(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
    @PickTokens(tokens = {"decl_id", "mode", "unconstrained_type", "prm_spec_unconstrained_type", "default_expr_opt"})
    private ValueNode.IdentifierNodeDeclaration parse_prm_spec(
            ParseParm pp, int rulenum, List<ValueNode> childValues, int[] pickIdx) {
        // The picks are decl_id, mode, unconstrained_type, prm_spec_unconstrained_type and
        // default. unconstrained_type appears in none of these rules, so its slot stays -1 and the
        // type comes from prm_spec_unconstrained_type.
        ValueNode.DottedNode decl_id = childValues.get(pickIdx[0]).asDottedNode();

        ValueNode.ModeNode mode = null;
        if (pickIdx[1] >= 0) {
            mode = childValues.get(pickIdx[1]).asModeNode();
        }

        ValueNode.TypeNode type = null;
        if (pickIdx[2] >= 0) {
            type = childValues.get(pickIdx[2]).asTypeNode();
            assert (pickIdx[3] < 0);
        } else if (pickIdx[3] >= 0) {
            type = childValues.get(pickIdx[3]).asTypeNode();
        }

        ValueNode.ExprNode default_expr_opt = null;
        if(pickIdx[4] >= 0) {
            default_expr_opt = childValues.get(pickIdx[4]).asExprNode(pp.symbols);
        }

        // The NOCOPY forms fix the mode and set noCopy, and ELLIPSIS gets the Ellipsis type, which
        // is always injectable. The other rules keep the parsed mode, which is null when none was
        // written.
        switch (rulenum) {
        case 0: // ELLIPSIS
            type = new ValueNode.TypeNode(pp.cur, new PlsqlType.Ellipsis());
            break;
        case 1: // IN OUT NOCOPY
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            mode = new ValueNode.ModeNode(pp.cur, ParameterMode.INOUT, true);
            break;
        case 7: // OUT NOCOPY
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
            mode = new ValueNode.ModeNode(pp.cur, ParameterMode.OUT, true);
            break;
        default:
            break;
        }

        return new ValueNode.IdentifierNodeDeclaration(pp.cur,
                decl_id.getDotted(), type.getType(), mode);
    }

    @Reduction(rules = {
            "prm_spec_unconstrained_type: unconstrained_type_wo_national",
            "prm_spec_unconstrained_type: unconstrained_type_wo_national charset_spec_opt",

    })
    @Token(type = ValueNode.ValueType.TYPENODE, token = "unconstrained_type")
    @Returns(type = ValueNode.ValueType.TYPENODE)
    private ValueNode parse_prm_spec_unconstrained_type(ParseParm pp, int rulenum, List<ValueNode> childValues) {
        // The charset part does not change the type.
        return childValues.get(0).asTypeNode();
    }

    @Reduction(rules = {
            "return_stmt: 'RETURN' ';'",
            "return_stmt: 'RETURN' pls_expr ';'"})
    @Token(type = ValueNode.ValueType.EXPRNODE, token = "pls_expr")
    @Returns(type = ValueNode.ValueType.NULLNODE)
    private ValueNode parse_return(ParseParm pp, int rulenum, List<ValueNode> childValues) {

        // Is there a returned expression with parent functional scope (and its implicit symbol for return?)
        if (childValues.size() > 1) {
            // Walks out to the nearest FUNCTION scope and takes the symbol it holds under the
            // empty name as the return value, so a RETURN with a value requires an enclosing
            // function scope. The expression's usages feed a new usage of that symbol.
            ValueNode.ExprNode expr = childValues.get(1).asExprNode(pp.symbols);
            SymbolTable scope = pp.symbols;
            while (scope.getScopeType() != SymbolTable.ScopeType.FUNCTION) {
                scope = scope.getEnclosingScope();
            }
            Symbol ret = scope.getLocalDeclaration("");
            Usage retU = new Usage(ret, pp.loc(), this.globalFlow.getNodeLabel());
            for (Usage u : expr.getUsages()) {
                retU.from(u);
            }

            // That usage then feeds the symbol's assigned value, which the end of
            // parse_subprg_body hands to afterCall together with the parameters.
            ret.getAssigned().from(retU);

            pp.symbols.retrn(expr);
        }

        return null;
    }

    @Reduction(rules = {
            "pkg_spec: 'PACKAGE' identifier '.' identifier is_or_as 'END'",
            "pkg_spec: 'PACKAGE' identifier '.' identifier is_or_as 'END' identifier",
            "pkg_spec: 'PACKAGE' identifier '.' identifier is_or_as basic_decl_item_list 'END'",
            "pkg_spec: 'PACKAGE' identifier '.' identifier is_or_as basic_decl_item_list 'END' identifier",
            "pkg_spec: 'PACKAGE' identifier '.' identifier package_properties_opt is_or_as 'END'",
            "pkg_spec: 'PACKAGE' identifier '.' identifier package_properties_opt is_or_as 'END' identifier",
            "pkg_spec: 'PACKAGE' identifier '.' identifier package_properties_opt is_or_as basic_decl_item_list 'END'",
            "pkg_spec: 'PACKAGE' identifier '.' identifier package_properties_opt is_or_as basic_decl_item_list 'END' identifier",
            "pkg_spec: 'PACKAGE' identifier is_or_as 'END'",
            "pkg_spec: 'PACKAGE' identifier is_or_as 'END' identifier",
            "pkg_spec: 'PACKAGE' identifier is_or_as basic_decl_item_list 'END'",
            "pkg_spec: 'PACKAGE' identifier is_or_as basic_decl_item_list 'END' identifier",
            "pkg_spec: 'PACKAGE' identifier package_properties_opt is_or_as 'END'",
            "pkg_spec: 'PACKAGE' identifier package_properties_opt is_or_as 'END' identifier",
            "pkg_spec: 'PACKAGE' identifier package_properties_opt is_or_as basic_decl_item_list 'END'",
            "pkg_spec: 'PACKAGE' identifier package_properties_opt is_or_as basic_decl_item_list 'END' identifier"
    })
    @Token(type = ValueNode.ValueType.DOTTEDNODE, token = "identifier")
    @Returns(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
    private ValueNode parse_pkg_spec(ParseParm pp, int ruleid, List<ValueNode> children) {
        throw new IllegalStateException();
    }

    @Reduction(rules = {
            "procedure_call: name",
            "procedure_call: name_wo_function_call '@' dblink",
            "procedure_call: name_wo_function_call '@' dblink empty_parens_opt",
            "procedure_call: name_wo_function_call '@' dblink paren_expr_list"
    })
    @Tokens({
            @Token(type = ValueNode.ValueType.LHSNODE, token = "name"),
            @Token(type = ValueNode.ValueType.DOTTEDNODE, token = "name_wo_function_call")
    })
    @Returns(type = ValueNode.ValueType.EXPRNODE)
    private ValueNode.ExprNode parse_procedure_call(ParseParm pp, int ruleid, List<ValueNode> children) {
        ValueNode vNode = children.get(0);
        if (vNode == null) {
            return null;
        }

        // A name that resolves to a function and is written without parentheses is treated as a
        // call with no arguments.
        ValueNode.ExprNode expr = vNode.asExprNode(pp.symbols);
        if (expr.getType() instanceof PlsqlType.Function) {
            // convert no-argument function calls
            expr = parse_function_call_helper(pp, (PlsqlType.Function) expr.getType(),
                    new ValueNode.MultiArgNode(pp.cur), "no-arg function");
        }
        return expr;
    }

    @Reduction(rules = {
            "query_table_expression: '(' query_table_expression ')'",
            "query_table_expression: '(' subquery ')'",
            "query_table_expression: '(' subquery subquery_restriction_clause ')'",
            "query_table_expression: 'LATERAL' '(' subquery ')'",
            "query_table_expression: 'LATERAL' '(' subquery subquery_restriction_clause ')'",
            "query_table_expression: identifier",
            "query_table_expression: identifier '.' query_table_expression[11,58)",
            "query_table_expression: identifier '.' query_table_expression[11,58) sample_clause",
            "query_table_expression: query_table_expression[11,58)",
            "query_table_expression: query_table_expression[11,58) sample_clause",
            "query_table_expression: table_collection_expression",
            "query_table_expression: xmltable"
    })
    @Returns(type = ValueNode.ValueType.EXPRNODE)
    private ValueNode parse_query_table_expression(ParseParm pp, int token, List<ValueNode> childValues) {
        throw new IllegalStateException("Unimplemented dispatch method");
    }

    @Reduction(rules = {
            "type_constructor_expression: 'NEW' identifier '.' type_name paren_expr_list",
            "type_constructor_expression: 'NEW' type_name paren_expr_list",
            "type_constructor_expression: identifier '.' type_name paren_expr_list",
            "type_constructor_expression: type_name paren_expr_list"
    })
    @Tokens({
            @Token(type = ValueNode.ValueType.DOTTEDNODE, token = "identifier"),
            @Token(type = ValueNode.ValueType.TYPENODE, token = "type_name"),
            @Token(type = ValueNode.ValueType.MULTIARGNODE, token = "paren_expr_list")
    })
    @Returns(type = ValueNode.ValueType.EXPRNODE)
    private ValueNode parse_type_constructor_expression(ParseParm pp, int token, List<ValueNode> childValues) {
        throw new IllegalStateException("Unimplemented dispatch method");
    }

    @Reduction(rules = {
            "type_name: identifier",
            "type_name: 'BINARY_DOUBLE'",
            "type_name: 'BINARY_FLOAT'",
            "type_name: 'DATE'",
            "type_name: 'INTERVAL' 'DAY' 'TO' 'SECOND'",
            "type_name: 'INTERVAL' 'YEAR' 'TO' 'MONTH'",
            "type_name: 'NUMBER'",
            "type_name: 'TIMESTAMP'",
            "type_name: 'TIMESTAMP' 'WITH' 'LOCAL' 'TIME' 'ZONE'",
            "type_name: 'TIMESTAMP' 'WITH' 'TIME' 'ZONE'"
    })
    @Token(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION, token = "identifier")
    @Returns(type = ValueNode.ValueType.TYPENODE)
    private ValueNode.TypeNode parse_type_name(ParseParm pp, int rulenum, List<ValueNode> childValues) {
        // An identifier names a type through its resolved node. The keyword forms are looked up as
        // scalar names; for example, 'TIMESTAMP' 'WITH' 'TIME' 'ZONE' gives
        // TIMESTAMP_WITH_TIME_ZONE, and an unknown form is warned about and typed VARCHAR2.
        if (rulenum < 1) {
            ValueNode.IdentifierNode idn = childValues.get(0).asIdentifierNode();
            return new ValueNode.TypeNode(idn.pos, idn.getType());
        }
        String typeString = "";
        String sep = "";
        for (ValueNode tokenNode : childValues) {
            typeString += sep + tokenNode.asTokenNode().getName();
            sep = " ";
        }
        PlsqlType.ScalarType type = PlsqlType.ScalarType.fromString(typeString);
        if (type == null) {
            warn(pp.cur, "unconstrained_type_name unrecognized type " + typeString);
            type = PlsqlType.ScalarType.VARCHAR2;
        }
        return new ValueNode.TypeNode(pp.cur, new PlsqlType.Scalar(type));
    }

    /**
     * Appends the message, the line number and a source excerpt; a warning never stops the walk.
     */
    private void warn(ParseNode pos, String msg) {
        this.warnings.add(msg + " line " + linenum(pos) + " " + correspondingSource(pos));
    }

    public List<String> getWarnings() {
        return Collections.unmodifiableList(this.warnings);
    }

    /**
     * The form every dispatch entry takes. parse passes -1 as ruleid, and the bound lambdas
     * replace it with the rule's position in its Reduction.
     */
    @FunctionalInterface
    private interface NodeParser {
        ValueNode parse(ParseParm pp, int ruleid, List<ValueNode> children);
    }
}
