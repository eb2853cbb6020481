package oracle.dbtools.plugin.api.json;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * An I/O failure while reading or writing JSON; unchecked.
 */
public class JSONIOException extends UncheckedIOException {
    private static final long serialVersionUID = 1L;

    public JSONIOException(final IOException cause) {
        super(cause.getMessage(), cause);
    }
}
