package oracle.dbtools.plugin.api.i18n;

import java.util.Locale;

/**
 * Text that can be rendered in the language of a {@link Locale}.
 */
public interface Translatable {
    String toString(Locale locale);
}
