/*
 * Lists a flock's or the farm's sale transactions. It opens the sale editor for a tapped entry, or
 * for a new sale from the add button, and reloads the adapter on every returned result. Flock
 * recovery, view wiring and the empty-list view come from SaleExpenseListFragment.
 */
package org.selnolin.poultrymgr.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;

import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.SaleActivity;
import org.selnolin.poultrymgr.adapter.SalesListAdapter;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.model.Transaction;

public class SalesListFragment extends SaleExpenseListFragment {

    /**
     * Storing the flock id in the arguments as well lets onAttach reload the flock when the system
     * recreates the fragment.
     */
    public static SalesListFragment newInstance(FlockHeader flock) {
        SalesListFragment fragment = new SalesListFragment();
        fragment.flock = flock;
        fragment.setArguments(flockArguments(flock));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Built once, after onAttach has resolved the flock.
        if (listAdapter == null) {
            listAdapter = new SalesListAdapter(getActivity(), R.layout.item_trans_list_entry, flock);
        }
        noDataMsg = requireActivity().getResources().getString(R.string.no_items_available, getString(R.string.general_transactions));
        noDataTip = requireActivity().getResources().getString(R.string.no_transactions_available_tip);
        super.onCreate(savedInstanceState);
        // Without this registration the editor would still open through startActivity, but
        // onActivityResult would never be called.
        registerForActivityResult();
        setHasOptionsMenu(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each entry is a Transaction; only its sale id goes to the editor, under "Sale".
        Transaction transaction = (Transaction) listAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), SaleActivity.class);
        intent.putExtra("Sale", transaction.getSale().getId());
        startActivityForResult(0, intent);
    }

    /**
     * Adds no items; setHasOptionsMenu(true) in onCreate is what lets this callback run.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Any result code, a cancel included, triggers the reload.
     */
    @Override
    public void onActivityResult(Intent data, int requestCode, int resultCode) {
        //Refresh list adapter
        listAdapter.reloadData();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void startFABActivity() {
        Intent intent = new Intent(getActivity(), SaleActivity.class);
        // A null flock is sent as id 0.
        intent.putExtra("Flock_Header", flock != null ? flock.getId().longValue() : 0L);
        startActivityForResult(0, intent);
    }
}
