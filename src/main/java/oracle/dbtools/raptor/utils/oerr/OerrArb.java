package oracle.dbtools.raptor.utils.oerr;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The texts of {@link Oerr}, from the bundle {@code oracle.dbtools.raptor.utils.oerr.OerrArb}.
 */
public class OerrArb {
	public static String getString(final String key) {
		return new TranslatableMessage(OerrArb.class, key).toString();
	}

	public static String format(final String key, final Object... arguments) {
		return new TranslatableMessage(OerrArb.class, key, arguments).toString();
	}
}
