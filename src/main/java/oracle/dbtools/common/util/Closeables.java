package oracle.dbtools.common.util;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.sql.Clob;

/**
 * Closing resources quietly.
 */
public final class Closeables {
    private Closeables() {
    }

    /** A view of {@code in} whose {@code close()} leaves {@code in} open. */
    public static InputStream ignoreClose(InputStream in) {
        return new FilterInputStream(in) {
            @Override
            public void close() {
            }
        };
    }

    /**
     * Closes each {@link AutoCloseable} and frees each {@link Clob}, in order, ignoring nulls, other
     * objects and failures.
     */
    public static void close(Object... resources) {
        for (Object resource : resources) {
            try {
                if (resource instanceof AutoCloseable) {
                    ((AutoCloseable) resource).close();
                } else if (resource instanceof Clob) {
                    ((Clob) resource).free();
                }
            } catch (Exception e) {
                // nothing to do: the resource is given up either way
            }
        }
    }
}
