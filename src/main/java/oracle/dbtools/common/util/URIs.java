package oracle.dbtools.common.util;

import java.net.URI;

/**
 * Helpers for {@link URI}s.
 */
public final class URIs {
    private URIs() {
    }

    /** Parses a URI, throwing {@link IllegalArgumentException} when the text is not one. */
    public static URI create(String text) {
        return URI.create(text);
    }
}
