package oracle.dbtools.common.ecid;

import java.security.SecureRandom;

/**
 * An execution context id: a random token that ties a request to its log entries.
 */
public final class ECID {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    private final String value;

    private ECID(String value) {
        this.value = value;
    }

    public static ECID ecid() {
        final char[] text = new char[22];
        for (int i = 0; i < text.length; i++) {
            text[i] = DIGITS[RANDOM.nextInt(DIGITS.length)];
        }
        return new ECID(new String(text));
    }

    @Override
    public String toString() {
        return value;
    }
}
