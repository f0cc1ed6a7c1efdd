// Stand-in for MPAndroidChart's LineChart (no registry here serves it): a view that draws its data
// sets as lines within a window of at most the visible x range, moves that window, and on a tap
// selects the nearest reading for its listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class LineChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private OnChartValueSelectedListener listener;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom = false;
    /**
     * These settings are kept but never read: dragging and pinching neither move nor zoom the
     * window here, unlike MPAndroidChart, where they do when enabled.
     */
    private boolean highlightPerDrag = true;
    private boolean drawGridBackground = true;
    private float dragDeceleration = 0.9f;
    private float visibleXRange = Float.MAX_VALUE;
    private float lowestVisibleX = -Float.MAX_VALUE;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public LineData getData() { return data; }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { listener = l; }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }
    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }
    public void setHighlightPerDragEnabled(boolean enabled) { highlightPerDrag = enabled; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
    public void setDragDecelerationFrictionCoef(float coef) { dragDeceleration = coef; }

    /** Draws at once: this stand-in does not animate. */
    public void animateX(int durationMillis) { invalidate(); }

    public void notifyDataSetChanged() { invalidate(); }

    public void setVisibleXRangeMaximum(float range) {
        visibleXRange = range;
        invalidate();
    }

    /** Moves the window's left edge to x, as far as the data reach. */
    public void moveViewToX(float x) {
        lowestVisibleX = x;
        invalidate();
    }

    /** Centres the window on x (shown at once, not animated). */
    public void centerViewToAnimated(float x, float y, YAxis.AxisDependency axis, long duration) {
        moveViewToX(x - range() / 2);
    }

    public float getLowestVisibleX() {
        float[] b = bounds();
        return Math.max(b[0], Math.min(lowestVisibleX, b[1] - range()));
    }

    /** min x, max x, min y, max y of all readings */
    private float[] bounds() {
        float[] b = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int s = 0; data != null && s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                b[0] = Math.min(b[0], e.getX());
                b[1] = Math.max(b[1], e.getX());
                b[2] = Math.min(b[2], e.getY());
                b[3] = Math.max(b[3], e.getY());
            }
        }
        return b;
    }

    private float range() {
        float[] b = bounds();
        float r = Math.min(visibleXRange, b[1] - b[0]);
        return r > 0 ? r : 1f;
    }

    /**
     * Only the data lines are drawn, with no axes, grid, labels, legend, description or highlight,
     * all of which MPAndroidChart draws.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0)
            return;
        float[] b = bounds();
        float left = getLowestVisibleX();
        float xr = range();
        float yr = b[3] > b[2] ? b[3] - b[2] : 1f;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = (e.getX() - left) / xr * getWidth();
                float py = getHeight() - (e.getY() - b[2]) / yr * getHeight();
                if (i == 0)
                    path.moveTo(px, py);
                else
                    path.lineTo(px, py);
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            canvas.drawPath(path, paint);
        }
    }

    /** A tap selects the reading whose x is nearest to the tapped point. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null)
            return false;
        if (event.getAction() != MotionEvent.ACTION_UP)
            return true;
        float x = getLowestVisibleX() + event.getX() / getWidth() * range();
        Entry nearest = null;
        int nearestSet = -1;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                // The nearest reading is taken with no distance limit, and tapping the same
                // reading again selects it again, whereas MPAndroidChart clears a repeated
                // highlight and calls onNothingSelected.
                if (nearest == null || Math.abs(e.getX() - x) < Math.abs(nearest.getX() - x)) {
                    nearest = e;
                    nearestSet = s;
                }
            }
        }
        if (listener != null) {
            if (nearest == null)
                listener.onNothingSelected();
            else
                listener.onValueSelected(nearest, new Highlight(nearest.getX(), nearest.getY(), nearestSet));
        }
        return true;
    }
}
