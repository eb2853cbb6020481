/*
 * Holds one step of a reported injection path: a variable name, its Loc, and a file-and-line
 * tuple. Equality and hashing use only the name and the tuple, so two links with the same name at
 * the same file and line are equal even when their Loc objects differ. Loc is kept only so that
 * getLoc can return it.
 */
package oracle.dbtools.app.injection;

import java.util.Objects;

/** One step of an injection path: a variable at a location of the source. */
public class DependencyLink {
    private final String var;
    private final Loc loc;
    private final LocationTuple location;

    DependencyLink(String var, Loc loc, LocationTuple location) {
        this.var = var;
        this.loc = loc;
        this.location = location;
    }

    public String getVar() {
        return var;
    }

    public Loc getLoc() {
        return loc;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DependencyLink)) {
            return false;
        }
        DependencyLink other = (DependencyLink) obj;
        return Objects.equals(var, other.var) && Objects.equals(location, other.location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(var, location);
    }

    @Override
    public String toString() {
        return var + " " + location;
    }

    /** A file and a line in it. */
    public static class LocationTuple {
        final String file;
        final int line;

        public LocationTuple(String file, int line) {
            this.file = file;
            this.line = line;
        }

        @Override
        public boolean equals(Object obj) {
            // Compares the line first; a null file on either side is handled by Objects.equals.
            return obj instanceof LocationTuple && ((LocationTuple) obj).line == line
                    && Objects.equals(((LocationTuple) obj).file, file);
        }

        @Override
        public int hashCode() {
            return Objects.hash(file, line);
        }

        @Override
        public String toString() {
            return file + ":" + line;
        }
    }
}
