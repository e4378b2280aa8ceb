/*
 * Future plus a callback type that receives either the value or a wrapped failure.
 */
package app.async;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public interface Promise<T> extends Future<T> {
    static interface Callback<T> {
        void onSuccess(T value);
        void onFailure(ExecutionException cause);
    }

}
