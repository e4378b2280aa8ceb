/*
 * Serializable function that runs second, then feeds its result to first, the reverse of
 * AndThenFunction. Chaining through andThen or compose yields further serializable nodes built by
 * FunctionCombinators.
 */
package app.functional;

import java.io.Serializable;
import java.util.function.Function;

public final class ComposeFunction implements SerializableFunction, Serializable {
    public final SerializableFunction first;
    public final Function second;

    public ComposeFunction(SerializableFunction first, Function second) {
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
        return FunctionCombinators.applyCompose(first, second, value);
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
