package oracle.dbtools.raptor.newscriptrunner.apex;

/**
 * The connected database has no application builder installed.
 */
public class AppNotInstalledException extends Exception {
    private static final long serialVersionUID = 1L;
}
