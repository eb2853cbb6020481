/*
 * Defers rendering a message until a locale is known. The pattern is looked up by id in the bundle
 * named after the type's class, any argument that is itself Translatable is rendered in the same
 * locale, and the result is formatted with MessageFormat.
 */
package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A message of the resource bundle named after {@code type}, formatted with its arguments when it is rendered.
 */
public class TranslatableMessage implements Translatable {
    private final Class<?> type;
    private final String id;
    private final String defaultText;
    private final Object[] arguments;

    public TranslatableMessage(Class<?> type, String id, Object... arguments) {
        this(type, id, null, arguments);
    }

    public TranslatableMessage(Class<?> type, String id, String defaultText, Object... arguments) {
        this.type = type;
        this.id = id;
        this.defaultText = defaultText;
        // A null varargs array becomes empty, so toString returns the pattern unformatted.
        this.arguments = arguments == null ? new Object[0] : arguments;
    }

    public String id() {
        return id;
    }

    @Override
    public String toString(Locale locale) {
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(type.getName(), locale, type.getClassLoader()).getString(id);
        } catch (MissingResourceException e) {
            // With no bundle or key and no default text, the id is shown between exclamation
            // marks; for example, id bad.id renders as !bad.id!.
            pattern = defaultText == null || defaultText.isEmpty() ? '!' + id + '!' : defaultText;
        }
        Object[] rendered = new Object[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            rendered[i] = arguments[i] instanceof Translatable ? ((Translatable) arguments[i]).toString(locale)
                    : arguments[i];
        }
        // Without arguments the pattern is returned as it is, so apostrophes and braces in it are
        // not read as MessageFormat syntax.
        return arguments.length == 0 ? pattern : new MessageFormat(pattern, locale).format(rendered);
    }

    @Override
    public String toString() {
        return toString(Locale.getDefault());
    }
}
