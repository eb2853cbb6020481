package oracle.dbtools.raptor.newscriptrunner.parameterparser;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a command line into words at white space. Text in single or double quotes stays in one word,
 * without its quotes; a backslash outside single quotes keeps the next character as it is.
 */
public class ArgumentTokenizer {
    private ArgumentTokenizer() {
    }

    /**
     * @param stringify when true, each word comes back as a Java string literal (quoted and escaped).
     */
    public static List<String> tokenize(String arguments, boolean stringify) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean inWord = false;
        char quote = 0;
        for (int i = 0; i < arguments.length(); i++) {
            char c = arguments.charAt(i);
            if (c == '\\' && quote != '\'' && i + 1 < arguments.length()) {
                word.append(arguments.charAt(++i));
                inWord = true;
            } else if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    word.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                inWord = true;
            } else if (Character.isWhitespace(c)) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord) {
            words.add(word.toString());
        }
        if (stringify) {
            words.replaceAll(w -> '"' + w.replace("\\", "\\\\").replace("\"", "\\\"") + '"');
        }
        return words;
    }
}
