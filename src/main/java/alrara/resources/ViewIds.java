/*
 * Holds four fixed integer constants under set names, inlined at compile time wherever they are
 * used.
 */
package alrara.resources;

public final class ViewIds {
    public static final int firstViewId = 2131165833;
    public static final int secondViewId = 2131165834;
    public static final int thirdViewId = 2131165836;
    public static final int fourthViewId = 2131165837;
}
