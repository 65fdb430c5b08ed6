/*
 * Marker popup for MPAndroidChart highlights. On each redraw it shows the touched entry's value as
 * a whole number and an optional header taken from the entry's data. It then places itself so that
 * its bottom-right corner sits on the highlighted point.
 */
package org.selnolin.poultrymgr.activity.reports;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import org.selnolin.poultrymgr.R;

public class ChartMarker extends MarkerView {

    private final TextView tvValue;
    private final TextView tvHeader;

    public ChartMarker(Context context, int layoutResource) {
        super(context, layoutResource);
        // Both views are looked up in the layout passed to the constructor, so that layout must
        // contain tv_value and tv_header.
        tvValue = findViewById(R.id.tv_value);
        tvHeader = findViewById(R.id.tv_header);
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // Candle entries show their high value; all other entries show their y value.
        if (e instanceof CandleEntry) {

            CandleEntry ce = (CandleEntry) e;
            tvValue.setText(Utils.formatNumber(ce.getHigh(), 0, true));
            // The header changes only when the entry carries a String as data; otherwise it keeps
            // the text from the previous highlight.
            if (null != ce.getData() && ce.getData() instanceof String) {
                tvHeader.setText((String) ce.getData());
            }
        } else {
            tvValue.setText(Utils.formatNumber(e.getY(), 0, true));
            if (null != e.getData() && e.getData() instanceof String) {
                tvHeader.setText((String) e.getData());
            }
        }

        // The base class measures and lays out the marker, so this call must come after the text
        // is set for the new size to apply.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // A negative width and height shift the marker up and left of the touch point.
        return new MPPointF(-getWidth(), -getHeight());
    }
}
