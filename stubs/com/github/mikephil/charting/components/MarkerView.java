// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * A pop-up drawn by the chart at a highlighted value, made from a layout. Subclasses fill its
 * views in refreshContent and place it with getOffset.
 */
public class MarkerView extends RelativeLayout {

    private Chart<?> chartView;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /** The chart whose bounds the marker is kept within. */
    public void setChartView(Chart<?> chart) {
        chartView = chart;
    }

    /** Where the marker's top-left corner goes relative to the highlighted point. */
    public MPPointF getOffset() {
        return new MPPointF(0f, 0f);
    }

    /** Called before each draw for the highlighted entry; measures and lays out the marker. */
    public void refreshContent(Entry e, Highlight highlight) {
        measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Draws the marker at the point plus its offset, moved back inside the chart if needed. */
    public void draw(Canvas canvas, float posX, float posY) {
        MPPointF offset = getOffset();
        float left = posX + offset.x;
        float top = posY + offset.y;
        if (chartView != null) {
            left = Math.max(0f, Math.min(left, chartView.getWidth() - getWidth()));
            top = Math.max(0f, Math.min(top, chartView.getHeight() - getHeight()));
        }
        int save = canvas.save();
        canvas.translate(left, top);
        draw(canvas);
        canvas.restoreToCount(save);
    }
}
