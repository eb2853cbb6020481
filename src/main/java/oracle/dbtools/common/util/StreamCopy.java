package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Copies streams to their end.
 */
public final class StreamCopy {
    private StreamCopy() {
    }

    /** Copies all of {@code in} to {@code out}, returning the byte count; neither is closed. */
    public static long drain(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }

    /** Appends all of {@code in} to {@code out}; the reader is not closed. */
    public static void drain(Reader in, StringBuilder out) throws IOException {
        char[] buffer = new char[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.append(buffer, 0, n);
        }
    }

    public static String string(Reader in) throws IOException {
        StringBuilder b = new StringBuilder();
        drain(in, b);
        return b.toString();
    }

    /** The text as UTF-8 bytes. */
    public static InputStream toInputStream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
