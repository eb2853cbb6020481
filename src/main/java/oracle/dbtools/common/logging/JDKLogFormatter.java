/*
 * Turns a log record into one text line whose leading fields are picked through a builder, which
 * starts with every field shown and can be cleared and refilled before build copies the set into
 * the formatter. format walks the shown fields in the enum's declared order, as an EnumSet
 * iterates that way, and writes each value that is not null followed by a space. The message and
 * the platform line separator end the line.
 */
package oracle.dbtools.common.logging;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats JDK log records as one line: the shown fields, then the message. The values of the {@code HTTP} and
 * {@code TIMING} fields come from a record parameter that maps a {@link Field} to its value.
 */
public final class JDKLogFormatter extends Formatter {
    public enum Field {
        TIME, LEVEL, SOURCE, HTTP, TIMING
    }

    private final Set<Field> shown;

    private JDKLogFormatter(Set<Field> shown) {
        this.shown = shown;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String format(LogRecord record) {
        StringBuilder line = new StringBuilder();
        for (Field field : shown) {
            // TIME, LEVEL and SOURCE come from the record itself, the Instant printing as its
            // ISO-8601 text; HTTP and TIMING are looked up among the parameters.
            Object value = field == Field.TIME ? record.getInstant()
                    : field == Field.LEVEL ? record.getLevel()
                    : field == Field.SOURCE ? record.getLoggerName() : parameter(record, field);
            if (value != null) {
                line.append(value).append(' ');
            }
        }
        line.append(formatMessage(record)).append(System.lineSeparator());
        return line.toString();
    }

    /**
     * Takes the first parameter that is a Map holding the field as a key and returns its value,
     * which may itself be null; with no parameters or no such map the field is null and format
     * leaves it out.
     */
    private static Object parameter(LogRecord record, Field field) {
        if (record.getParameters() != null) {
            for (Object parameter : record.getParameters()) {
                if (parameter instanceof Map && ((Map<?, ?>) parameter).containsKey(field)) {
                    return ((Map<?, ?>) parameter).get(field);
                }
            }
        }
        return null;
    }

    public static final class Builder {
        private final Set<Field> shown = EnumSet.allOf(Field.class);

        public Builder hideAll() {
            shown.clear();
            return this;
        }

        public Builder show(Field... fields) {
            for (Field field : fields) {
                shown.add(field);
            }
            return this;
        }

        public JDKLogFormatter build() {
            // The builder's set is an EnumSet, so copyOf accepts it even when empty: hideAll with
            // no show gives a formatter that writes only the message.
            return new JDKLogFormatter(EnumSet.copyOf(shown));
        }
    }
}
