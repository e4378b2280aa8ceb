// Stand-in for html-textview's DrawTableLinkSpan (org.sufficientlysecure:html-textview, not on Maven
// Central): draws the link text that replaces a table in the rendered HTML.
package org.sufficientlysecure.htmltextview;

import android.graphics.Canvas;
import android.text.TextPaint;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class DrawTableLinkSpan extends ReplacementSpan {
    private String tableLinkText = "";

    public DrawTableLinkSpan newInstance() {
        DrawTableLinkSpan copy = new DrawTableLinkSpan();
        copy.tableLinkText = tableLinkText;
        return copy;
    }

    public void setTableLinkText(String tableLinkText) {
        this.tableLinkText = tableLinkText;
    }

    public String getTableLinkText() {
        return tableLinkText;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return Math.round(paint.measureText(tableLinkText));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int oldColor = paint.getColor();
        if (paint instanceof TextPaint) paint.setColor(((TextPaint) paint).linkColor);
        canvas.drawText(tableLinkText, x, y, paint);
        paint.setColor(oldColor);
    }
}
