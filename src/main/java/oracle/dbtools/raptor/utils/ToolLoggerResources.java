/*
 * Gets texts from the ToolLoggerResources bundle by key, through a TranslatableMessage turned into
 * a string; format also passes arguments into the message.
 */
package oracle.dbtools.raptor.utils;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The texts of {@link ToolLogger}, from the bundle {@code oracle.dbtools.raptor.utils.ToolLoggerResources}.
 */
public class ToolLoggerResources {
    public static String getString(final String key) {
        return new TranslatableMessage(ToolLoggerResources.class, key).toString();
    }

    public static String format(final String key, final Object... arguments) {
        return new TranslatableMessage(ToolLoggerResources.class, key, arguments).toString();
    }
}
