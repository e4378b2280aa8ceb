/*
 * Builds object pools on top of the AndroidX synchronized pool. Each pool is wrapped in
 * ResettingPool, which creates an object through its factory when the pool is empty, marks
 * Poolable objects as in use or recycled, and runs a resetter before handing objects back. Simple
 * pools use a resetter that does nothing; list pools clear each list.
 */
package pool;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Pools;

public final class FactoryPools {

    private static <T extends Poolable> Pools.Pool<T> createPool(
            Pools.Pool<T> pool, Factory<T> factory) {
        return createResettingPool(pool, factory, FactoryPools.<T>noOpResetter());
    }

    private static <T> Pools.Pool<T> createResettingPool(Pools.Pool<T> pool, Factory<T> factory,
                                                  Resetter<T> resetter) {
        return new ResettingPool<>(pool, factory, resetter);
    }

    /**
     * One shared instance serves every type; the unchecked cast holds because reset ignores its
     * argument.
     */
    private static <T> Resetter<T> noOpResetter() {
        return (Resetter<T>) NO_OP_RESETTER;
    }

    public static <T extends Poolable> Pools.Pool<T> createSimplePool(int size, Factory<T> factory) {
        // size caps how many idle objects the pool keeps, not how many can be acquired, since
        // acquire falls back to the factory.
        Pools.Pool<T> pool = new Pools.SynchronizedPool<>(size);
        return createPool(pool, factory);
    }

    /**
     * Default list pool keeping up to 20 idle lists.
     */
    public static <T> Pools.Pool<List<T>> createListPool() {
        return createListPool(20);
    }

    public static <T> Pools.Pool<List<T>> createListPool(int size) {
        return createResettingPool(new Pools.SynchronizedPool<List<T>>(size),
                new Factory<List<T>>() {
                    @Override
                    public List<T> create() {
                        return new ArrayList<T>();
                    }
                }, new Resetter<java.util.List<T>>() {
                    @Override
                    public void reset(List<T> instance) {
                        instance.clear();
                    }
                });
    }

    public interface Poolable {
        RecycleState getRecycleState();
    }

    public interface Resetter<T> {
        void reset(T resettable);
    }

    public interface Factory<T> {
        T create();
    }

    private static final Resetter<Object> NO_OP_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(Object in) {}
    };

    private static final class ResettingPool<T> implements Pools.Pool<T> {
        private final Factory<T> factory;
        private final Pools.Pool<T> pool;
        private final Resetter<T> resetter;

        ResettingPool(Pools.Pool<T> pool, Factory<T> factory,
                      Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            // An empty pool yields null, so a fresh object comes from the factory; callers get
            // null only if the factory returns it.
            T result = pool.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    new StringBuilder().append("Created new ").append(result.getClass());
                }
            }
            if (result instanceof Poolable) {
                ((Poolable) result).getRecycleState().setRecycled(false);
            }
            return result;
        }

        @Override
        public boolean release(T instance) {
            if (instance instanceof Poolable) {
                ((Poolable) instance).getRecycleState().setRecycled(true);
            }
            // The resetter runs before the pool takes the object back; if the pool is full, the
            // AndroidX release returns false and the reset object is dropped.
            resetter.reset(instance);
            return pool.release(instance);
        }
    }

    private static final String TAG = "FactoryPools";

}
