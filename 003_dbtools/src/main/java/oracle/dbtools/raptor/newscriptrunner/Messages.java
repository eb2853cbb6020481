package oracle.dbtools.raptor.newscriptrunner;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The script runner's messages, from the bundle {@code oracle.dbtools.raptor.newscriptrunner.Messages}.
 */
public class Messages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("oracle.dbtools.raptor.newscriptrunner.Messages"); //$NON-NLS-1$

    public static String getString(final String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
