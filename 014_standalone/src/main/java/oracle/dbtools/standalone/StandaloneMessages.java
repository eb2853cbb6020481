package oracle.dbtools.standalone;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of the standalone server, from the bundle {@code oracle.dbtools.standalone.StandaloneMessages}.
 */
public class StandaloneMessages {
    private static final String BUNDLE_NAME = "oracle.dbtools.standalone.StandaloneMessages"; //$NON-NLS-1$

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
            StandaloneMessages.class.getClassLoader());

    public static String getString(final String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    public static String format(final String key, final Object... arguments) {
        try {
            return MessageFormat.format(BUNDLE.getString(key), arguments);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
