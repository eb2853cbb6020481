package oracle.dbtools.parser;

import java.util.List;

/**
 * A text with its tokens and its parse tree.
 */
public class Parsed {
    public boolean debug = false;
    private final String input;
    private final List<LexerToken> src;
    private final ParseNode root;

    public Parsed(String input, Earley earley, String root) {
        this(input, LexerToken.parse(input), earley, new String[] { root });
    }

    /**
     * @param rootSyntax the symbols the root may have; null, or names that are no symbols
     *                   ("parse with errors"), let any symbol be the root. Input that no root
     *                   symbol derives gives a root of no symbol (-1) without children.
     */
    public Parsed(String input, List<LexerToken> src, Earley earley, String[] rootSyntax) {
        this(input, src, parse(src, earley, rootSyntax));
    }

    public Parsed(String input, List<LexerToken> src, Parser parser, String root) {
        this(input, src, parser instanceof Earley ? parse(src, (Earley) parser, root == null ? null : new String[] { root })
                : parser.parse(src));
    }

    public Parsed(String input, List<LexerToken> src, ParseNode root) {
        this.input = input;
        this.src = src;
        this.root = root;
    }

    private static ParseNode parse(List<LexerToken> src, Earley earley, String[] rootSyntax) {
        Matrix matrix = new Matrix(earley);
        earley.parse(src, matrix);
        return earley.forest(src, matrix, true, earley.symbols(rootSyntax));
    }

    public ParseNode getRoot() {
        if (debug)
            root.printTree();
        return root;
    }

    public List<LexerToken> getSrc() {
        return src;
    }

    public String getInput() {
        return input;
    }
}
