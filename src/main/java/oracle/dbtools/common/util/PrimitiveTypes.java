/*
 * Parses text into a requested type: strings pass through, booleans, numbers and characters are
 * read from the trimmed text, and enums match constant names ignoring case; text that does not
 * parse gives null.
 */
package oracle.dbtools.common.util;

/**
 * Converts text to the primitive wrapper types, strings and enums.
 */
public final class PrimitiveTypes {
    private PrimitiveTypes() {
    }

    /**
     * The value of {@code text} as {@code type}, or null when the text is null or cannot be converted. A
     * {@link Boolean} is the cached {@link Boolean#TRUE} or {@link Boolean#FALSE}.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> T valueOf(String text, Class<T> type) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        try {
            // String-like targets get the original untrimmed text; every other branch uses the
            // trimmed value.
            if (type == String.class || type == Object.class || type == CharSequence.class) {
                return (T) text;
            } else if (type == Boolean.class || type == boolean.class) {
                if ("true".equalsIgnoreCase(value)) {
                    return (T) Boolean.TRUE;
                }
                // Only true or false in any case are accepted; yes, 1 and the empty string all
                // give null.
                return "false".equalsIgnoreCase(value) ? (T) Boolean.FALSE : null;
            } else if (type == Integer.class || type == int.class) {
                // Primitive and wrapper classes share a branch; " 42 " with int.class gives
                // Integer 42, while 4.2 throws NumberFormatException and so gives null.
                return (T) Integer.valueOf(value);
            } else if (type == Long.class || type == long.class) {
                return (T) Long.valueOf(value);
            } else if (type == Short.class || type == short.class) {
                return (T) Short.valueOf(value);
            } else if (type == Double.class || type == double.class) {
                return (T) Double.valueOf(value);
            } else if (type == Float.class || type == float.class) {
                return (T) Float.valueOf(value);
            } else if (type == Character.class || type == char.class) {
                // Only the first character is kept, so "abc" gives 'a'.
                return value.isEmpty() ? null : (T) Character.valueOf(value.charAt(0));
            } else if (type.isEnum()) {
                for (Object constant : type.getEnumConstants()) {
                    if (((Enum) constant).name().equalsIgnoreCase(value)) {
                        return (T) constant;
                    }
                }
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Reached only for types no branch handles, such as BigDecimal, which is an error rather
        // than a null result.
        throw new IllegalArgumentException("Unsupported type: " + type.getName());
    }
}
