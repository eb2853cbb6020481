package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The script-runner commands' messages, from the bundle {@code oracle.dbtools.raptor.newscriptrunner.commands.Messages}.
 */
public class Messages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("oracle.dbtools.raptor.newscriptrunner.commands.Messages"); //$NON-NLS-1$

    public static String getString(final String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
