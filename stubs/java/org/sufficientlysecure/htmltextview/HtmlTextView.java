// Stand-in for html-textview's HtmlTextView (org.sufficientlysecure:html-textview, not on Maven Central):
// a TextView that renders HTML, puts a tappable link (DrawTableLinkSpan + ClickableTableSpan holding the
// table's HTML) in place of each <table>, and passes link taps to an OnClickATagListener first.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.HtmlCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlTextView extends AppCompatTextView {
    private static final Pattern TABLE = Pattern.compile("<table\\b.*?</table>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final String MARKER = "HTMLTEXTVIEWTABLE";
    private ClickableTableSpan clickableTableSpan;
    private DrawTableLinkSpan drawTableLinkSpan;
    private OnClickATagListener onClickATagListener;

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setClickableTableSpan(ClickableTableSpan span) {
        clickableTableSpan = span;
    }

    public void setDrawTableLinkSpan(DrawTableLinkSpan span) {
        drawTableLinkSpan = span;
    }

    public void setOnClickATagListener(OnClickATagListener listener) {
        onClickATagListener = listener;
    }

    public void setHtml(String html) {
        List<String> tables = new ArrayList<>();
        Matcher m = TABLE.matcher(html == null ? "" : html);
        StringBuffer replaced = new StringBuffer();
        while (m.find()) {
            tables.add(m.group());
            m.appendReplacement(replaced, "<p>" + MARKER + (tables.size() - 1) + "</p>");
        }
        m.appendTail(replaced);

        SpannableStringBuilder text = new SpannableStringBuilder(
                HtmlCompat.fromHtml(replaced.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        for (int i = 0; i < tables.size(); i++) {
            String marker = MARKER + i;
            int at = text.toString().indexOf(marker);
            if (at < 0) continue;
            String label = drawTableLinkSpan != null ? drawTableLinkSpan.getTableLinkText() : "";
            text.replace(at, at + marker.length(), label);
            int end = at + label.length();
            if (end == at) continue;
            if (drawTableLinkSpan != null) {
                text.setSpan(drawTableLinkSpan.newInstance(), at, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (clickableTableSpan != null) {
                ClickableTableSpan span = clickableTableSpan.newInstance();
                span.setTableHtml(tables.get(i));
                text.setSpan(span, at, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (onClickATagListener != null) {
            for (URLSpan url : text.getSpans(0, text.length(), URLSpan.class)) {
                int start = text.getSpanStart(url), end = text.getSpanEnd(url), flags = text.getSpanFlags(url);
                String spannedText = text.subSequence(start, end).toString();
                text.removeSpan(url);
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        if (!onClickATagListener.onClick(widget, spannedText, url.getURL())) url.onClick(widget);
                    }
                }, start, end, flags);
            }
        }
        // no blank lines after the last paragraph
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) end--;
        // Trailing whitespace is always cut here; the library cuts it only while
        // removeTrailingWhiteSpace is on, which is its default.
        text.delete(end, text.length());
        setText(text);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
