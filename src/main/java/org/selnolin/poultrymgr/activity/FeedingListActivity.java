/*
 * Lists feeding records for one flock or for the whole farm and opens FeedingActivity to add or
 * edit a record. The options menu fills a filter submenu with non-retired flocks, and choosing one
 * hands the flock to the adapter and reloads it. The adapter reports the start and end of each
 * background query back here, and these callbacks switch between the list and the empty-state view
 * and refresh the title. Whenever an opened FeedingActivity returns, the data is reloaded.
 */
package org.selnolin.poultrymgr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import es.dmoral.toasty.Toasty;

import org.greenrobot.greendao.query.QueryBuilder;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseListActivity;
import org.selnolin.poultrymgr.adapter.FeedingListAdapter;
import org.selnolin.poultrymgr.adapter.ListAdapter;
import org.selnolin.poultrymgr.database.FeedTrans;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.utils.Fonts;
import org.selnolin.poultrymgr.utils.StringUtils;

public class FeedingListActivity extends BaseListActivity implements ListAdapter.BackgroundListQueryTaskListener {

    private LinearLayout noDataView;
    /**
     * Current filter. Null means the entire farm, and it is also passed to FeedingActivity as the
     * default flock.
     */
    private FlockHeader flock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        long id = getIntent().getLongExtra("Flock_Header", 0);
        flock = ((PoultryManagerApplication) getApplicationContext()).getFlockHeaderDao().load(id);

        // The adapter, the empty-state text and the tip are assigned before super.onCreate runs.
        if (listAdapter == null) {
            listAdapter = new FeedingListAdapter(this, R.layout.item_three_item_list_cardview, flock);
        }

        this.noDataMsg = this.getString(R.string.no_items_available, this.getString(R.string.feeding_records));
        this.noDataTip = this.getString(R.string.no_items_available_tip, this.getString(R.string.feeding_records));

        super.onCreate(savedInstanceState);

        registerForActivityResult();

        setContentView(R.layout.fragment_list);
        list = findViewById(R.id.list);
        noDataView = findViewById(R.id.no_data_layout);
        setupNoDataView();

        if (listAdapter != null) {
            list.setAdapter(listAdapter);
            list.setOnItemClickListener(this);
            ((FeedingListAdapter) listAdapter).setBackgroundListQueryTaskListener(this);
        }

        ExtendedFloatingActionButton fab = findViewById(R.id.fab_add_item);

        // New records are only allowed when the application reports more than zero birds.
        // Otherwise a warning is shown.
        fab.setOnClickListener(v -> {
            if (((PoultryManagerApplication) getApplicationContext()).getTotalBirds() > 0) {
                Intent intent = new Intent(this, FeedingActivity.class);
                intent.putExtra("Flock_Header", flock != null ? flock.getId() : 0L);
                startActivityForResult(0, intent);
            } else {
                Toasty.warning(this, getString(R.string.general_no_birds_to_feed), Toasty.LENGTH_SHORT, true).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.filter, menu);
        FlockHeaderDao flockHeaderDao = ((PoultryManagerApplication) getApplicationContext()).getFlockHeaderDao();
        QueryBuilder<FlockHeader> queryBuilder = flockHeaderDao.queryBuilder();
        queryBuilder.where(FlockHeaderDao.Properties.FlockRetired.eq(false));
        queryBuilder.orderDesc(FlockHeaderDao.Properties.AcquireDate, FlockHeaderDao.Properties.Id);

        // Submenu item id 0 stands for the entire farm. Each flock's id is used as its item id, so
        // the handler can load the flock straight from it.
        menu.findItem(R.id.action_filter).getSubMenu().add(0, 0, 0, getString(R.string.general_entire_farm));

        for (FlockHeader flock : queryBuilder.list()) {
            menu.findItem(R.id.action_filter).getSubMenu().add(0, flock.getId().intValue(), 0, flock.getFlockName());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // If item menu item title is filter, then return
        if (StringUtils.notEquals((String) menuItem.getTitle(), getString(R.string.general_filter))
                && menuItem.getOrder() < 400) {
            long id = menuItem.getItemId();
            // Id 0 is expected to load no flock, so the entire-farm entry sets the filter to null.
            flock = ((PoultryManagerApplication) getApplicationContext()).getFlockHeaderDao().load(id);
            ((FeedingListAdapter) listAdapter).changeFlock(flock);
            listAdapter.reloadData();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void setTitle() {
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(String.format("%s (%s)",
                this.getString(R.string.header_feeding),
                flock != null ? flock.getFlockName() : this.getString(R.string.general_entire_farm)));
        }
    }

    protected void setupNoDataView() {
        TextView noDataMsgV = findViewById(R.id.no_data_msg);
        noDataMsgV.setText(this.noDataMsg);

        TextView noDataTipV = findViewById(R.id.no_data_tip);
        noDataTipV.setText(noDataTip);

        noDataMsgV.setTypeface(Fonts.roboto_bold_condensed(this));
        noDataTipV.setTypeface(Fonts.roboto_light(this));
    }

    /**
     * Reloads whatever the result is, so saves and deletes made in FeedingActivity show up.
     */
    @Override
    public void onActivityResult(Intent data, int requestCode, int resultCode) {
        listAdapter.reloadData();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        FeedTrans feedTrans = (FeedTrans) listAdapter.getItem(position);
        Intent intent = new Intent(this, FeedingActivity.class);
        // Only the record id is passed. FeedingActivity loads the record itself.
        intent.putExtra(FeedingActivity.DAILY_FEED, feedTrans.getId());
        startActivityForResult(0, intent);
    }

    @Override
    public void onQueryTaskStarted() {
        // The list stays hidden until onQueryTaskFinish decides between the list and the
        // empty-state view.
        list.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onQueryTaskFinish() {
        if (listAdapter.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
        // The title is refreshed here, so a filter change also appears in the header once the
        // reload ends.
        setTitle();
    }

}
