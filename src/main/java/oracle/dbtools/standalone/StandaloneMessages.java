package oracle.dbtools.standalone;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The messages of the standalone server, from the bundle {@code oracle.dbtools.standalone.StandaloneMessages}.
 */
public class StandaloneMessages {
	public static String format(final String key, final Object... arguments) {
		return new TranslatableMessage(StandaloneMessages.class, key, arguments).toString();
	}
}
