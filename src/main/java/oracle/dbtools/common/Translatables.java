package oracle.dbtools.common;

import java.util.Locale;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Factories of {@link Translatable} text.
 */
public final class Translatables {
    private Translatables() {
    }

    /** Text that reads the same in every language. */
    public static Translatable notTranslatable(String text) {
        return new Translatable() {
            @Override
            public String toString(Locale locale) {
                return text;
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }
}
