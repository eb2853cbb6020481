package oracle.dbtools.common.util;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers; bytes and text are UTF-8.
 */
public final class Text {
    private Text() {
    }

    public static Writer writer(OutputStream out) {
        return new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    }

    public static String toString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The trimmed, non-empty items of a comma separated list; none for null. */
    public static String[] commaDelimited(String text) {
        List<String> items = new ArrayList<>();
        if (text != null) {
            for (String item : text.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items.toArray(new String[0]);
    }

    /** The value with every character replaced by '*'. */
    public static String mask(String value) {
        return value == null ? null : "*".repeat(value.length());
    }

    /** Escapes the characters that are markup in HTML text and attributes. */
    public static String escapeHtml(String text) {
        return escape(text, "&<>\"'");
    }

    /** Escapes the HTML markup characters but leaves those Markdown gives meaning to ({@code >}, quotes). */
    public static String escapeHtmlKeepMarkdown(String text) {
        return escape(text, "&<");
    }

    private static String escape(String text, String special) {
        if (text == null) {
            return null;
        }
        StringBuilder b = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (special.indexOf(c) < 0) {
                b.append(c);
            } else if (c == '&') {
                b.append("&amp;");
            } else if (c == '<') {
                b.append("&lt;");
            } else if (c == '>') {
                b.append("&gt;");
            } else if (c == '"') {
                b.append("&quot;");
            } else {
                b.append("&#39;");
            }
        }
        return b.toString();
    }
}
