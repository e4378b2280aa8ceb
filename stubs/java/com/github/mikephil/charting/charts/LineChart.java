// Stand-in for MPAndroidChart's LineChart (com.github.PhilJay:MPAndroidChart, not on Maven Central):
// a plain View that keeps its LineData and axes, draws the lines, circles, value labels and axis
// labels, and reports a tap on the nearest entry to its OnChartValueSelectedListener.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Nothing here ever draws the Legend, and an enabled right YAxis only takes up width, while
 * MPAndroidChart draws both when they are enabled.
 */
public class LineChart extends View {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData mData;
    private OnChartValueSelectedListener mListener;
    private Highlight mHighlight;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom = false;
    private boolean mDrawGridBackground = false;
    private boolean mHighlightPerDrag = true;
    private float mDragDecelerationFrictionCoef = 0.9f;
    private float mPhase = 1f;
    private float mDownX, mDownY;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mListener = listener;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        setLayerType(enabled ? LAYER_TYPE_HARDWARE : LAYER_TYPE_SOFTWARE, null);
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = Math.max(0f, Math.min(coef, 0.999f));
    }

    /**
     * Only stored: this view never drags, scales or pinch-zooms, so this setter and the scale,
     * pinch-zoom, highlight-per-drag and friction setters change nothing on screen, unlike in
     * MPAndroidChart.
     */
    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDrag = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    /** Reveals the lines from left to right over the longer of the two durations (ms). */
    public void animateXY(int durationMillisX, int durationMillisY) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(durationMillisX, durationMillisY));
        animator.addUpdateListener(a -> {
            mPhase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    private float[] range() {
        float[] b = mData != null ? mData.getBounds() : null;
        if (b == null) return null;
        float xMin = mXAxis.getAxisMinimum(b[0]), xMax = mXAxis.getAxisMaximum(b[1]);
        // Every data set is scaled by the left axis; the right axis's minimum and maximum are
        // never read, whereas MPAndroidChart gives the right axis its own range for sets that
        // depend on it.
        float yMin = mAxisLeft.getAxisMinimum(b[2]), yMax = mAxisLeft.getAxisMaximum(b[3]);
        if (xMax <= xMin) { xMin -= 1f; xMax += 1f; }
        if (yMax <= yMin) { yMin -= 1f; yMax += 1f; }
        return new float[]{xMin, xMax, yMin, yMax};
    }

    // the chart area inside the axis labels: left, top, right, bottom
    private float[] content() {
        float pad = dp(8), labelW = mAxisLeft.isEnabled() ? dp(32) : 0f, labelH = mXAxis.isEnabled() ? dp(20) : 0f;
        return new float[]{pad + labelW, pad + dp(12), getWidth() - pad - (mAxisRight.isEnabled() ? dp(32) : 0f),
                getHeight() - pad - labelH};
    }

    private float px(float x, float[] r, float[] c) {
        return c[0] + (x - r[0]) / (r[1] - r[0]) * (c[2] - c[0]);
    }

    private float py(float y, float[] r, float[] c) {
        return c[3] - (y - r[2]) / (r[3] - r[2]) * (c[3] - c[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] r = range();
        if (r == null) {
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextSize(dp(12));
            canvas.drawText("No chart data available.", dp(8), getHeight() / 2f, mPaint);
            return;
        }
        float[] c = content();
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(c[0], c[1], c[2], c[3], mPaint);
        }
        drawAxes(canvas, r, c);
        for (int i = 0; i < mData.getDataSets().size(); i++) {
            drawDataSet(canvas, mData.getDataSets().get(i), i, r, c);
        }
        if (mDescription.isEnabled()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mDescription.getTextColor());
            mPaint.setTextSize(dp(mDescription.getTextSize()));
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), getWidth() - dp(8), getHeight() - dp(8), mPaint);
            mPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private void drawAxes(Canvas canvas, float[] r, float[] c) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(dp(0.5f));
        // Always five labels per axis, at quarters of the range, instead of MPAndroidChart's label
        // count and rounded intervals; granularity here only rounds each left-axis value.
        int steps = 4;
        for (int i = 0; i <= steps; i++) {
            float xv = r[0] + (r[1] - r[0]) * i / steps;
            float yv = r[2] + (r[3] - r[2]) * i / steps;
            if (mAxisLeft.isGranularityEnabled()) yv = Math.round(yv);
            float x = px(xv, r, c), y = py(yv, r, c);
            mPaint.setColor(Color.LTGRAY);
            if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) canvas.drawLine(x, c[1], x, c[3], mPaint);
            if (mAxisLeft.isEnabled() && mAxisLeft.isDrawGridLinesEnabled()) canvas.drawLine(c[0], y, c[2], y, mPaint);
            if (mXAxis.isEnabled()) {
                mPaint.setColor(mXAxis.getTextColor());
                mPaint.setTextSize(dp(mXAxis.getTextSize()));
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mXAxis.getValueFormatter().getFormattedValue(xv, mXAxis), x, c[3] + dp(14), mPaint);
            }
            if (mAxisLeft.isEnabled()) {
                mPaint.setColor(mAxisLeft.getTextColor());
                mPaint.setTextSize(dp(mAxisLeft.getTextSize()));
                mPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(mAxisLeft.getValueFormatter().getFormattedValue(yv, mAxisLeft), c[0] - dp(4), y, mPaint);
            }
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawDataSet(Canvas canvas, LineDataSet set, int index, float[] r, float[] c) {
        List<Entry> entries = set.getEntries();
        int count = (int) Math.ceil(entries.size() * mPhase);
        if (count == 0) return;
        Path line = new Path();
        for (int i = 0; i < count; i++) {
            Entry e = entries.get(i);
            if (i == 0) line.moveTo(px(e.getX(), r, c), py(e.getY(), r, c));
            else line.lineTo(px(e.getX(), r, c), py(e.getY(), r, c));
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(px(entries.get(count - 1).getX(), r, c), c[3]);
            fill.lineTo(px(entries.get(0).getX(), r, c), c[3]);
            fill.close();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getFillColor());
            mPaint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, mPaint);
            mPaint.setAlpha(255);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(set.getLineWidth()));
        mPaint.setColor(set.getColor());
        canvas.drawPath(line, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < count; i++) {
            Entry e = entries.get(i);
            float x = px(e.getX(), r, c), y = py(e.getY(), r, c);
            mPaint.setColor(set.getCircleColor());
            canvas.drawCircle(x, y, dp(set.getCircleRadius()), mPaint);
            if (set.isDrawCircleHoleEnabled()) {
                mPaint.setColor(set.getCircleHoleColor());
                canvas.drawCircle(x, y, dp(set.getCircleRadius()) / 2f, mPaint);
            }
            mPaint.setColor(mData.getValueTextColor());
            mPaint.setTextSize(dp(mData.getValueTextSize()));
            String label = set.getPointLabel(e);
            if (label != null) canvas.drawText(label, x, y - dp(set.getCircleRadius()) - dp(4), mPaint);
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
        if (mHighlight != null && mHighlight.getDataSetIndex() == index) {
            float x = px(mHighlight.getX(), r, c);
            mPaint.setColor(set.getHighLightColor());
            mPaint.setStrokeWidth(dp(1));
            // Only a vertical highlight line is drawn; MPAndroidChart also draws a horizontal one
            // by default.
            canvas.drawLine(x, c[1], x, c[3], mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
                    performClick();
                    selectNearest(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // Selects the entry nearest to the tapped point, or nothing when there is no data.
    private void selectNearest(float tx, float ty) {
        // The nearest entry is chosen at any distance, and tapping the highlighted entry again
        // selects it again, whereas MPAndroidChart ignores taps beyond its maximum highlight
        // distance and clears the highlight on a second tap of the same value.
        float[] r = range();
        Entry best = null;
        int bestSet = -1;
        double bestDist = Double.MAX_VALUE;
        if (r != null) {
            float[] c = content();
            for (int s = 0; s < mData.getDataSets().size(); s++) {
                for (Entry e : mData.getDataSets().get(s).getEntries()) {
                    double d = Math.hypot(px(e.getX(), r, c) - tx, py(e.getY(), r, c) - ty);
                    if (d < bestDist) {
                        bestDist = d;
                        best = e;
                        bestSet = s;
                    }
                }
            }
        }
        if (best == null) {
            mHighlight = null;
            if (mListener != null) mListener.onNothingSelected();
        } else {
            mHighlight = new Highlight(best.getX(), best.getY(), bestSet);
            if (mListener != null) mListener.onValueSelected(best, mHighlight);
        }
        invalidate();
    }
}
