/*
 * An unchecked exception that keeps its Translatable message. The English text is fixed as
 * getMessage, while getLocalizedMessage renders the message in the default locale and
 * toString(Locale) renders it in any locale.
 */
package oracle.dbtools.common;

import java.util.Locale;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * An unchecked exception whose message is {@link Translatable}.
 */
public class TranslatableExceptionBase extends RuntimeException implements Translatable {
    private static final long serialVersionUID = 1L;
    private final Translatable message;

    public TranslatableExceptionBase(Translatable message) {
        this(message, null);
    }

    public TranslatableExceptionBase(Translatable message, Throwable cause) {
        // getMessage returns this English rendering whatever the default locale is.
        super(message.toString(Locale.ENGLISH), cause);
        this.message = message;
    }

    @Override
    public String getLocalizedMessage() {
        return toString(Locale.getDefault());
    }

    @Override
    public String toString(Locale locale) {
        return message.toString(locale);
    }
}
