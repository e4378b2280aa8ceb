/*
 * Holds a fixed table of four attribute ids plus named positions into it; the INDEX_ constants
 * count up from zero, so INDEX_FOURTH is 3.
 */
package attrs;

/**
 * Attribute resource ids; the INDEX_ constants are positions in {@link #attrIds}.
 */
public final class StyleAttrs {

    public final static int INDEX_FIRST = 0;

    public final static int INDEX_SECOND = INDEX_FIRST + 1;

    public final static int INDEX_THIRD = INDEX_SECOND + 1;

    public final static int INDEX_FOURTH = INDEX_THIRD + 1;

    /**
     * Filled once in the static block, with one entry per INDEX_ constant.
     */
    public final static int[] attrIds;

    static {
        attrIds = new int[] {
                2130968796,
                2130968797,
                2130968798,
                2130968799
        };
    }

    /**
     * Private, so callers use only the static members.
     */
    private StyleAttrs() {
    }
}
