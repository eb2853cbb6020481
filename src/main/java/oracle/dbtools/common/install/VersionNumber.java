/*
 * Compares dotted versions part by part as numbers, with missing trailing parts counted as 0, so
 * 23.4 equals 23.4.0 and 23.10 is later than 23.9.
 */
package oracle.dbtools.common.install;

import java.util.Arrays;

/**
 * A dotted version such as 23.4.0.345, compared part by part.
 */
public final class VersionNumber implements Comparable<VersionNumber> {
    private final int[] parts;

    VersionNumber(int[] parts) {
        this.parts = parts;
    }

    @Override
    public int compareTo(VersionNumber other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof VersionNumber && compareTo((VersionNumber) obj) == 0;
    }

    @Override
    public int hashCode() {
        int end = parts.length;
        // Trailing zeros are dropped before hashing, so versions that compareTo finds equal, such
        // as 23.4 and 23.4.0, get the same hash.
        while (end > 0 && parts[end - 1] == 0) {
            end--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, end));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        // The stored parts are printed as they are, so 23.4 and 23.4.0 print differently even
        // though they are equal.
        for (int part : parts) {
            text.append(text.length() > 0 ? "." : "").append(part);
        }
        return text.toString();
    }
}
