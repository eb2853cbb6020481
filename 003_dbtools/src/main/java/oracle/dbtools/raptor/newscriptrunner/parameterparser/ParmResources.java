package oracle.dbtools.raptor.newscriptrunner.parameterparser;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of {@link CoreParameterParser}, from the bundle {@code oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources}.
 */
public class ParmResources {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources"); //$NON-NLS-1$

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
