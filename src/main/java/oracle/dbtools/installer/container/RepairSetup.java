package oracle.dbtools.installer.container;

import java.io.IOException;
import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;

/**
 * Finds the containers whose schema a repair runs in: every container holding it. Sets
 * {@code installer} ({@code repair} or {@code cdb.repair}) and {@code containers.info}.
 */
public class RepairSetup extends SchemaSetup {
    private RepairSetup(CommandConsole console) {
        super(console);
    }

    public Map<String, String> repairParameters(Map<String, String> installParams) throws Exception {
        return adminGetParameters(console, installParams, null);
    }

    @Override
    protected Map<String, String> getParameters(Connection conn, Map<String, String> installParams) throws Exception {
        return containerParameters(conn, installParams, "repair");
    }

    /** repair wherever the schema is installed. */
    @Override
    String action(String version, String installType, String productVersion, String processType) {
        return isInstall(version, installType) ? null : "repair";
    }

    public static Builder builder(CommandConsole console) throws IOException {
        return new Builder(console);
    }

    public static class Builder extends SchemaSetup.Builder {
        private final CommandConsole console;

        Builder(CommandConsole console) {
            super(console);
            this.console = console;
        }

        @Override
        public RepairSetup build() {
            return new RepairSetup(console);
        }
    }
}
