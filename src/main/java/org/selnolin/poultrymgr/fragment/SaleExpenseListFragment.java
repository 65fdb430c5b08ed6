/*
 * Shared base for the sale and expense lists. It keeps the flock the transactions belong to and
 * recovers it from the arguments when the system recreates the fragment. It also wires the list
 * and the add button, and swaps the list and no-data view on the adapter's query callbacks.
 * Subclasses supply the adapter in onCreate and the activity that the add button opens.
 */
package org.selnolin.poultrymgr.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.adapter.ListAdapter;
import org.selnolin.poultrymgr.adapter.base.TransactionAdapter;
import org.selnolin.poultrymgr.database.FlockHeader;

public abstract class SaleExpenseListFragment extends BaseListFragment implements ListAdapter.BackgroundListQueryTaskListener {
    private LinearLayout noDataView;

    //Flock header - Provides context if transaction is flock specific
    protected FlockHeader flock;

    /** Arguments that keep the flock's id, so a fragment the system recreates finds its flock again. */
    protected static Bundle flockArguments(FlockHeader flock) {
        Bundle args = new Bundle();
        // This key matches the extra name the subclasses use when they start their editors with a
        // flock.
        args.putLong("Flock_Header", flock != null ? flock.getId() : 0L);
        return args;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Id 0 loads no flock, which stands for the entire farm.
        if (flock == null && getArguments() != null) {
            // Reached only when the field is empty, as after recreation; a flock set by
            // newInstance skips the lookup. Because onAttach precedes onCreate, subclasses already
            // see the loaded flock when they build their adapter.
            flock = ((PoultryManagerApplication) context.getApplicationContext()).getFlockHeaderDao().load(getArguments().getLong("Flock_Header"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = setupMainView(inflater, container);
        list = view.findViewById(R.id.list);
        noDataView = view.findViewById(R.id.no_data_layout);
        setupNoDataView(view);

        // Subclass adapters must be TransactionAdapter types for this cast. The listener is set
        // only after the views it toggles exist.
        if (listAdapter != null) {
            list.setAdapter(listAdapter);
            list.setOnItemClickListener(this);
            ((TransactionAdapter) listAdapter).setBackgroundListQueryTaskListener(this);
        }

        //Add item listener
        ExtendedFloatingActionButton fabAddItem = view.findViewById(R.id.fab_add_item);
        // Which activity opens is left to startFABActivity in each subclass.
        fabAddItem.setOnClickListener(v -> startFABActivity());
        return view;
    }

    // Helper methods
    //--------------------
    private View setupMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onQueryTaskStarted() {
        // INVISIBLE keeps layout space while both views are hidden during the query.
        list.setVisibility(View.INVISIBLE);
        noDataView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onQueryTaskFinish() {
        // Exactly one view ends up visible; an empty adapter shows the no-data view.
        if (listAdapter.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on each tap of the add button; the two shown implementations start their editor with
     * the flock id, or 0 when there is no flock.
     */
    protected abstract void startFABActivity();
}
