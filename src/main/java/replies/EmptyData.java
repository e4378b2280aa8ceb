/*
 * Marks a bridge message that has no body; only its type tag is sent.
 */
package replies;

import bridge.FoodcardData;

/**
 * The ping of the watch bridge, in both directions: it carries nothing but its type.
 */
public class EmptyData extends FoodcardData {

    public EmptyData() {
        super(TYPE_EMPTY);
    }
}
