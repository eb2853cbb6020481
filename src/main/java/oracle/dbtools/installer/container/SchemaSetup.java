/*
 * Decides, container by container, what the schema work must be and records it in the install
 * parameters that Installer reads. schemaParams chooses a path. Without an administrator password
 * it checks the schema as the public user. With one it calls adminGetParameters, which calls back
 * into getParameters and from there containerParameters for the "install" process type. Subclasses
 * override getParameters and action to reuse the same walk for other work. containerParameters
 * checks the database release and collects the containers, gives each one an action, joins the
 * per-container entries with "|", and adds them on top of the incoming parameters.
 */
package oracle.dbtools.installer.container;

import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.conn.UserConnect;

/**
 * Finds what an install must do in each container: install where the schema is missing, upgrade where
 * it is older than the product, nothing where it is current. Sets {@code installer},
 * {@code containers.info} ({@code NAME^action^version|…}), {@code gateway.proxied.info} and
 * {@code gateway.apex.info} ({@code NAME^user|…}).
 */
public class SchemaSetup extends CdbPdbInfo {
    /**
     * Only the first row's version is read.
     */
    private static final String VERSION_SQL = "select version from ords_metadata.ords_version";

    /**
     * Package-visible so subclasses can pass it to adminGetParameters.
     */
    final CommandConsole console;

    SchemaSetup(CommandConsole console) {
        this.console = console;
    }

    /**
     * With administrator credentials the containers are examined as the administrator; without, the
     * pool user can only confirm that the schema is current.
     */
    public Map<String, String> schemaParams(Map<String, String> installParams) throws Exception {
        // A null or empty password takes the public-user path, which never examines the
        // containers.
        if (nullOrEmpty(installParams.get("sys.password"))) {
            return currentSchemaParameters(installParams);
        }
        return adminGetParameters(console, installParams, null);
    }

    @Override
    protected Map<String, String> getParameters(Connection conn, Map<String, String> installParams) throws Exception {
        return containerParameters(conn, installParams, "install");
    }

    /** The parameters for the containers, each given the action the process type needs there. */
    Map<String, String> containerParameters(Connection conn, Map<String, String> installParams, String processType)
            throws Exception {
        Map<String, String> dbInfo = getDbinfo(conn);
        // A release below 11 fails before any container is looked at.
        if (getDBVersion(dbInfo) < 11) {
            throw new InstallerException(SetupMessages.getString("ERR_INVALID_DB_RELEASE"));
        }
        boolean isCDB = Boolean.parseBoolean(dbInfo.get(IS_CDB_KEY));
        boolean isRoot = Boolean.parseBoolean(dbInfo.get(IS_ROOT_KEY));
        boolean pdbOpenAsNeeded = Boolean.parseBoolean(installParams.get("pdb.open.asneeded"));
        // In a CDB the containers come from getContainersToProcess for this process type;
        // otherwise only the single non-CDB entry is used.
        Map<String, Map<String, String>> containers = containersORDSVersion(conn,
                isCDB ? getContainersToProcess(conn, installParams, processType) : getNonCdbInfo(), pdbOpenAsNeeded,
                dbInfo.get(SESSION_USER_KEY), getRuntimeUser(installParams));

        String productVersion = installParams.get("product.version");
        StringBuilder conInfo = new StringBuilder();
        StringBuilder proxied = new StringBuilder();
        StringBuilder apex = new StringBuilder();
        String installer = null;
        ImmutableMap.Builder<String, String> params = Immutables.maps().builder().add(installParams);
        // The key order here is the order of the entries in containers.info, and so the order in
        // which Installer runs scripts.
        for (String name : containers.keySet()) {
            Map<String, String> values = containers.get(name);
            // Application containers get no entry in any of the three lists.
            if (isApplicationContainer(values)) {
                continue;
            }
            // One container reporting an error stops the whole setup.
            if (!nullOrEmpty(values.get(CON_ERROR_MSG))) {
                throw new InstallerException(values.get(CON_ERROR_MSG));
            }
            String version = values.get(CON_ORDS_VERSION);
            if (isInvalidProductVersion(version, productVersion)) {
                throw new InstallerException(SetupMessages.format("ERR_INVALID_PRODUCT_VERSION", version, productVersion));
            }
            String action = action(version, values.get(CON_ORDS_INSTALL_TYPE), productVersion, processType);
            // Picks the first non-null action, but "install" always replaces it. Actions upgrade,
            // null and install give "install", and Installer then also runs the upgrade entries.
            if (action != null && (installer == null || "install".equals(action))) {
                installer = action;
            }
            // A container with nothing to do is recorded as "validate", which Installer only logs.
            append(conInfo, formatContainerInfo(name, action == null ? "validate" : action, version));
            append(proxied, formatContainerInfo(name, values.get(CON_PROXIED_GATEWAY_USER)));
            append(apex, formatContainerInfo(name, values.get(CON_APEX_PUBLIC_USER)));
            // db.version and db.product are added for each container that reports a database
            // version.
            if (values.get(CON_DB_VERSION) != null) {
                params.add("db.version", values.get(CON_DB_VERSION)).add("db.product", values.get(CON_DB_PRODUCT));
            }
        }
        params.add("containers.info", conInfo.toString())
                .add("gateway.proxied.info", proxied.toString())
                .add("gateway.apex.info", apex.toString());
        // No installer key is added when every container is current. A CDB root gets the "cdb."
        // prefix, for example "cdb.upgrade".
        if (installer != null) {
            params.add("installer", isCDB && isRoot ? "cdb." + installer : installer);
        }
        return params.build();
    }

    /** install, upgrade, or null when the schema is current. */
    String action(String version, String installType, String productVersion, String processType) throws Exception {
        if (isInstall(version, installType)) {
            return "install";
        }
        return isUpgrade(version, productVersion) ? "upgrade" : null;
    }

    private Map<String, String> currentSchemaParameters(Map<String, String> installParams) throws Exception {
        String user = installParams.get("user.name.public");
        String version = null;
        // Connects as user.name.public with user.public.password and closes the connection,
        // statement and result set together.
        try (Connection conn = UserConnect.getConnection(null, installParams, user,
                installParams.get("user.public.password"));
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(VERSION_SQL)) {
            if (rs.next()) {
                version = rs.getString(1);
            }
        } catch (SQLException e) {
            throw new InstallerException(SetupMessages.format("ERR_CONN_FAILED", user,
                    UserConnect.getDBUrl(null, installParams), e.getLocalizedMessage()));
        }
        String productVersion = installParams.get("product.version");
        // A missing or older schema needs the administrator; a missing version is shown as "".
        if (nullOrEmpty(version) || isUpgrade(version, productVersion)) {
            throw new InstallerException(SetupMessages.format("ERR_ADMIN_REQUIRED", nullOrEmpty(version) ? "" : version,
                    productVersion));
        }
        // Adds no installer key, so Installer runs no schema scripts and only logs the single
        // "validate" entry.
        return Immutables.maps().builder().add(installParams).add("schema.version", version)
                .add("containers.info", formatContainerInfo(NON_CDB, "validate", version)).build();
    }

    private String formatContainerInfo(String name, String user) {
        // A null or empty user is recorded as NULL_STR, so every entry has two fields.
        return name + "^" + (nullOrEmpty(user) ? NULL_STR : user);
    }

    private static void append(StringBuilder info, String entry) {
        // "|" goes only between entries: "A^x" followed by "B^y" gives "A^x|B^y".
        info.append(info.length() > 0 ? "|" : "").append(entry);
    }

    public static Builder builder(CommandConsole console) throws IOException {
        return new Builder(console);
    }

    public static class Builder {
        private final CommandConsole console;

        Builder(CommandConsole console) {
            this.console = console;
        }

        public SchemaSetup build() {
            return new SchemaSetup(console);
        }
    }
}
