/*
 * Turns message keys, with or without arguments, into text from the setup message bundle.
 */
package oracle.dbtools.installer.config;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The messages of the bundle {@code oracle.dbtools.installer.config.SetupMessages}.
 */
public class SetupMessages {
    private SetupMessages() {
    }

    public static String getString(final String key) {
        return new TranslatableMessage(SetupMessages.class, key).toString();
    }

    public static String get(final String key) {
        return getString(key);
    }

    public static String format(final String key, final Object... arguments) {
        return new TranslatableMessage(SetupMessages.class, key, arguments).toString();
    }
}
