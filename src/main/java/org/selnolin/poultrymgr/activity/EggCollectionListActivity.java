/*
 * Lists egg collection and egg reduction records for one flock or the whole farm, with the rows
 * loaded by EggCollectionListAdapter in the background. The adapter reports the start and end of
 * each query through BackgroundListQueryTaskListener, and this activity then switches between the
 * list and the no-data view and refreshes the title. The filter submenu lists active flocks by id,
 * and picking one swaps the adapter's flock and reloads it. Tapping a row opens
 * EggCollectionActivity for a non-negative total or EggReductionActivity for a negative one, and
 * any returning result reloads the list.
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
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import org.greenrobot.greendao.query.QueryBuilder;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseListActivity;
import org.selnolin.poultrymgr.adapter.EggCollectionListAdapter;
import org.selnolin.poultrymgr.adapter.ListAdapter;
import org.selnolin.poultrymgr.database.EggCollection;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.utils.Fonts;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * class used to show a list of the past {@link org.selnolin.poultrymgr.database.EggCollection}
 * records
 */
public class EggCollectionListActivity extends BaseListActivity
        implements ListAdapter.BackgroundListQueryTaskListener {

    private LinearLayout noDataView;
    /**
     * Flock being shown; null means the whole farm, as setTitle shows.
     */
    private FlockHeader flock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Defaults to 0 when the extra is absent; if no row has that id, load returns null and the
        // screen covers the entire farm.
        long flockID = getIntent().getLongExtra("Flock_Header", 0L);
        flock = ((PoultryManagerApplication) getApplicationContext())
                .getFlockHeaderDao()
                .load(flockID);

        if (listAdapter == null) {
            listAdapter = new EggCollectionListAdapter(this, R.layout.item_three_item_list_cardview, flock);
        }

        // noDataMsg and noDataTip are inherited fields that setupNoDataView reads further down, so
        // they are filled in before that call.
        noDataMsg = getString(
                R.string.no_items_available,
                getString(R.string.header_egg_collection));
        noDataTip = getString(
                R.string.no_items_available_tip,
                getString(R.string.header_egg_collection));
        super.onCreate(savedInstanceState);
        registerForActivityResult();

        setContentView(R.layout.fragment_list);
        list = findViewById(R.id.list);
        noDataView = findViewById(R.id.no_data_layout);

        setupNoDataView();

        // Registering this activity as the query listener is what drives onQueryTaskStarted and
        // onQueryTaskFinish, which toggle visibility and set the title.
        if (listAdapter != null) {
            list.setAdapter(listAdapter);
            list.setOnItemClickListener(this);
            ((EggCollectionListAdapter) listAdapter).setBackgroundListQueryTaskListener(this);
        }

        // A new collection is only offered when the application reports birds; the current flock
        // id is passed on, or 0 for the entire farm.
        findViewById(R.id.fab_add_item).setOnClickListener(v -> {
            int totalBirds = ((PoultryManagerApplication) getApplicationContext()).getTotalBirds();
            if (totalBirds > 0) {
                Intent intent = new Intent(EggCollectionListActivity.this,
                        EggCollectionActivity.class);
                intent.putExtra(
                        "Flock_Header",
                        flock != null ? flock.getId() : 0L);
                startActivityForResult(0, intent);
            } else {
                Toasty.warning(this,
                        getString(R.string.general_no_birds_for_eggs),
                        Toast.LENGTH_SHORT,
                        true).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.reduction, menu);

        // Only non-retired flocks are offered, newest acquisition first, with ties broken by
        // descending id.
        QueryBuilder<FlockHeader> qb =
                ((PoultryManagerApplication) getApplicationContext())
                        .getFlockHeaderDao()
                        .queryBuilder();
        qb.where(FlockHeaderDao.Properties.FlockRetired.eq(false));
        qb.orderDesc(FlockHeaderDao.Properties.AcquireDate, FlockHeaderDao.Properties.Id);

        // The entire-farm entry uses item id 0, so choosing it loads id 0 and, with no such row,
        // sets flock to null.
        menu.findItem(R.id.action_filter).getSubMenu().add(
                0,
                0,
                0,
                getString(R.string.general_entire_farm));

        // Each flock's id becomes the menu item id, narrowed to int here and widened back to long
        // in onOptionsItemSelected.
        for (FlockHeader header : qb.list()) {
            menu.findItem(R.id.action_filter).getSubMenu().add(
                    0,
                    header.getId().intValue(),
                    0,
                    header.getFlockName());
        }

        return (true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reductions are only opened when the application's egg total is above zero.
        if (item.getItemId() == R.id.reduce_item) {
            int totalEggs =
                    ((PoultryManagerApplication) getApplicationContext()).getTotalEggs(false);
            if (totalEggs > 0) {
                Intent intent = new Intent(this, EggReductionActivity.class);
                startActivityForResult(0, intent);
            } else {
                Toasty.warning(this,
                        getString(R.string.general_no_eggs_to_reduce),
                        Toast.LENGTH_SHORT,
                        true).show();
            }

            return true;
        } else {
            // The filter parent item itself is skipped by its title; entries with an order of 400
            // or more are also ignored, and the submenu entries added above all use order 0.
            if (StringUtils.notEquals((String) item.getTitle(), getString(R.string.general_filter)) &&
                    item.getOrder() < 400) {
                long flockID = item.getItemId();
                flock = ((PoultryManagerApplication) getApplicationContext())
                        .getFlockHeaderDao().load(flockID);
                ((EggCollectionListAdapter) listAdapter).changeFlock(flock);
                listAdapter.reloadData();
            }
        }

        // Filter choices still fall through to the superclass after the reload.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after every finished query, so the title follows the latest flock choice.
     */
    private void setTitle() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(
                    String.format("%s (%s)",
                            getString(R.string.header_collections),
                            flock != null ? flock.getFlockName() : getString(R.string.general_entire_farm)));
        }
    }

    /**
     * configures an appropriate view for displaying that there is no data to show
     */
    protected void setupNoDataView() {
        TextView noDataMsg = findViewById(R.id.no_data_msg);
        noDataMsg.setText(this.noDataMsg);
        TextView noDataTip = findViewById(R.id.no_data_tip);
        noDataTip.setText(this.noDataTip);

        noDataMsg.setTypeface(Fonts.roboto_bold_condensed(this));
        noDataTip.setTypeface(Fonts.roboto_light(this));
    }

    @Override
    public void onActivityResult(Intent data, int requestCode, int resultCode) {
        // Reloads for every request and result code, including cancelled ones.
        listAdapter.reloadData();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * overridden to launch a {@link EggCollectionActivity} or {@link EggReductionActivity} for the
     * selected {@link org.selnolin.poultrymgr.database.EggCollection}
     *
     * @param adapterView ListView holding the {@link org.selnolin.poultrymgr.database.EggCollection}
     *                    records
     * @param view        view of the item clicked
     * @param position    position of the item in the ListView clicked
     * @param id          id of the row clicked in the {@link org.selnolin.poultrymgr.database.EggCollection}'s
     *                    table.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        EggCollection eggCollection = (EggCollection) listAdapter.getItem(position);
        // Reductions are stored with negative counts, so a record of 3 good and 2 spoilt eggs
        // removed has a total of -5 and opens the reduction screen; a total of 0 opens the
        // collection screen.
        Intent intent = new Intent(this,
                eggCollection.getTotalCollected() >= 0 ?
                        EggCollectionActivity.class : EggReductionActivity.class
        );

        intent.putExtra(
                eggCollection.getTotalCollected() >= 0 ?
                        "Egg_Collection"
                        : EggReductionActivity.EGG_REDUCTION,
                eggCollection.getId());

        startActivityForResult(0, intent);
    }

    @Override
    public void onQueryTaskStarted() {
        // INVISIBLE keeps the list's space in the layout while the query runs.
        list.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onQueryTaskFinish() {
        // Decided only after the query ends, so an empty result shows the no-data view instead of
        // an empty list.
        if (listAdapter.isEmpty() ) {
            noDataView.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }

        setTitle();
    }
}
