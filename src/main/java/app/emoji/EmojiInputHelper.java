/*
 * Public entry points for emoji-aware deletion, each forwarding unchanged to EmojiDeleteHelper,
 * which removes whole EmojiSpans at a collapsed cursor instead of single chars.
 */
package app.emoji;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import androidx.core.util.Preconditions;

/**
 * Helper for keyboard event processing.
 */
public class EmojiInputHelper {
    private static final Object lock = new Object();

    public static EmojiInputHelper getInstance() {
        synchronized (lock) {
            // checkState is given false, so every call throws IllegalStateException with this
            // message while holding the lock.
            Preconditions.checkState(false, "EmojiCompat is not initialized." +
                     " Please call EmojiCompat.init() first");

            return(null);
        }
    }

    public static boolean deleteSurroundingText(final InputConnection inputConnection,
            final Editable ec, final int beforeLength, final int afterLength,
            final boolean inCodePoints) {
        return EmojiDeleteHelper.deleteSurroundingText(inputConnection, ec, beforeLength,
                afterLength,
                inCodePoints);
    }

    public static boolean handleKeyDown(final Editable ec, final int keyCode,
            final KeyEvent event) {
        return EmojiDeleteHelper.handleKeyDown(ec, keyCode, event);
    }
}
