/*
 * Checks that two lexers agree on every token's text, interval and type.
 */
package oracle.dbtools.parser;

import java.util.List;

/**
 * Compares the token lists of two lexers, printing the first difference.
 */
public class LexerRegressionTest {
    public static boolean match(List<LexerToken> a, List<LexerToken> b) {
        // The loop runs to the longer length, so a missing token compares as null and counts as a
        // difference.
        for (int i = 0; i < a.size() || i < b.size(); i++) {
            LexerToken x = i < a.size() ? a.get(i) : null;
            LexerToken y = i < b.size() ? b.get(i) : null;
            if (x == null || y == null || !x.content.equals(y.content) || x.begin != y.begin || x.end != y.end || x.type != y.type) {
                System.err.println("#" + i + ": " + x + " vs " + y);
                return false;
            }
        }
        return true;
    }
}
