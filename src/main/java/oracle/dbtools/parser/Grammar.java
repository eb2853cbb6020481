/*
 * Turns grammar text into rules. parseGrammarFile parses the tokens with a cached Earley parser
 * for the grammar notation, after dropping white space and comments, and then moves every tree
 * position back onto the full token list. grammar then walks that tree and adds one RuleTuple for
 * each alternative that alternatives and sequence expand. grammar reads head names from src at
 * those moved positions, so it needs the same list that was given to parseGrammarFile.
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads grammar files:
 * <pre>
 * head: symbol 'keyword' ( alternative | alternative ) [ optional part ] | other alternative | ;
 * </pre>
 * A parenthesised group becomes a symbol of its own, named head[from,to) after the token positions of its
 * parentheses counted from the head (white space tokens count when the token list keeps them); a bracketed
 * part is written out with and without it; an empty alternative is an empty rule.
 */
public class Grammar {
    /**
     * Built on the first call to bnfParser and shared by every later call.
     */
    private static Earley bnfParser = null;

    /** The parser for grammar files, with the root "grammar". */
    public static Earley bnfParser() {
        if (bnfParser != null)
            return bnfParser;
        Set<RuleTuple> rules = new TreeSet<RuleTuple>();
        // Each row is a head followed by its right side, so the one-entry row {"alternative"} is
        // the empty rule that lets an alternative match no tokens.
        String[][] bnf = {
            { "grammar", "rule" }, { "grammar", "grammar", "rule" },
            { "rule", "identifier", "':'", "alternatives", "';'" },
            { "alternatives", "alternative" }, { "alternatives", "alternatives", "'|'", "alternative" },
            { "alternative" }, { "alternative", "items" },
            { "items", "item" }, { "items", "items", "item" },
            { "item", "identifier" }, { "item", "quoted_string" },
            { "item", "'('", "alternatives", "')'" }, { "item", "'['", "alternatives", "']'" },
        };
        for (String[] r : bnf) {
            String[] rhs = new String[r.length - 1];
            System.arraycopy(r, 1, rhs, 0, rhs.length);
            rules.add(new RuleTuple(r[0], rhs));
        }
        bnfParser = new Earley(rules);
        bnfParser.isCaseSensitive = true;
        return bnfParser;
    }

    /**
     * Parses the grammar text; the tree's token positions are those of src, white space and comments included.
     */
    public static ParseNode parseGrammarFile(List<LexerToken> src, String input) {
        // tokens keeps only the tokens that matter to the grammar, and at records each one's index
        // in src: for src [a, space, :] this gives tokens [a, :] and at [0, 2].
        List<LexerToken> tokens = new ArrayList<LexerToken>();
        List<Integer> at = new ArrayList<Integer>();
        for (int i = 0; i < src.size(); i++) {
            Token t = src.get(i).type;
            if (t != Token.WS && t != Token.COMMENT && t != Token.LINE_COMMENT) {
                tokens.add(src.get(i));
                at.add(i);
            }
        }
        Earley bnf = bnfParser();
        Matrix matrix = new Matrix(bnf);
        bnf.parse(tokens, matrix);
        ParseNode root = bnf.forest(tokens, matrix, false, bnf.symbols(new String[] { "grammar" }));
        if (root == null) {
            int pos = Math.min(matrix.lastPosition(), tokens.size() - 1);
            int line = pos < 0 ? 0 : input.substring(0, tokens.get(pos).begin).split("\n", -1).length;
            throw new IllegalArgumentException("grammar syntax error at line " + line + " near " + (pos < 0 ? "start" : tokens.get(pos).content));
        }
        for (ParseNode node : root.descendants()) {
            // The old from is kept because the test on to must compare against it. A node over
            // tokens [0,2) with at [0,2] becomes [0,3); an empty node at the end maps to
            // src.size().
            int from = node.from;
            node.from = from < at.size() ? at.get(from) : src.size();
            node.to = node.to == from ? node.from : at.get(node.to - 1) + 1;
        }
        return root;
    }

    /**
     * Adds the rules of the parsed grammar file.
     */
    public static void grammar(ParseNode root, List<LexerToken> src, Set<RuleTuple> rules) {
        if (root.contains("rule")) {
            List<ParseNode> c = root.children();
            String head = src.get(c.get(0).from).content;
            // The head token's src position is passed as h so that group symbols are named by
            // offsets from it.
            for (List<String> alternative : alternatives(c.get(2), head, c.get(0).from, src, rules))
                rules.add(new RuleTuple(head, alternative.toArray(new String[0])));
            return;
        }
        for (ParseNode child : root.children())
            grammar(child, src, rules);
    }

    private static List<List<String>> alternatives(ParseNode node, String head, int h, List<LexerToken> src, Set<RuleTuple> rules) {
        List<ParseNode> c = node.children();
        // The left-recursive form "alternatives | alternative" keeps the alternatives in source
        // order.
        if (c.size() == 3 && c.get(1).contains("'|'")) {
            List<List<String>> ret = alternatives(c.get(0), head, h, src, rules);
            ret.addAll(sequence(c.get(2), head, h, src, rules));
            return ret;
        }
        return sequence(node, head, h, src, rules);
    }

    private static List<List<String>> sequence(ParseNode node, String head, int h, List<LexerToken> src, Set<RuleTuple> rules) {
        List<List<String>> ret = new ArrayList<List<String>>();
        List<ParseNode> c = node.children();
        // An empty interval gives one empty alternative, and a leaf gives its token text, quotes
        // included for keywords. Two children are items followed by item, and they give every
        // joining of their variants.
        if (node.from == node.to)
            ret.add(new ArrayList<String>());
        else if (c.isEmpty())
            ret.add(new ArrayList<String>(List.of(src.get(node.from).content)));
        else if (c.size() == 2) {
            // With x in {[a], []} and y in {[b]}, the result is [a b] and [b].
            for (List<String> x : sequence(c.get(0), head, h, src, rules))
                for (List<String> y : sequence(c.get(1), head, h, src, rules)) {
                    List<String> xy = new ArrayList<String>(x);
                    xy.addAll(y);
                    ret.add(xy);
                }
        } else if (c.get(0).contains("'('")) {
            // With the head at src 5, '(' at 9 and ')' at 13 (so to is 14), the name is "q[4,9)"
            // for head q.
            String name = head + "[" + (c.get(0).from - h) + "," + (c.get(2).to - h) + ")";
            for (List<String> alternative : alternatives(c.get(1), head, h, src, rules))
                rules.add(new RuleTuple(name, alternative.toArray(new String[0])));
            ret.add(new ArrayList<String>(List.of(name)));
        } else {
            // A bracketed part gives the variant without it first, then each of its alternatives.
            ret.add(new ArrayList<String>());
            ret.addAll(alternatives(c.get(1), head, h, src, rules));
        }
        return ret;
    }
}
