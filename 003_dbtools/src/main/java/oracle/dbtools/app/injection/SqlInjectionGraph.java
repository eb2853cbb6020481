package oracle.dbtools.app.injection;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Parser;
import oracle.dbtools.parser.plsql.SqlEarley;

public class SqlInjectionGraph {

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

    static Function<Loc, Integer> linenumDebug;
    private SymbolTable topLevelSymbolsDebug;
    private static final int MAX_PARSING_FAILS = 10;
    private final DispatchInfo[] dispatch;
    private final HashMap<String, Integer> tokenInt;
    private final Earley parser;
    private final Parser.Tuple[] sortedRules;
    private final List<LexerToken> src;
    private final Parsed target;
    private final FlowGraph globalFlow;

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

        void outln(String line) {
            if (debug) {
                System.out.println(line + "[" + toString() + "]");
            }
        }

        void outln() {
            outln("");
        }

        boolean has(Predicate<Object> p) {
            return Arrays.asList(parms).stream().anyMatch(p);
        }
    }

    public static boolean debugging() {
        return false;
    }

    ArrayList<String> warnings = new ArrayList<>();
    List<SqlInjectionAnalysisFailure> parsingErrors = new ArrayList<>();
    int[] newLines;

    int line(ParseNode pn) {
        int linenum = Arrays.binarySearch(newLines, target.getSrc().get(pn.from).begin);
        if (linenum >= 0)
            return linenum + 1;
        return -linenum;
    }

    public SqlInjectionGraph(String s, Connection conn) throws Exception {
        this(s, Lexer.parse(s), conn);
    }

    public SqlInjectionGraph(String input, List<LexerToken> src, Connection conn) throws Exception {
        this.src = src;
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
        linenumDebug = loc -> linenum(loc);
        SymbolTable toplevelSymbols = new SymbolTable();
        topLevelSymbolsDebug = toplevelSymbols;
        long now = System.nanoTime();
        LoadDbRefs dbRefs = new LoadDbRefs(conn);
        toplevelSymbols.setLoadDbRefs(dbRefs);
        if (Debug.TIMINGS.debug) {
            System.out.println("LoadDbRefs connect " + (System.nanoTime() - now) / 1e9);
        }

        String defaultSchema = dbRefs.getCurrentUser();
        if (defaultSchema != null) {
            toplevelSymbols.setCurrentUser(dbRefs.getCurrentUser());
            dbRefs.loadPackage(toplevelSymbols, "SYS", "DBMS_ASSERT");
        }

        dbRefs.loadAllPackages(toplevelSymbols);
        if (Debug.TIMINGS.debug) {
            System.out.println("loadAllPackages    " + (System.nanoTime() - now) / 1e9);
        }
        dbRefs.loadPackage(toplevelSymbols, "SYS", "DBMS_ASSERT");
        dbRefs.loadPackage(toplevelSymbols, "SYS", "STANDARD");
        if (Debug.TIMINGS.debug) {
            System.out.println("Default pckgs load " + (System.nanoTime() - now) / 1e9);
        }
        Predefined.hardCodedSafety(toplevelSymbols);
        try {
            ParseNode cur = target.getRoot();
            int[] rootSymbols = cur.content();

            if (rootSymbols.length < 1 || (rootSymbols.length == 1 && rootSymbols[0] < 0)) {
                parsingFailed(new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_SYNTAX_ERROR), null);
                return;
            }
            parse(new ParseParm(cur, -1, toplevelSymbols, 0, dbRefs)); // -1 : the 'root' is before the parse
        } catch (SqlInjectionAnalysisFailure saf) {
            parsingFailed(saf, null);
        } catch (final Exception e) {
            parsingFailed(new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_BAD_PARSE, e), null);
        }
    }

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

    private HashMap<String, Integer> createTokenInt() {
        HashMap<String, Integer> tokInt = new HashMap<>(parser.allSymbols.length * 4 / 3 + 3);
        for (int i = 0; i < parser.allSymbols.length; ++i)
            tokInt.put(parser.allSymbols[i], i);
        return tokInt;
    }

    private Parser.Tuple[] createSortedRules() {

        assert !tokenInt.isEmpty();
        Parser.Tuple[] rulesAndTerms = Arrays.copyOf(parser.rules, parser.rules.length + parser.allSymbols.length);
        int len = parser.rules.length;
        // add terminals
        for (int tok = 1; tok < parser.allSymbols.length; tok++) {
            rulesAndTerms[len++] = parser.new Tuple(tok, new int[] {});
        }
        // sort rules and terminals together
        Arrays.sort(rulesAndTerms, 0, len);
        // remove duplicate terminals
        int copyTo = 0;
        for (int idx = 0; idx < len; idx++) {
            // only keep 1 terminal but keep all actual rules
            if (rulesAndTerms[idx].rhs.length != 0 || idx + 1 >= len
                    || rulesAndTerms[idx + 1].head != rulesAndTerms[idx].head) {
                rulesAndTerms[copyTo++] = rulesAndTerms[idx];
            }
        }
        rulesAndTerms = Arrays.copyOf(rulesAndTerms, copyTo);
        return rulesAndTerms;
    }

}
