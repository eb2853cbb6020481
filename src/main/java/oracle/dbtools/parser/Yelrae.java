package oracle.dbtools.parser;

import java.util.List;

/**
 * Parsing that survives syntax errors: where no root symbol derives all the tokens, the tree gets a
 * root of no symbol whose children are the longest parsable runs, each parsed afresh from where the
 * previous one ended; after a run that does not parse, parsing starts again after its next ';' or '/'.
 */
public class Yelrae {

    public static ParseNode duplexParse(Earley earley, List<LexerToken> src, Matrix matrix) {
        int n = src.size();
        if (rootEnd(earley, matrix, n) == n && 0 < n)
            return earley.forest(src, matrix, true);
        ParseNode root = new ParseNode(0, n, -1, earley);
        for (int i = 0; i < n;) {
            List<LexerToken> rest = src.subList(i, n);
            Matrix m = i == 0 ? matrix : new Matrix(earley);
            if (0 < i)
                earley.parse(rest, m);
            int j = rootEnd(earley, m, n - i);
            if (0 < j) {
                ParseNode child = earley.forest(rest.subList(0, j), m, true);
                shift(child, i);
                root.addTopLevel(child);
                i += j;
                continue;
            }
            int next = i + 1;
            while (next < n && !";".equals(src.get(next - 1).content) && !"/".equals(src.get(next - 1).content))
                next++;
            i = next;
        }
        return root;
    }

    /** The end of the longest run from 0 that a root symbol derives, 0 for none. */
    private static int rootEnd(Earley earley, Matrix matrix, int n) {
        for (int j = n; 0 < j; j--) {
            if (earley.roots == null && earley.start < 0) {
                if (!matrix.symbols(0, j).isEmpty())
                    return j;
                continue;
            }
            int[] roots = earley.roots != null ? earley.roots : new int[] { earley.start };
            for (int s : roots)
                if (matrix.contains(s, 0, j))
                    return j;
        }
        return 0;
    }

    private static void shift(ParseNode node, int offset) {
        for (ParseNode d : node.descendants()) {
            d.from += offset;
            d.to += offset;
        }
    }
}
