// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/**
 * Vertical bars, single or stacked; a stack's parts take the set's colours in order. A highlight
 * always covers the whole bar.
 */
public class BarChart extends BarLineChartBase<BarData> {

    private boolean drawValueAboveBar = true;
    private boolean drawBarShadow = false;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Single values go above their bars, or inside their tops. */
    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    /** A grey shadow behind each bar, the full height of the chart. */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    /** The first and last bars always fit whole here, so there is nothing to switch. */
    public void setFitBars(boolean enabled) {
    }

    /**
     * The body is empty, so the setting has no effect; MPAndroidChart uses it to choose between
     * highlighting a whole stack or one part of it.
     */
    public void setHighlightFullBarEnabled(boolean enabled) {
    }

    @Override
    protected float xSpace() {
        return data.getBarWidth() / 2f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = data.getBarWidth() / 2f;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = (BarDataSet) data.getSet(s);
            boolean values = valuesAllowed() && set.isDrawValuesEnabled();
            paint.setTextSize(dp(set.getValueTextSize()));
            paint.setTypeface(set.getValueTypeface());
            Paint.FontMetrics fm = paint.getFontMetrics();
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = px(e.getX() - half);
                float right = px(e.getX() + half);
                paint.setStyle(Paint.Style.FILL);
                if (drawBarShadow) {
                    paint.setColor(Color.rgb(235, 235, 235));
                    // The shadow colour is fixed here, whereas MPAndroidChart takes it from the
                    // data set's bar shadow colour.
                    canvas.drawRect(left, content.top, right, content.bottom, paint);
                }
                float[] stack = e.getYVals();
                if (stack != null) {
                    // All parts build on one running sum, negative ones included, whereas
                    // MPAndroidChart stacks negative parts downward from zero apart from the
                    // positive ones.
                    float sum = 0f;
                    for (int j = 0; j < stack.length; j++) {
                        float bottom = py(sum * phaseY);
                        float top = py((sum + stack[j]) * phaseY);
                        paint.setColor(set.getColor(j));
                        canvas.drawRect(left, Math.min(top, bottom), right, Math.max(top, bottom), paint);
                        if (values && stack[j] != 0f) {
                            paint.setColor(set.getValueTextColor(i));
                            paint.setTextAlign(Paint.Align.CENTER);
                            canvas.drawText(VALUE_FORMATTER.getFormattedValue(stack[j]), (left + right) / 2f,
                                    (top + bottom) / 2f - (fm.ascent + fm.descent) / 2f, paint);
                        }
                        sum += stack[j];
                    }
                } else {
                    float zero = py(0f);
                    float top = py(e.getY() * phaseY);
                    paint.setColor(set.getColor(i));
                    canvas.drawRect(left, Math.min(top, zero), right, Math.max(top, zero), paint);
                    if (values) {
                        boolean up = e.getY() >= 0f;
                        // Above the bar means past its end: over a positive bar, under a negative.
                        float baseline = drawValueAboveBar == up ? top - dp(3f) - fm.descent : top + dp(3f) - fm.ascent;
                        paint.setColor(set.getValueTextColor(i));
                        paint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(VALUE_FORMATTER.getFormattedValue(e.getY()), (left + right) / 2f, baseline, paint);
                    }
                }
                paint.setTextAlign(Paint.Align.LEFT);
                if (isHighlighted(s, e.getX())) {
                    paint.setColor(Color.argb(90, 0, 0, 0));
                    float top = py(Math.max(e.getY(), 0f) * phaseY);
                    float bottom = py(Math.min(e.getY(), 0f) * phaseY);
                    canvas.drawRect(left, top, right, bottom, paint);
                }
            }
        }
        paint.setTypeface(null);
    }

    @Override
    protected Highlight highlightAt(float x, float y) {
        float half = data.getBarWidth() / 2f;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = (BarDataSet) data.getSet(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (x >= px(e.getX() - half) && x <= px(e.getX() + half)) {
                    // The highlight carries no stack index and y is not used to find it, unlike
                    // MPAndroidChart, which can pick out the touched part of a stacked bar.
                    return new Highlight(e.getX(), e.getY(), s);
                }
            }
        }
        return null;
    }

    @Override
    protected void collectLegend(List<LegendItem> items) {
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = (BarDataSet) data.getSet(s);
            String[] stackLabels = set.getStackLabels();
            if (stackLabels.length > 0) {
                for (int j = 0; j < stackLabels.length; j++) {
                    items.add(new LegendItem(stackLabels[j], set.getColor(j)));
                }
            } else if (set.getLabel() != null && !set.getLabel().isEmpty()) {
                items.add(new LegendItem(set.getLabel(), set.getColor(0)));
            }
        }
    }
}
