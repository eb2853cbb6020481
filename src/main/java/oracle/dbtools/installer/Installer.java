/*
 * Carries out the schema and gateway work that the settings describe, and runs as soon as the
 * Builder builds it. run() first logs each container marked "validate". It returns without
 * connecting when there is neither schema work nor gateway info. Otherwise it opens one privileged
 * connection. For each selected container it switches the session's container and runs the
 * packaged script for its action, and it does all schema scripts before any gateway scripts.
 * statements() splits a script into statements, and runScript turns each :name bind into "?" and
 * fills it from the settings via value(). Because every script shares the one connection, a
 * container switch stays in force for the scripts that follow it.
 */
package oracle.dbtools.installer;

import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Runs the database scripts packaged under {@code db/} for the settings of an install, upgrade,
 * repair or uninstall. {@code installer} names the work ({@code install}, {@code upgrade},
 * {@code repair}, {@code uninstall}, each also with a {@code cdb.} prefix, {@code configure.gateway},
 * {@code remove.gateway}; {@code none} and {@code skip} do nothing), {@code containers.info}
 * ({@code NAME^action^version|…}) the containers and the action in each, {@code gateway.info}
 * ({@code NAME^action^user^mode|…}) the gateway users to configure or remove, {@code log.folder} where each
 * script's run is logged. Building runs it.
 */
public final class Installer {
    /**
     * A colon followed by lowercase letters or underscores: "values (:version, :runtime_user)"
     * becomes "values (?, ?)" with binds version and runtime_user, in that order.
     */
    private static final Pattern BIND = Pattern.compile(":([a-z_]+)");
    /**
     * Container name that needs no container switch.
     */
    private static final String NON_CDB = "NON_CDB";
    /**
     * Text that marks "no installed version" in the version field of containers.info.
     */
    private static final String NULL = "null";
    /**
     * The time in a log file name is accurate only to the second, so two runs of one action within
     * a second produce the same file name.
     */
    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss");

    private final Log log;
    private final Map<String, String> settings;

    private Installer(Log log, Map<String, String> settings) {
        this.log = log;
        this.settings = settings;
    }

    public static Builder builder(Log log, Map<String, String> settings) {
        return new Builder(log, settings);
    }

    private void run() throws Exception {
        String installer = settings.get("installer");
        // Strips the "cdb." prefix: "cdb.upgrade" becomes "upgrade". A missing installer becomes
        // "", which matches no action, so only gateway work can follow.
        String work = installer == null ? "" : installer.startsWith("cdb.") ? installer.substring(4) : installer;
        boolean schemaWork = "install".equals(work) || "upgrade".equals(work) || "repair".equals(work)
                || "uninstall".equals(work);
        String gatewayInfo = settings.get("gateway.info");
        // This pass only logs. It comes before the early return so the state of the containers is
        // reported even when nothing runs.
        for (String container : list(settings.get("containers.info"))) {
            String[] info = container.split("\\^");
            if (info.length > 2 && "validate".equals(info[1])) {
                log.info(NULL.equals(info[2]) ? SetupMessages.format("REPAIR_NOT_INSTALLED", info[0])
                        : SetupMessages.format("INSTALL_VERSION_CURRENT", info[2]));
            }
        }
        // No schema work and no gateway entries means no connection is opened at all.
        if (!schemaWork && nullOrEmpty(gatewayInfo)) {
            return;
        }
        // A single connection serves every script and is closed at the end. An exception from any
        // script ends the whole run, and the remaining containers and gateways are not processed.
        try (Connection conn = UserConnect.getPrivilegeUserConnection(null, settings, settings.get("sys.user"),
                settings.get("sys.password"))) {
            if (schemaWork) {
                for (String container : list(settings.get("containers.info"))) {
                    String[] info = container.split("\\^");
                    // Entries with fewer fields fall back to the overall work and to the "null"
                    // version.
                    String action = info.length > 1 ? info[1] : work;
                    String version = info.length > 2 ? info[2] : NULL;
                    // An uninstall where nothing is installed is only reported.
                    if ("uninstall".equals(action) && NULL.equals(version)) {
                        log.info(SetupMessages.format("UNINSTALL_NOT_INSTALLED", info[0]));
                    } else if (action.equals(work) || ("install".equals(work) && "upgrade".equals(action))) {
                        switchContainer(conn, info[0]);
                        runScript(conn, action, info[0]);
                    }
                }
            }
            // Gateway entries need at least three fields and a gateway action. "configure.gateway"
            // runs db/configure_gateway.sql with info[2] bound to :gateway_user. These run even
            // when there is no schema work.
            for (String gateway : list(gatewayInfo)) {
                String[] info = gateway.split("\\^");
                if (info.length > 2 && ("configure.gateway".equals(info[1]) || "remove.gateway".equals(info[1]))) {
                    switchContainer(conn, info[0]);
                    runScript(conn, info[1].replace('.', '_'), info[0], info[2]);
                }
            }
        }
    }

    /**
     * A null or empty string gives an empty list; otherwise the entries are split on "|", and
     * trailing empty entries are dropped by split.
     */
    private static List<String> list(String info) {
        List<String> entries = new ArrayList<>();
        if (!nullOrEmpty(info)) {
            for (String entry : info.split("\\|")) {
                entries.add(entry);
            }
        }
        return entries;
    }

    private static void switchContainer(Connection conn, String container) throws Exception {
        // For NON_CDB and ORDS_PUBLIC_USER the session stays in whatever container it was last set
        // to. Other names are passed through InstallUtils.enquote before being joined into the
        // statement.
        if (!NON_CDB.equals(container) && !"ORDS_PUBLIC_USER".equals(container)) {
            try (Statement stmt = conn.createStatement()) {
                stmt.executeUpdate("alter session set container = " + InstallUtils.enquote(container));
            }
        }
    }

    /**
     * Without a gateway user, a :gateway_user bind receives null.
     */
    private void runScript(Connection conn, String action, String container) throws Exception {
        runScript(conn, action, container, null);
    }

    /**
     * Runs {@code db/<action>.sql}; its {@code :name} binds take the install's values. With a {@code log.folder},
     * the run is also written to {@code <action>_<time>.log} there.
     */
    private void runScript(Connection conn, String action, String container, String gatewayUser) throws Exception {
        String script = "db/" + action + ".sql";
        String folder = settings.get("log.folder");
        // With no log.folder the text goes to a null writer, so the same println calls work in
        // both cases.
        try (PrintWriter file = folder == null ? new PrintWriter(Writer.nullWriter()) : new PrintWriter(Files
                .newBufferedWriter(Paths.get(folder, action + "_" + LOG_TIME.format(LocalDateTime.now()) + ".log")))) {
            info(file, SetupMessages.format("INSTALL_RUNNING", action, script, settings.get("sys.user"), container));
            long start = System.currentTimeMillis();
            // Each statement gets its own bind list, so a name used twice is bound twice, once for
            // each "?".
            for (String sql : statements(script)) {
                List<String> binds = new ArrayList<>();
                Matcher m = BIND.matcher(sql);
                StringBuffer text = new StringBuffer();
                while (m.find()) {
                    binds.add(m.group(1));
                    // "?" holds no "$" or "\", so appendReplacement inserts it as it is.
                    m.appendReplacement(text, "?");
                }
                m.appendTail(text);
                log.fine(text.toString());
                file.println(text + ";");
                try (PreparedStatement stmt = conn.prepareStatement(text.toString())) {
                    for (int i = 0; i < binds.size(); i++) {
                        stmt.setString(i + 1, value(binds.get(i), gatewayUser));
                    }
                    stmt.execute();
                } catch (SQLException e) {
                    file.println(e.getMessage());
                    throw e;
                }
            }
            // Elapsed time in milliseconds, measured from just before the first statement.
            info(file, SetupMessages.format("INSTALL_COMPLETED", action, System.currentTimeMillis() - start));
        }
    }

    private void info(PrintWriter file, String message) {
        log.info(message);
        file.println(message);
    }

    /**
     * Maps a bind name to a setting: :version to product.version, and :runtime_user to
     * runtime.user with ORDS_PUBLIC_USER as the default. Any other name has its underscores turned
     * into dots, so :sys_user reads "sys.user", and a missing key binds null.
     */
    private String value(String bind, String gatewayUser) {
        switch (bind) {
        case "version":
            return settings.get("product.version");
        case "gateway_user":
            return gatewayUser;
        case "runtime_user":
            return settings.getOrDefault("runtime.user", "ORDS_PUBLIC_USER");
        default:
            return settings.get(bind.replace('_', '.'));
        }
    }

    /** The statements of a script: each ends with ";" at the end of a line; "--" lines are comments. */
    private static List<String> statements(String script) throws IOException {
        List<String> statements = new ArrayList<>();
        // Scripts are read as class-loader resources, so the path has no leading slash; a missing
        // resource becomes an InstallerException.
        try (InputStream in = Installer.class.getClassLoader().getResourceAsStream(script)) {
            if (in == null) {
                throw new InstallerException(SetupMessages.format("ERR_SCRIPT_MISSING", script));
            }
            StringBuilder sql = new StringBuilder();
            // The whole script is read as UTF-8 and split on LF or CRLF.
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
                // Only lines whose first non-blank text is "--" are dropped; a "--" after code on
                // the same line stays in the statement.
                if (line.trim().startsWith("--")) {
                    continue;
                }
                // Trailing whitespace is removed first, so "end;  " still ends a statement. Every
                // line ending in ";" ends a statement, so a statement must not contain inner lines
                // that end with ";".
                String trimmed = line.replaceAll("\\s+$", "");
                if (trimmed.endsWith(";")) {
                    sql.append(trimmed, 0, trimmed.length() - 1);
                    // The ";" is dropped. Text after the last terminated line is never added.
                    statements.add(sql.toString().trim());
                    sql.setLength(0);
                } else if (!trimmed.isEmpty()) {
                    // Blank lines are left out, and newlines are kept between the lines of one
                    // statement.
                    sql.append(trimmed).append('\n');
                }
            }
        }
        return statements;
    }

    public static final class Builder {
        private final Log log;
        private final Map<String, String> settings;

        Builder(Log log, Map<String, String> settings) {
            this.log = log;
            this.settings = settings;
        }

        /** Runs the scripts the settings call for. */
        public Installer build() throws Exception {
            // Building runs the work at once. An exception from run() comes out of build(), and no
            // Installer is returned.
            Installer installer = new Installer(log, settings);
            installer.run();
            return installer;
        }
    }
}
