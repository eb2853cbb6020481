/*
 * Carries one log entry's level, instant, cause and a supplier of its text, made through a builder
 * and read through accessors. A builder used with no setters gives INFO, the moment the builder
 * was created, no cause and a supplier yielding null.
 */
package oracle.dbtools.common.logging;

import java.time.Instant;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * One message of the log; its text is rendered only when a sink writes it.
 */
public final class LogMessage {
    private final Level level;
    private final Instant instant;
    private final Throwable thrown;
    private final Supplier<CharSequence> message;

    private LogMessage(Builder builder) {
        this.level = builder.level;
        this.instant = builder.instant;
        this.thrown = builder.thrown;
        this.message = builder.message;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Level level() {
        return level;
    }

    public Instant instant() {
        return instant;
    }

    public Throwable thrown() {
        return thrown;
    }

    /**
     * The supplier runs on each call, so a sink reading the text twice renders it twice; a null
     * CharSequence stays null rather than becoming the text null.
     */
    public String message() {
        CharSequence text = message.get();
        return text == null ? null : text.toString();
    }

    public static final class Builder {
        private Level level = Level.INFO;
        /**
         * Taken when the builder is created, not at build, unless instant replaces it.
         */
        private Instant instant = Instant.now();
        private Throwable thrown;
        private Supplier<CharSequence> message = () -> null;

        private Builder() {
        }

        public Builder level(Level level) {
            this.level = level;
            return this;
        }

        public Builder instant(Instant instant) {
            this.instant = instant;
            return this;
        }

        public Builder thrown(Throwable thrown) {
            this.thrown = thrown;
            return this;
        }

        public Builder message(Supplier<CharSequence> message) {
            this.message = message;
            return this;
        }

        public LogMessage build() {
            return new LogMessage(this);
        }
    }
}
