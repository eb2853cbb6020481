package oracle.dbtools.plugin.api.install;

/**
 * The kinds of installation run that an {@link InstallationProvider} takes part in.
 */
public enum InstallType {
    INSTALL, INSTALL_REPAIR, UNINSTALL, INSTALL_STATUS
}
