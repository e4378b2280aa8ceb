/*
 * A single setter, so a pool can flag an object without knowing its concrete type.
 */
package pool;

/**
 * The recycled flag of a pooled instance, which FactoryPools sets when the instance is handed
 * back and clears when it is taken again.
 */
public interface RecycleState {
    void setRecycled(boolean recycled);
}
