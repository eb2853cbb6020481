/*
 * Makes readers over strings, treating null text as empty so callers read nothing rather than
 * fail.
 */
package oracle.dbtools.common.util;

import java.io.Reader;
import java.io.StringReader;

/**
 * {@link Reader} factories.
 */
public final class Readers {
    private Readers() {
    }

    public static Reader reader(String text) {
        return new StringReader(text == null ? "" : text);
    }
}
