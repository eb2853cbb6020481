package oracle.dbtools.common.install;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads product and schema versions such as {@code 23.4.0.r3451230} (year, quarter, patch, build day
 * and time) and compares them.
 */
public final class VersionFormat {
    /** Parts of the release format: year, quarter, patch and the build's day. */
    private static final int RELEASE_PARTS = 4;

    private VersionFormat() {
    }

    /** True when version a is earlier than version b. */
    public static boolean isEarlierVersion(String a, String b) {
        return parse(a, Integer.MAX_VALUE).compareTo(parse(b, Integer.MAX_VALUE)) < 0;
    }

    /** The release part of a version: year, quarter, patch and build day, without the build time. */
    public static VersionNumber getReleaseFormat(String version) {
        return parse(version, RELEASE_PARTS);
    }

    private static VersionNumber parse(String version, int maxParts) {
        List<Integer> parts = new ArrayList<>();
        for (String segment : version.trim().split("\\.")) {
            if (parts.size() == maxParts) {
                break;
            }
            String digits = segment.replaceAll("[^0-9]", "");
            if (parts.size() == RELEASE_PARTS - 1 && maxParts == RELEASE_PARTS && digits.length() > 3) {
                // build segment r3451230: day 345 of the year, then the time
                digits = digits.substring(0, 3);
            }
            parts.add(digits.isEmpty() ? 0 : Integer.parseInt(digits.length() > 9 ? digits.substring(0, 9) : digits));
        }
        int[] values = new int[parts.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = parts.get(i);
        }
        return new VersionNumber(values);
    }
}
