/*
 * Looks up messages by key: from() makes a TranslatableMessage with arguments, and getString, get
 * and format turn it into text.
 */
package oracle.dbtools.installer.cli;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The messages of the bundle {@code oracle.dbtools.installer.cli.InstallCommandLineMessages}.
 */
public class InstallCommandLineMessages {
    private InstallCommandLineMessages() {
    }

    public static TranslatableMessage from(final String messageId, final Object... arguments) {
        // "" is passed along with the key and arguments to every message this class makes.
        return new TranslatableMessage(InstallCommandLineMessages.class, messageId, "", arguments); //$NON-NLS-1$
    }

    public static String getString(final String key) {
        return from(key).toString();
    }

    public static String get(final String key) {
        return getString(key);
    }

    public static String format(final String key, final Object... arguments) {
        return from(key, arguments).toString();
    }
}
