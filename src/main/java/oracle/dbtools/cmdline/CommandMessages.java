package oracle.dbtools.cmdline;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The messages of the command line, from the bundle {@code oracle.dbtools.cmdline.CommandMessages}.
 */
public class CommandMessages {
	private CommandMessages() {
	}

	public static TranslatableMessage from(final String messageId, final Object... arguments) {
		return new TranslatableMessage(CommandMessages.class, messageId, "", arguments); //$NON-NLS-1$
	}

	public static String getString(final String key) {
		return from(key).toString();
	}
}
