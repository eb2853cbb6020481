package oracle.dbtools.common.utils;

import oracle.dbtools.common.install.VersionFormat;

/**
 * A dotted version number such as 19.2.0.00.18, compared part by part as {@link VersionFormat} compares them.
 */
public class Version implements Comparable<Version> {
    private final String version;

    public Version(String version) {
        this.version = version;
    }

    @Override
    public int compareTo(Version other) {
        return VersionFormat.isEarlierVersion(version, other.version) ? -1
                : VersionFormat.isEarlierVersion(other.version, version) ? 1 : 0;
    }
}
