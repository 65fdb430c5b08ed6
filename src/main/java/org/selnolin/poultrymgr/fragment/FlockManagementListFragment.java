/*
 * Shows the farm's flocks as cards and sends the user to create, manage or reduce them, each
 * through startActivityForResult. The adapter runs its query in the background and reports start
 * and finish through the listener callbacks, which swap the list and the no-data view. The list
 * reloads on every resume and on every returned result. Result codes 1 and 2 also raise a saved or
 * deleted toast.
 */
package org.selnolin.poultrymgr.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import es.dmoral.toasty.Toasty;

import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.FlockCreateEditActivity;
import org.selnolin.poultrymgr.activity.FlockManageActivity;
import org.selnolin.poultrymgr.activity.FlockReductionListActivity;
import org.selnolin.poultrymgr.adapter.FlockListAdapter;
import org.selnolin.poultrymgr.adapter.ListAdapter;
import org.selnolin.poultrymgr.database.FlockHeader;

public class FlockManagementListFragment extends BaseListFragment implements ListAdapter.BackgroundListQueryTaskListener {

    private LinearLayout noDataView;

    public FlockManagementListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Whether retired flocks are listed is read only when the adapter is first built. The
        // preference defaults to false when it was never set.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        boolean showRetired = sharedPreferences.getBoolean(getString(R.string.preference_show_retired), false);
        if (listAdapter == null) {
            listAdapter = new FlockListAdapter(getActivity(), R.layout.flock_list_cardview, showRetired);
        }
        noDataMsg = getString(R.string.no_items_available, getString(R.string.general_flocks));
        noDataTip = getString(R.string.no_items_available_tip, getString(R.string.general_flocks));
        super.onCreate(savedInstanceState);
        registerForActivityResult();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = setupMainView(inflater, container);
        list = view.findViewById(R.id.list);
        // ListView takes this height in pixels, giving 15 px gaps between cards.
        list.setDividerHeight(15);
        noDataView = view.findViewById(R.id.no_data_layout);
        setupNoDataView(view);

        // The cast requires a FlockListAdapter. The listener is attached only after the list and
        // no-data views it toggles have been found.
        if (listAdapter != null) {
            list.setAdapter(listAdapter);
            list.setOnItemClickListener(this);
            ((FlockListAdapter) listAdapter).setBackgroundListQueryTaskListener(this);
        }

        ExtendedFloatingActionButton fabAddFlock = view.findViewById(R.id.fab_add_item);
        // Creating a flock uses request code 0, like every launch here; onActivityResult tells
        // outcomes apart only by result code.
        fabAddFlock.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), FlockCreateEditActivity.class);
            startActivityForResult(0, intent);
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, so a return from a launched activity reloads
        // both here and in onActivityResult.
        listAdapter.reloadData();
        listAdapter.notifyDataSetChanged();
	}

    @Override
    public void onActivityResult(Intent data, int requestCode, int resultCode) {
        // Result code 1 means saved and 2 means deleted; any other code shows no toast but still
        // reloads. The activity check skips the toast while the fragment is detached.
        if (resultCode == 1 && getActivity() != null) {
            Toasty.success(getActivity(),
                    getString(R.string.action_result, getString(R.string.general_flock), getString(R.string.action_saved)),
                    Toast.LENGTH_SHORT, true).show();
        }
        if (resultCode == 2 && getActivity() != null) {
            Toasty.success(getActivity(),
                    getString(R.string.action_result, getString(R.string.general_flock), getString(R.string.action_deleted)),
                    Toast.LENGTH_SHORT, true).show();
        }
        //Refresh list adapter
        listAdapter.reloadData();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Entries are FlockHeader objects; the flock id goes to the manage screen under
        // "Flock_Header".
        FlockHeader flock = (FlockHeader) listAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), FlockManageActivity.class);
        intent.putExtra("Flock_Header", flock.getId());
        startActivityForResult(0, intent);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Reuses the reduction menu but hides its filter item when present, so only the reduce
        // action handled below stays useful.
        inflater.inflate(R.menu.reduction, menu);
        MenuItem filterMenu = menu.findItem(R.id.action_filter);
        if (filterMenu != null) {
            filterMenu.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Opens the reduction list, then still returns whatever the superclass reports.
        if (item.getItemId() == R.id.reduce_item) {
            Intent intent = new Intent(requireActivity(), FlockReductionListActivity.class);
            startActivityForResult(0, intent);
        }
        return super.onOptionsItemSelected(item);
    }


    // Helper methods
    //--------------------
    private View setupMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onQueryTaskStarted() {
        // INVISIBLE hides both views while keeping their space, so neither shows stale content
        // during the query.
        list.setVisibility(View.INVISIBLE);
        noDataView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onQueryTaskFinish() {
        // Exactly one of the two views ends up visible; GONE also removes the other one from
        // layout.
        if (listAdapter.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }
}
