package oracle.dbtools.common;

/**
 * The messages of the bundle {@code oracle.dbtools.common.DbCommonMessages}.
 */
public class DbCommonMessages {
    private DbCommonMessages() {
    }

    public static TranslatableMessage from(final String messageId, final Object... arguments) {
        return new TranslatableMessage(DbCommonMessages.class, messageId, "", arguments); //$NON-NLS-1$
    }
}
