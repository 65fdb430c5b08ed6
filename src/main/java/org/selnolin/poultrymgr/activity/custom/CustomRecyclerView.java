package org.selnolin.poultrymgr.activity.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.utils.Fonts;

/**
 * RecyclerView that swaps itself for a no-data layout whenever its adapter holds no rows. The
 * layout's no_data_msg and no_data_tip texts are set through setNoDataLayout.
 */
public class CustomRecyclerView extends RecyclerView {

    private LinearLayout noDataLayout;

    /**
     * Re-checks for rows on every change the adapter reports.
     */
    private final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            toggleNoDataLayout();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            toggleNoDataLayout();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            toggleNoDataLayout();
        }
    };

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer moves from the old adapter to the new one.
        Adapter<?> oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        toggleNoDataLayout();
    }

    /**
     * May be called again, e.g. when the list changes type; the newest texts replace the old ones.
     */
    public void setNoDataLayout(LinearLayout noDataLayout, String noDataMsg, String noDataTip) {
        this.noDataLayout = noDataLayout;

        TextView noDataMsgV = noDataLayout.findViewById(R.id.no_data_msg);
        noDataMsgV.setText(noDataMsg);

        TextView noDataTipV = noDataLayout.findViewById(R.id.no_data_tip);
        noDataTipV.setText(noDataTip);

        noDataMsgV.setTypeface(Fonts.roboto_bold_condensed(getContext()));
        noDataTipV.setTypeface(Fonts.roboto_light(getContext()));

        toggleNoDataLayout();
    }

    /**
     * Shows either the list or the no-data layout, never both. Without a no-data layout the list
     * stays as it is.
     */
    private void toggleNoDataLayout() {
        if (noDataLayout == null) {
            return;
        }
        Adapter<?> adapter = getAdapter();
        boolean isEmpty = adapter == null || adapter.getItemCount() == 0;
        noDataLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }
}
