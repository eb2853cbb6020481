package oracle.dbtools.raptor.utils.oerr;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of {@link Oerr}, from the bundle {@code oracle.dbtools.raptor.utils.oerr.OerrArb}.
 */
public class OerrArb {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("oracle.dbtools.raptor.utils.oerr.OerrArb"); //$NON-NLS-1$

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
