package oracle.dbtools.common.util;

import java.io.IOException;

/**
 * Something text can be printed to.
 */
public interface PrintTrait {
    void print(CharSequence text) throws IOException;
}
