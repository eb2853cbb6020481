package oracle.dbtools.util;

import java.util.Arrays;

/**
 * Sorted int arrays used as sets.
 */
public class Array {

    /**
     * Inserts the value into the sorted array (null is the empty array); a value already present is kept once.
     */
    public static int[] insert(int[] array, int value) {
        if (array == null)
            return new int[] { value };
        int pos = Arrays.binarySearch(array, value);
        if (0 <= pos)
            return array;
        pos = -pos - 1;
        int[] ret = new int[array.length + 1];
        System.arraycopy(array, 0, ret, 0, pos);
        ret[pos] = value;
        System.arraycopy(array, pos, ret, pos + 1, array.length - pos);
        return ret;
    }
}
