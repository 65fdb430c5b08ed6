// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart with an x axis and left and right y axes: it works out the value ranges, draws grid,
 * axis lines and labels, and leaves the data to subclasses through px() and py(), which turn
 * values into pixels. Zooming and dragging are not offered by this stand-in.
 */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {

    /** Formats values drawn on the chart. */
    protected static final ValueFormatter VALUE_FORMATTER = new ValueFormatter() {
    };

    private static final int GRID_COLOR = Color.rgb(220, 220, 220);
    private static final int AXIS_COLOR = Color.GRAY;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private int maxVisibleValueCount = 100;
    private boolean drawGridBackground = false;

    /** The plot area and the value ranges of the last draw. */
    protected final RectF content = new RectF();
    protected float xMin;
    protected float xMax;
    protected float yMin;
    protected float yMax;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Values are written on the chart only while it has at most this many entries. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /**
     * Pinch zoom is ignored in this stub, unlike MPAndroidChart, where it makes both axes scale
     * together under a pinch.
     */
    public void setPinchZoom(boolean enabled) {
    }

    /**
     * Dragging is ignored here, unlike MPAndroidChart, where this turns panning of a zoomed chart
     * on or off.
     */
    public void setDragEnabled(boolean enabled) {
    }

    /**
     * Scaling is ignored here, unlike MPAndroidChart, where this turns zooming on both axes on or
     * off.
     */
    public void setScaleEnabled(boolean enabled) {
    }

    /**
     * Highlights never follow a drag here, unlike MPAndroidChart, where dragging across the chart
     * can move the highlight.
     */
    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    /** Room kept before the first and after the last x value, in x units. */
    protected abstract float xSpace();

    /** Draws the data sets into content. */
    protected abstract void drawData(Canvas canvas);

    protected boolean valuesAllowed() {
        return data.getEntryCount() <= maxVisibleValueCount;
    }

    protected float px(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    protected float py(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    @Override
    protected Entry entryFor(Highlight h) {
        if (data == null || h.getDataSetIndex() >= data.getDataSetCount()) {
            return null;
        }
        for (Entry e : data.getSet(h.getDataSetIndex()).getValues()) {
            if (e.getX() == h.getX()) {
                return e;
            }
        }
        return null;
    }

    @Override
    protected float[] markerPosition(Highlight h) {
        Entry e = entryFor(h);
        return e == null ? null : new float[]{px(e.getX()), py(e.getY() * phaseY)};
    }

    @Override
    protected void drawContent(Canvas canvas, RectF area) {
        xMin = data.getXMin() - xSpace();
        xMax = data.getXMax() + xSpace();
        if (xMax <= xMin) {
            xMin -= 0.5f;
            xMax += 0.5f;
        }
        // The range takes in zero; the spaces are added only on the sides the data reaches.
        float dataMin = data.getYMin();
        float dataMax = data.getYMax();
        float range = Math.max(dataMax, 0f) - Math.min(dataMin, 0f);
        // With no axis minimum or maximum set, this stub always takes zero into the range and adds
        // the spaces only on the sides the data reaches, unlike MPAndroidChart, which pads the
        // data's own minimum and maximum without reaching for zero.
        yMin = axisLeft.getAxisMinimum() != null ? axisLeft.getAxisMinimum()
                : dataMin < 0f ? dataMin - range * axisLeft.getSpaceBottom() / 100f : 0f;
        yMax = axisLeft.getAxisMaximum() != null ? axisLeft.getAxisMaximum()
                : dataMax > 0f ? dataMax + range * axisLeft.getSpaceTop() / 100f : 0f;
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }

        // y labels
        float yStep = Math.max(niceStep((yMax - yMin) / 5f), axisLeft.getMinimumStep());
        List<Float> yTicks = new ArrayList<>();
        for (float v = (float) Math.ceil(yMin / yStep) * yStep; v <= yMax + yStep / 1000f; v += yStep) {
            yTicks.add(v);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(null);
        content.set(area);
        float leftWidth = axisLabelsWidth(axisLeft, yTicks);
        // The right axis gets the left axis's ticks and range, unlike MPAndroidChart, where the
        // right axis works out its own range from its own settings and the sets drawn against it.
        float rightWidth = axisLabelsWidth(axisRight, yTicks);
        content.left += leftWidth;
        content.right -= rightWidth;
        if (leftWidth > 0f || rightWidth > 0f) {
            // room for the half of the top and bottom labels that reaches past the plot
            Paint.FontMetrics labelMetrics = paint.getFontMetrics();
            content.top += (labelMetrics.descent - labelMetrics.ascent) / 2f;
            content.bottom -= (labelMetrics.descent - labelMetrics.ascent) / 2f;
        }

        // x labels: whole steps of at least the granularity, spread out until they fit
        paint.setTextSize(dp(xAxis.getTextSize()));
        Paint.FontMetrics fm = paint.getFontMetrics();
        float xLabelHeight = fm.descent - fm.ascent + dp(4f);
        boolean xLabels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        if (xLabels) {
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                content.bottom -= xLabelHeight;
            } else {
                content.top += xLabelHeight;
            }
        }
        if (content.width() <= 0f || content.height() <= 0f) {
            return;
        }
        float xStep = Math.max(xAxis.getMinimumStep() > 0f ? xAxis.getMinimumStep() : niceStep((xMax - xMin) / 6f), 1e-6f);
        float widest = 0f;
        for (float x = (float) Math.ceil(xMin / xStep) * xStep; x <= xMax; x += xStep) {
            widest = Math.max(widest, paint.measureText(xAxis.getValueFormatter().getAxisLabel(x, xAxis)));
        }
        int fit = Math.max(1, (int) (content.width() / (widest + dp(6f))));
        while ((xMax - xMin) / xStep > fit) {
            xStep *= 2f;
        }

        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }

        // grid, zero line and axis lines
        paint.setStrokeWidth(dp(1f));
        if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
            paint.setColor(GRID_COLOR);
            paint.setPathEffect(axisLeft.getGridDashEffect());
            for (float v : yTicks) {
                canvas.drawLine(content.left, py(v), content.right, py(v), paint);
            }
            paint.setPathEffect(null);
        }
        List<Float> xTicks = new ArrayList<>();
        for (float x = (float) Math.ceil(xMin / xStep) * xStep; x <= xMax + xStep / 1000f; x += xStep) {
            xTicks.add(x);
        }
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            paint.setColor(GRID_COLOR);
            paint.setPathEffect(xAxis.getGridDashEffect());
            for (float x : xTicks) {
                canvas.drawLine(px(x), content.top, px(x), content.bottom, paint);
            }
            paint.setPathEffect(null);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawZeroLineEnabled() && yMin <= 0f && yMax >= 0f) {
            paint.setColor(axisLeft.getZeroLineColor());
            paint.setStrokeWidth(dp(axisLeft.getZeroLineWidth()));
            canvas.drawLine(content.left, py(0f), content.right, py(0f), paint);
            paint.setStrokeWidth(dp(1f));
        }
        paint.setColor(AXIS_COLOR);
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);
        }
        float xLine = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? content.bottom : content.top;
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, xLine, content.right, xLine, paint);
        }

        // labels
        drawYLabels(canvas, axisLeft, yTicks, content.left - dp(3f), Paint.Align.RIGHT);
        drawYLabels(canvas, axisRight, yTicks, content.right + dp(3f), Paint.Align.LEFT);
        if (xLabels) {
            paint.setTextSize(dp(xAxis.getTextSize()));
            paint.setColor(xAxis.getTextColor());
            paint.setTextAlign(Paint.Align.CENTER);
            float baseline = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                    ? content.bottom + dp(2f) - fm.ascent : content.top - dp(2f) - fm.descent;
            for (float x : xTicks) {
                // Labels at the ends are moved in so that they stay whole.
                String label = xAxis.getValueFormatter().getAxisLabel(x, xAxis);
                float half = paint.measureText(label) / 2f;
                // End labels are always pulled inside the view here, unlike MPAndroidChart, which
                // does so only when clipping of the first and last labels is set to be avoided.
                float at = Math.max(half, Math.min(getWidth() - half, px(x)));
                canvas.drawText(label, at, baseline, paint);
            }
            paint.setTextAlign(Paint.Align.LEFT);
        }

        int save = canvas.save();
        canvas.clipRect(content.left, area.top, content.right, area.bottom);
        drawData(canvas);
        canvas.restoreToCount(save);
    }

    private float axisLabelsWidth(YAxis axis, List<Float> ticks) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0f;
        }
        paint.setTextSize(dp(axis.getTextSize()));
        float widest = 0f;
        for (float v : ticks) {
            widest = Math.max(widest, paint.measureText(axis.getValueFormatter().getAxisLabel(v, axis)));
        }
        return widest + dp(6f);
    }

    private void drawYLabels(Canvas canvas, YAxis axis, List<Float> ticks, float x, Paint.Align align) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return;
        }
        paint.setTextSize(dp(axis.getTextSize()));
        paint.setColor(axis.getTextColor());
        paint.setTextAlign(align);
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (float v : ticks) {
            canvas.drawText(axis.getValueFormatter().getAxisLabel(v, axis), x, py(v) - (fm.ascent + fm.descent) / 2f, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /** A round step near the given one: 1, 2 or 5 times a power of ten. */
    private static float niceStep(float raw) {
        if (raw <= 0f || Float.isNaN(raw) || Float.isInfinite(raw)) {
            return 1f;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double normal = raw / magnitude;
        double step = normal <= 1 ? 1 : normal <= 2 ? 2 : normal <= 5 ? 5 : 10;
        return (float) (step * magnitude);
    }
}
