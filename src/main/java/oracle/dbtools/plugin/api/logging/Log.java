/*
 * Defines a log whose only abstract members are isLoggable and log; each level-named default
 * forwards to log with a fixed Level. The Object overloads pass no throwable. The Throwable
 * overloads pass the throwable along with its localized message as text.
 */
package oracle.dbtools.plugin.api.logging;

import java.util.logging.Level;

/**
 * The log that plug-ins write to.
 */
public interface Log {
    /**
     * Callers can test this before building a message; none of the defaults below check it.
     */
    boolean isLoggable(Level level);

    /** Logs a message (a {@link oracle.dbtools.plugin.api.i18n.Translatable} or any text) at a level. */
    void log(Level level, Object message, Throwable thrown);

    default void severe(Object message) {
        log(Level.SEVERE, message, null);
    }

    default void severe(Throwable thrown) {
        // String.valueOf turns a null localized message into the text "null"; a null thrown throws
        // NullPointerException here.
        log(Level.SEVERE, String.valueOf(thrown.getLocalizedMessage()), thrown);
    }

    default void warning(Object message) {
        log(Level.WARNING, message, null);
    }

    default void warning(Throwable thrown) {
        log(Level.WARNING, String.valueOf(thrown.getLocalizedMessage()), thrown);
    }

    default void info(Object message) {
        log(Level.INFO, message, null);
    }

    default void info(Throwable thrown) {
        log(Level.INFO, String.valueOf(thrown.getLocalizedMessage()), thrown);
    }

    default void fine(Object message) {
        log(Level.FINE, message, null);
    }

    default void fine(Throwable thrown) {
        log(Level.FINE, String.valueOf(thrown.getLocalizedMessage()), thrown);
    }

    default void finer(Object message) {
        log(Level.FINER, message, null);
    }

    default void finer(Throwable thrown) {
        log(Level.FINER, String.valueOf(thrown.getLocalizedMessage()), thrown);
    }

    default void finest(Object message) {
        log(Level.FINEST, message, null);
    }

    default void finest(Throwable thrown) {
        log(Level.FINEST, String.valueOf(thrown.getLocalizedMessage()), thrown);
    }
}
