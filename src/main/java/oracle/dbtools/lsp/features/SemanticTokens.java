/*
 * The constructor does all the work: it walks every token of the parser's full source once, maps
 * each token to a type index, and appends five numbers for each kept token to a comma-separated
 * buffer. toJson then wraps that buffer as the data array. Line and column come from the parser's
 * line helpers, and the line and start of the previous kept token carry over from one loop step to
 * the next.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.parser.LexerToken;

/**
 * The document's tokens by kind, encoded as LSP wants: per token the line and start relative to the
 * previous token, the length, the index of its type and the bits of its modifiers.
 */
public class SemanticTokens implements Jsonable {
    /**
     * The order matters, since type() returns indexes into this array: keyword is 0 and operator
     * is 5.
     */
    public static final String[] semanticTokenTypes = { "keyword", "variable", "string", "number", "comment", "operator" };
    public static final String[] semanticTokenModifiers = { "declaration" };

    private final StringBuilder data = new StringBuilder();

    public SemanticTokens(BackgroundParser parser) {
        int prevLine = 0;
        int prevStart = 0;
        // A null source gives an empty data array.
        if (parser.allSrc != null)
            for (LexerToken t : parser.allSrc) {
                int type = type(parser, t);
                // A token with no mapped kind is skipped and leaves the previous position
                // unchanged.
                if (type < 0)
                    continue;
                int line = parser.charPos2LineNo0(t.begin);
                int start = t.begin - parser.lineNo2CharPos0(line);
                // A token that spans lines, such as a block comment, is measured only up to its
                // first newline.
                int length = t.content.indexOf('\n') < 0 ? t.content.length() : t.content.indexOf('\n');
                if (0 < data.length())
                    data.append(',');
                data.append(line - prevLine).append(',').append(line == prevLine ? start - prevStart : start)
                        .append(',').append(length).append(',').append(type).append(",0");
                prevLine = line;
                prevStart = start;
            }
    }

    private static int type(BackgroundParser parser, LexerToken t) {
        switch (t.type) {
            case COMMENT:
            case LINE_COMMENT:
                return 4;
            case QUOTED_STRING:
                return 2;
            case DIGITS:
                return 3;
            case OPERATION:
                return 5;
            case IDENTIFIER:
                // An identifier counts as a keyword when its upper-cased, single-quoted form is a
                // grammar symbol; for example, select is looked up as 'SELECT'.
                return parser.earley.symbolIndexes.containsKey("'" + t.content.toUpperCase() + "'") ? 0 : 1;
            case DQUOTED_STRING:
                return 1;
            default:
                return -1;
        }
    }

    public String toJson() {
        return "{\"data\":[" + data + "]}";
    }
}
