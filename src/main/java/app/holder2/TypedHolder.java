/*
 * Generic holder contract: value, its Class, a count, and invalidation.
 */
package app.holder2;

public interface TypedHolder<Z> {

    Z get();

    Class<Z> getValueType();
    int getCount();

    void invalidate();
}
