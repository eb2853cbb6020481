/*
 * Lists the install commands' option names in two immutable sets and builds the declared options
 * for each kind of run. Each option's value type comes from isFlag, and its description key is
 * derived from its name.
 */
package oracle.dbtools.installer.cli;

import java.util.Set;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.install.InstallType;
import oracle.dbtools.plugin.api.install.InstallationOptions;

/**
 * The command-line options of install-cli, install-cli repair and uninstall-cli.
 */
public final class InstallOptions {
    private InstallOptions() {
    }

    /** Options that choose how containers of a container database are handled. */
    public static final Set<String> PDB_OPTIONS = Immutables.sets().<String>builder()
            .add(Iterables.iterable("pdb-open-readwrite", "pdb-open-readwrite-all", "pdb-skip-readonly",
                    "pdb-skip-closed", "pdb-exclude", "local-proxy-user"))
            .build();

    /** Every option name. */
    public static final Set<String> OPTIONS = Immutables.sets().<String>builder()
            .add(Iterables.iterable("interactive", "i", "db-pool", "db-only", "admin-user", "proxy-user",
                    "db-hostname", "db-port", "db-servicename", "db-sid", "db-tns-alias", "db-tns-dir",
                    "db-custom-url", "gateway-mode", "gateway-user", "log-folder"))
            .add(PDB_OPTIONS)
            .build();

    /** The options declared for the kind of run: install has them all, repair and uninstall no pool features. */
    public static InstallationOptions options(InstallType type) {
        InstallationOptions.Builder options = InstallationOptions.builder();
        // Options are declared in the set's iteration order.
        for (String name : OPTIONS) {
            // db-only, proxy-user, gateway-mode and gateway-user are declared only for
            // InstallType.INSTALL.
            boolean installOnly = "db-only".equals(name) || "proxy-user".equals(name) || name.startsWith("gateway-");
            if (type != InstallType.INSTALL && installOnly) {
                continue;
            }
            // The description key comes from the name: "db-tns-alias" gives
            // "DESCRIP_DB_TNS_ALIAS_OPTION", and "i" gives "DESCRIP_I_OPTION".
            options.option(name, isFlag(name) ? Boolean.class : String.class,
                    InstallCommandLineMessages.from("DESCRIP_" + name.toUpperCase().replace('-', '_') + "_OPTION"));
        }
        return options.build();
    }

    /**
     * These names are Boolean flags. Every other option takes a String, including
     * pdb-open-readwrite and pdb-exclude.
     */
    private static boolean isFlag(String name) {
        return "interactive".equals(name) || "i".equals(name) || "db-only".equals(name) || "proxy-user".equals(name)
                || "pdb-open-readwrite-all".equals(name) || "pdb-skip-readonly".equals(name)
                || "pdb-skip-closed".equals(name) || "local-proxy-user".equals(name);
    }
}
