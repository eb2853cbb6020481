/*
 * Holds an API version as its dotted text plus the parsed numbers. Versions are ordered by
 * comparing those numbers one position at a time, with missing trailing positions counted as zero,
 * so "21.4" and "21.4.0" compare equal, are equal and hash alike. Instances never change: modify()
 * copies every field into a Builder, and build() makes a new version from it with a different
 * lifecycle, termination date or neighbours. valueOf gives an active version with no termination
 * date and no neighbours.
 */
package oracle.dbtools.http.versioning;

import java.time.Instant;

/**
 * A version of the API (<code>21.4.0</code>), ordered by its numbers, with its lifecycle, the date a deprecated
 * version ends and its neighbours.
 */
public final class APIVersion implements Comparable<APIVersion> {
    private final String versionNumber;
    /**
     * The parsed components, in order. They alone decide comparison, equality and hash;
     * versionNumber is kept only to print the version back.
     */
    private final int[] numbers;
    private final APIVersionLifecycle lifecycle;
    private final Instant terminationDate;
    private final APIVersion previous;
    private final APIVersion next;

    private APIVersion(final String versionNumber, final APIVersionLifecycle lifecycle, final Instant terminationDate,
            final APIVersion previous, final APIVersion next) {
        this.versionNumber = versionNumber;
        // Each dot-separated part must parse as an int, or the constructor throws
        // NumberFormatException, so "21.4.x" and "" both fail; a null number fails at split with a
        // NullPointerException.
        final String[] parts = versionNumber.split("\\.");
        this.numbers = new int[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
        this.lifecycle = lifecycle;
        this.terminationDate = terminationDate;
        this.previous = previous;
        this.next = next;
    }

    /**
     * @return An active version of <em>versionNumber</em> (dot-separated numbers).
     */
    public static APIVersion valueOf(final String versionNumber) {
        return new APIVersion(versionNumber, APIVersionLifecycle.ACTIVE, null, null, null);
    }

    public String versionNumber() {
        return versionNumber;
    }

    public APIVersionLifecycle lifecycle() {
        return lifecycle;
    }

    public Instant terminationDate() {
        return terminationDate;
    }

    public APIVersion previous() {
        return previous;
    }

    public APIVersion next() {
        return next;
    }

    /**
     * Starts a Builder holding a copy of this version's fields; this version is left as it is.
     */
    public Builder modify() {
        return new Builder(this);
    }

    @Override
    public int compareTo(final APIVersion other) {
        // Runs to the longer length and pads the shorter one with 0. "21.4" against "21.4.1" gives
        // 0 against 1 at index 2, so -1; "21.10" is above "21.9" because 10 > 9, not by text
        // order.
        for (int i = 0; i < Math.max(numbers.length, other.numbers.length); ++i) {
            final int a = i < numbers.length ? numbers[i] : 0;
            final int b = i < other.numbers.length ? other.numbers[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public boolean equals(final Object other) {
        // Equality goes through compareTo only, so two versions that differ only in lifecycle,
        // termination date or neighbours are equal.
        return other instanceof APIVersion && compareTo((APIVersion) other) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zeros are dropped before hashing so the hash agrees with equals: "21.4" and
        // "21.4.0" both give 31*(31*1+21)+4 = 1616.
        int end = numbers.length;
        while (end > 0 && numbers[end - 1] == 0) {
            --end;
        }
        int hash = 1;
        for (int i = 0; i < end; ++i) {
            hash = 31 * hash + numbers[i];
        }
        return hash;
    }

    @Override
    public String toString() {
        return versionNumber;
    }

    public static final class Builder {
        private final String versionNumber;
        private APIVersionLifecycle lifecycle;
        private Instant terminationDate;
        private APIVersion previous;
        private APIVersion next;

        /**
         * The version number is copied but has no setter, so a built version always keeps the
         * number of the one it came from.
         */
        private Builder(final APIVersion version) {
            this.versionNumber = version.versionNumber;
            this.lifecycle = version.lifecycle;
            this.terminationDate = version.terminationDate;
            this.previous = version.previous;
            this.next = version.next;
        }

        public Builder lifecycle(final APIVersionLifecycle lifecycle) {
            this.lifecycle = lifecycle;
            return this;
        }

        public Builder terminationDate(final Instant terminationDate) {
            this.terminationDate = terminationDate;
            return this;
        }

        public Builder previous(final APIVersion previous) {
            this.previous = previous;
            return this;
        }

        public Builder next(final APIVersion next) {
            this.next = next;
            return this;
        }

        /**
         * The constructor parses the number again from the text.
         */
        public APIVersion build() {
            return new APIVersion(versionNumber, lifecycle, terminationDate, previous, next);
        }
    }
}
