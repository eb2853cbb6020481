package oracle.dbtools.common.secrets;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Secrets of this process held by name, such as passwords handed over before prompting, so a prompt
 * for a stored secret need not ask again.
 */
public final class Secrets {
    private static final Secrets INSTANCE = new Secrets();

    private final Map<String, char[]> secrets = new ConcurrentHashMap<>();

    private Secrets() {
    }

    public static Secrets getInstance() {
        return INSTANCE;
    }

    /** The secret stored under the name, or null. */
    public char[] get(String name) {
        char[] secret = secrets.get(name);
        return secret == null ? null : secret.clone();
    }

    public void set(String name, char[] secret) {
        secrets.put(name, secret.clone());
    }

    public void remove(String name) {
        secrets.remove(name);
    }
}
