/*
 * Holds one fixed integer constant, inlined at compile time wherever it is used.
 */
package alrara.resources;

public final class AttrIds {
    public static final int themeAttr = 2130969569;
}
