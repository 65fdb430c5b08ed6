/*
 * Shows the vaccinations of one flock in a list filled by VaccinationListAdapter, switching
 * between the list and a no-data panel as the adapter's background query starts and finishes.
 * newInstance stores the flock before onCreate builds the adapter with it, and onCreateView then
 * binds the adapter, item clicks and the add button. Both the add button and an item click open
 * VaccinationActivity; when the base class delivers a result, the adapter reloads and the list
 * refreshes. The add button opens the editor only when the application reports more than zero
 * birds.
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
import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import es.dmoral.toasty.Toasty;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.VaccinationActivity;
import org.selnolin.poultrymgr.adapter.ListAdapter;
import org.selnolin.poultrymgr.adapter.VaccinationListAdapter;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.Vaccination;

public class VaccinationListFragment extends BaseListFragment implements ListAdapter.BackgroundListQueryTaskListener {

    /**
     * Set only by newInstance, so it stays null when the fragment is created any other way; the
     * add button then passes 0 as the flock id.
     */
    private FlockHeader flock;

    private LinearLayout noDataView;

    public static VaccinationListFragment newInstance(FlockHeader flock) {

        VaccinationListFragment fragment = new VaccinationListFragment();
        fragment.flock = flock;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Builds the adapter only when the inherited field is still null, so an adapter that
        // already exists is kept with its data.
        if (listAdapter == null) {
            listAdapter = new VaccinationListAdapter(getActivity(), R.layout.item_three_item_list_cardview, flock);
        }

        // Both placeholder texts insert the vaccinations label into a shared template, and they
        // are assigned before super.onCreate runs.
        noDataMsg = getString(R.string.no_items_available, getString(R.string.general_vaccinations));
        noDataTip = getString(R.string.no_items_available_tip, getString(R.string.general_vaccinations));

        super.onCreate(savedInstanceState);
        registerForActivityResult();
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = setupMainView(inflater, container);

        list = v.findViewById(R.id.list);
        noDataView = v.findViewById(R.id.no_data_layout);

        setupNoDataView(v);


        // Registering this fragment as the query listener is what makes onQueryTaskStarted and
        // onQueryTaskFinish below toggle the views.
        if (listAdapter != null) {
            list.setAdapter(listAdapter);
            list.setOnItemClickListener(this);

            ((VaccinationListAdapter)listAdapter).setBackgroundListQueryTaskListener(this);
        }

        ExtendedFloatingActionButton fab = v.findViewById(R.id.fab_add_item);

        fab.setOnClickListener(view -> {
            // The bird count comes from the application object, so it reflects all flocks the
            // application tracks, not only this fragment's flock.
            int birds = ((PoultryManagerApplication) requireActivity().getApplication()).getTotalBirds();

            if (birds > 0) {
                Intent editIntent = new Intent(getActivity(), VaccinationActivity.class);
                // With no flock, 0L is sent as the flock id.
                editIntent.putExtra("Flock_Header", (flock != null) ? flock.getId() : 0L);
                // Adding and editing both use request code 0, and onActivityResult reloads without
                // checking either code.
                startActivityForResult(0, editIntent);
            } else {
                Toasty.warning(requireActivity(), requireActivity().getString(R.string.general_no_birds_to_vaccinate),
                        Toast.LENGTH_SHORT, true).show();
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(Intent data, int requestCode, int resultCode) {
        // The data is reloaded before notifyDataSetChanged, so the list redraws from the fresh
        // rows rather than the old ones.
        listAdapter.reloadData();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position indexes the adapter directly, and the item is cast to Vaccination
        // because this adapter holds only vaccinations.
        Vaccination selected = (Vaccination) listAdapter.getItem(position);

        Intent editIntent = new Intent(getActivity(), VaccinationActivity.class);
        // Editing passes the vaccination id under a different extra key than the flock id the add
        // button sends.
        editIntent.putExtra("Flock_Vaccination", selected.getId());
        startActivityForResult(0, editIntent);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    private View setupMainView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment returns the view and the container attaches
        // it.
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onQueryTaskStarted() {
        // INVISIBLE hides both views while loading but keeps their layout space, so the screen
        // does not jump.
        list.setVisibility(View.INVISIBLE);
        noDataView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onQueryTaskFinish() {
        // Exactly one of the two views is shown afterwards; GONE frees the hidden one's space.
        if (listAdapter.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }
}
