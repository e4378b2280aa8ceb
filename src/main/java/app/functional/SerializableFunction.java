/*
 * Function that is also Serializable, adding andThen and compose variants typed to return
 * serializable functions.
 */
package app.functional;

import java.io.Serializable;
import java.util.function.Function;

public interface SerializableFunction<T, R> extends Function<T, R>, Serializable {

    <V> SerializableFunction<T, V> andThenSerial(Function<? super R, ? extends V> after);

    <V> SerializableFunction<V, R> composeSerial(Function<? super V, ? extends T> before);

}
