package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The messages of the bundle {@code oracle.dbtools.common.DbCommonMessages}.
 */
public class DbCommonMessages {
    private static final String BUNDLE_NAME = "oracle.dbtools.common.DbCommonMessages"; //$NON-NLS-1$
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
            DbCommonMessages.class.getClassLoader());

    private DbCommonMessages() {
    }

    public static TranslatableMessage from(final String messageId, final Object... arguments) {
        return new TranslatableMessage(DbCommonMessages.class, messageId, "", arguments); //$NON-NLS-1$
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
