package oracle.dbtools.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Small helpers shared by the parsers: reading files and resources, packing two ints into a long.
 */
public class Service {

    /**
     * Reads a resource next to the class (a leading '/' names an absolute resource path).
     */
    public static String readFile(Class<?> c, String name) throws IOException {
        try (InputStream in = c.getResourceAsStream(name)) {
            if (in == null)
                throw new IOException("resource not found: " + name + " (relative to " + c.getName() + ")");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads a file at a path relative to the working folder, or at a file: URI; a name in double
     * quotes (as the language server quotes document names) is read without them.
     */
    public static String readFile(String path) throws IOException {
        if (1 < path.length() && path.startsWith("\"") && path.endsWith("\""))
            path = path.substring(1, path.length() - 1);
        return new String(Files.readAllBytes(path.startsWith("file:") ? Paths.get(URI.create(path)) : Paths.get(path)), StandardCharsets.UTF_8);
    }

    public static long lPair(int x, int y) {
        return ((long) x << 32) | (y & 0xffffffffL);
    }

    public static int lX(long pair) {
        return (int) (pair >> 32);
    }

    public static int lY(long pair) {
        return (int) pair;
    }

    /**
     * The name as the database keeps it: a double-quoted name without its quotes, any other in upper case.
     */
    public static String handleMixedCase(String name) {
        if (1 < name.length() && name.charAt(0) == '"' && name.charAt(name.length() - 1) == '"')
            return name.substring(1, name.length() - 1);
        return name.toUpperCase();
    }

    /** The prefix followed by n copies of fill (an indent, or a mask). */
    public static String identln(int n, String prefix, String fill) {
        StringBuilder b = new StringBuilder(prefix);
        for (int i = 0; i < n; i++)
            b.append(fill);
        return b.toString();
    }

    /** The offsets at which the lines of the text begin. */
    public static int[] lineMap(String text) {
        int n = 1;
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) == '\n')
                n++;
        int[] ret = new int[n];
        for (int i = 0, line = 1; i < text.length(); i++)
            if (text.charAt(i) == '\n')
                ret[line++] = i + 1;
        return ret;
    }

    /** The line (from 0) of the character offset. */
    public static int charPos2LineNo0(int[] lineMap, int pos) {
        int i = java.util.Arrays.binarySearch(lineMap, pos);
        return Math.max(0, i < 0 ? -i - 2 : i);
    }

    public static int charPos2LineNo1(int[] lineMap, int pos) {
        return charPos2LineNo0(lineMap, pos) + 1;
    }

    /** The offset at which the line (from 0) begins; past the last line, the start of the last line. */
    public static int lineNo2CharPos0(int[] lineMap, int line) {
        return lineMap[Math.max(0, Math.min(line, lineMap.length - 1))];
    }

    public static int lineNo2CharPos1(int[] lineMap, int line) {
        return lineNo2CharPos0(lineMap, line - 1);
    }

    /** The 1-based number of the line of the text that holds the character at pos. */
    public static int charPos2LineNo(String text, int pos) {
        int line = 1;
        for (int i = 0; i < pos && i < text.length(); i++)
            if (text.charAt(i) == '\n')
                line++;
        return line;
    }
}
