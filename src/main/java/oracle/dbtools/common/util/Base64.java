/*
 * Decodes Base64 text through the JDK's MIME decoder, which ignores line breaks.
 */
package oracle.dbtools.common.util;

/**
 * Base64 decoding.
 */
public final class Base64 {
    private Base64() {
    }

    public static byte[] base64ToByteArray(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
