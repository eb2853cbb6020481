package oracle.dbtools.raptor.newscriptrunner.commands;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The script-runner commands' messages, from the bundle {@code oracle.dbtools.raptor.newscriptrunner.commands.Messages}.
 */
public class Messages {
    public static String getString(final String key) {
        return new TranslatableMessage(Messages.class, key).toString();
    }
}
