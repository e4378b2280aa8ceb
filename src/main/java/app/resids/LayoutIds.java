/*
 * Holds a single layout resource id as a compile-time constant.
 */
package app.resids;

public final class LayoutIds {
    public static final int layoutId = 2130969623;
}
