package oracle.dbtools.common.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * HTML form ({@code application/x-www-form-urlencoded}) encoding.
 */
public final class Forms {
    private Forms() {
    }

    /** {@code name=value} pairs joined by {@code &}, each part encoded as UTF-8; a null value gives {@code name}. */
    public static String encode(Iterator<? extends Pair<String, String>> parameters) {
        StringBuilder b = new StringBuilder();
        while (parameters.hasNext()) {
            Pair<String, String> parameter = parameters.next();
            if (b.length() > 0) {
                b.append('&');
            }
            b.append(URLEncoder.encode(parameter.first(), StandardCharsets.UTF_8));
            if (parameter.second() != null) {
                b.append('=').append(URLEncoder.encode(parameter.second(), StandardCharsets.UTF_8));
            }
        }
        return b.toString();
    }
}
