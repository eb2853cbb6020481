/*
 * All five overloads do the same left shift, one per element type. Each one changes the array it
 * was given and returns that same array, so callers see the change through either reference.
 */
package oracle.schema.analysis.util;

import java.util.Arrays;

/**
 * Shifts column arrays left by an offset (element i moves to i - offset) inside the same
 * array; the freed tail is cleared.
 */
public class ArrayOperations {

    public static boolean[] shiftArrayInPlace(boolean[] x, int offset) {
        System.arraycopy(x, offset, x, 0, x.length - offset);
        Arrays.fill(x, x.length - offset, x.length, false);
        return x;
    }

    /**
     * The offset must lie from 0 to the length, or arraycopy throws. For example, [5,6,7,8] with
     * offset 1 gives [6,7,8,0]. Offset 0 leaves the array as it was, and an offset equal to the
     * length clears it.
     */
    public static int[] shiftArrayInPlace(int[] x, int offset) {
        System.arraycopy(x, offset, x, 0, x.length - offset);
        Arrays.fill(x, x.length - offset, x.length, 0);
        return x;
    }

    public static long[] shiftArrayInPlace(long[] x, int offset) {
        System.arraycopy(x, offset, x, 0, x.length - offset);
        Arrays.fill(x, x.length - offset, x.length, 0L);
        return x;
    }

    public static double[] shiftArrayInPlace(double[] x, int offset) {
        System.arraycopy(x, offset, x, 0, x.length - offset);
        Arrays.fill(x, x.length - offset, x.length, 0.0);
        return x;
    }

    /**
     * The tail slots held references that were already copied left; setting them to null leaves
     * each moved object referenced once.
     */
    public static Object[] shiftArrayInPlace(Object[] x, int offset) {
        System.arraycopy(x, offset, x, 0, x.length - offset);
        Arrays.fill(x, x.length - offset, x.length, null);
        return x;
    }
}
