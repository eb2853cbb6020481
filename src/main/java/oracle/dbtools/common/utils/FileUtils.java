package oracle.dbtools.common.utils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * File helpers of the script runner, relative to its current folder.
 */
public class FileUtils {
    /** The context property holding the script runner's current folder. */
    public static final String CWD = "script.runner.cwd";

    /**
     * @return the runner's current folder, or the process's working folder when none was set.
     */
    public static String getCWD(ScriptRunnerContext ctx) {
        Object cwd = ctx.getProperty(CWD);
        return cwd != null ? cwd.toString() : System.getProperty("user.dir");
    }

    /**
     * Opens a file named by a URL (http:, https:, file:) or by a path, taken from the current folder when relative.
     * @return the connection, or null when the name cannot be opened.
     */
    public static URLConnection getFile(ScriptRunnerContext ctx, String name) {
        try {
            if (name.matches("^(https?|file):.*")) {
                return URI.create(name).toURL().openConnection();
            }
            File file = new File(name);
            if (!file.isAbsolute()) {
                file = new File(getCWD(ctx), name);
            }
            return file.toURI().toURL().openConnection();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
