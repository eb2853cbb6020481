package oracle.dbtools.raptor.newscriptrunner.commands;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The help texts of the script-runner commands, by command word, from the bundle {@code oracle.dbtools.raptor.newscriptrunner.commands.CommandsHelp}.
 */
public class CommandsHelp {
    public static String getString(final String key) {
        return new TranslatableMessage(CommandsHelp.class, key).toString();
    }
}
