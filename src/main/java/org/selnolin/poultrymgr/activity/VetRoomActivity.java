/*
 * Shows the vet room as swipeable pages with matching tabs, scoped either to one flock or to the
 * entire farm. onCreate reads the flock id and an optional flag from the intent and loads the
 * flock through the application's DAO. The pager adapter is sized from the layout's tab count and
 * given the flock. The Filter submenu lists the entire farm and each non-retired flock. Picking
 * one reloads the flock, hands it to the same adapter and refreshes the title, so the pages follow
 * the choice without restarting the screen.
 */
package org.selnolin.poultrymgr.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseNoButtonsActivity;
import org.selnolin.poultrymgr.adapter.pager.VetRoomPagerAdapter;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.utils.StringUtils;

public class VetRoomActivity extends BaseNoButtonsActivity {

    /**
     * Intent extra key; when true, the pager opens on page index 1 instead of the first page.
     */
    public static final String VIEW_VACCINE_TAB = "view_vaccine_tab";

    private VetRoomPagerAdapter vetRoomPagerAdapter;

    /**
     * The flock the pages show; null means the entire farm, as setTitle shows. It is replaced
     * whenever a Filter entry is picked.
     */
    private FlockHeader flock;

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vet_room);

        // Get passed params
        long flockId = getIntent().getLongExtra("Flock_Header", 0L);
        // With no flock id extra the lookup uses 0; when load finds no row, flock stays null and
        // the screen covers the whole farm.
        boolean viewVaccineTab = getIntent().getBooleanExtra(VIEW_VACCINE_TAB,false);

        // Load the flock record, if one was passed
        flock = ((PoultryManagerApplication) this.getApplicationContext()).getFlockHeaderDao().load(flockId);

        // Set the action bar title
        setTitle();

        // Get a reference to the TabLayout
        TabLayout tabLayout = findViewById(R.id.tabLayout);

        // Get a reference to the ViewPager
        viewPager = findViewById(R.id.viewPager);

        // Create an adapter that knows which fragment should be shown on each page
        vetRoomPagerAdapter = new VetRoomPagerAdapter(this.getSupportFragmentManager(), tabLayout.getTabCount(), flock);

        // Set the adapter onto the view pager
        viewPager.setAdapter(vetRoomPagerAdapter);

        // Keeps the tabs in step with the pager: swiping moves the tab highlight, while the tab
        // listener below does the reverse.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        if (viewVaccineTab) {
            // Set before the tab listener exists; the page-change listener above still moves the
            // tab highlight to match page 1.
            viewPager.setCurrentItem(1);
        }

        // Set the tab selected listener
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Display the relevant page corresponding to the tab selected
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Ignore this callback
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Ignore this callback
            }
        });
    }

    @SuppressWarnings("RedundantSuppression")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.filter, menu);

        // Query for all flocks that are not retired
        QueryBuilder<FlockHeader> qb = ((PoultryManagerApplication) this.getApplicationContext()).getFlockHeaderDao().queryBuilder();
        // Only flocks with the retired flag false are offered in the filter.
        qb.where(FlockHeaderDao.Properties.FlockRetired.eq(false));
        // Newest acquisition date first, with the id breaking ties between flocks acquired on the
        // same date.
        qb.orderDesc(FlockHeaderDao.Properties.AcquireDate, FlockHeaderDao.Properties.Id);
        SubMenu subMenu = menu.findItem(R.id.action_filter).getSubMenu();
        // Entry with item id 0 for the whole farm; picking it passes id 0 to load in
        // onOptionsItemSelected, and a null result titles the screen as the entire farm.
        subMenu.add(0, 0, 0, getString(R.string.general_entire_farm));
        List<FlockHeader> flockList = qb.list();
        for (FlockHeader flockHeader : flockList) {
            // The menu item id is the flock's primary key as an int, which onOptionsItemSelected
            // reads back as the id to load.
            subMenu.add(0, flockHeader.getId().intValue(), 0, flockHeader.getFlockName());
        }

        return true;
    }

    @SuppressWarnings("RedundantSuppression")
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Skips the Filter parent item, matched by its title, and any item with order 400 or more.
        // The submenu entries are all added with order 0, so they pass.
        if (StringUtils.notEquals((String) item.getTitle(), getString(R.string.general_filter)) && item.getOrder() < 400) {

            long flockHeaderID = item.getItemId();
            // Get the flock
            flock = ((PoultryManagerApplication) this.getApplicationContext()).getFlockHeaderDao().load(flockHeaderID);

            vetRoomPagerAdapter.setFlock(flock);
            // The adapter gets the new flock first, then is told its data changed so the pages can
            // rebuild for that flock.
            vetRoomPagerAdapter.notifyDataSetChanged();

            setTitle();
        }

        // Still handed to the base class, which deals with Up, settings, PIN, logout, help and
        // about.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the title as the vet room header followed by the flock name in parentheses, or by the
     * entire-farm string when flock is null. It does nothing if there is no action bar.
     */
    private void setTitle() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(String.format("%s (%s)", getString(R.string.header_vet_room), flock != null ? flock.getFlockName() : getString(R.string.general_entire_farm)));
        }
    }
}
