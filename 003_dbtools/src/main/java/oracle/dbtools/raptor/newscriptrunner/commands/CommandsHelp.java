package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The help texts of the script-runner commands, by command word, from the bundle {@code oracle.dbtools.raptor.newscriptrunner.commands.CommandsHelp}.
 */
public class CommandsHelp {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("oracle.dbtools.raptor.newscriptrunner.commands.CommandsHelp"); //$NON-NLS-1$

    public static String getString(final String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
