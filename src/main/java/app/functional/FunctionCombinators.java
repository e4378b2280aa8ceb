/*
 * Shared logic for the serializable function nodes. The Delegate methods let the standard andThen
 * and compose forward to the Serial versions, which call newAndThen or newCompose to build the
 * node; the apply helpers then run the two stored functions in that node's order.
 */
package app.functional;

import java.util.Objects;
import java.util.function.Function;

public final class FunctionCombinators<T, R> {

    public static SerializableFunction newAndThen(SerializableFunction first, Function second) {
        // Rejects a null follow-on function when the node is built rather than on its first apply.
        Objects.requireNonNull(second);
        return new AndThenFunction(first, second);
    }

    public static Function andThenDelegate(SerializableFunction first, Function second){
        return first.andThenSerial(second);
    }

    public static SerializableFunction newCompose(SerializableFunction first, Function second) {
        Objects.requireNonNull(second);
        return new ComposeFunction(first, second);
    }

    public static Function composeDelegate(SerializableFunction first, Function second){
        return first.composeSerial(second);
    }

    public static Object applyAndThen(SerializableFunction first, Function second, Object value){
        return second.apply(first.apply(value));
    }

    public static Object applyCompose(SerializableFunction first, Function second, Object value){
        return first.apply(second.apply(value));
    }
}
