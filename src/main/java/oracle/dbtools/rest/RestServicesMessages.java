/*
 * Resolves message keys against one resource bundle and builds TranslatableMessage objects that
 * name this class as their source. A single instance, created when the class is initialised, loads
 * the bundle once for the default locale at that moment. The static methods delegate to that
 * instance's Impl methods. Lookups return "!key!" for a missing key instead of throwing. format
 * passes the bundle text through MessageFormat, and getInteger parses the bundle text, reading a
 * lone letter as its character code.
 */
package oracle.dbtools.rest;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class RestServicesMessages {

    /**
     * These constants are message ids whose value equals their own name, so callers pass them to
     * from, get or format rather than repeating the literal key.
     */
    public static final String InvalidFormatException = "InvalidFormatException"; //$NON-NLS-1$

    public static final String EmptyPayload = "EmptyPayload"; //$NON-NLS-1$

    public static final String DESCRIP_MAX_ITEMS_PER_PAGE = "DESCRIP_MAX_ITEMS_PER_PAGE"; //$NON-NLS-1$

    /**
     * <p>
     * The name of this class's (resource bundle) property file:
     * {@value #BUNDLE_NAME}
     * </p>
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.rest.RestServicesMessages"; //$NON-NLS-1$

    /**
     * <p>
     * The singleton instance of this class.
     * </p>
     */
    private static final RestServicesMessages INSTANCE = new RestServicesMessages();

    /**
     * <p>
     * The resource bundle that contains the (translatable) messages.
     * </p>
     */
    private final ResourceBundle m_bundle;

    /**
     * <p>
     * Constructs a new instance.
     * </p>
     */
    private RestServicesMessages() {
        // Runs while INSTANCE is being initialised, so a missing properties file throws
        // MissingResourceException there and the class fails to initialise. A later change to the
        // default locale does not reload this cached bundle.
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), RestServicesMessages.class.getClassLoader());
    }

    /**
     * <p>
     * Creates a new translatable message.
     * </p>
     * @param messageId The message's unique identifier.
     * @return The translatable message.
     */
    public static TranslatableMessage from(final String messageId) {
        // The empty array makes the zero-argument form delegate to the varargs overload, so both
        // forms build the message the same way.
        return from(messageId, new Object[0]);
    }

    /**
     * <p>
     * Creates a new translatable message.
     * </p>
     * @param messageId The message's unique identifier.
     * @param arguments The translatable message's substitution
     *            arguments.
     * @return The translatable message.
     */
    public static TranslatableMessage from(final String messageId, final Object... arguments) {
        // No bundle lookup happens here, so an unknown id is not noticed when the message is
        // created.
        return new TranslatableMessage(RestServicesMessages.class, messageId, "", arguments); //$NON-NLS-1$
    }

    /**
     * <p>
     * Gets the <code>String</code> for the message with the given symbolic
     * name using this instance's resource bundle.
     * </p>
     * @param key The symbolic name of this message.
     * @return The (translated) <code>String</code> identified by the given key,
     *         or the key enclosed in <code>!</code> if it is missing.
     */
    protected String getStringImpl(final String key) {
        try {
            return m_bundle.getString(key);
        } catch (MissingResourceException exception) {
            // A missing key such as EmptyPayload yields "!EmptyPayload!", which keeps the gap
            // visible in output instead of failing the caller.
            return '!' + key + '!';
        }
    }

    /**
     * <p>
     * Gets the <code>String</code> for the message with the given symbolic
     * name using this instance's resource bundle.
     * </p>
     * @param key The symbolic name of this message.
     * @return The (translated) <code>String</code> identified by the given key,
     *         or the key enclosed in <code>!</code> if it is missing.
     */
    public static String getString(final String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * <p>
     * Gets the <code>String</code> for the message with the given symbolic
     * name.
     * </p>
     * @param key The symbolic name of this message.
     * @return The (translated) <code>String</code> identified by the given key.
     */
    public static String get(String key) {
        return getString(key);
    }

    /**
     * <p>
     * Formats the message with the given symbolic name using this
     * instance's resource bundle.
     * </p>
     * @param key The symbolic name of this message.
     * @param arguments The message's substitution arguments.
     * @return The formatted message.
     */
    protected String formatImpl(final String key, final Object... arguments) {
        try {
            // MessageFormat replaces placeholders by index; for example, text "Page {0}" with
            // argument 3 becomes "Page 3". A single quote in the bundle text is an escape
            // character to MessageFormat. A malformed pattern throws IllegalArgumentException,
            // which is not caught here.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException exception) {
            // On a missing key the arguments are dropped, and only the bracketed key is returned.
            return '!' + key + '!';
        }
    }

    /**
     * <p>
     * Formats the message with the given symbolic name using this
     * instance's resource bundle.
     * </p>
     * @param key The symbolic name of this message.
     * @param arguments The message's substitution arguments.
     * @return The formatted message.
     */
    public static String format(final String key, final Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * <p>
     * Gets the <code>String</code> for the message with the given symbolic
     * name using this instance's resource bundle and returns it as
     * an integer.
     * </p>
     * @param key The symbolic name of this message.
     * @return An integer value held by the message in the bundle.
     */
    public final Integer getIntegerImpl(final String key) {
        final String s = getStringImpl(key);
        // A one-character letter is read as a code point, so a value of "A" yields 65. Any other
        // text, including the "!key!" fallback, goes on to Integer.valueOf.
        if ((s.length() == 1) && Character.isLetter(s.charAt(0))) {
            return new Integer(s.charAt(0));
        }
        // "25" yields 25; text that is not a plain decimal integer, such as "!key!" or " 25",
        // throws NumberFormatException.
        return Integer.valueOf(s);
    }

    /**
     * <p>
     * Gets the <code>String</code> for the message with the given symbolic
     * name using this instance's resource bundle and returns it as
     * an integer.
     * </p>
     * @param key The symbolic name of this message.
     * @return An integer value held by the message in the bundle.
     */
    public static Integer getInteger(final String key) {
        return INSTANCE.getIntegerImpl(key);
    }

    /**
     * <p>
     * Gets the resource bundle for this class for the given locale.
     * </p>
     * @param locale The locale.
     * @return The resource bundle.
     */
    public static ResourceBundle getBundle(final Locale locale) {
        // Unlike getBundle(), this performs a fresh lookup for the given locale, and null falls
        // back to the current default locale.
        return ResourceBundle.getBundle(BUNDLE_NAME, (locale == null) ? Locale.getDefault() : locale, RestServicesMessages.class.getClassLoader());
    }

    /**
     * <p>
     * Gets the resource bundle for this class for the default locale.
     * </p>
     * @return The resource bundle.
     */
    public static ResourceBundle getBundle() {
        // Returns the bundle cached when the class was initialised, for the default locale as it
        // was then.
        return INSTANCE.m_bundle;
    }

}
