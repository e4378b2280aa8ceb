// Stand-in for PdfMyXml's AbstractViewRenderer (Android-PdfMyXml, not on Maven Central): one PDF page
// made from a layout; the subclass fills the inflated view in initView.
package com.hendrix.pdfmyxml.viewRenderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

public abstract class AbstractViewRenderer {
    private final Context context;
    private final int layoutResId;
    private boolean reuseBitmap;
    private Bitmap bitmap;

    public AbstractViewRenderer(Context context, int layoutResId) {
        this.context = context;
        this.layoutResId = layoutResId;
    }

    protected abstract void initView(View view);

    /** With reuse on, the page keeps its bitmap between renders of the same size. */
    public void setReuseBitmap(boolean reuseBitmap) {
        this.reuseBitmap = reuseBitmap;
    }

    /** Inflates and fills the layout, lays it out at the given pixel size and draws it on white. */
    public Bitmap render(int width, int height) {
        View view = LayoutInflater.from(context).inflate(layoutResId, null, false);
        initView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap target = reuseBitmap && bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height
                ? bitmap : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        bitmap = reuseBitmap ? target : null;
        return target;
    }
}
