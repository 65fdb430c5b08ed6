/*
 * Lists medication records for the flock handed to newInstance. It opens the medication editor for
 * a tapped record, or for a new one from the add button. A new record is allowed only while the
 * application reports more than zero birds. The adapter's background query callbacks swap the list
 * and no-data view, and every returned result reloads the list.
 */
package org.selnolin.poultrymgr.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import es.dmoral.toasty.Toasty;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.MedicationActivity;
import org.selnolin.poultrymgr.adapter.ListAdapter;
import org.selnolin.poultrymgr.adapter.MedicationListAdapter;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.Medication;

public class MedicationListFragment extends BaseListFragment implements ListAdapter.BackgroundListQueryTaskListener {
    /**
     * Set only by newInstance and not stored in arguments, so an instance the system recreates
     * starts with null, which the add button sends as id 0.
     */
    private FlockHeader flock;

    private LinearLayout noDataView;

    public static MedicationListFragment newInstance(FlockHeader flock) {
        MedicationListFragment fragment = new MedicationListFragment();
        fragment.flock = flock;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (listAdapter == null) {
            // Built once; the flock is passed to the adapter as it is, null included.
            listAdapter = new MedicationListAdapter(getActivity(), R.layout.item_three_item_list_cardview, flock);
        }
        noDataMsg = getString(R.string.no_items_available, getString(R.string.general_medications));
        noDataTip = getString(R.string.no_items_available_tip, getString(R.string.general_medications));
        super.onCreate(savedInstanceState);
        registerForActivityResult();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = setupMainView(inflater, container);
        list = view.findViewById(R.id.list);
        noDataView = view.findViewById(R.id.no_data_layout);
        setupNoDataView(view);

        // The cast requires a MedicationListAdapter. The listener is attached only after the views
        // it toggles have been found.
        if (listAdapter != null) {
            list.setAdapter(listAdapter);
            list.setOnItemClickListener(this);
            ((MedicationListAdapter) listAdapter).setBackgroundListQueryTaskListener(this);
        }

        //Add medication listener
        ExtendedFloatingActionButton fabAddMedication = view.findViewById(R.id.fab_add_item);
        fabAddMedication.setOnClickListener(v -> {
            // Checked on every tap, not once. For example, a total of 0 shows the warning toast
            // and starts nothing.
            int totalBirds = ((PoultryManagerApplication)requireActivity().getApplication()).getTotalBirds();
            if (totalBirds > 0) {
                Intent intent = new Intent(getActivity(), MedicationActivity.class);
                // A null flock is sent as id 0.
                intent.putExtra("Flock_Header", flock != null ? flock.getId().longValue() : 0L);
                startActivityForResult(0, intent);
            } else {
                Toasty.warning(requireActivity(), requireActivity().getString(R.string.general_no_birds_to_medicate), Toast.LENGTH_SHORT, true).show();
            }
        });

        return view;
    }

    /**
     * Reloads for any result code, including a cancelled editor.
     */
    @Override
    public void onActivityResult(Intent data, int requestCode, int resultCode) {
        //Refresh list adapter
        listAdapter.reloadData();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Medication medication = (Medication) listAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), MedicationActivity.class);
        // An existing record goes to the editor by id under "Flock_Medication", whereas a new one
        // gets "Flock_Header".
        intent.putExtra("Flock_Medication", medication.getId());
        startActivityForResult(0, intent);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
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
}
