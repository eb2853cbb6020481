/*
 * Splits a header value into parameters and rebuilds its text, either through parse or through a
 * Builder fed one parameter at a time. Both paths end in the private constructor, which keeps an
 * unmodifiable view of a list the Builder has copied, so later Builder calls never change a value
 * already built. HeaderParameter holds one raw token and can tell whether its value is quoted or
 * give a masked copy, which a caller can add to a new Builder to render the header with its values
 * hidden.
 */
package oracle.dbtools.common.headers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.common.util.Text;

/**
 * A header value split into parameters by whitespace or by semicolons.
 */
public final class HttpHeaderValue {
    private final DelimiterType delimiterType;
    private final List<HeaderParameter> parameters;

    private HttpHeaderValue(DelimiterType delimiterType, List<HeaderParameter> parameters) {
        this.delimiterType = delimiterType;
        this.parameters = Collections.unmodifiableList(parameters);
    }

    public static HttpHeaderValue parse(String value, DelimiterType delimiterType) {
        final Builder b = builder(delimiterType);
        // The pattern is a regular expression, and parts that trim to nothing are dropped, so
        // "a;;b" yields only "a" and "b", and a blank value yields no parameters at all.
        for (String part : value.split(delimiterType.pattern)) {
            final String text = part.trim();
            if (!text.isEmpty()) {
                b.add(new HeaderParameter(text));
            }
        }
        return b.build();
    }

    public static Builder builder(DelimiterType delimiterType) {
        return new Builder(delimiterType);
    }

    public DelimiterType delimiterType() {
        return delimiterType;
    }

    public List<HeaderParameter> parameters() {
        return parameters;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        for (HeaderParameter p : parameters) {
            if (b.length() > 0) {
                // Parameters are joined with the separator rather than the pattern, so parsing
                // "a;b" and printing it gives "a; b".
                b.append(delimiterType.separator);
            }
            b.append(p);
        }
        return b.toString();
    }

    public enum DelimiterType {
        WHITESPACE("\\s+", " "), SEMI_COLON(";", "; ");

        private final String pattern;
        private final String separator;

        DelimiterType(String pattern, String separator) {
            this.pattern = pattern;
            this.separator = separator;
        }
    }

    /**
     * One parameter: {@code name=value}, {@code name="value"} or a bare token.
     */
    public static final class HeaderParameter {
        private final String text;

        HeaderParameter(String text) {
            this.text = text;
        }

        public Type type() {
            final int eq = text.indexOf('=');
            final String value = eq < 0 ? text : text.substring(eq + 1);
            // Without an = the whole token is the value; a value that is a single quote character
            // both starts and ends with one, so at least two characters are needed before it
            // counts as quoted.
            return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"") ? Type.QUOTED : Type.UNQUOTED;
        }

        /**
         * The same parameter with its value masked; the name of a {@code name=value} stays. A token that only
         * ends in {@code =} (Base64 padding, as in Basic credentials) is masked whole.
         */
        public HeaderParameter mask() {
            final int eq = text.indexOf('=');
            // For "abc==" the text from the first = is "==", so the whole token is masked; for
            // "realm=x" the name "realm=" is kept and only "x" is masked.
            if (eq < 0 || text.substring(eq).matches("=+")) {
                return new HeaderParameter(Text.mask(text));
            }
            return new HeaderParameter(text.substring(0, eq + 1) + Text.mask(text.substring(eq + 1)));
        }

        @Override
        public String toString() {
            return text;
        }

        public enum Type {
            UNQUOTED, QUOTED
        }
    }

    public static final class Builder {
        private final DelimiterType delimiterType;
        private final List<HeaderParameter> parameters = new ArrayList<>();

        Builder(DelimiterType delimiterType) {
            this.delimiterType = delimiterType;
        }

        public Builder add(HeaderParameter parameter) {
            parameters.add(parameter);
            return this;
        }

        public HttpHeaderValue build() {
            return new HttpHeaderValue(delimiterType, new ArrayList<>(parameters));
        }
    }
}
