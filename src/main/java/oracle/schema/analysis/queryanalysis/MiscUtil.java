package oracle.schema.analysis.queryanalysis;

import java.util.ArrayList;
import java.util.List;

/**
 * Name handling for the query analysis: dotted fields ({@code schema.table.column}), aliases,
 * and names compared the way the database does (quoted as written, unquoted in upper case).
 */
public class MiscUtil {

    /** The parts of a dotted name; dots inside quotes don't split */
    static List<String> parts(String field) {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '.' && !quoted) {
                parts.add(field.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(field.substring(start));
        return parts;
    }

    private static String part(String field, int n) {
        List<String> parts = parts(field);
        return n < parts.size() ? parts.get(n) : null;
    }

    public static String getFirstNameFromField(String field) {
        return part(field, 0);
    }

    public static String getSecondNameFromField(String field) {
        return part(field, 1);
    }

    /** The third part, null when the field has two parts */
    public static String getThirdNameFromField(String field) {
        return part(field, 2);
    }

    /** {@code schema.table alias} without its alias */
    public static String removeAliasFromName(String name) {
        boolean quoted = false;
        String n = name.trim();
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (Character.isWhitespace(c) && !quoted) {
                return n.substring(0, i);
            }
        }
        return n;
    }

    /** The end of the name that starts after the blanks from position i */
    public static int traverseR(int i, StringBuilder q) {
        int end = i;
        while (end < q.length() && Character.isWhitespace(q.charAt(end))) {
            end++;
        }
        boolean quoted = false;
        for (; end < q.length(); end++) {
            char c = q.charAt(end);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (Character.isWhitespace(c) || c == '(' || c == ',' || c == ')')) {
                break;
            }
        }
        return end;
    }

    /** The name as the database keeps it: quoted as written, else in upper case */
    static String norm(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        return n.length() > 1 && n.startsWith("\"") && n.endsWith("\"") ? n.substring(1, n.length() - 1) : n.toUpperCase();
    }

    public static boolean oracleEqual(String a, String b) {
        return a == null ? b == null : b != null && norm(a).equals(norm(b));
    }
}
