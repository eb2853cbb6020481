package oracle.dbtools.raptor.newscriptrunner.parameterparser;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The texts of {@link CoreParameterParser}, from the bundle {@code oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources}.
 */
public class ParmResources {
    public static String format(final String key, final Object... arguments) {
        return new TranslatableMessage(ParmResources.class, key, arguments).toString();
    }
}
