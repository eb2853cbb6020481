/*
 * Keeps named secrets in memory as char arrays and reads or writes them as lines: a fixed header,
 * then per secret the Base64 of the alias, a space, and the Base64 of the secret. A Wallet never
 * changes; builder() or modify() gives a Builder whose build() makes a new Wallet, which must be
 * written again to persist.
 */
package oracle.dbtools.common.wallet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.ucp.DatabaseSpecifier;

/**
 * Secrets stored by alias in a wallet file ({@code cwallet.sso}). The file is this program's own
 * format: a header line, then one line per secret holding the Base64 of the alias and of the secret.
 * A database password is stored under the alias {@code <database specifier>|<USER>}.
 */
public final class Wallet {
    public static final String FILE_NAME = "cwallet.sso";
    private static final String HEADER = "#dbtools-wallet 1";
    private static final String USER_SEPARATOR = "|";

    /**
     * Wrapped unmodifiable, and every map passed in is a fresh copy, so no builder can change a
     * built wallet's entries.
     */
    private final Map<String, char[]> secrets;

    private Wallet(Map<String, char[]> secrets) {
        this.secrets = Collections.unmodifiableMap(secrets);
    }

    public static Builder builder() {
        return new Builder(new LinkedHashMap<>());
    }

    /** Reads a wallet file, or the wallet file in the given folder. */
    public static Wallet read(Path path) throws IOException {
        // A folder means the cwallet.sso inside it; any other path is opened as the file itself.
        Path file = Files.isDirectory(path) ? path.resolve(FILE_NAME) : path;
        try (InputStream in = Files.newInputStream(file)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // A missing or different first line, including an empty file, is rejected before any
            // secret is read.
            if (!HEADER.equals(reader.readLine())) {
                throw new IOException("Not a wallet file: " + file);
            }
            Map<String, char[]> secrets = new LinkedHashMap<>();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                int space = line.indexOf(' ');
                // Lines with no space, or starting with one, are skipped; a repeated alias keeps
                // the last value but its first position.
                if (space > 0) {
                    secrets.put(decode(line.substring(0, space)), decode(line.substring(space + 1)).toCharArray());
                }
            }
            return new Wallet(secrets);
        }
    }

    public Builder modify() {
        return new Builder(new LinkedHashMap<>(secrets));
    }

    /** The aliases held. */
    public Set<String> secrets() {
        return secrets.keySet();
    }

    public char[] getSecret(String alias) {
        char[] secret = secrets.get(alias);
        // Hands out a copy, so a caller clearing or editing the array leaves the stored secret
        // unchanged.
        return secret == null ? null : secret.clone();
    }

    public char[] getSecret(DatabaseSpecifier database, String user) {
        return getSecret(alias(database, user));
    }

    /** The databases that passwords are held for. */
    public Set<String> serviceAliases() {
        Set<String> services = new LinkedHashSet<>();
        for (String alias : secrets.keySet()) {
            // Uses the last separator, so jdbc:oracle:thin:@db|HR gives jdbc:oracle:thin:@db even
            // if the specifier held a | itself; aliases not starting with jdbc: are ignored.
            int separator = alias.lastIndexOf(USER_SEPARATOR);
            if (alias.startsWith("jdbc:") && separator > 0) {
                services.add(alias.substring(0, separator));
            }
        }
        return services;
    }

    public void write(OutputStream out) throws IOException {
        // Flushed but not closed, leaving out open for the caller; secrets are written in
        // insertion order.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write(HEADER + "\n");
        for (Map.Entry<String, char[]> secret : secrets.entrySet()) {
            writer.write(encode(secret.getKey()) + " " + encode(new String(secret.getValue())) + "\n");
        }
        writer.flush();
    }

    private static String alias(DatabaseSpecifier database, String user) {
        // The user is upper-cased, so hr and HR share one alias; the specifier contributes its
        // toString.
        return database + USER_SEPARATOR + user.toUpperCase();
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String text) {
        // Surrounding spaces are trimmed before decoding; text that is not Base64 throws
        // IllegalArgumentException.
        return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
    }

    public static final class Builder {
        private final Map<String, char[]> secrets;

        private Builder(Map<String, char[]> secrets) {
            this.secrets = secrets;
        }

        public Builder set(String alias, char[] secret) {
            // Stores a copy, so the caller may clear its array afterwards.
            secrets.put(alias, secret.clone());
            return this;
        }

        public Builder set(DatabaseSpecifier database, String user, char[] secret) {
            return set(alias(database, user), secret);
        }

        public Builder remove(String alias) {
            secrets.remove(alias);
            return this;
        }

        public Builder remove(DatabaseSpecifier database, String user) {
            return remove(alias(database, user));
        }

        public Wallet build() {
            return new Wallet(new LinkedHashMap<>(secrets));
        }
    }
}
