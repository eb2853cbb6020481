package oracle.dbtools.raptor.newscriptrunner.apex;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The texts of the application export, from the bundle {@code oracle.dbtools.raptor.newscriptrunner.apex.ApexMessages}.
 */
public class ApexMessages {
    public static String getString(final String key) {
        return new TranslatableMessage(ApexMessages.class, key).toString();
    }
}
