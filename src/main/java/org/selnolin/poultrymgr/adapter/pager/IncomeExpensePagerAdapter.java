/*
 * Supplies a two-tab pager of sales and expense list fragments for the current flock. The page
 * count comes from the constructor, and positions other than 1 fall back to sales. After setFlock,
 * notifyDataSetChanged rebuilds the pages with the new flock, because getItemPosition reports
 * every page as gone.
 */
package org.selnolin.poultrymgr.adapter.pager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.fragment.ExpenseListFragment;
import org.selnolin.poultrymgr.fragment.SalesListFragment;

public class IncomeExpensePagerAdapter extends FragmentStatePagerAdapter {
    private final Integer totalTabs;
    protected FlockHeader flock;

    public IncomeExpensePagerAdapter(FragmentManager fm, Integer NoofTabs, FlockHeader flock) {
        // Uses the mode in which fragments receive setUserVisibleHint calls as pages change.
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.totalTabs = NoofTabs;
        this.flock = flock;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Display fragment for a specific position
        switch (position) {
            case 0:
            default:
                return SalesListFragment.newInstance(flock);
            case 1:
                return ExpenseListFragment.newInstance(flock);
        }
    }


    @Override
    public int getCount() {
        return totalTabs;
    }

    public void setFlock(final FlockHeader flock) {
        this.flock = flock;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing fragment as stale, so a data change makes the pager recreate all
        // pages through getItem.
        return POSITION_NONE;
    }

}
