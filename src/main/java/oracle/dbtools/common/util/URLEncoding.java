package oracle.dbtools.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding for text placed in a URL.
 */
public final class URLEncoding {
    private static final String ALLOWED = "-._~:/?#[]@!$&'()*+,;=%";

    private URLEncoding() {
    }

    /**
     * Percent-encodes (as UTF-8) every character that may not appear in a URL, keeping the reserved
     * delimiters and existing escapes, so a query string keeps its meaning.
     */
    public static String encode(String text) {
        StringBuilder b = new StringBuilder();
        for (byte c : text.getBytes(StandardCharsets.UTF_8)) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || (c > 0 && ALLOWED.indexOf(c) >= 0)) {
                b.append((char) c);
            } else {
                b.append('%').append(String.format("%02X", c & 0xff));
            }
        }
        return b.toString();
    }
}
