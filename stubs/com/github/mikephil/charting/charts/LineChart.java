// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/**
 * Lines through the entries of each set, in entry order, with optional fill and circles. A
 * highlighted point gets cross lines in the set's highlight colour.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected float xSpace() {
        return 0f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (int s = 0; s < data.getDataSetCount(); s++) {
            LineDataSet set = data.getDataSetByIndex(s);
            int count = (int) Math.ceil(set.getEntryCount() * phaseX);
            if (count == 0) {
                continue;
            }
            Path line = new Path();
            float prevX = 0f;
            float prevY = 0f;
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getX());
                float y = py(e.getY() * phaseY);
                if (i == 0) {
                    line.moveTo(x, y);
                } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    // Level tangents at each point give a smooth curve through all of them.
                    float mid = (prevX + x) / 2f;
                    // Curves here use level tangents and ignore any cubic intensity of the set,
                    // unlike MPAndroidChart, which bends each segment using the neighbouring
                    // points scaled by that intensity.
                    line.cubicTo(mid, prevY, mid, y, x, y);
                } else {
                    line.lineTo(x, y);
                }
                prevX = x;
                prevY = y;
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                float floor = py(Math.max(yMin, Math.min(0f, yMax)));
                fill.lineTo(prevX, floor);
                fill.lineTo(px(set.getEntryForIndex(0).getX()), floor);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(Math.max(0, Math.min(255, set.getFillAlpha())));
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            // Only the set's first colour is used for the whole line, unlike MPAndroidChart, where
            // a linear line with several colours gets one colour per segment.
            paint.setColor(set.getColor(0));
            paint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);

            boolean values = valuesAllowed() && set.isDrawValuesEnabled();
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getX());
                float y = py(e.getY() * phaseY);
                if (set.getCircleRadius() > 0f) {
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(x, y, dp(set.getCircleRadius()), paint);
                    if (set.isDrawCircleHoleEnabled()) {
                        paint.setColor(set.getCircleHoleColor());
                        canvas.drawCircle(x, y, dp(set.getCircleRadius()) / 2f, paint);
                    }
                }
                if (values) {
                    paint.setColor(set.getValueTextColor(i));
                    paint.setTextSize(dp(set.getValueTextSize()));
                    paint.setTypeface(set.getValueTypeface());
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(VALUE_FORMATTER.getFormattedValue(e.getY()), x,
                            y - dp(set.getCircleRadius() + 3f), paint);
                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setTypeface(null);
                }
                if (isHighlighted(s, e.getX())) {
                    paint.setColor(set.getHighLightColor());
                    paint.setStrokeWidth(dp(1f));
                    canvas.drawLine(x, content.top, x, content.bottom, paint);
                    canvas.drawLine(content.left, y, content.right, y, paint);
                }
            }
        }
        paint.setColor(Color.BLACK);
    }

    @Override
    protected Highlight highlightAt(float x, float y) {
        Highlight nearest = null;
        double best = Double.MAX_VALUE;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            LineDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                double d = Math.hypot(px(e.getX()) - x, py(e.getY()) - y);
                if (d < best) {
                    best = d;
                    nearest = new Highlight(e.getX(), e.getY(), s);
                }
            }
        }
        return nearest;
    }

    @Override
    protected void collectLegend(List<LegendItem> items) {
        for (int s = 0; s < data.getDataSetCount(); s++) {
            LineDataSet set = data.getDataSetByIndex(s);
            if (set.getLabel() != null && !set.getLabel().isEmpty()) {
                items.add(new LegendItem(set.getLabel(), set.getColor(0)));
            }
        }
    }
}
