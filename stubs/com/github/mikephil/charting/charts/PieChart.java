// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/**
 * A pie (or, with a max angle below 360, part of one) of slices sized by value, starting at the
 * rotation angle and going clockwise. It can have a hole with a text in its centre; each slice
 * shows its value and label. Radii are percent of the pie's radius; angles are degrees with 0
 * pointing right. Turning the pie by touch is not offered by this stand-in.
 */
public class PieChart extends Chart<PieData> {

    private static final ValueFormatter VALUE_FORMATTER = new ValueFormatter() {
    };

    private CharSequence centerText = "";
    private Typeface centerTextTypeface;
    private boolean drawCenterText = true;
    private float centerTextOffsetX;
    private float centerTextOffsetY;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private float transparentCircleRadius = 55f;
    private float rotationAngle = 270f;
    private float maxAngle = 360f;
    private int entryLabelColor = Color.WHITE;
    private float entryLabelTextSize = 13f;
    private Typeface entryLabelTypeface;
    private boolean usePercentValues = false;

    /** Geometry of the last draw, for taps and markers. */
    private float centerX;
    private float centerY;
    private float radius;
    private float[] sweeps = new float[0];

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCenterText(CharSequence text) {
        centerText = text != null ? text : "";
        invalidate();
    }

    public void setCenterTextTypeface(Typeface typeface) {
        centerTextTypeface = typeface;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    /** Moves the centre text by these dp. */
    public void setCenterTextOffset(float x, float y) {
        centerTextOffsetX = x;
        centerTextOffsetY = y;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    /**
     * The flag is ignored here, whereas in MPAndroidChart it switches turning the pie by touch on
     * or off.
     */
    public void setRotationEnabled(boolean enabled) {
    }

    /** The angle all slices together cover, e.g. 180 for a half pie. */
    public void setMaxAngle(float angle) {
        maxAngle = Math.max(90f, Math.min(360f, angle));
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    /** Size in dp. */
    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    public void setEntryLabelTypeface(Typeface typeface) {
        entryLabelTypeface = typeface;
    }

    /** Shows each slice's share of the total in percent instead of its value. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    private PieDataSet set() {
        return data.getDataSetByIndex(0);
    }

    private float total() {
        float total = 0f;
        for (PieEntry e : set().getValues()) {
            total += Math.abs(e.getValue());
        }
        return total;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void drawContent(Canvas canvas, RectF area) {
        PieDataSet set = set();
        float shift = dp(set.getSelectionShift());
        radius = Math.min(area.width(), area.height()) / 2f - shift;
        centerX = area.centerX();
        centerY = area.centerY();
        if (radius <= 0f) {
            return;
        }
        float total = total();
        sweeps = new float[set.getEntryCount()];
        float angle = rotationAngle;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < set.getEntryCount(); i++) {
            float value = Math.abs(set.getEntryForIndex(i).getValue());
            sweeps[i] = total > 0f ? value / total * maxAngle * phaseY : 0f;
            float gap = set.getSliceSpace() > 0f && set.getEntryCount() > 1
                    ? (float) Math.toDegrees(dp(set.getSliceSpace()) / radius) : 0f;
            float cx = centerX;
            float cy = centerY;
            if (isHighlighted(0, i)) {
                double mid = Math.toRadians(angle + sweeps[i] / 2f);
                cx += (float) Math.cos(mid) * shift;
                cy += (float) Math.sin(mid) * shift;
            }
            paint.setColor(set.getColor(i));
            canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius),
                    angle + gap / 2f, Math.max(0f, sweeps[i] - gap), true, paint);
            angle += sweeps[i];
        }

        if (drawHole) {
            if (transparentCircleRadius > holeRadius) {
                paint.setColor(transparentCircleColor);
                paint.setAlpha(transparentCircleAlpha);
                canvas.drawCircle(centerX, centerY, radius * transparentCircleRadius / 100f, paint);
            }
            paint.setColor(holeColor);
            canvas.drawCircle(centerX, centerY, radius * holeRadius / 100f, paint);
        }

        // value and label of each slice, on two lines at the middle of the slice
        angle = rotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float[] at = pointAt(angle + sweeps[i] / 2f);
            angle += sweeps[i];
            // Percent mode here appends " %" to the share itself; in MPAndroidChart, percent mode
            // only passes the share to the value formatter, and the sign shows only when a
            // PercentFormatter is set.
            String value = usePercentValues && total > 0f
                    ? VALUE_FORMATTER.getFormattedValue(Math.abs(e.getValue()) / total * 100f) + " %"
                    : VALUE_FORMATTER.getFormattedValue(e.getValue());
            boolean hasLabel = e.getLabel() != null && !e.getLabel().isEmpty();
            paint.setTextAlign(Paint.Align.CENTER);
            if (set.isDrawValuesEnabled()) {
                paint.setColor(set.getValueTextColor(i));
                paint.setTextSize(dp(set.getValueTextSize()));
                paint.setTypeface(set.getValueTypeface());
                canvas.drawText(value, at[0], hasLabel ? at[1] : at[1] + paint.getTextSize() / 2f, paint);
            }
            if (hasLabel) {
                paint.setColor(entryLabelColor);
                paint.setTextSize(dp(entryLabelTextSize));
                paint.setTypeface(entryLabelTypeface);
                canvas.drawText(e.getLabel(), at[0], at[1] + paint.getTextSize(), paint);
            }
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(null);
        }

        if (drawCenterText && centerText.length() > 0) {
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(dp(12f));
            textPaint.setColor(Color.BLACK);
            textPaint.setTypeface(centerTextTypeface);
            int width = (int) (drawHole ? radius * holeRadius / 100f * 1.8f : radius);
            if (width > 0) {
                StaticLayout layout = new StaticLayout(centerText, textPaint, width,
                        Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
                int save = canvas.save();
                canvas.translate(centerX - width / 2f + dp(centerTextOffsetX),
                        centerY - layout.getHeight() / 2f + dp(centerTextOffsetY));
                layout.draw(canvas);
                canvas.restoreToCount(save);
            }
        }
    }

    /** The point at this angle halfway across the ring (or at 70% of the radius without hole). */
    private float[] pointAt(float angle) {
        float r = drawHole ? radius * (1f + holeRadius / 100f) / 2f : radius * 0.7f;
        double rad = Math.toRadians(angle);
        return new float[]{centerX + (float) Math.cos(rad) * r, centerY + (float) Math.sin(rad) * r};
    }

    @Override
    protected Highlight highlightAt(float x, float y) {
        double distance = Math.hypot(x - centerX, y - centerY);
        if (distance > radius || (drawHole && distance < radius * holeRadius / 100f)) {
            return null;
        }
        float angle = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
        float relative = ((angle - rotationAngle) % 360f + 360f) % 360f;
        float end = 0f;
        for (int i = 0; i < sweeps.length; i++) {
            end += sweeps[i];
            if (relative < end) {
                return new Highlight(i, set().getEntryForIndex(i).getValue(), 0);
            }
        }
        return null;
    }

    @Override
    protected Entry entryFor(Highlight h) {
        int index = (int) h.getX();
        return data != null && data.getDataSetCount() > 0 && index < set().getEntryCount()
                ? set().getEntryForIndex(index) : null;
    }

    @Override
    protected float[] markerPosition(Highlight h) {
        int index = (int) h.getX();
        if (index >= sweeps.length) {
            return null;
        }
        float angle = rotationAngle;
        for (int i = 0; i < index; i++) {
            angle += sweeps[i];
        }
        return pointAt(angle + sweeps[index] / 2f);
    }

    /** One row per labelled slice, then the set's own label without a form. */
    @Override
    protected void collectLegend(List<LegendItem> items) {
        if (data.getDataSetCount() == 0) {
            return;
        }
        PieDataSet set = set();
        for (int i = 0; i < set.getEntryCount(); i++) {
            String label = set.getEntryForIndex(i).getLabel();
            if (label != null && !label.isEmpty()) {
                items.add(new LegendItem(label, set.getColor(i)));
            }
        }
        if (set.getLabel() != null && !set.getLabel().isEmpty()) {
            items.add(new LegendItem(set.getLabel(), Color.TRANSPARENT));
        }
    }
}
