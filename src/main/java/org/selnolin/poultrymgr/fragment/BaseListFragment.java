package org.selnolin.poultrymgr.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.adapter.ListAdapter;
import org.selnolin.poultrymgr.utils.Fonts;

/**
 * Fragment counterpart of BaseListActivity: subclasses set listAdapter and the no-data texts
 * before calling super.onCreate, which starts the first load.
 */
public abstract class BaseListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    protected ListView list;
    protected String noDataTip;
    protected String noDataMsg;
    protected ListAdapter<?> listAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first load happens only if listAdapter is already set when this super.onCreate runs.
        reloadData();
    }

    public void reloadData() {
        if (listAdapter != null) {
            listAdapter.reloadData();
        }
    }

    /**
     * Fills the no-data message and tip of the given view with noDataMsg and noDataTip.
     */
    protected void setupNoDataView(View view) {
        TextView noDataMsgV = view.findViewById(R.id.no_data_msg);
        noDataMsgV.setText(noDataMsg);

        TextView noDataTipV = view.findViewById(R.id.no_data_tip);
        noDataTipV.setText(noDataTip);

        noDataMsgV.setTypeface(Fonts.roboto_bold_condensed(view.getContext()));
        noDataTipV.setTypeface(Fonts.roboto_light(view.getContext()));
    }
}
