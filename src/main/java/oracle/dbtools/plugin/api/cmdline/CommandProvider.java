package oracle.dbtools.plugin.api.cmdline;

/**
 * A command of the program's command line, named by its {@link oracle.dbtools.plugin.api.cmdline.annotations.Command}.
 */
public interface CommandProvider {
    /**
     * Runs the command over the words that follow its name on the command line.
     *
     * @return the process exit status
     */
    int execute(Iterable<String> args) throws Exception;
}
