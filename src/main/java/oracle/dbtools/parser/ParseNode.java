package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.dbtools.util.Array;

/**
 * A node of the parse tree: the token interval [from,to), the grammar symbols that derive it
 * (the node's symbol and the symbols above it through unit rules) and the child nodes.
 */
public class ParseNode implements Comparable<ParseNode> {
    public int from;
    public int to;
    private int[] content = new int[0];
    private final List<ParseNode> children = new ArrayList<ParseNode>();
    ParseNode parent;
    final Parser parser;

    public ParseNode(int from, int to, int symbol, Parser parser) {
        this.from = from;
        this.to = to;
        this.parser = parser;
        addContent(symbol);
    }

    public ParseNode(int from, int to, int symbol, int symbol2, Parser parser) {
        this(from, to, symbol, parser);
        addContent(symbol2);
    }

    /** The symbols of this node, sorted ascending. */
    public int[] content() {
        return content;
    }

    /** The node's tokens as text, one space between tokens that are apart in the source. */
    public String content(List<LexerToken> src) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < to && i < src.size(); i++) {
            if (from < i && src.get(i - 1).end < src.get(i).begin)
                b.append(' ');
            b.append(src.get(i).content);
        }
        return b.toString();
    }

    public boolean contains(int symbol) {
        return 0 <= Arrays.binarySearch(content, symbol);
    }

    public boolean contains(String symbol) {
        Integer s = parser == null ? null : parser.symbolIndexes.get(symbol);
        return s != null && contains(s);
    }

    public void addContent(int symbol) {
        content = Array.insert(content, symbol);
    }

    public void addTopLevel(ParseNode child) {
        child.parent = this;
        children.add(child);
    }

    public List<ParseNode> children() {
        return children;
    }

    public List<ParseNode> childList() {
        return children;
    }

    public ParseNode parent() {
        return parent;
    }

    /** This node and all nodes below it, in tree order. */
    public List<ParseNode> descendants() {
        List<ParseNode> ret = new ArrayList<ParseNode>();
        ret.add(this);
        for (ParseNode child : children)
            ret.addAll(child.descendants());
        return ret;
    }

    /** The next node in tree order, or null after the last one. */
    public ParseNode next() {
        if (!children.isEmpty())
            return children.get(0);
        for (ParseNode n = this; n.parent != null; n = n.parent) {
            List<ParseNode> siblings = n.parent.children;
            int i = siblings.indexOf(n);
            if (i + 1 < siblings.size())
                return siblings.get(i + 1);
        }
        return null;
    }

    public String interval() {
        return "[" + from + "," + to + ")";
    }

    /** The line of this node in the {@link #tree()} of its root. */
    public int rowNo() {
        ParseNode root = this;
        while (root.parent != null)
            root = root.parent;
        return root.descendants().indexOf(this);
    }

    public String tree() {
        StringBuilder b = new StringBuilder();
        tree(b, 0);
        return b.toString();
    }

    private void tree(StringBuilder b, int depth) {
        for (int i = 0; i < depth; i++)
            b.append("  ");
        b.append(this).append('\n');
        for (ParseNode child : children)
            child.tree(b, depth + 1);
    }

    public void printTree() {
        System.out.print(tree());
    }

    public int compareTo(ParseNode o) {
        return from != o.from ? Integer.compare(from, o.from) : Integer.compare(o.to, to);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(interval());
        for (int s : content)
            b.append(' ').append(parser != null && 0 <= s && s < parser.allSymbols.length ? parser.allSymbols[s] : String.valueOf(s));
        return b.toString();
    }
}
