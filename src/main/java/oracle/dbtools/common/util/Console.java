/*
 * Writes formatted text to standard output through one shared instance and flushes after each
 * call.
 */
package oracle.dbtools.common.util;

import java.io.PrintStream;

/**
 * Formatted output to the user's terminal (standard output).
 */
public final class Console {
    private static final Console INSTANCE = new Console();

    private Console() {
    }

    public static Console instance() {
        return INSTANCE;
    }

    public Console format(String format, Object... args) {
        // Read on every call, so a stream set by System.setOut takes effect.
        PrintStream out = System.out;
        out.format(format, args);
        out.flush();
        return this;
    }
}
