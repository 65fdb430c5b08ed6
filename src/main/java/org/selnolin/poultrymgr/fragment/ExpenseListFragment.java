/*
 * Lists a flock's or the whole farm's expense transactions. It opens the expense editor for a
 * tapped entry, or for a new expense from the add button. Every return from the editor reloads the
 * adapter, whatever the result code.
 */
package org.selnolin.poultrymgr.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.ExpenseActivity;
import org.selnolin.poultrymgr.adapter.ExpenseListAdapter;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.model.Transaction;

public class ExpenseListFragment extends SaleExpenseListFragment {

    /**
     * Keeps the flock in the field and also, as its id, in the arguments, so onAttach can reload
     * it if the system recreates the fragment.
     */
    public static ExpenseListFragment newInstance(FlockHeader flock) {
        ExpenseListFragment fragment = new ExpenseListFragment();
        fragment.flock = flock;
        fragment.setArguments(flockArguments(flock));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Built only when no adapter exists yet, using the flock that onAttach has already
        // resolved.
        if (listAdapter == null) {
            listAdapter = new ExpenseListAdapter(getActivity(), R.layout.item_trans_list_entry, flock);
        }
        noDataMsg = requireActivity().getResources().getString(R.string.no_items_available, getString(R.string.general_transactions));
        noDataTip = requireActivity().getResources().getString(R.string.no_transactions_available_tip);
        super.onCreate(savedInstanceState);
        // Registering routes startActivityForResult through the launcher; without it the editor
        // would open but onActivityResult would never run.
        registerForActivityResult();
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(Intent data, int requestCode, int resultCode) {
        //Refresh list adapter
        listAdapter.reloadData();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Entries are Transaction objects; only the expense id goes to the editor, under the key
        // "Expense".
        Transaction transaction = (Transaction) listAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), ExpenseActivity.class);
        intent.putExtra("Expense", transaction.getExpense().getId());
        startActivityForResult(0, intent);
    }


    @Override
    protected void startFABActivity() {
        Intent intent = new Intent(getActivity(), ExpenseActivity.class);
        // A null flock is sent as id 0, the same value flockArguments stores when there is no
        // flock.
        intent.putExtra("Flock_Header", flock != null ? flock.getId().longValue() : 0L);
        startActivityForResult(0, intent);
    }
}
