package oracle.dbtools.installer.config;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The messages of the bundle {@code oracle.dbtools.installer.config.SetupMessages}.
 */
public class SetupMessages {
    private static final String BUNDLE_NAME = "oracle.dbtools.installer.config.SetupMessages"; //$NON-NLS-1$
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
            SetupMessages.class.getClassLoader());

    private SetupMessages() {
    }

    public static TranslatableMessage from(final String messageId, final Object... arguments) {
        return new TranslatableMessage(SetupMessages.class, messageId, "", arguments); //$NON-NLS-1$
    }

    public static String getString(final String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException exception) {
            return '!' + key + '!';
        }
    }

    public static String get(final String key) {
        return getString(key);
    }

    public static String format(final String key, final Object... arguments) {
        try {
            return MessageFormat.format(BUNDLE.getString(key), arguments);
        } catch (MissingResourceException exception) {
            return '!' + key + '!';
        }
    }
}
