package app.base2;

/**
 * A type whose type variable refers to itself.
 *
 * @param <T> Type with self-referencing generic.
 *
 */

public interface SelfTyped<T extends SelfTyped<T>> {
}
