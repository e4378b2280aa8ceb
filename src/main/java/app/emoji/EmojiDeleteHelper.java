package app.emoji;

import android.text.Editable;
import android.text.Selection;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

/**
 * Helper for deletion process.
 */
final class EmojiDeleteHelper {
    /**
     * A helper class for calculating offsets in text in terms of code point (as opposed to Java
     * char they are made of).
     */
    private static final class CodePointOffsets {
        // Returns -1 if unsuccessful.
        public static int offsetBackwardByCodePoints(final CharSequence cs, final int start,
                final int count) {
            // Returns the char offset reached after stepping back count code points from start.
            // Running out of text returns 0, but a bad start, a negative count or a broken
            // surrogate pair returns -1. Example: "a" followed by one surrogate pair, start 3,
            // count 1 gives 1.
            final int length = cs.length();

            if((start < 0) || (length < start)) {
                return(-1);
            }

            if(count < 0) {
                return(-1);
            }

            int cpCount = 0;
            int charOffset = start;
            boolean endsWithLeadingSurrogate = false;

            loop:
            while(cpCount < count) {
                // Decrement first, because the char before start is the first one to inspect.
                if(--charOffset < 0) {
                    if(endsWithLeadingSurrogate) {
                        // If there's no more chars, but we were looking for a leading surrogate we
                        // should bail.
                        charOffset = -1;
                    } else {
                        // Reached the start of the text.
                        charOffset = 0;
                    }

                    break;
                }

                final char c = cs.charAt(charOffset);

                if(endsWithLeadingSurrogate) {
                    if(Character.isHighSurrogate(c)) {
                        // We were looking for a leading surrogate. Found it. can continue.
                        ++cpCount;
                        endsWithLeadingSurrogate = false;
                    } else {
                        // We were looking for leading surrogate but didn't find. return.
                        charOffset = -1;
                        break loop;
                    }
                } else {
                    // Walking backwards, a low surrogate comes first, so only a lone high
                    // surrogate is invalid here.
                    if(Character.isSurrogate(c)) {
                        // A high surrogate without a low surrogate after it is an invalid string.
                        if(Character.isHighSurrogate(c)) {
                            charOffset = -1;
                            break loop;
                        }

                        // The pair counts as one code point once its high half is found on the
                        // next step.
                        endsWithLeadingSurrogate = true;
                    } else {
                        // found BMP character, can continue.
                        ++cpCount;
                    }
                }
            }

            return(charOffset);
        }

        /**
         * Forward version of the walk. Reaching the end of the text returns length, not -1, unless
         * it stops in the middle of a pair. Example: "a" plus one pair, start 0, count 2 gives 3.
         */
        public static int offsetForwardByCodePoints(final CharSequence cs, final int start,
                final int count) {
            final int length = cs.length();

            if((length < start) || (start < 0)) {
                return(-1);
            }

            if(count < 0) {
                return(-1);
            }

            int cpCount = 0;
            int charOffset = start;
            boolean endsWithTrailingSurrogate = false;

            loop:
            while(cpCount < count) {
                if(charOffset >= length) {
                    if(endsWithTrailingSurrogate) {
                        // If there's no more chars, but we were looking for a low surrogate we
                        // should bail.
                        charOffset = -1;
                    }

                    break;
                }

                final char c = cs.charAt(charOffset);

                if(endsWithTrailingSurrogate) {
                    if(Character.isLowSurrogate(c)) {
                        // We were looking for a low surrogate. Found it. can continue.
                        ++cpCount;
                        ++charOffset;
                        endsWithTrailingSurrogate = false;
                    } else {
                        // We were looking for a low surrogate but didn't find it. return.
                        charOffset = -1;
                        break loop;
                    }
                } else {
                    if(Character.isSurrogate(c)) {
                        // A low surrogate without a high surrogate before it is an invalid string.
                        if(Character.isLowSurrogate(c)) {
                            charOffset = -1;
                            break loop;
                        }

                        // Step past the high half without counting. The code point is counted only
                        // when the low half follows.
                        ++charOffset;
                        endsWithTrailingSurrogate = true;
                    } else {
                        ++charOffset;
                        ++cpCount;
                    }
                }
            }

            return(charOffset);
        }
    }

    /**
     * Deletes an {@link EmojiSpan} if found at the cursor position.
     *
     * @param ec      Currently processed text view.
     * @param event   Key event.
     * @param forward true if this is a forward deletion.
     *
     * @return true if an {@link EmojiSpan} has been deleted, otherwise false.
     */
    private static boolean deleteEmojiAt(final Editable ec, final KeyEvent event,
            final boolean forward) {
        // Keys with Shift, Ctrl or other modifiers are left to the default handling.
        if(hasModifiers(event)) {
            return(false);
        }

        final int selectionStart = Selection.getSelectionStart(ec);
        final int selectionEnd = Selection.getSelectionEnd(ec);

        // Only a collapsed cursor is handled. A ranged selection is left to the default delete.
        if(isInvalidSelection(selectionStart, selectionEnd)) {
            return(false);
        }

        final EmojiSpan[] spans = ec.getSpans(selectionStart, selectionEnd, EmojiSpan.class);

        if((spans != null) && (spans.length > 0)) {
            for(final EmojiSpan span : spans) {
                final int spanStart = ec.getSpanStart(span);
                final int spanEnd = ec.getSpanEnd(span);

                // Backspace at a span's end, forward delete at its start, or a cursor strictly
                // inside a span removes the whole span. Only the first matching span is deleted.
                if(((forward && (spanStart == selectionStart))) ||
                        (!forward && (spanEnd == selectionStart)) ||
                        ((selectionStart > spanStart) && (selectionStart < spanEnd))) {
                    ec.delete(spanStart, spanEnd);
                    return(true);
                }
            }
        }

        return(false);
    }

    /**
     * Widens a surrounding-text delete so no EmojiSpan is cut in half. Lengths count code points
     * when inCodePoints is set, otherwise chars.
     */
    static boolean deleteSurroundingText(final InputConnection inputConnection,
            final Editable ec, int beforeLength, int afterLength, final boolean inCodePoints) {
        // Early return if the range is invalid.
        if((ec == null) || (inputConnection == null) || (beforeLength < 0) ||
                (afterLength < 0)) {
            return(false);
        }

        final int selStart = Selection.getSelectionStart(ec);
        final int selEnd = Selection.getSelectionEnd(ec);

        if(isInvalidSelection(selStart, selEnd)) {
            return(false);
        }

        int start;
        int end;

        if(inCodePoints) {
            start = CodePointOffsets.offsetBackwardByCodePoints(ec, selStart, Math.max(beforeLength,
                        0));
            end = CodePointOffsets.offsetForwardByCodePoints(ec, selEnd, Math.max(afterLength, 0));

            // In code point mode the request must fit exactly. Out-of-range or malformed text
            // rejects the whole delete.
            if((start == -1) || (end == -1)) {
                // There aren't enough code points, return false.
                return(false);
            }
        } else {
            // In char mode the range is clamped to the text instead of being rejected.
            start = Math.max(selStart - beforeLength, 0);
            end = Math.min(selEnd + afterLength, ec.length());
        }

        final EmojiSpan[] spans = ec.getSpans(start, end, EmojiSpan.class);

        // Returns false when no span overlaps, so this path deletes nothing.
        if((spans == null) || (spans.length <= 0)) {
            // No EmojiSpan, quick return.
            return(false);
        }

        // We have EmojiSpan(s), updating start and end index to cover all EmojiSpans.
        for(final EmojiSpan span : spans) {
            final int spanStart = ec.getSpanStart(span);
            final int spanEnd = ec.getSpanEnd(span);
            // Grow the range to cover every overlapping span. Example: range 5..7 with a span at
            // 4..6 becomes 4..7.
            start = Math.min(spanStart, start);
            end = Math.max(spanEnd, end);
        }

        // Clamp again in case a span end lies outside the text bounds.
        start = Math.max(start, 0);
        end = Math.min(end, ec.length());

        // The deletion is wrapped in one batch edit on the connection.
        inputConnection.beginBatchEdit();
        ec.delete(start, end);
        inputConnection.endBatchEdit();

        return(true);
    }

    /**
     * Delete event handler.
     *
     * @param ec      Current text.
     * @param keyCode Keycode.
     * @param event   Key event.
     *
     * @return true if correct delete method is found, otherwise false.
     */
    static boolean handleKeyDown(final Editable ec,
            final int keyCode,
            final KeyEvent event) {
        final boolean handled;

        switch(keyCode) {
        case KeyEvent.KEYCODE_DEL:
            handled = deleteEmojiAt(ec, event, false);
            break;

        case KeyEvent.KEYCODE_FORWARD_DEL:
            handled = deleteEmojiAt(ec, event, true);
            break;

        default:
            handled = false;
        }

        if(handled) {
            // The key was consumed here, so one-shot meta states are advanced as they would be
            // after a normal keypress.
            MetaKeyKeyListener.adjustMetaAfterKeypress(ec);
            return(true);
        }

        return(false);
    }

    private static boolean isInvalidSelection(final int selectionStart, final int selectionEnd) {
        // A missing selection (-1) or a non-empty range both count as invalid.
        return((selectionStart == -1) || (selectionEnd == -1) || (selectionStart != selectionEnd));
    }

    private static boolean hasModifiers(final KeyEvent event) {
        return(!KeyEvent.metaStateHasNoModifiers(event.getMetaState()));
    }
}
