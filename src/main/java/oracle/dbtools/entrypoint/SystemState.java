package oracle.dbtools.entrypoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.common.util.PrintTrait;

/**
 * The state of the running process: its arguments, its console, its standard streams and its file system.
 */
public class SystemState {
    private static volatile SystemState instance = new SystemState(Collections.emptyList(), System.in, System.out,
            FileSystems.getDefault());

    private final List<String> args;
    private final InputStream in;
    private final PrintStream out;
    private final FileSystem fileSystem;
    private final Console console;

    public SystemState(List<String> args, InputStream in, PrintStream out, FileSystem fileSystem) {
        this.args = Collections.unmodifiableList(new ArrayList<>(args));
        this.in = in;
        this.out = out;
        this.fileSystem = fileSystem;
        this.console = new Console();
    }

    /** The state of this process, as the start set it. */
    public static SystemState getInstance() {
        return instance;
    }

    /** Makes the state of the process as the start reads it the global one. */
    static SystemState start(String... args) {
        instance = new SystemState(Arrays.asList(args), System.in, System.out, FileSystems.getDefault());
        return instance;
    }

    public Iterable<String> args() {
        return args;
    }

    public Console console() {
        return console;
    }

    public InputStream in() {
        return in;
    }

    public PrintStream out() {
        return out;
    }

    public FileSystem fileSystem() {
        return fileSystem;
    }

    /**
     * The name the program was started by: {@code java -jar NAME.jar} when it runs from its jar.
     */
    public String shell() {
        try {
            Path code = Paths.get(SystemState.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (code.getFileName() != null && code.getFileName().toString().endsWith(".jar")) {
                return "java -jar " + code.getFileName();
            }
        } catch (Exception e) {
            // no code source: fall back to the plain name
        }
        return "dbtools";
    }

    /**
     * The terminal of the process: text out, lines and passwords in.
     */
    public class Console implements PrintTrait {
        private BufferedReader reader;

        @Override
        public void print(CharSequence text) {
            out.print(text);
            out.flush();
        }

        public InputStream in() {
            return in;
        }

        public PrintStream out() {
            return out;
        }

        /** The next line typed, or null at the end of the input. */
        public synchronized String readLine() throws IOException {
            if (reader == null) {
                reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()));
            }
            return reader.readLine();
        }

        /** A password typed without echo where the process has a terminal, else the next line. */
        public char[] readPassword() throws IOException {
            java.io.Console terminal = System.console();
            if (terminal != null && in == System.in) {
                return terminal.readPassword();
            }
            String line = readLine();
            return line == null ? null : line.toCharArray();
        }
    }
}
