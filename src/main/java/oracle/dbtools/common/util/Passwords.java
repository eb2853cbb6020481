package oracle.dbtools.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Reversible obfuscation of passwords kept in settings, so they are not stored as plain text. It is
 * no encryption: {@link #comingIn(String)} undoes {@link #goingOut(String)}.
 */
public final class Passwords {
    private static final byte[] KEY = "dbtools-settings".getBytes(StandardCharsets.US_ASCII);

    private Passwords() {
    }

    /** The obfuscated form of {@code password}. */
    public static String goingOut(String password) {
        return java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString(mix(password.getBytes(StandardCharsets.UTF_8)));
    }

    /** The password that {@link #goingOut(String)} turned into {@code obfuscated}. */
    public static String comingIn(String obfuscated) {
        return new String(mix(java.util.Base64.getUrlDecoder().decode(obfuscated)), StandardCharsets.UTF_8);
    }

    private static byte[] mix(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= KEY[i % KEY.length];
        }
        return bytes;
    }
}
