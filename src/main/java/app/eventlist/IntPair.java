/*
 * Pair of ints with value equality and a matching hash code, so it can serve as a map or set key.
 */
package app.eventlist;

public class IntPair {
    private int first;
    private int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public int getSecond() {
        return second;
    }

    public int getFirst() {
        return first;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IntPair)) return false;
        IntPair second = (IntPair) obj;
        return second.getSecond() == this.second && second.getFirst() == this.first;
    }

    @Override
    public int hashCode() {
        // Hashes the joined text so that equal pairs hash alike. The separator keeps (1, 23) as
        // "1_23" apart from (12, 3) as "12_3".
        return (this.first + "_" + this.second).hashCode();
    }
}
