/*
 * Sets up an empty seeded table. create derives an odd seed from the clock, and createWithSeed
 * accepts any seed. The constructor stores that seed next to a fresh 64-key Segment held in an
 * AtomicReference, and marks the map open, unfrozen and empty.
 */
package app.collections;

import java.util.concurrent.atomic.AtomicReference;

public final class ConcurrentObjectMap {
    private int count;
    private final int lastIndex;
    private boolean open;
    private boolean frozen;
    private final ConcurrentObjectMap parent = null;
    /**
     * Every Segment field is final, so a new table state is published by swapping the whole
     * Segment through this reference rather than editing it in place.
     */
    private final AtomicReference<Segment> table;
    private final int seed;

    private ConcurrentObjectMap(int hashSeed)
    {
        table = new AtomicReference<ConcurrentObjectMap.Segment>(Segment.create(64));
        seed = hashSeed;
        open = true;
        lastIndex = -1;
        frozen = false;
        count = 0;
    }

    public static ConcurrentObjectMap create() {
        long now = System.currentTimeMillis();
        // fold the upper 32 bits into the seed and force it to be odd
        return createWithSeed((int) now + (int) (now >>> 32) | 1);
    }

    protected static ConcurrentObjectMap createWithSeed(int seed) {
        return new ConcurrentObjectMap(seed);
    }

    private static final class Segment {
        final int used;
        final int index;
        final String[] keys;
        final Sentinel[] sentinels;

        public Segment(int used, int index, String[] keys, Sentinel[] sentinels)
        {
            this.used = used;
            this.index = index;
            this.keys = keys;
            this.sentinels = sentinels;
        }

        public static Segment create(int capacity) {
            String[] symbols = new String[capacity];
            // There are half as many sentinel slots as key slots, so create(64) gives 32; an odd
            // capacity rounds down, so 7 gives 3.
            Sentinel[] sentinels = new Sentinel[capacity >> 1];

            return new Segment(0, 0, symbols, sentinels);
        }
    }

    static final class Sentinel
    {
    }
}
