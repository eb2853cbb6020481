/*
 * Holds two 32-byte keys, one for encryption and one for MACs. The injected instance gets both
 * from SecureRandom, so they change on every start; derive turns them into a per-id pair by
 * HMAC-SHA256, and Builder sets either key explicitly. Equality compares key contents, so two
 * pairs derived for the same id from the same keys are equal.
 */
package oracle.dbtools.auth.crypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * An encryption key and a MAC key. The application's pair is random per start; a schema's pair is
 * derived from it by HMAC over the schema's id.
 */
@Provides
@ApplicationScoped
public final class CryptoKeys {
    private final byte[] encryptionKey;
    private final byte[] macKey;

    @Inject
    CryptoKeys() {
        this(random(), random());
    }

    private CryptoKeys(byte[] encryptionKey, byte[] macKey) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Deterministic: the same id under the same keys always yields the same pair. The distinct
     * "enc:" and "mac:" prefixes keep the derived encryption and MAC keys apart even for one id,
     * and HMAC-SHA256 output is 32 bytes, the same length as the random keys.
     */
    public CryptoKeys derive(String id) {
        return new CryptoKeys(hmac(encryptionKey, "enc:" + id), hmac(macKey, "mac:" + id));
    }

    private static byte[] hmac(byte[] key, String text) {
        try {
            // A new Mac per call because Mac instances are stateful and not thread-safe.
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // HmacSHA256 is a standard algorithm every Java platform supplies, so this wraps the
            // checked exceptions in an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] random() {
        final byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CryptoKeys && Arrays.equals(encryptionKey, ((CryptoKeys) obj).encryptionKey)
                && Arrays.equals(macKey, ((CryptoKeys) obj).macKey);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encryptionKey) * 31 + Arrays.hashCode(macKey);
    }

    public static final class Builder {
        private byte[] encryptionKey;
        private byte[] macKey;

        public Builder encryptionKey(byte[] key) {
            this.encryptionKey = key;
            return this;
        }

        public Builder macKey(byte[] key) {
            this.macKey = key;
            return this;
        }

        public CryptoKeys build() {
            // A key left unset gets a random one. A given key is cloned, so later changes to the
            // caller's array do not reach the keys.
            return new CryptoKeys(encryptionKey == null ? random() : encryptionKey.clone(), macKey == null ? random() : macKey.clone());
        }
    }
}
