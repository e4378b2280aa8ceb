// Stand-in for nachos' NachoTextView (com.hootsuite.android:nachos, not on Maven Central): an
// auto-complete text field whose picked suggestions become chips (spans carrying the adapter item),
// which can be read back, set as a list and tapped.
package com.hootsuite.nachos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.MultiAutoCompleteTextView;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import com.hootsuite.nachos.chip.Chip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class NachoTextView extends AppCompatMultiAutoCompleteTextView {
    private final ChipTokenizer mTokenizer = new ChipTokenizer();
    private OnChipClickListener mChipClickListener;

    public NachoTextView(Context context) {
        super(context);
        init();
    }

    public NachoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NachoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTokenizer(mTokenizer);
        // a picked suggestion replaces the typed token with a chip holding the adapter item
        setOnItemClickListener((parent, view, position, id) -> {
            Object item = getAdapter() != null ? getAdapter().getItem(position) : null;
            Editable text = getText();
            int end = getSelectionEnd() < 0 ? text.length() : getSelectionEnd();
            int start = mTokenizer.findTokenStart(text, end);
            text.replace(start, end, "");
            appendChip(text, start, item != null ? convertSelectionToString(item) : "", item);
            setSelection(text.length());
        });
    }

    @Override
    protected void replaceText(CharSequence text) {
        // chips are made by the item click listener
    }

    /** The chips in text order. */
    public List<Chip> getAllChips() {
        Editable text = getText();
        ChipSpan[] spans = text.getSpans(0, text.length(), ChipSpan.class);
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        return new ArrayList<>(Arrays.asList(spans));
    }

    /** Replaces the whole text with one chip per entry. */
    public void setTextWithChips(List<ChipInfo> chips) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (chips != null) {
            for (ChipInfo info : chips) appendChip(text, text.length(), info.getText(), info.getData());
        }
        setText(text);
        setSelection(getText().length());
    }

    private void appendChip(Editable text, int at, CharSequence label, Object data) {
        String chipText = label == null ? "" : label.toString();
        text.insert(at, chipText + " ");
        text.setSpan(new ChipSpan(chipText, data), at, at + chipText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void setOnChipClickListener(OnChipClickListener listener) {
        mChipClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mChipClickListener != null && getLayout() != null) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            for (ChipSpan span : getText().getSpans(offset, offset, ChipSpan.class)) {
                mChipClickListener.onChipClick(span, event);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /** Told when a chip is tapped. */
    public interface OnChipClickListener {
        void onChipClick(Chip chip, MotionEvent event);
    }

    // Tokens start after the last chip before the cursor.
    private static class ChipTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int start = 0;
            if (text instanceof Spanned) {
                Spanned s = (Spanned) text;
                for (ChipSpan span : s.getSpans(0, cursor, ChipSpan.class)) {
                    int end = s.getSpanEnd(span);
                    if (end <= cursor) start = Math.max(start, end);
                }
            }
            while (start < cursor && text.charAt(start) == ' ') start++;
            return start;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            return cursor;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            return text;
        }
    }

    // A chip: drawn as a rounded box around its text.
    private static class ChipSpan extends ReplacementSpan implements Chip {
        private final CharSequence mText;
        private final Object mData;

        ChipSpan(CharSequence text, Object data) {
            mText = text;
            mData = data;
        }

        @Override
        public CharSequence getText() {
            return mText;
        }

        @Override
        public Object getData() {
            return mData;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return Math.round(paint.measureText(text, start, end) + paint.getTextSize());
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // Every chip is drawn in the text colour over a faint box at alpha 40 in this stub;
            // the library styles chips from XML attributes such as chipBackground and
            // chipTextColor, which are not read here.
            int color = paint.getColor();
            float width = paint.measureText(text, start, end) + paint.getTextSize();
            paint.setAlpha(40);
            canvas.drawRoundRect(new RectF(x, top, x + width, bottom), (bottom - top) / 2f, (bottom - top) / 2f, paint);
            paint.setColor(color);
            canvas.drawText(text, start, end, x + paint.getTextSize() / 2f, y, paint);
        }

        @Override
        public String toString() {
            return String.valueOf(mText);
        }
    }
}
