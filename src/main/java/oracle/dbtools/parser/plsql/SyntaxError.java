package oracle.dbtools.parser.plsql;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;

/**
 * Where a text fails to parse as one of the top symbols: the token the parse stopped at,
 * its line and offset (from 0), that line with a marker under the token, and the expected symbols.
 */
public class SyntaxError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public int line;
    public int offset;
    public String code;
    public String marker;
    private final List<String> suggestions;

    private SyntaxError(String message, int line, int offset, String code, List<String> suggestions) {
        super(message);
        this.line = line;
        this.offset = offset;
        this.code = code;
        this.marker = " ".repeat(offset) + "^^^";
        this.suggestions = suggestions;
    }

    /**
     * @return null when the chart has one of the top symbols over all the tokens
     */
    public static SyntaxError checkSyntax(String text, String[] topSymbols, List<LexerToken> src, Earley earley, Matrix matrix) {
        for (String top : topSymbols) {
            Integer s = earley.symbolIndexes.get(top);
            if (s != null && matrix.contains(s, 0, src.size()))
                return null;
        }
        if (src.isEmpty())
            return null;
        int pos = matrix.lastPosition();
        int charPos = pos < src.size() ? src.get(pos).begin : text.length();
        int lineStart = text.lastIndexOf('\n', charPos - 1) + 1;
        int lineEnd = text.indexOf('\n', charPos);
        int line = 0;
        for (int i = 0; i < lineStart; i++)
            if (text.charAt(i) == '\n')
                line++;
        List<String> expected = new ArrayList<String>();
        for (int s : new TreeSet<Integer>(matrix.expected(pos))) {
            String name = earley.allSymbols[s];
            if (name.startsWith("'") || s == earley.identifier)
                expected.add(name);
        }
        String near = pos < src.size() ? "\"" + src.get(pos).content + "\"" : "end of text";
        return new SyntaxError("Syntax error at " + near, line, charPos - lineStart,
                text.substring(lineStart, lineEnd < 0 ? text.length() : lineEnd), expected);
    }

    public List<String> getSuggestions() {
        return suggestions;
    }

    public String getDetailedMessage() {
        return getMessage() + " (line " + (line + 1) + ", column " + (offset + 1) + ")\n" + code + "\n" + marker
                + "\nExpected: " + String.join(", ", suggestions);
    }
}
