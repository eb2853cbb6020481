package oracle.dbtools.installer.utils;

import java.util.Map;

import oracle.dbtools.common.version.Version;

/**
 * Small helpers shared by the installer steps.
 */
public final class InstallUtils {
    private InstallUtils() {
    }

    public static String getProductNameVersion() {
        return Version.INSTANCE.getProductName() + " " + Version.INSTANCE.getVersion();
    }

    /** True for settings gathered by prompting, or options asking for prompts. */
    public static boolean isInteractiveMode(Map<String, String> params) {
        return "install.interactive".equals(params.get("install.mode")) || params.containsKey("interactive")
                || params.containsKey("i");
    }

    /** A quoted SQL identifier. */
    public static String enquote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }
}
