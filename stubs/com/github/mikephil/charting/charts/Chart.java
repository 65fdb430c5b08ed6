// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.charts;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart view: it keeps its data, legend and marker and draws them. Subclasses draw the data
 * into the area left after the legend and the extra offsets, find the value under a tap and say
 * where a highlighted value sits. Tapping a value highlights it (tapping it again clears it) and
 * shows the marker there. Sizes given by the app are in dp.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    /** A row of the legend: a coloured form and its label. */
    protected static final class LegendItem {
        final String label;
        final int color;

        LegendItem(String label, int color) {
            this.label = label;
            this.color = color;
        }
    }

    protected T data;
    protected final float density;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Animated share of the data drawn: x along the axis, y in height or sweep. */
    protected float phaseX = 1f;
    protected float phaseY = 1f;

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private MarkerView marker;
    private Highlight[] highlighted;
    private boolean touchEnabled = true;
    private boolean highlightPerTap = true;
    private float extraLeft;
    private float extraTop;
    private float extraRight;
    private float extraBottom;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(T data) {
        this.data = data;
        highlighted = null;
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
    }

    public T getData() {
        return data;
    }

    /** Redraws after the data's entries changed. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    /** Removes the data; the chart then shows that it has none. */
    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    /** Removes every data set but keeps the data object. */
    public void clearValues() {
        if (data != null) {
            data.clearValues();
        }
        highlighted = null;
        invalidate();
    }

    /** Highlights these values; null clears every highlight. */
    public void highlightValues(Highlight[] highs) {
        highlighted = highs;
        invalidate();
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    /** No fling follows a drag here, so the friction is not used. */
    public void setDragDecelerationFrictionCoef(float coefficient) {
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
        invalidate();
    }

    public void setExtraTopOffset(float offset) {
        extraTop = offset;
        invalidate();
    }

    public void setExtraBottomOffset(float offset) {
        extraBottom = offset;
        invalidate();
    }

    /** Grows the data in along the x axis. */
    public void animateX(int durationMillis) {
        animatePhase(durationMillis, null, true);
    }

    /** Grows the data in along the y axis (bar heights, pie sweep). */
    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        animatePhase(durationMillis, easing, false);
    }

    private void animatePhase(int durationMillis, TimeInterpolator interpolator, boolean alongX) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addUpdateListener(a -> {
            float value = (float) a.getAnimatedValue();
            if (alongX) {
                phaseX = value;
            } else {
                phaseY = value;
            }
            invalidate();
        });
        animator.start();
    }

    protected float dp(float value) {
        return value * density;
    }

    protected boolean hasData() {
        return data != null && data.getEntryCount() > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(dp(12f));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            return;
        }
        RectF area = new RectF(getPaddingLeft() + dp(extraLeft), getPaddingTop() + dp(extraTop),
                getWidth() - getPaddingRight() - dp(extraRight), getHeight() - getPaddingBottom() - dp(extraBottom));
        List<LegendItem> items = new ArrayList<>();
        if (legend.isEnabled()) {
            collectLegend(items);
        }
        if (!items.isEmpty()) {
            drawLegend(canvas, area, items);
        }
        drawContent(canvas, area);
        if (marker != null && highlighted != null) {
            for (Highlight h : highlighted) {
                Entry e = entryFor(h);
                float[] pos = e != null ? markerPosition(h) : null;
                if (pos != null) {
                    marker.refreshContent(e, h);
                    marker.draw(canvas, pos[0], pos[1]);
                }
            }
        }
    }

    /** Draws the legend at its edge and takes the room it needs from the area (unless inside). */
    private void drawLegend(Canvas canvas, RectF area, List<LegendItem> items) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(legend.getTextSize()));
        paint.setTypeface(null);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent + dp(legend.getYEntrySpace());
        float form = dp(legend.getFormSize());
        float formGap = dp(legend.getFormToTextSpace());
        float entryGap = dp(legend.getXEntrySpace());
        boolean top = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
        Legend.LegendHorizontalAlignment align = legend.getHorizontalAlignment();

        // Rows of items: one per item when vertical, wrapped to the width when horizontal.
        List<List<LegendItem>> rows = new ArrayList<>();
        List<Float> rowWidths = new ArrayList<>();
        List<LegendItem> row = new ArrayList<>();
        float rowWidth = 0f;
        float widest = 0f;
        for (LegendItem item : items) {
            float w = form + formGap + paint.measureText(item.label);
            widest = Math.max(widest, w);
            boolean wrap = legend.getOrientation() == Legend.LegendOrientation.VERTICAL
                    || rowWidth + entryGap + w > area.width();
            if (!row.isEmpty() && wrap) {
                rows.add(row);
                rowWidths.add(rowWidth);
                row = new ArrayList<>();
                rowWidth = 0f;
            }
            rowWidth += (row.isEmpty() ? 0f : entryGap) + w;
            row.add(item);
        }
        rows.add(row);
        rowWidths.add(rowWidth);

        float height = rows.size() * lineHeight + dp(legend.getYOffset());
        float y = top ? area.top + dp(legend.getYOffset()) : area.bottom - height;
        for (int r = 0; r < rows.size(); r++) {
            float x = align == Legend.LegendHorizontalAlignment.LEFT ? area.left
                    : align == Legend.LegendHorizontalAlignment.RIGHT ? area.right - rowWidths.get(r)
                    : area.centerX() - rowWidths.get(r) / 2f;
            float baseline = y - fm.ascent;
            float middle = y + (fm.descent - fm.ascent) / 2f;
            for (LegendItem item : rows.get(r)) {
                paint.setColor(item.color);
                if (legend.getForm() == Legend.LegendForm.LINE) {
                    paint.setStrokeWidth(dp(2f));
                    canvas.drawLine(x, middle, x + form, middle, paint);
                } else {
                    canvas.drawRect(x, middle - form / 2f, x + form, middle + form / 2f, paint);
                }
                paint.setColor(legend.getTextColor());
                canvas.drawText(item.label, x + form + formGap, baseline, paint);
                x += form + formGap + paint.measureText(item.label) + entryGap;
            }
            y += lineHeight;
        }

        if (!legend.isDrawInsideEnabled()) {
            // A vertical legend at a side takes a column, any other a band at top or bottom.
            if (legend.getOrientation() == Legend.LegendOrientation.VERTICAL
                    && align != Legend.LegendHorizontalAlignment.CENTER) {
                if (align == Legend.LegendHorizontalAlignment.LEFT) {
                    area.left += widest + entryGap;
                } else {
                    area.right -= widest + entryGap;
                }
            } else if (top) {
                area.top += height;
            } else {
                area.bottom -= height;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !hasData()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && highlightPerTap) {
            Highlight h = highlightAt(event.getX(), event.getY());
            boolean same = h != null && highlighted != null && highlighted.length == 1
                    && highlighted[0].getX() == h.getX()
                    && highlighted[0].getDataSetIndex() == h.getDataSetIndex();
            highlightValues(h == null || same ? null : new Highlight[]{h});
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Whether this highlight is currently shown. */
    protected boolean isHighlighted(int dataSetIndex, float x) {
        if (highlighted == null) {
            return false;
        }
        for (Highlight h : highlighted) {
            if (h.getDataSetIndex() == dataSetIndex && h.getX() == x) {
                return true;
            }
        }
        return false;
    }

    /** Adds the legend rows of the data. */
    protected abstract void collectLegend(List<LegendItem> items);

    /** Draws the data into the area. */
    protected abstract void drawContent(Canvas canvas, RectF area);

    /** The value drawn under the point, or null. */
    protected abstract Highlight highlightAt(float x, float y);

    /** The entry a highlight stands for, or null. */
    protected abstract Entry entryFor(Highlight h);

    /** Where a highlighted value was last drawn, or null. */
    protected abstract float[] markerPosition(Highlight h);
}
