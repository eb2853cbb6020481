/*
 * Reads a tnsnames-style file into one TCPTNSEntry for each alias name. The text after '#' is cut
 * from every line, and then each "name =" alias is found in turn. Its description is taken up to
 * the parenthesis that closes the first one opened after '='. HOST, PORT, SERVICE_NAME and SID are
 * then pulled from that description, and comma-separated aliases share one description.
 */
package oracle.dbtools.raptor.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the aliases of a tnsnames.ora file.
 */
public final class TNSHelper {
    /**
     * MULTILINE lets ^ match at each line start, and the comma is allowed so that "A,B =" is one
     * match that is split into names later.
     */
    private static final Pattern ALIAS = Pattern.compile("^\\s*([A-Za-z0-9_.,\\-]+)\\s*=", Pattern.MULTILINE);

    private TNSHelper() {
    }

    public static List<TCPTNSEntry> parseTnsFile(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int comment = line.indexOf('#');
            // The newline is put back so that ^ in ALIAS still sees line starts; a '#' inside a
            // value also cuts the rest of that line.
            text.append(comment < 0 ? line : line.substring(0, comment)).append('\n');
        }
        List<TCPTNSEntry> entries = new ArrayList<>();
        int position = 0;
        while (position < text.length()) {
            Matcher alias = ALIAS.matcher(text);
            if (!alias.find(position)) {
                break;
            }
            // the description runs to the parenthesis that closes the first one after '='
            int depth = 0;
            int end = alias.end();
            boolean opened = false;
            // For "(A=(B=1))" depth goes 1, 2, 1, 0, and the scan stops just past the last ')';
            // with no closing parenthesis, end reaches the text length.
            for (; end < text.length(); end++) {
                char c = text.charAt(end);
                if (c == '(') {
                    depth++;
                    opened = true;
                } else if (c == ')' && --depth == 0 && opened) {
                    end++;
                    break;
                }
            }
            String description = text.substring(alias.end(), Math.min(end, text.length()));
            for (String name : alias.group(1).split(",")) {
                entries.add(new TCPTNSEntry(name.trim(), value(description, "HOST"), value(description, "PORT"),
                        value(description, "SERVICE_NAME"), value(description, "SID")));
            }
            // The next search starts after this description, so an "x =" inside it is never read
            // as an alias.
            position = end;
        }
        return entries;
    }

    private static String value(String description, String key) {
        Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=\\s*([^)\\s]+)\\s*\\)", Pattern.CASE_INSENSITIVE)
                .matcher(description);
        // The first match wins; a value ends at ')' or whitespace, and a missing key gives null.
        return m.find() ? m.group(1) : null;
    }
}
