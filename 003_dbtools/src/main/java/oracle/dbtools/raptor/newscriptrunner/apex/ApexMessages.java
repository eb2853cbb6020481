package oracle.dbtools.raptor.newscriptrunner.apex;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the application export, from the bundle {@code oracle.dbtools.raptor.newscriptrunner.apex.ApexMessages}.
 */
public class ApexMessages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("oracle.dbtools.raptor.newscriptrunner.apex.ApexMessages"); //$NON-NLS-1$

    public static String getString(final String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
