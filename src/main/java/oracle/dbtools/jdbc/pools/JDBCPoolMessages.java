/*
 * Builds localized messages from this class's bundle: from wraps a message id and its arguments in
 * a TranslatableMessage, and format renders that message straight to text.
 */
package oracle.dbtools.jdbc.pools;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The messages of the bundle {@code oracle.dbtools.jdbc.pools.JDBCPoolMessages}.
 */
public class JDBCPoolMessages {
    private JDBCPoolMessages() {
    }

    public static TranslatableMessage from(final String messageId, final Object... arguments) {
        return new TranslatableMessage(JDBCPoolMessages.class, messageId, "", arguments); //$NON-NLS-1$
    }

    public static String format(final String key, final Object... arguments) {
        return from(key, arguments).toString();
    }
}
