/*
 * Holds a single string resource id as a compile-time constant.
 */
package app.resids;

public final class StringIds {
    public static final int stringId = 2131362469;
}
