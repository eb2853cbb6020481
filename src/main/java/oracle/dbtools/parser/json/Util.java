/*
 * Escapes text into the body of a JSON string literal, and undoes that escaping; each escape the
 * first method writes is read back by the second.
 */
package oracle.dbtools.parser.json;

/**
 * JSON text helpers.
 */
public class Util {

    /** The text escaped for use inside a JSON string literal (quotes not added). */
    public static String sugarcoatText(String text) {
        StringBuilder b = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                default:
                    if (c < 0x20)
                        b.append(String.format("\\u%04x", (int) c));
                    else
                        b.append(c);
            }
        }
        return b.toString();
    }

    /** The text of a JSON string literal: quotes stripped and escapes undone. */
    public static String cleanText(String text) {
        // Quotes are stripped only when the text has at least two characters and both ends are a
        // double quote, so a lone quote is kept as is.
        if (1 < text.length() && text.charAt(0) == '"' && text.charAt(text.length() - 1) == '"')
            text = text.substring(1, text.length() - 1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A plain character, or a backslash that is the last character, is copied unchanged.
            if (c != '\\' || i + 1 == text.length()) {
                b.append(c);
                continue;
            }
            c = text.charAt(++i);
            switch (c) {
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                // Reads the four hex digits after u as one char and skips past them; fewer than
                // four characters left makes substring throw.
                case 'u': b.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16)); i += 4; break;
                // Any other escaped character, such as a quote, backslash or slash, stands for
                // itself.
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
