package oracle.dbtools.raptor.newscriptrunner;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The script runner's messages, from the bundle {@code oracle.dbtools.raptor.newscriptrunner.Messages}.
 */
public class Messages {
    public static String getString(final String key) {
        return new TranslatableMessage(Messages.class, key).toString();
    }
}
