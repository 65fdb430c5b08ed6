package org.selnolin.poultrymgr.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseNoButtonsActivity;
import org.selnolin.poultrymgr.adapter.pager.IncomeExpensePagerAdapter;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * Sales and expenses screen: a tabbed pager (sales, expenses) scoped to one flock, or to the
 * entire farm when no flock record is loaded.
 */
public class IncomeExpenseActivity extends BaseNoButtonsActivity {

    public static final String VIEW_EXPENSE_TAB = "view_expense_tab";

    private IncomeExpensePagerAdapter incomeExpensePagerAdapter;

    private FlockHeader flock;

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_income_expense);

        // Get passed params
        long flockId = getIntent().getLongExtra("Flock_Header", 0L);
        boolean viewExpenseTab = getIntent().getBooleanExtra(VIEW_EXPENSE_TAB, false);

        // Load the flock record, if one was passed
        flock = ((PoultryManagerApplication) this.getApplicationContext()).getFlockHeaderDao().load(flockId);

        // Set the action bar title
        setTitle();

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);

        // One page per tab declared in the layout: sales, then expenses
        incomeExpensePagerAdapter = new IncomeExpensePagerAdapter(this.getSupportFragmentManager(), tabLayout.getTabCount(), flock);
        viewPager.setAdapter(incomeExpensePagerAdapter);

        // Keeps the tab strip in step when the user swipes pages
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // The expense-tab flag opens the pager on page index 1, after setAdapter so the page exists
        if (viewExpenseTab) {
            viewPager.setCurrentItem(1);
        }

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.filter, menu);

        // Non-retired flocks, newest acquisition first; item id 0 stands for the entire farm
        QueryBuilder<FlockHeader> qb = ((PoultryManagerApplication) this.getApplicationContext()).getFlockHeaderDao().queryBuilder();
        qb.where(FlockHeaderDao.Properties.FlockRetired.eq(false));
        qb.orderDesc(FlockHeaderDao.Properties.AcquireDate, FlockHeaderDao.Properties.Id);
        SubMenu subMenu = menu.findItem(R.id.action_filter).getSubMenu();
        subMenu.add(0, 0, 0, getString(R.string.general_entire_farm));
        List<FlockHeader> flockList = qb.list();
        for (FlockHeader flockHeader : flockList) {
            subMenu.add(0, flockHeader.getId().intValue(), 0, flockHeader.getFlockName());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Skips the filter parent item, matched by title, and any item ordered 400 or above
        if (StringUtils.notEquals((String) item.getTitle(), getString(R.string.general_filter)) && item.getOrder() < 400) {

            long flockHeaderID = item.getItemId();
            // Get the flock
            flock = ((PoultryManagerApplication) this.getApplicationContext()).getFlockHeaderDao().load(flockHeaderID);

            incomeExpensePagerAdapter.setFlock(flock);
            // Recreates the pages so they list the chosen flock's transactions
            incomeExpensePagerAdapter.notifyDataSetChanged();

            setTitle();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The title reads "<sales and expenses header> (<flock name>)", using the entire-farm string
     * when flock is null.
     */
    private void setTitle() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(String.format("%s (%s)", getString(R.string.sales_header_income_expense), flock != null ? flock.getFlockName() : getString(R.string.general_entire_farm)));
        }
    }
}
