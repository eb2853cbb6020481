package oracle.schema.analysis.util;

/**
 * Walks the bits of a mask made of 64-bit words, as {@link BloomFilter} marks them.
 */
public class BloomFilter2 {

    /** The first bit set after bit (-1 starts at 0), or -1 when no bit is left */
    public static int nextBitLocation(long[] mask, int bit) {
        if (mask == null) {
            return -1;
        }
        for (int b = bit + 1; b < mask.length * 64; b++) {
            if ((mask[b / 64] & (1L << (b % 64))) != 0) {
                return b;
            }
        }
        return -1;
    }
}
