package oracle.dbtools.raptor.newscriptrunner;

/**
 * A command that explains itself.
 */
public interface IHelp {
    String getHelp();

    String getCommand();

    boolean isSqlPlus();
}
