/*
 * Predicate that is also Serializable, with and, or and negate variants typed as
 * SerializablePredicate.
 */
package app.functional;

import java.io.Serializable;
import java.util.function.Predicate;

public interface SerializablePredicate<T> extends Predicate<T>, Serializable {
    SerializablePredicate<T> andSerial(Predicate<? super T> other);

    SerializablePredicate<T> negateSerial();

    SerializablePredicate<T> orSerial(Predicate<? super T> other);
}
