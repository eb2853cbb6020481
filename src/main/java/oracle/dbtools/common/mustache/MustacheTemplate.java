package oracle.dbtools.common.mustache;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text with {@code {{name}}} placeholders. {@link #render(Map)} puts in the value of each name,
 * escaped for HTML (a name without a value gives nothing); {@link #toString()} is the text as written.
 */
public final class MustacheTemplate {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([^{}\\s]+)\\s*}}");
    private final String text;

    MustacheTemplate(String text) {
        this.text = text;
    }

    public String render(Map<String, String> values) {
        final Matcher m = PLACEHOLDER.matcher(text);
        final StringBuilder out = new StringBuilder();
        while (m.find()) {
            final String value = values.get(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : escape(value)));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    @Override
    public String toString() {
        return text;
    }
}
