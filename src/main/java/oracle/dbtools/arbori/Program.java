/*
 * Compiles Arbori source text into statements and evaluates them over a parse tree of the target
 * language. compile tokenizes the source, folding each brace block into one token, checks it
 * against the Arbori grammar, and turns each rule body into an Expr tree whose uses and binds sets
 * record the node variables it mentions and those it can produce. eval indexes the target tree in
 * an Evaluation and evaluates the statements in order; each rule's relation of node tuples is
 * stored by name so later rules can reference it, then handed tuple by tuple to a reflective
 * callback method or to JavaScript. compile must run before eval, and setTargetFileName before the
 * no-argument eval.
 */
package oracle.dbtools.arbori;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.script.ScriptEngine;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Grammar;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.Token;
import oracle.dbtools.scripting.GlobalMap;
import oracle.dbtools.scripting.Scripting;
import oracle.dbtools.util.Service;

/**
 * An Arbori program: rules over the parse trees of the given parser's language (the syntax is in
 * arbori.grammar). compile reads the program; eval evaluates its rules in order over a parse tree
 * and calls back the methods and JavaScript that the rules name.
 */
public class Program extends Scripting {
    /**
     * Built on the first getArboriParser call and shared by every Program afterwards.
     */
    private static Earley arboriParser = null;

    /**
     * Parser of the target language; its symbolIndexes resolve the grammar symbols named in rules,
     * and the no-argument eval parses the target file with it.
     */
    final Earley earley;
    /**
     * Bound as struct in every JavaScript run and used as the callback object by the no-argument
     * eval.
     */
    private Object struct;
    private boolean allowJS;
    private String targetFileName;
    /**
     * Source of the last compile, kept so error can turn an offset into a line and column.
     */
    private String text;
    /**
     * Compiled statements in program order; compile clears and refills it.
     */
    private final List<Statement> statements = new ArrayList<Statement>();

    public Program(Earley earley, Object struct) {
        this(earley, struct, null, null, false);
    }

    public Program(Earley earley, Object struct, ScriptEngine engine, GlobalMap globals, boolean allowJS) {
        this.earley = earley;
        this.struct = struct;
        // engine and globals are inherited from Scripting; runJS asks for them through getEngine
        // and getGlobals.
        this.engine = engine;
        this.globals = globals;
        this.allowJS = allowJS;
    }

    /** The parser of Arbori programs, with the root "program". */
    public static Earley getArboriParser() throws IOException {
        if (arboriParser != null)
            return arboriParser;
        // Parses arbori.grammar with the BNF parser, collects its rules into a sorted set and
        // builds an Earley parser from them.
        Parsed grammar = new Parsed(Service.readFile(Program.class, "arbori.grammar"), Grammar.bnfParser(), "grammar");
        Set<RuleTuple> rules = new TreeSet<RuleTuple>();
        Grammar.grammar(grammar.getRoot(), grammar.getSrc(), rules);
        arboriParser = new Earley(rules);
        return arboriParser;
    }

    public void setStruct(Object struct) {
        this.struct = struct;
    }

    /** The file that {@link #eval()} parses: a path, or a file: URI. */
    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
    }

    /** The value of the bind variable :name in a rule; null counts as false. */
    public Boolean getBoolBindVar(String name) {
        // Returns null for every name, so each :name filter drops all tuples unless a subclass
        // overrides this.
        return null;
    }

    public void compile(String text, Object struct) throws javax.script.ScriptException {
        // Keeps the allowJS flag set by the constructor or by the last compile.
        compile(text, struct, allowJS);
    }

    /**
     * Reads the program; a syntax error, an unknown grammar symbol or rule, or JavaScript where it
     * is not allowed throws, with the line and column of the offending token.
     */
    public void compile(String text, Object struct, boolean allowJS) throws javax.script.ScriptException {
        // A null struct keeps the one already set.
        if (struct != null)
            this.struct = struct;
        this.allowJS = allowJS;
        this.text = text;
        // Cleared before parsing, so after a failed compile the program holds only the statements
        // compiled before the error.
        statements.clear();
        Earley parser;
        try {
            parser = getArboriParser();
        } catch (IOException e) {
            // An unreadable arbori.grammar surfaces as an AssertionError rather than a
            // ScriptException.
            throw new AssertionError(e);
        }
        List<LexerToken> src = tokens(text);
        Matrix matrix = new Matrix(parser);
        parser.parse(src, matrix);
        // An empty program skips this check and compiles to no statements; otherwise the whole
        // token list must parse as program.
        if (!src.isEmpty() && !matrix.contains(parser.symbolIndexes.get("program"), 0, src.size())) {
            // The error points at the last position the matrix reached, clamped into the token
            // list: with 5 tokens, a lastPosition of 3 reports token 3, 7 reports token 4, and
            // exactly 5 reports the end of the text.
            int pos = Math.min(matrix.lastPosition(), src.size() - 1);
            if (matrix.lastPosition() == src.size())
                pos = src.size();
            throw error("Syntax error", pos < src.size() ? src.get(pos).begin : text.length());
        }
        if (src.isEmpty())
            return;
        // Builds the parse tree; Compiler then walks it and appends to statements.
        ParseNode root = parser.forest(src, matrix, false);
        new Compiler(src, parser).statements(root);
    }

    /** Parses the target file with this program's parser and evaluates over it, calling back the struct. */
    public Map<String, MaterializedPredicate> eval() throws ScriptException {
        String input;
        try {
            // A name starting with file: is read as a URI and decoded as UTF-8; any other name
            // goes to Service.readFile. targetFileName must be set before this call.
            input = targetFileName.startsWith("file:")
                    ? new String(Files.readAllBytes(Paths.get(URI.create(targetFileName))), StandardCharsets.UTF_8)
                    : Service.readFile(targetFileName);
        } catch (IOException e) {
            // Read failures become a ScriptException at offset 0.
            throw new ScriptException(targetFileName + ": " + e.getMessage(), 0, e);
        }
        return eval(new Parsed(input, Lexer.parse(input), earley, (String[]) null), struct);
    }

    /**
     * Evaluates the rules in program order over the parse tree. The result maps each rule name (and
     * "anonymous JS Block n" for each JavaScript statement) to its tuples, sorted in text order.
     */
    public Map<String, MaterializedPredicate> eval(Parsed target, Object callback) throws ScriptException {
        // Insertion order keeps the result in program order; the same map is the Evaluation's
        // predicate table, so a Ref sees the results of rules evaluated before it.
        Map<String, MaterializedPredicate> ret = new LinkedHashMap<String, MaterializedPredicate>();
        Evaluation ev = new Evaluation(target, ret);
        int blocks = 0;
        for (Statement s : statements) {
            if (s.rule == null) {
                // A bare JavaScript block runs once, with no tuple bound, and leaves an empty
                // predicate under a numbered name.
                runJS(s, target, null);
                ret.put("anonymous JS Block " + ++blocks, new MaterializedPredicate(new ArrayList<String>(), new ArrayList<Tuple>()));
                continue;
            }
            MaterializedPredicate p = ev.rule(s);
            // A later rule with the same name replaces the earlier entry.
            ret.put(s.name, p);
            if (!s.callback)
                continue;
            // The method is looked up once per rule, and a rule with its own JavaScript needs
            // none; with a null callback, m stays null and the tuples are not passed on.
            Method m = s.js == null ? callbackMethod(callback, s) : null;
            for (Tuple t : p.tuples) {
                // Each tuple becomes a map from attribute name to node, in attribute order.
                Map<String, ParseNode> tuple = new LinkedHashMap<String, ParseNode>();
                for (int i = 0; i < p.attributes.size(); i++)
                    tuple.put(p.attributes.get(i), t.values[i]);
                if (s.js != null)
                    runJS(s, target, tuple);
                else if (m != null)
                    invoke(m, callback, s, target, tuple);
            }
        }
        return ret;
    }

    private Method callbackMethod(Object callback, Statement s) throws ScriptException {
        if (callback == null)
            return null;
        // Walks the class and then its superclasses, taking the first declared method, of any
        // access, named like the rule with exactly the parameter types Parsed and Map.
        for (Class<?> c = callback.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(s.name) && m.getParameterCount() == 2
                        && m.getParameterTypes()[0] == Parsed.class && m.getParameterTypes()[1] == Map.class) {
                    m.setAccessible(true);
                    return m;
                }
        // A callback rule with no matching method stops the whole eval.
        throw new ScriptException("No callback method " + s.name + "(Parsed, Map) in " + callback.getClass().getName(), s.offset, null);
    }

    private void invoke(Method m, Object callback, Statement s, Parsed target, Map<String, ParseNode> tuple) throws ScriptException {
        try {
            m.invoke(callback, target, tuple);
        } catch (IllegalAccessException e) {
            throw new ScriptException(e.getMessage(), s.offset, e);
        } catch (InvocationTargetException e) {
            // Unchecked exceptions and errors from the callback pass through unchanged; checked
            // ones are wrapped with the rule name and offset.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            throw new ScriptException(s.name + ": " + cause, s.offset, cause);
        }
    }

    /** Runs a JavaScript block with target, struct and the tuple's attributes bound. */
    private void runJS(Statement s, Parsed target, Map<String, ParseNode> tuple) throws ScriptException {
        ScriptEngine js = getEngine();
        GlobalMap g = getGlobals();
        // jsOffset is the first character inside the braces.
        if (js == null || g == null)
            throw new ScriptException("No JavaScript engine", s.jsOffset, null);
        // Each tuple's attributes are bound both together as tuple and one by one under their own
        // names.
        g.put("target", target);
        g.put("struct", struct);
        if (tuple != null) {
            g.put("tuple", tuple);
            g.putAll(tuple);
        }
        try {
            js.eval(s.js, g);
        } catch (javax.script.ScriptException e) {
            throw new ScriptException(e.getMessage(), s.jsOffset, e);
        }
    }

    private javax.script.ScriptException error(String message, int offset) {
        int line = 1;
        int lineStart = 0;
        for (int i = 0; i < offset && i < text.length(); i++)
            if (text.charAt(i) == '\n') {
                line++;
                lineStart = i + 1;
            }
        return new javax.script.ScriptException(message + " at offset " + offset, null, line, offset - lineStart);
    }

    /**
     * The program's tokens; each {...} JavaScript block becomes one BQUOTED_STRING token holding
     * the code between the braces (strings and comments in it may hold braces).
     */
    public static List<LexerToken> tokens(String text) {
        List<LexerToken> ret = new ArrayList<LexerToken>();
        for (LexerToken t : Lexer.parse(text)) {
            // Lexer tokens that start before the end of the last kept token lie inside a brace
            // block already folded, so they are dropped.
            if (!ret.isEmpty() && t.begin < ret.get(ret.size() - 1).end)
                continue;
            if (!"{".equals(t.content)) {
                ret.add(t);
                continue;
            }
            // Scans the raw text from the opening brace, counting nesting until depth returns to
            // 0: for "{ a{b} }" at offset 0, the braces at 0, 3, 5 and 7 give depths 1, 2, 1 and
            // 0, so i stops at 7.
            int depth = 0;
            int i = t.begin;
            // Line comments are skipped to their newline and block comments to their closing
            // star-slash, so braces in either do not count.
            for (; i < text.length(); i++) {
                char c = text.charAt(i);
                // A quoted string is skipped to its matching quote, a backslash skipping the next
                // character, so braces inside it do not count.
                if (c == '\'' || c == '"' || c == '`') {
                    for (i++; i < text.length() && text.charAt(i) != c; i++)
                        if (text.charAt(i) == '\\')
                            i++;
                } else if (c == '/' && text.startsWith("//", i))
                    i = Math.max(text.indexOf('\n', i), i);
                else if (c == '/' && text.startsWith("/*", i))
                    i = text.indexOf("*/", i) < 0 ? text.length() : text.indexOf("*/", i) + 1;
                else if (c == '{')
                    depth++;
                else if (c == '}' && --depth == 0)
                    break;
            }
            // end is just past the closing brace; the token spans both braces but its content
            // excludes them, giving " a{b} " in the example above.
            int end = Math.min(i + 1, text.length());
            ret.add(new LexerToken(text.substring(t.begin + 1, Math.max(t.begin + 1, end - 1)), t.begin, end, Token.BQUOTED_STRING));
        }
        return ret;
    }

    // *** The compiled program ***

    static class Statement {
        /**
         * Rule name; unset for a bare JavaScript block.
         */
        String name;
        /**
         * Null marks a bare JavaScript statement, which eval runs once instead of evaluating.
         */
        Expr rule;
        /**
         * Set when the rule has more than four children; its tuples then go to a method or to its
         * own JavaScript.
         */
        boolean callback;
        /**
         * Code between the braces, without them.
         */
        String js;
        /**
         * Offset of the rule name, reported with callback errors.
         */
        int offset;
        int jsOffset;
        /**
         * Output attributes: the variables the body uses, in first-use order, kept only if the
         * body binds them.
         */
        List<String> vars = new ArrayList<String>();
    }

    /**
     * A compiled rule body; Evaluation orders And parts from uses and binds, and only bound
     * variables can become attributes.
     */
    abstract static class Expr {
        /** variables used anywhere within */
        Set<String> uses = new LinkedHashSet<String>();
        /** variables bound by it */
        Set<String> binds = new LinkedHashSet<String>();
    }

    /**
     * Conjunction; nested And parts are spliced in, and it binds every variable any part binds.
     */
    static class And extends Expr {
        List<Expr> parts = new ArrayList<Expr>();
    }

    /**
     * Disjunction; binds only the variables that every alternative binds.
     */
    static class Or extends Expr {
        List<Expr> parts = new ArrayList<Expr>();
    }

    /**
     * Uses its inner variables but binds none, so it can only filter tuples already made.
     */
    static class Not extends Expr {
        Expr e;
    }

    /**
     * Names an earlier rule and uses and binds that rule's vars.
     */
    static class Ref extends Expr {
        String name;
    }

    /**
     * A bind variable tested through getBoolBindVar; uses and binds nothing.
     */
    static class Bind extends Expr {
        String name;
    }

    /** a node variable with the number of parent steps above it */
    static class NodeRef {
        String var;
        /**
         * Token count of the reference minus one: a reference spanning 3 tokens climbs 2 parents.
         */
        int ups;
    }

    /**
     * Holds when the node reached from node carries symbol, an index from the target parser's
     * symbolIndexes.
     */
    static class Sym extends Expr {
        NodeRef node;
        int symbol;
    }

    /**
     * Compares two node references as nodes, by identity or ancestry, or as token positions; both
     * sides must be of the same sort.
     */
    static class Cmp extends Expr {
        NodeRef left, right;
        /** 0: nodes, 1: first token positions, 2: end positions; per side */
        int leftKind, rightKind;
        String op;
    }

    /**
     * Turns the Arbori parse tree into Statements, appending them to the program's statements.
     */
    private class Compiler {
        final List<LexerToken> src;
        final Earley parser;
        /**
         * Rules compiled so far; a rule is added only after its body compiles, so a Ref can name
         * an earlier rule but not itself or a later one.
         */
        final Map<String, Statement> rules = new HashMap<String, Statement>();

        Compiler(List<LexerToken> src, Earley parser) {
            this.src = src;
            this.parser = parser;
        }

        boolean is(ParseNode n, String symbol) {
            return n.contains(symbol);
        }

        /**
         * Joins token contents with no spacing, so a node spanning ( and x reads (x; the operator
         * tests below compare against this text.
         */
        String text(ParseNode n) {
            StringBuilder b = new StringBuilder();
            for (int i = n.from; i < n.to; i++)
                b.append(src.get(i).content);
            return b.toString();
        }

        /**
         * Stops descending at a rule or js_block, so statements keep the order in which they
         * appear in the source.
         */
        void statements(ParseNode n) throws javax.script.ScriptException {
            if (is(n, "rule")) {
                rule(n);
                return;
            }
            if (is(n, "js_block")) {
                statements.add(js(new Statement(), n));
                return;
            }
            for (ParseNode c : n.children())
                statements(c);
        }

        Statement js(Statement s, ParseNode n) throws javax.script.ScriptException {
            // jsOffset points just past the opening brace; a disallowed block is reported at the
            // brace itself.
            s.jsOffset = src.get(n.from).begin + 1;
            if (!allowJS)
                throw error("JavaScript is not allowed", s.jsOffset - 1);
            s.js = src.get(n.from).content;
            return s;
        }

        void rule(ParseNode n) throws javax.script.ScriptException {
            List<ParseNode> c = n.children();
            Statement s = new Statement();
            // The name is the first token of child 0 and the body is child 2; more than four
            // children marks a callback, and exactly seven puts a JavaScript block at child 5.
            s.name = src.get(c.get(0).from).content;
            s.offset = src.get(c.get(0).from).begin;
            s.rule = expr(c.get(2));
            s.callback = 4 < c.size();
            if (c.size() == 7)
                js(s, c.get(5));
            // vars keeps the used variables in first-use order, then drops any the body does not
            // bind, such as one that appears only under a negation.
            collectVars(s.rule, s.vars);
            s.vars.retainAll(s.rule.binds);
            rules.put(s.name, s);
            statements.add(s);
        }

        void collectVars(Expr e, List<String> into) {
            for (String v : e.uses)
                if (!into.contains(v))
                    into.add(v);
        }

        Expr expr(ParseNode n) throws javax.script.ScriptException {
            List<ParseNode> c = n.children();
            // A binary | or & becomes an Or or And; an operand of the same class has its parts
            // spliced in, so a | b | c yields one Or with three parts.
            if (c.size() == 3 && ("|".equals(text(c.get(1))) || "&".equals(text(c.get(1))))) {
                Expr ret = "|".equals(text(c.get(1))) ? new Or() : new And();
                List<Expr> parts = ret instanceof Or ? ((Or) ret).parts : ((And) ret).parts;
                for (ParseNode side : new ParseNode[] { c.get(0), c.get(2) }) {
                    Expr e = expr(side);
                    if (e.getClass() == ret.getClass())
                        parts.addAll(e instanceof Or ? ((Or) e).parts : ((And) e).parts);
                    else
                        parts.add(e);
                }
                for (Expr e : parts) {
                    ret.uses.addAll(e.uses);
                    if (ret instanceof And)
                        ret.binds.addAll(e.binds);
                }
                // An Or binds only what every part binds: parts binding x and y, and x alone,
                // leave x.
                if (ret instanceof Or) {
                    ret.binds.addAll(parts.get(0).binds);
                    for (Expr e : parts)
                        ret.binds.retainAll(e.binds);
                }
                return ret;
            }
            // Parentheses add no node of their own.
            if (c.size() == 3 && "(".equals(text(c.get(0))))
                return expr(c.get(1));
            if (c.size() == 2 && "!".equals(text(c.get(0)))) {
                Not ret = new Not();
                ret.e = expr(c.get(1));
                // binds stays empty, so a negation never produces a variable.
                ret.uses.addAll(ret.e.uses);
                return ret;
            }
            if (c.size() == 2 && ":".equals(text(c.get(0)))) {
                Bind ret = new Bind();
                ret.name = text(c.get(1));
                return ret;
            }
            // Four children: the node reference at 1 and the grammar symbol name at 3; the
            // referenced variable is both used and bound.
            if (c.size() == 4 && is(n, "node_atom")) {
                Sym ret = new Sym();
                ret.node = node(c.get(1));
                String symbol = text(c.get(3));
                Integer s = earley.symbolIndexes.get(symbol);
                if (s == null)
                    throw error("Unknown grammar symbol " + symbol, src.get(c.get(3).from).begin);
                ret.symbol = s;
                ret.uses.add(ret.node.var);
                ret.binds.add(ret.node.var);
                return ret;
            }
            // Each side is a plain node reference or a position around one; kind tells which, and
            // operandNode extracts the reference from a position.
            if (c.size() == 3 && is(n, "comparison")) {
                Cmp ret = new Cmp();
                ret.op = text(c.get(1));
                ret.leftKind = kind(c.get(0));
                ret.left = node(ret.leftKind == 0 ? c.get(0) : operandNode(c.get(0)));
                ret.rightKind = kind(c.get(2));
                ret.right = node(ret.rightKind == 0 ? c.get(2) : operandNode(c.get(2)));
                if ((ret.leftKind == 0) != (ret.rightKind == 0))
                    throw error("A node compared with a position", src.get(n.from).begin);
                ret.uses.add(ret.left.var);
                ret.uses.add(ret.right.var);
                // A comparison binds both variables, since evaluation can derive or enumerate
                // them.
                ret.binds.addAll(ret.uses);
                return ret;
            }
            // A leaf predicate_ref takes the referenced rule's output vars as both uses and binds.
            if (c.isEmpty() && is(n, "predicate_ref")) {
                Ref ret = new Ref();
                ret.name = text(n);
                Statement r = rules.get(ret.name);
                if (r == null)
                    throw error("Unknown predicate " + ret.name, src.get(n.from).begin);
                ret.uses.addAll(r.vars);
                ret.binds.addAll(r.vars);
                return ret;
            }
            // Any other shape is rejected at its first token.
            throw error("Unexpected " + text(n), src.get(n.from).begin);
        }

        /** 0 for a node, 1 for "[X", 2 for "X)" */
        int kind(ParseNode operand) {
            // A position starting with [ selects the node's first token index, any other its end
            // index.
            if (!is(operand, "position"))
                return 0;
            return "[".equals(src.get(operand.from).content) ? 1 : 2;
        }

        ParseNode operandNode(ParseNode position) {
            List<ParseNode> c = position.children();
            // The node reference follows a leading [ or otherwise comes before the closing token.
            return "[".equals(text(c.get(0))) ? c.get(1) : c.get(0);
        }

        NodeRef node(ParseNode n) {
            NodeRef ret = new NodeRef();
            // The variable is the first token; each further token adds one parent step.
            ret.var = src.get(n.from).content;
            ret.ups = n.to - n.from - 1;
            return ret;
        }
    }

    // *** Evaluation ***

    private class Evaluation {
        /**
         * Holds the target tree indexed for one eval call: every node, the nodes under each
         * grammar symbol, and each node's parent.
         */
        final Parsed target;
        /**
         * The eval result map, read by Ref to find the tuples of earlier rules.
         */
        final Map<String, MaterializedPredicate> predicates;
        final List<ParseNode> all;
        final Map<Integer, List<ParseNode>> bySymbol = new HashMap<Integer, List<ParseNode>>();
        /**
         * Identity keyed, child to parent; the root has no entry, so climbing past it yields null.
         */
        final Map<ParseNode, ParseNode> parents = new IdentityHashMap<ParseNode, ParseNode>();

        Evaluation(Parsed target, Map<String, MaterializedPredicate> predicates) {
            this.target = target;
            this.predicates = predicates;
            ParseNode root = target.getRoot();
            all = root.descendants();
            for (ParseNode n : all) {
                for (ParseNode c : n.children())
                    parents.put(c, n);
                // A node is listed under each symbol in its content.
                for (int s : n.content())
                    bySymbol.computeIfAbsent(s, k -> new ArrayList<ParseNode>()).add(n);
            }
        }

        MaterializedPredicate rule(Statement s) {
            // Starts from unit, a single empty tuple, so the first conjunct's rows are joined onto
            // it unchanged.
            MaterializedPredicate r = eval(s.rule, MaterializedPredicate.unit());
            // The columns pick the output vars out of the evaluated relation, which may carry
            // extra attributes.
            int[] columns = new int[s.vars.size()];
            for (int i = 0; i < columns.length; i++)
                columns[i] = r.attributes.indexOf(s.vars.get(i));
            // The set collapses rows equal under Tuple's equals once projected, keeping first-seen
            // order until the sort.
            Set<Tuple> rows = new LinkedHashSet<Tuple>();
            for (Tuple t : r.tuples) {
                ParseNode[] v = new ParseNode[columns.length];
                for (int i = 0; i < columns.length; i++)
                    v[i] = t.values[columns[i]];
                rows.add(new Tuple(v));
            }
            List<Tuple> sorted = new ArrayList<Tuple>(rows);
            sorted.sort(inTextOrder);
            return new MaterializedPredicate(new ArrayList<String>(s.vars), sorted);
        }

        MaterializedPredicate eval(Expr e, MaterializedPredicate seed) {
            if (e instanceof And) {
                // Greedy plan: each step evaluates the lowest-scoring remaining part against the
                // relation built so far, the earliest part winning ties, so filters run as soon as
                // their variables are bound.
                List<Expr> todo = new ArrayList<Expr>(((And) e).parts);
                MaterializedPredicate r = seed;
                while (!todo.isEmpty()) {
                    Expr next = null;
                    int best = Integer.MAX_VALUE;
                    for (Expr x : todo) {
                        int score = score(x, r.attributes);
                        if (score < best) {
                            best = score;
                            next = x;
                        }
                    }
                    todo.remove(next);
                    r = eval(next, r);
                }
                return r;
            }
            if (e instanceof Or) {
                // Each alternative starts from the same seed and is projected onto the seed
                // attributes plus the Or's binds, dropping variables only some alternatives bind;
                // the set merges duplicate rows across alternatives.
                List<String> attrs = new ArrayList<String>(seed.attributes);
                for (String v : e.binds)
                    if (!attrs.contains(v))
                        attrs.add(v);
                Set<Tuple> rows = new LinkedHashSet<Tuple>();
                for (Expr x : ((Or) e).parts)
                    rows.addAll(project(eval(x, seed), attrs));
                return new MaterializedPredicate(attrs, new ArrayList<Tuple>(rows));
            }
            if (e instanceof Not) {
                List<Tuple> rows = new ArrayList<Tuple>();
                // A tuple survives when the inner expression, evaluated from that tuple alone,
                // yields nothing, so variables bound only inside act as existential.
                for (Tuple t : seed.tuples) {
                    List<Tuple> one = new ArrayList<Tuple>();
                    one.add(t);
                    if (eval(((Not) e).e, new MaterializedPredicate(seed.attributes, one)).tuples.isEmpty())
                        rows.add(t);
                }
                return new MaterializedPredicate(seed.attributes, rows);
            }
            // Only a TRUE answer keeps the rows; null or false empties them but keeps the
            // attributes.
            if (e instanceof Bind)
                return Boolean.TRUE.equals(getBoolBindVar(((Bind) e).name)) ? seed
                        : new MaterializedPredicate(seed.attributes, new ArrayList<Tuple>());
            // Joins on shared attribute names with the referenced rule's result.
            if (e instanceof Ref)
                return join(seed, predicates.get(((Ref) e).name));
            if (e instanceof Sym) {
                Sym s = (Sym) e;
                // An unbound variable is generated first: it must lie ups levels below a node with
                // the symbol, so it ranges over those nodes' descendants at that depth. With ups 1
                // and two symbol nodes of three children each, it gets six candidates.
                if (!seed.attributes.contains(s.node.var)) {
                    List<Tuple> rows = new ArrayList<Tuple>();
                    for (ParseNode n : bySymbol.getOrDefault(s.symbol, new ArrayList<ParseNode>()))
                        for (ParseNode d : below(n, s.node.ups))
                            rows.add(new Tuple(new ParseNode[] { d }));
                    seed = join(seed, new MaterializedPredicate(List.of(s.node.var), rows));
                }
                List<Tuple> rows = new ArrayList<Tuple>();
                int i = seed.attributes.indexOf(s.node.var);
                // Every row is then kept only if climbing ups parents reaches a node carrying the
                // symbol; a node with too few ancestors gives null and is dropped.
                for (Tuple t : seed.tuples) {
                    ParseNode n = up(t.values[i], s.node.ups);
                    if (n != null && n.contains(s.symbol))
                        rows.add(t);
                }
                return new MaterializedPredicate(seed.attributes, rows);
            }
            Cmp c = (Cmp) e;
            boolean l = seed.attributes.contains(c.left.var);
            boolean r = seed.attributes.contains(c.right.var);
            // An equality of nodes with exactly one side bound derives the other side directly
            // instead of enumerating the tree.
            if ("=".equals(c.op) && c.leftKind == 0 && l != r)
                seed = derive(seed, l ? c.left : c.right, l ? c.right : c.left);
            // Any variable still unbound ranges over every node of the tree, a cross product with
            // the current rows.
            for (String v : c.uses)
                if (!seed.attributes.contains(v)) {
                    List<Tuple> rows = new ArrayList<Tuple>();
                    for (ParseNode n : all)
                        rows.add(new Tuple(new ParseNode[] { n }));
                    seed = join(seed, new MaterializedPredicate(List.of(v), rows));
                }
            List<Tuple> rows = new ArrayList<Tuple>();
            int li = seed.attributes.indexOf(c.left.var);
            int ri = seed.attributes.indexOf(c.right.var);
            for (Tuple t : seed.tuples)
                if (compare(c, up(t.values[li], c.left.ups), up(t.values[ri], c.right.ups)))
                    rows.add(t);
            return new MaterializedPredicate(seed.attributes, rows);
        }

        /** Binds the free side of "known = free" to the nodes that make it hold. */
        MaterializedPredicate derive(MaterializedPredicate seed, NodeRef known, NodeRef free) {
            List<String> attrs = new ArrayList<String>(seed.attributes);
            attrs.add(free.var);
            int k = seed.attributes.indexOf(known.var);
            List<Tuple> rows = new ArrayList<Tuple>();
            for (Tuple t : seed.tuples) {
                ParseNode n = up(t.values[k], known.ups);
                if (n == null)
                    continue;
                for (ParseNode d : below(n, free.ups)) {
                    ParseNode[] v = java.util.Arrays.copyOf(t.values, attrs.size());
                    v[attrs.size() - 1] = d;
                    rows.add(new Tuple(v));
                }
            }
            return new MaterializedPredicate(attrs, rows);
        }

        boolean compare(Cmp c, ParseNode a, ParseNode b) {
            // A null side, from climbing past the root, never matches.
            if (a == null || b == null)
                return false;
            int cmp;
            if (c.leftKind == 0) {
                // = and != test node identity.
                if ("=".equals(c.op) || "!=".equals(c.op))
                    return (a == b) == "=".equals(c.op);
                // Other node operators test ancestry: a < b holds when b is a proper ancestor of
                // a, a <= b also when they are the same node, and > and >= swap the roles.
                boolean strict = c.op.length() == 1;
                ParseNode lower = c.op.charAt(0) == '<' ? a : b;
                ParseNode upper = lower == a ? b : a;
                for (ParseNode n = strict ? parents.get(lower) : lower; n != null; n = parents.get(n))
                    if (n == upper)
                        return true;
                return false;
            }
            // Kind 1 takes the node's first token index and kind 2 its end index, so [x < y)
            // compares x.from with y.to.
            cmp = Integer.compare(c.leftKind == 1 ? a.from : a.to, c.rightKind == 1 ? b.from : b.to);
            switch (c.op) {
                case "=": return cmp == 0;
                case "!=": return cmp != 0;
                case "<": return cmp < 0;
                case "<=": return cmp <= 0;
                case ">": return cmp > 0;
                // Any operator not listed is treated as >=.
                default: return cmp >= 0;
            }
        }

        ParseNode up(ParseNode n, int ups) {
            // Stops once the root is passed, returning null.
            for (int i = 0; i < ups && n != null; i++)
                n = parents.get(n);
            return n;
        }

        /** the nodes the given number of levels below n */
        List<ParseNode> below(ParseNode n, int levels) {
            // Zero levels returns n itself; each level replaces the list by all children of its
            // nodes, in order.
            List<ParseNode> ret = new ArrayList<ParseNode>();
            ret.add(n);
            for (int i = 0; i < levels; i++) {
                List<ParseNode> next = new ArrayList<ParseNode>();
                for (ParseNode x : ret)
                    next.addAll(x.children());
                ret = next;
            }
            return ret;
        }

        /** Fully bound filters first, then derivations, then generators sharing attributes. */
        int score(Expr x, List<String> bound) {
            // Scores run from 0 to 6, lowest first: fully bound comparisons and bind variables 0,
            // fully bound negations 1, derivable equalities 2, generators sharing a bound variable
            // 3, other generators 4, comparisons that must enumerate every node 5, negations with
            // unbound variables 6.
            boolean allBound = bound.containsAll(x.uses);
            if (x instanceof Not)
                return allBound ? 1 : 6;
            // A Bind uses no variables, so it always scores 0 and the cast below only meets a Cmp.
            if (x instanceof Cmp || x instanceof Bind) {
                if (allBound)
                    return 0;
                Cmp c = (Cmp) x;
                boolean derivable = "=".equals(c.op) && c.leftKind == 0
                        && (bound.contains(c.left.var) || bound.contains(c.right.var));
                return derivable ? 2 : 5;
            }
            for (String v : x.uses)
                if (bound.contains(v))
                    return 3;
            return 4;
        }

        /**
         * Hash join on attributes of the same name: b's rows are indexed by their shared values
         * and each row of a is extended with b's other attributes. For a over x, y and b over y,
         * z, row (n1, n2) meets b row (n2, n3) to give (n1, n2, n3); with no shared names every
         * pair matches.
         */
        MaterializedPredicate join(MaterializedPredicate a, MaterializedPredicate b) {
            List<String> attrs = new ArrayList<String>(a.attributes);
            List<int[]> shared = new ArrayList<int[]>();
            List<Integer> added = new ArrayList<Integer>();
            for (int j = 0; j < b.attributes.size(); j++) {
                int i = a.attributes.indexOf(b.attributes.get(j));
                if (0 <= i)
                    shared.add(new int[] { i, j });
                else {
                    attrs.add(b.attributes.get(j));
                    added.add(j);
                }
            }
            Map<List<ParseNode>, List<Tuple>> index = new HashMap<List<ParseNode>, List<Tuple>>();
            for (Tuple t : b.tuples) {
                List<ParseNode> key = new ArrayList<ParseNode>();
                for (int[] s : shared)
                    key.add(t.values[s[1]]);
                index.computeIfAbsent(key, k -> new ArrayList<Tuple>()).add(t);
            }
            List<Tuple> rows = new ArrayList<Tuple>();
            for (Tuple t : a.tuples) {
                List<ParseNode> key = new ArrayList<ParseNode>();
                for (int[] s : shared)
                    key.add(t.values[s[0]]);
                for (Tuple u : index.getOrDefault(key, new ArrayList<Tuple>())) {
                    ParseNode[] v = java.util.Arrays.copyOf(t.values, attrs.size());
                    for (int k = 0; k < added.size(); k++)
                        v[t.values.length + k] = u.values[added.get(k)];
                    rows.add(new Tuple(v));
                }
            }
            return new MaterializedPredicate(attrs, rows);
        }

        List<Tuple> project(MaterializedPredicate r, List<String> attrs) {
            // Every name in attrs must be an attribute of r; columns are looked up by name for
            // each row.
            List<Tuple> ret = new ArrayList<Tuple>();
            for (Tuple t : r.tuples) {
                ParseNode[] v = new ParseNode[attrs.size()];
                for (int i = 0; i < v.length; i++)
                    v[i] = t.values[r.attributes.indexOf(attrs.get(i))];
                ret.add(new Tuple(v));
            }
            return ret;
        }
    }

    /**
     * Compares rows column by column with ParseNode's compareTo, the first difference deciding;
     * both rows must be as long as each other, as the rows of one rule are.
     */
    private static final Comparator<Tuple> inTextOrder = (a, b) -> {
        for (int i = 0; i < a.values.length; i++) {
            int cmp = a.values[i].compareTo(b.values[i]);
            if (cmp != 0)
                return cmp;
        }
        return 0;
    };
}
