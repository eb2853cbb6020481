package oracle.dbtools.http.errors;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Why a request failed: the part of the request at fault and a message about it.
 */
public final class Reason {
    private final String name;
    private final Translatable message;

    private Reason(String name, Translatable message) {
        this.name = name;
        this.message = message;
    }

    public static Reason reason(String name, Translatable message) {
        return new Reason(name, message);
    }

    public String name() {
        return name;
    }

    public Translatable message() {
        return message;
    }

    @Override
    public String toString() {
        return message.toString();
    }
}
