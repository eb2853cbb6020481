package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.util.Service;

/**
 * Earley chart parser. Every rule is predicted at the first token, so any grammar symbol may be the root.
 * A quoted symbol 'X' matches a token with the text X; a symbol named as a token kind in lower case
 * (digits, quoted_string, ...) matches a token of that kind; the symbol identifier matches the tokens
 * that {@link #isIdentifier} accepts, besides its own rules.
 */
public class Earley extends Parser {
    public int identifier = -1;
    public boolean isCaseSensitive = false;
    /** the symbols a root may have, null for any */
    protected int[] roots = null;
    /** the root preferred when it derives all the tokens (the grammar's start symbol), -1 for none */
    protected int start = -1;

    int[][] rulesByHead;
    boolean[] nullable;

    public Earley(Set<RuleTuple> originalRules) {
        this(originalRules, true);
    }

    /**
     * @param originalRules the grammar
     * @param full accepted for the callers' form; this parser has one mode
     */
    public Earley(Set<RuleTuple> originalRules, boolean full) {
        Set<String> names = new TreeSet<String>();
        for (RuleTuple r : originalRules) {
            names.add(r.head);
            names.addAll(Arrays.asList(r.rhs));
        }
        names.remove("");
        allSymbols = new String[names.size() + 1];
        allSymbols[0] = ""; // no symbol has the number 0
        int i = 1;
        for (String name : names) {
            symbolIndexes.put(name, i);
            allSymbols[i++] = name;
        }
        Set<Tuple> tuples = new TreeSet<Tuple>();
        for (RuleTuple r : originalRules) {
            int[] rhs = new int[r.rhs.length];
            for (int j = 0; j < rhs.length; j++)
                rhs[j] = symbolIndexes.get(r.rhs[j]);
            tuples.add(new Tuple(symbolIndexes.get(r.head), rhs));
        }
        rules = tuples.toArray(new Tuple[0]);
        Integer id = symbolIndexes.get("identifier");
        if (id != null)
            identifier = id;
        rulesByHead = new int[allSymbols.length][];
        for (int s = 0; s < allSymbols.length; s++)
            rulesByHead[s] = new int[0];
        for (int r = 0; r < rules.length; r++)
            rulesByHead[rules[r].head] = oracle.dbtools.util.Array.insert(rulesByHead[rules[r].head], r);
        nullable = new boolean[allSymbols.length];
        for (boolean changed = true; changed;) {
            changed = false;
            for (Tuple t : rules) {
                boolean all = !nullable[t.head];
                for (int s : t.rhs)
                    all &= nullable[s];
                if (all)
                    changed = nullable[t.head] = true;
            }
        }
    }

    /**
     * Whether the token at y counts as the symbol; suspect is the keyword symbol with the token's text, if any.
     */
    protected boolean isIdentifier(int y, List<LexerToken> src, int symbol, Integer suspect) {
        LexerToken token = src.get(y);
        return symbol == identifier && (token.type == Token.IDENTIFIER || token.type == Token.DQUOTED_STRING);
    }

    boolean isTerminal(int symbol) {
        return rulesByHead[symbol].length == 0;
    }

    boolean scan(int y, List<LexerToken> src, int symbol) {
        LexerToken token = src.get(y);
        if (symbol == identifier)
            return isIdentifier(y, src, symbol, symbolIndexes.get("'" + (isCaseSensitive ? token.content : token.content.toUpperCase()) + "'"));
        if (!isTerminal(symbol))
            return false;
        String name = allSymbols[symbol];
        if (2 < name.length() && name.charAt(0) == '\'' && name.charAt(name.length() - 1) == '\'') {
            String text = name.substring(1, name.length() - 1);
            return isCaseSensitive ? text.equals(token.content) : text.equalsIgnoreCase(token.content);
        }
        return name.equals(token.type.name().toLowerCase());
    }

    /**
     * Fills the chart for the tokens.
     */
    public void parse(List<LexerToken> src, Matrix matrix) {
        int n = src.size();
        matrix.reset(n);
        for (int r = 0; r < rules.length; r++)
            matrix.add(0, Matrix.item(r, 0, 0));
        for (int j = 0; j <= n; j++) {
            Matrix.Column c = matrix.column(j);
            Set<Integer> predicted = new HashSet<Integer>();
            for (int k = 0; k < c.items.size(); k++) {
                long item = c.items.get(k);
                Tuple t = rules[Matrix.rule(item)];
                int dot = Matrix.dot(item);
                int origin = Matrix.origin(item);
                if (dot == t.rhs.length) {
                    if (c.complete.add(Service.lPair(t.head, origin))) {
                        List<Long> waiting = matrix.column(origin).waiting.get(t.head);
                        for (int w = 0; waiting != null && w < waiting.size(); w++)
                            matrix.add(j, waiting.get(w) + 1);
                    }
                    continue;
                }
                int s = t.rhs[dot];
                if (j != 0 && predicted.add(s))
                    for (int r : rulesByHead[s])
                        matrix.add(j, Matrix.item(r, 0, j));
                if (nullable[s])
                    matrix.add(j, item + 1);
            }
            if (j == n)
                break;
            for (int s : new ArrayList<Integer>(c.waiting.keySet())) {
                if (!scan(j, src, s))
                    continue;
                matrix.column(j + 1).complete.add(Service.lPair(s, j));
                for (long w : c.waiting.get(s))
                    matrix.add(j + 1, w + 1);
            }
        }
    }

    @Override
    public ParseNode parse(List<LexerToken> src) {
        Matrix matrix = new Matrix(this);
        parse(src, matrix);
        return forest(src, matrix, true);
    }

    public ParseNode forest(List<LexerToken> src, Matrix matrix) {
        return forest(src, matrix, false);
    }

    /**
     * The parse tree over all the tokens.
     * @param rootAlways when no symbol derives all the tokens: true gives a root of no symbol (-1), false gives null
     */
    public ParseNode forest(List<LexerToken> src, Matrix matrix, boolean rootAlways) {
        return forest(src, matrix, rootAlways, roots);
    }

    protected ParseNode forest(List<LexerToken> src, Matrix matrix, boolean rootAlways, int[] rootSymbols) {
        int n = src.size();
        List<Integer> top = matrix.symbols(0, n);
        if (rootSymbols != null)
            top.removeIf(s -> Arrays.stream(rootSymbols).noneMatch(r -> r == s));
        if (top.isEmpty())
            return rootAlways ? new ParseNode(0, n, -1, this) : null;
        // the root symbol is one that no other root symbol reaches by a unit rule
        int rootSymbol = top.contains(start) ? start : top.get(0);
        for (int s : top.contains(start) ? List.<Integer>of() : top) {
            boolean below = false;
            for (int above : top)
                for (int r : rulesByHead[above])
                    below |= above != s && rules[r].rhs.length == 1 && rules[r].rhs[0] == s;
            if (!below) {
                rootSymbol = s;
                break;
            }
        }
        ParseNode root = new ParseNode(0, n, rootSymbol, this);
        for (int s : top)
            root.addContent(s);
        expand(root, rootSymbol, matrix, new HashSet<Long>());
        return root;
    }

    ParseNode node(int symbol, int from, int to, Matrix matrix, Set<Long> path) {
        ParseNode ret = new ParseNode(from, to, symbol, this);
        expand(ret, symbol, matrix, path);
        return ret;
    }

    /**
     * Gives the node the children of a rule of the symbol that derives its tokens;
     * a unit rule adds its right side to the node's symbols and goes on below it.
     */
    private void expand(ParseNode node, int symbol, Matrix matrix, Set<Long> path) {
        long key = ((long) symbol << 40) ^ Service.lPair(node.from, node.to);
        if (!path.add(key))
            return;
        try {
            for (int r : rulesByHead[symbol]) {
                Tuple t = rules[r];
                if (!matrix.hasItem(node.to, r, t.rhs.length, node.from))
                    continue;
                int[] pos = new int[t.rhs.length + 1];
                pos[t.rhs.length] = node.to;
                if (!split(t, r, t.rhs.length, node.from, node.to, pos, matrix))
                    continue;
                if (t.rhs.length == 1) {
                    if (path.contains(((long) t.rhs[0] << 40) ^ Service.lPair(node.from, node.to)))
                        continue;
                    node.addContent(t.rhs[0]);
                    expand(node, t.rhs[0], matrix, path);
                    return;
                }
                for (int k = 0; k < t.rhs.length; k++)
                    node.addTopLevel(node(t.rhs[k], pos[k], pos[k + 1], matrix, path));
                return;
            }
        } finally {
            path.remove(key);
        }
    }

    /** Finds where the first k symbols of the rule start, covering [from,end). */
    private boolean split(Tuple t, int r, int k, int from, int end, int[] pos, Matrix matrix) {
        if (k == 0)
            return end == from;
        int s = t.rhs[k - 1];
        for (int m = end; from <= m; m--) {
            if (!matrix.contains(s, m, end) || !matrix.hasItem(m, r, k - 1, from))
                continue;
            pos[k - 1] = m;
            if (split(t, r, k - 1, from, m, pos, matrix))
                return true;
        }
        return false;
    }

    /** The numbers of the symbols, null for names that are not symbols of this grammar. */
    protected int[] symbols(String[] names) {
        if (names == null)
            return null;
        int[] ret = new int[0];
        for (String name : names)
            if (symbolIndexes.containsKey(name))
                ret = oracle.dbtools.util.Array.insert(ret, symbolIndexes.get(name));
        return ret.length == 0 ? null : ret;
    }

    /**
     * Prints the rules of the head, with those of the symbols they reach if asked.
     */
    public void printOrderedRules(String head, boolean reachable, boolean withNumbers) {
        Set<Integer> todo = new TreeSet<Integer>();
        List<Integer> done = new ArrayList<Integer>();
        todo.add(symbolIndexes.get(head));
        while (!todo.isEmpty()) {
            int s = todo.iterator().next();
            todo.remove(s);
            done.add(s);
            for (int r : rulesByHead[s]) {
                System.out.println((withNumbers ? r + ": " : "") + rules[r]);
                for (int x : rules[r].rhs)
                    if (reachable && !done.contains(x))
                        todo.add(x);
            }
        }
    }
}
