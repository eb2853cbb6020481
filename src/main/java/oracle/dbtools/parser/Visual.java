/*
 * Prints one line for each token interval of the chart that some symbol derives, giving the
 * interval, its first and last token text and the names of those symbols.
 */
package oracle.dbtools.parser;

import java.util.List;

/**
 * Shows the chart: for every token interval, the symbols that derive it.
 */
public class Visual {
    private final List<LexerToken> src;
    private final Earley earley;

    public Visual(List<LexerToken> src, Earley earley) {
        this.src = src;
        this.earley = earley;
    }

    public void draw(Matrix matrix) {
        for (int to = 1; to < matrix.size(); to++)
            for (int from = 0; from < to; from++) {
                List<Integer> symbols = matrix.symbols(from, to);
                if (symbols.isEmpty())
                    continue;
                // Intervals are half-open, so [2,5) covers tokens 2 to 4; a one-token interval
                // shows that token alone.
                StringBuilder b = new StringBuilder("[" + from + "," + to + ") " + src.get(from).content + (to - from > 1 ? " .. " + src.get(to - 1).content : "") + ":");
                for (int s : symbols)
                    b.append(' ').append(earley.allSymbols[s]);
                System.out.println(b);
            }
    }
}
