package oracle.dbtools.plugin.api.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Copies and reads streams; no stream passed in is closed.
 */
public interface IOStreams {
    long copy(InputStream in, OutputStream out) throws IOException;

    long copy(Reader in, Writer out) throws IOException;

    /** The content of {@code in} as UTF-8 text. */
    String asString(InputStream in) throws IOException;
}
