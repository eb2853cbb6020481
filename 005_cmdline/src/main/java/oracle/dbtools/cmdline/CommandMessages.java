package oracle.dbtools.cmdline;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The messages of the command line, from the bundle {@code oracle.dbtools.cmdline.CommandMessages}.
 */
public class CommandMessages {
    private static final String BUNDLE_NAME = "oracle.dbtools.cmdline.CommandMessages"; //$NON-NLS-1$
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
            CommandMessages.class.getClassLoader());

    private CommandMessages() {
    }

    public static TranslatableMessage from(final String messageId, final Object... arguments) {
        return new TranslatableMessage(CommandMessages.class, messageId, "", arguments); //$NON-NLS-1$
    }

    public static String getString(final String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException exception) {
            return '!' + key + '!';
        }
    }
}
