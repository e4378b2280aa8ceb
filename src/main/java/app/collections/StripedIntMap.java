/*
 * Sizes an int-based hash table and reports how its entries are spread. The constructor rounds the
 * requested capacity up to a power of two of at least 16 and builds a Table whose hash area holds
 * eight ints per bucket. The count methods walk the slots array in four-int entries, using the
 * fourth int of each as its occupied marker, across the primary, secondary and tertiary regions
 * and the spill area past capacity(). toString combines those counts with size and bucketCount.
 */
package app.collections;

import java.util.concurrent.atomic.AtomicReference;

public final class StripedIntMap {
    private int[] slots;
    private int primaryEnd;
    private int secondaryEnd;
    private int bucketCount;
    private int size;
    private int spillEnd;
    private boolean resizable;
    private final int hashSeed;
    private final boolean cleanable;
    private final StripedIntMap parent = null;

    /**
     * Creates a new map with a hash seed derived from the current time.
     */
    public static StripedIntMap create() {
        long now = System.currentTimeMillis();
        // fold the upper 32 bits into the seed and force it to be odd
        return createWithSeed((int) now + (int) (now >>> 32) | 1);
    }

    protected static StripedIntMap createWithSeed(int hashSeed)
    {
        // Every map built here starts with 64 buckets, with resizing allowed and cleanup enabled.
        return new StripedIntMap(64, true, hashSeed, true);
    }

    private StripedIntMap(int initialCapacity, boolean resizable, int hashSeed, boolean cleanable)
    {
        this.hashSeed = hashSeed;
        this.resizable = resizable;
        this.cleanable = cleanable;
        // minimum capacity is 16
        if (initialCapacity < 16) {
            initialCapacity = 16;
        } else {
            // otherwise ensure that size is 2^N
            if ((initialCapacity & (initialCapacity - 1)) != 0) {
                int curr = 16;
                while (curr < initialCapacity) {
                    curr += curr;
                }
                initialCapacity = curr;
            }
        }
        table = new AtomicReference<StripedIntMap.Table>(Table.create(initialCapacity));
    }

    /**
     * Picks a shift from a quarter of the capacity: 64 gives a quarter of 16 and 4 bits, 1024
     * gives 256 and 5, 4096 gives 1024 and 6, and anything larger gives 7.
     */
    static int bitsFor(int capacity) {
        int quarterCap = capacity >> 2;
        if (quarterCap < 64) {
            return 4;
        }
        if (quarterCap <= 256) {
            return 5;
        }
        if (quarterCap <= 1024) {
            return 6;
        }

        return 7;
    }

    private final AtomicReference<Table> table;

    private static final class Table
    {
        public final int length;
        public final int used;
        public final int shift;
        public final int[] hashes;
        public final String[] names;
        public final int limit;
        public final int capacity;

        public Table(int len, int used, int shift, int[] hash, String[] names, int lim, int cap)
        {
            this.length = len;
            this.used = used;
            this.shift = shift;
            this.hashes = hash;
            this.names = names;
            this.limit = lim;
            this.capacity = cap;
        }

        public static StripedIntMap.Table create(int capacity) {
            // For capacity 64 this makes 512 hash ints, 128 name slots, a limit of 448 (the hash
            // area minus one capacity) and a cap of 512.
            int hashAreaSize = capacity << 3;
            int bits = bitsFor(capacity);
            return new StripedIntMap.Table(capacity, 0, bits, new int[hashAreaSize], new String[capacity << 1],
                    hashAreaSize - capacity,
                    hashAreaSize);
        }
    }

    private final int capacity() {
        // Seven ints per bucket, so 64 buckets give 448, and the spill area begins at that index.
        return (bucketCount<<3) - bucketCount;
    }

    public int primaryCount() {
        int start = 3, end = primaryEnd;
        int count = 0;
        // Stepping by four from index 3 lands on the last int of each four-int entry; each nonzero
        // value counts as one occupied entry.
        for (int i = start; i < end; i += 4) {
            if (slots[i] != 0) {
                ++count;
            }
        }
        return count;
    }

    public int secondaryCount() {
        int start = 3+primaryEnd;
        int end = secondaryEnd;
        int count = 0;
        for (int i = start; i < end; i += 4) {
            if (slots[i] != 0) {
                ++count;
            }
        }
        return count;
    }

    public int spillCount() {
        // Each spill entry is four ints, so 40 ints written past capacity() count as 10 entries.
        return (spillEnd - capacity()) >> 2;
    }

    public int tertiaryCount() {
        int start = 3+secondaryEnd;
        int end = bucketCount+start;
        int count = 0;
        for (int i = start; i < end; i += 4) {
            if (slots[i] != 0) {
                ++count;
            }
        }
        return count;
    }

    public int totalCount()
    {
        int start = 3;
        // Scans the whole eight-ints-per-bucket area, so spill entries are included and the result
        // can be checked against the sum of the four region counts.
        int end = (bucketCount<<3);
        int count = 0;
        for (int i = start; i < end; i += 4) {
            if (slots[i] != 0) {
                ++count;
            }
        }
        return count;
    }

    @Override
    public String toString()
    {
        int pri = primaryCount();
        int sec = secondaryCount();
        int ter = tertiaryCount();
        int spill = spillCount();
        int total = totalCount();

        return String.format("[%s: size=%d, hashSize=%d, %d/%d/%d/%d pri/sec/ter/spill (=%s), total:%d]",
                StripedIntMap.class.getName(), size, bucketCount,
                pri, sec, ter, spill, (pri + sec + ter + spill), total);
    }
}
