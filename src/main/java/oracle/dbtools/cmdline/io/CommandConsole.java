/*
 * Talks to the user either through a system console, which reads lines and hidden passwords
 * itself, or through a plain input stream and print stream. Messages are rendered in the default
 * locale, and every write is flushed so a prompt shows before input is awaited. get first looks
 * for a stored answer in the secrets under the prompt's name, and only prints the prompt and reads
 * a password when none is held. Without a console, readPassword falls back to readLine.
 */
package oracle.dbtools.cmdline.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Locale;

import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * The console a command talks to the user through: it prints messages and reads answers and
 * passwords.
 */
public class CommandConsole {
    /**
     * Null means nothing is stored, so every prompt is read from the input.
     */
    private final Secrets secrets;
    /**
     * Null when built from raw streams, in which case reads go through the input stream byte by
     * byte.
     */
    private final SystemState.Console console;
    private final InputStream in;
    private final PrintStream out;

    private CommandConsole(Secrets secrets, SystemState.Console console, InputStream in, PrintStream out) {
        this.secrets = secrets;
        this.console = console;
        this.in = in;
        this.out = out;
    }

    public static CommandConsole using(Secrets secrets, SystemState.Console console) {
        return new CommandConsole(secrets, console, console.in(), console.out());
    }

    public static CommandConsole using(Secrets secrets, InputStream in, PrintStream out) {
        return new CommandConsole(secrets, null, in, out);
    }

    public void println(Translatable message) {
        out.println(message.toString(Locale.getDefault()));
        out.flush();
    }

    public void print(String text) {
        out.print(text);
        out.flush();
    }

    /** The next line, or null at the end of the input. */
    public String readLine() throws IOException {
        if (console != null) {
            return console.readLine();
        }
        // read byte by byte, so no other reader of the same stream loses buffered input
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        // Only end of input with nothing read gives null, so an empty line gives "" and a last
        // line without a newline is still returned.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String text = new String(line.toByteArray(), Charset.defaultCharset());
        // Strips one trailing carriage return so CRLF line ends give the same text; for example,
        // the bytes a b \r \n give "ab".
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    public char[] readPassword() throws IOException {
        if (console != null) {
            return console.readPassword();
        }
        String line = readLine();
        // End of input yields null, as it does from readLine.
        return line == null ? null : line.toCharArray();
    }

    public <T> CommandPromptValue<T> get(CommandPrompt<T> prompt) throws IOException {
        char[] stored = secrets == null ? null : secrets.get(prompt.name());
        if (stored == null) {
            print(prompt.text().toString(Locale.getDefault()) + ": ");
            stored = readPassword();
        }
        // The cast holds because the private constructor of CommandPrompt is reached only through
        // storedPassword, which fixes T to char[].
        @SuppressWarnings("unchecked")
        T value = (T) stored;
        return new CommandPromptValue<>(value);
    }
}
