/*
 * Serializable function that runs first, then feeds its result to second. Chaining with andThen or
 * compose goes through FunctionCombinators and yields another serializable node, and a null
 * argument there raises NullPointerException.
 */
package app.functional;

import java.io.Serializable;
import java.util.function.Function;

public final class AndThenFunction implements SerializableFunction, Serializable {
    public final SerializableFunction first;
    public final Function second;

    public AndThenFunction(SerializableFunction first, Function second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public SerializableFunction andThenSerial(Function after) {
        return FunctionCombinators.newAndThen(this, after);
    }

    @Override
    public Function andThen(Function after){
        return FunctionCombinators.andThenDelegate(this, after);
    }

    @Override
    public final Object apply(Object value) {
        return FunctionCombinators.applyAndThen(first, second, value);
    }

    @Override
    public SerializableFunction composeSerial(Function before) {
        return FunctionCombinators.newCompose(this, before);
    }

    @Override
    public Function compose(Function before) {
        return FunctionCombinators.composeDelegate(this, before);
    }
}
