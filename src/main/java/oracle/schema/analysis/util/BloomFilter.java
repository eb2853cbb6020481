package oracle.schema.analysis.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.google.common.hash.Funnels;

/**
 * One Bloom filter per candidate primary key column, each filter owning one bit of a mask.
 * A member matched against the filters gives the mask of the keys that may hold it.
 */
public class BloomFilter {
    private final int maxBits;
    private final long expectedMembers;
    private final com.google.common.hash.BloomFilter<CharSequence>[] filters;

    /**
     * @param maxBits         the number of key columns (bits) the filter can hold
     * @param expectedMembers the number of values expected per key column
     */
    @SuppressWarnings("unchecked")
    public BloomFilter(int maxBits, long expectedMembers) {
        this.maxBits = maxBits;
        this.expectedMembers = Math.max(1, expectedMembers);
        filters = new com.google.common.hash.BloomFilter[maxBits];
    }

    /** Adds a value of the key column that owns bit */
    public synchronized void addMember(String member, int bit) {
        if (filters[bit] == null) {
            filters[bit] = com.google.common.hash.BloomFilter.create(Funnels.stringFunnel(StandardCharsets.UTF_8),
                    expectedMembers, 0.001);
        }
        filters[bit].put(member);
    }

    /** Moves the filter of each key from its bit in before to its bit in after, the same keys reordered */
    public synchronized void renumber(Object[] before, Object[] after) {
        com.google.common.hash.BloomFilter<CharSequence>[] old = filters.clone();
        for (int bit = 0; bit < after.length; bit++) {
            filters[bit] = old[Arrays.asList(before).indexOf(after[bit])];
        }
    }

    /** The number of 64-bit words of a mask */
    public int bloomWords() {
        return (maxBits + 63) / 64;
    }

    public int getMaxBits() {
        return maxBits;
    }

    public long[] markBit(long[] mask, int bit) {
        mask[bit / 64] |= 1L << (bit % 64);
        return mask;
    }

    private boolean mayHold(int bit, String member) {
        com.google.common.hash.BloomFilter<CharSequence> filter = filters[bit];
        return filter != null && filter.mightContain(member);
    }

    /** Clears from mask the bits of the keys that can't hold member */
    public long[] matchMember(String member, long[] mask) {
        for (int bit = 0; bit < maxBits; bit++) {
            if (!mayHold(bit, member)) {
                mask[bit / 64] &= ~(1L << (bit % 64));
            }
        }
        return mask;
    }

    /** Counts member once for each key that may hold it; the last cell counts every member */
    public long[] matchMemberHits(String member, long[] hits) {
        return matchMemberHits(member, hits, 1);
    }

    /** As above, counting member cnt times */
    public long[] matchMemberHits(String member, long[] hits, int cnt) {
        for (int bit = 0; bit < maxBits; bit++) {
            if (mayHold(bit, member)) {
                hits[bit] += cnt;
            }
        }
        hits[hits.length - 1] += cnt;
        return hits;
    }
}
