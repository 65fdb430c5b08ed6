/*
 * Lists flock reductions, either for the flock named by the "Flock_Header" extra or for the whole
 * farm when that extra loads no flock. onCreate gives the chosen flock to the adapter and wires up
 * the list, the no-data view and the add button. The filter sub-menu lists non-retired flocks;
 * picking one swaps the flock in the adapter and reloads it. The adapter's background query
 * reports through onQueryTaskStarted and onQueryTaskFinish: the list is hidden while loading, then
 * either the list or the no-data view is shown and the title is refreshed. Coming back from the
 * reduction screen always reloads the list.
 */
package org.selnolin.poultrymgr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.greenrobot.greendao.query.QueryBuilder;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseListActivity;
import org.selnolin.poultrymgr.adapter.FlockReductionListAdapter;
import org.selnolin.poultrymgr.adapter.ListAdapter;
import org.selnolin.poultrymgr.database.FlockDetail;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.utils.Fonts;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * Lists the flock reductions of one flock or of the whole farm, with a menu filter to switch
 * between them. A row opens its reduction; the add button records a new one.
 */
public class FlockReductionListActivity extends BaseListActivity implements ListAdapter.BackgroundListQueryTaskListener {

    /**
     * Shown in place of the list when a finished query leaves the adapter empty.
     */
    private LinearLayout noDataView;
    /**
     * Null means the entire farm. The adapter, the add button and the title all read this same
     * reference, so it must be replaced together with the adapter's flock.
     */
    private FlockHeader flock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without the extra the id is 0, which loads no flock: the list then covers the entire
        // farm.
        long id = getIntent().getLongExtra("Flock_Header", 0);
        flock = ((PoultryManagerApplication) getApplicationContext()).getFlockHeaderDao().load(id);

        if (listAdapter == null) {
            listAdapter = new FlockReductionListAdapter(this, R.layout.item_three_item_list_cardview, flock);
        }

        // These texts must be set before setupNoDataView runs, because that method copies them
        // into the layout.
        noDataMsg = getString(R.string.no_items_available, getString(R.string.reductions));
        noDataTip = getString(R.string.no_items_available_tip, getString(R.string.reductions));

        super.onCreate(savedInstanceState);

        registerForActivityResult();

        setContentView(R.layout.fragment_list);
        list = findViewById(R.id.list);
        noDataView = findViewById(R.id.no_data_layout);
        // Must run after setContentView, since it looks up the message and tip views in that
        // layout.
        setupNoDataView();

        if (listAdapter != null) {
            list.setAdapter(listAdapter);
            list.setOnItemClickListener(this);
            ((FlockReductionListAdapter) listAdapter).setBackgroundListQueryTaskListener(this);
        }

        // A new reduction starts with the filtered flock, or none for the entire farm.
        findViewById(R.id.fab_add_item).setOnClickListener(v -> {
            Intent intent = new Intent(this, FlockReductionActivity.class);
            intent.putExtra("Flock_Header", flock != null ? flock.getId() : 0L);
            // The request code is not checked; onActivityResult reloads the list for any return.
            startActivityForResult(0, intent);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.filter, menu);
        QueryBuilder<FlockHeader> queryBuilder = ((PoultryManagerApplication) getApplicationContext())
                .getFlockHeaderDao().queryBuilder();
        // Only flocks that are not retired can be picked, newest acquisition first, with higher
        // ids first when dates are equal.
        queryBuilder.where(FlockHeaderDao.Properties.FlockRetired.eq(false));
        queryBuilder.orderDesc(FlockHeaderDao.Properties.AcquireDate, FlockHeaderDao.Properties.Id);

        // Item id 0 stands for the entire farm; each flock's item id is its key narrowed to int.
        menu.findItem(R.id.action_filter).getSubMenu().add(0, 0, 0, getString(R.string.general_entire_farm));
        for (FlockHeader header : queryBuilder.list()) {
            // The sub-menu item id is later read back as a long and loaded as a flock key in
            // onOptionsItemSelected.
            menu.findItem(R.id.action_filter).getSubMenu().add(0, header.getId().intValue(), 0, header.getFlockName());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The filter item itself only opens the sub-menu.
        if (StringUtils.notEquals((String) menuItem.getTitle(), getString(R.string.general_filter))
                && menuItem.getOrder() < 400) {
            // Picking "entire farm" gives item id 0, which loads no flock, so flock becomes null
            // and the adapter covers the whole farm. Flock items are added with order 0, so they
            // pass the order check.
            long id = menuItem.getItemId();
            flock = ((PoultryManagerApplication) getApplicationContext()).getFlockHeaderDao().load(id);
            ((FlockReductionListAdapter) listAdapter).changeFlock(flock);
            // The reload runs the adapter's background query, and onQueryTaskFinish then updates
            // the visible views and the title.
            listAdapter.reloadData();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Gives a title of the form "<reductions> (<flock name or entire farm>)". It is called after
     * every query finishes, so it follows each filter change.
     */
    private void setTitle() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(String.format("%s (%s)",
                    getString(R.string.reductions),
                    flock != null ? flock.getFlockName() : getString(R.string.general_entire_farm)));
        }
    }

    protected void setupNoDataView() {
        TextView noDataMsgV = findViewById(R.id.no_data_msg);
        noDataMsgV.setText(noDataMsg);

        TextView noDataTipV = findViewById(R.id.no_data_tip);
        noDataTipV.setText(noDataTip);

        noDataMsgV.setTypeface(Fonts.roboto_bold_condensed(this));
        noDataTipV.setTypeface(Fonts.roboto_light(this));
    }

    @Override
    public void onActivityResult(Intent data, int requestCode, int resultCode) {
        // A reduction may have been added or voided, whatever the result code.
        listAdapter.reloadData();
        // Tells the list view to redraw the rows the reload produced.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Adapter rows are FlockDetail records. The reduction is opened by its id under the
        // FLOCK_REDUCTION extra, not by flock.
        FlockDetail reduction = (FlockDetail) listAdapter.getItem(position);
        Intent intent = new Intent(this, FlockReductionActivity.class);
        intent.putExtra(FlockReductionActivity.FLOCK_REDUCTION, reduction.getId());
        startActivityForResult(0, intent);
    }

    @Override
    public void onQueryTaskStarted() {
        // INVISIBLE hides the rows but keeps the list's space while loading; onQueryTaskFinish
        // then picks GONE or VISIBLE.
        list.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onQueryTaskFinish() {
        // Exactly one of the list and the no-data view is left visible.
        if (listAdapter.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
        setTitle();
    }
}
