/*
 * Base for list screens that adds a ListView, no-data texts and a list adapter for subclasses to
 * fill. It asks the adapter to reload its data right after creation, which does nothing while
 * listAdapter is still null.
 */
package org.selnolin.poultrymgr.activity.base;

import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;

import org.selnolin.poultrymgr.adapter.ListAdapter;

public abstract class BaseListActivity extends BaseNoButtonsActivity implements AdapterView.OnItemClickListener {
    protected ListView list;
    protected String noDataTip;
    protected String noDataMsg;
    protected ListAdapter<?> listAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reloadData();
    }

    /**
     * Subclasses can call this again to refresh the list from the adapter's source.
     */
    public void reloadData() {
        if (listAdapter != null) {
            listAdapter.reloadData();
        }
    }
}
