package androidx.constraintlayout.motion.widget;

/**
 * Sorts by F0 and uses G0 only to break ties, so (1, 9) comes before (2, 0).
 */
class f_2
        implements Comparable<f_2> {
    int F0;
    int G0;

    f_2() {
    }

    // Orders by the first key, then by the second.
    @Override
    public int compareTo(f_2 other) {
        int result = Integer.compare(F0, other.F0);
        if (result != 0) {
            return result;
        }
        return Integer.compare(G0, other.G0);
    }
}
