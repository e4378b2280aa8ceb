package app.emoji;

import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Span object for Emoji characters.
 *
 * <b>Note:</b> {@link EmojiDeleteHelper} uses this span to determine the deletion boundaries
 * and delete it as a single unit when pressed delete.
 */
public abstract class EmojiSpan extends ReplacementSpan {
    /**
     * Passed to Paint.getFontMetricsInt in getSize.
     */
    private Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();

    @Override
    public int getSize(final Paint paint, final CharSequence text, final int start, final int end,
            final Paint.FontMetricsInt requestedMetrics) {
        paint.getFontMetricsInt(fontMetrics);
        final Paint.FontMetricsInt metrics = fontMetrics;

        return Math.abs(metrics.descent - metrics.ascent);
    }
}
