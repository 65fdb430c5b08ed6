/*
 * Shows egg records in a list, for one flock or for all flocks, in one of two modes chosen by
 * setFilterParams. In the plain mode a background task loads the stored collections, newest first,
 * and each row shows the date with good, bad and total counts. In the grouped mode the task builds
 * one SQL query that nets collections, egg sales and egg purchases between floor and ceiling into
 * per-year, per-month or per-day totals. It wraps each nonzero total in an EggCollection with zero
 * good and bad eggs. The task replaces the adapter contents when it ends and tells the optional
 * listener when it starts and finishes.
 */
package org.selnolin.poultrymgr.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.chip.Chip;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.database.EggCollection;
import org.selnolin.poultrymgr.database.EggCollectionDao;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.ItemCategory;
import org.selnolin.poultrymgr.database.ItemCategoryDao;
import org.selnolin.poultrymgr.task.PMAsyncTask;
import org.selnolin.poultrymgr.utils.DateUtils;

public class EggCollectionListAdapter extends ListAdapter<EggCollection> {

    private static final String TAG = "EggCollectionAdapter";

    /**
     * Switches both the query and the row layout. Each bind reads it, so a row view reused from the
     * other mode is drawn for this one.
     */
    private boolean withGroup = false;
    /**
     * Inclusive date bounds of the grouped query, in the stored form that DateUtils.parseDBToDate
     * reads. Only setFilterParams sets them, and always together with withGroup, so grouped mode
     * never runs with them unset.
     */
    private Long floor;
    private Long ceiling;
    /**
     * Flock to filter by; null loads rows of every flock. It is read on the background thread each
     * time a task runs.
     */
    private FlockHeader flock;
    /**
     * Optional. Each task calls onQueryTaskStarted before loading and onQueryTaskFinish only after
     * a non-null result has been put in the list.
     */
    protected BackgroundListQueryTaskListener backgroundListQueryTaskListener;

    public EggCollectionListAdapter(Context context, int resource, FlockHeader flockHeader) {
        super(context, resource);
        this.flock = flockHeader;
    }

    /**
     * Starts a new background load on each call; its result replaces the whole list when the task
     * ends.
     */
    public void reloadData() {
        new CollectionListBackgroundQueryTask().execute();
    }

    public void setBackgroundListQueryTaskListener(BackgroundListQueryTaskListener backgroundListQueryTaskListener) {
        this.backgroundListQueryTaskListener = backgroundListQueryTaskListener;
    }

    /**
     * Only stores the flock; the list keeps its old rows until reloadData is called.
     */
    public void changeFlock(FlockHeader flockHeader) {
        this.flock = flockHeader;
    }

    /**
     * Takes primitives, so floor and ceiling are never null after this call. Like changeFlock, it
     * needs a reloadData before the shown rows change.
     */
    public void setFilterParams(boolean withGroup, long floor, long ceiling) {
        this.withGroup = withGroup;
        this.floor = floor;
        this.ceiling = ceiling;
    }

    @Override                                                                                                                   
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A recycled row already carries its ViewHolder in its tag; a new row is inflated and
        // tagged once.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_egg_collection_list_cardview, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // The strip is looked up on every bind rather than kept in the holder, and is hidden in
        // grouped mode.
        convertView.findViewById(R.id.lead_color_strip).setVisibility(withGroup ? View.GONE : View.VISIBLE);
        holder.setCollectionDate(getItem(position).getCollectionDate());
        // The reduction marker is driven by the same total as the total view: it shows on
        // ungrouped rows whose total is negative.
        holder.setTvReduxMarker(getItem(position).getTotalCollected());
        holder.setCollectionGood(getItem(position).getGoodEggs());
        holder.setCollectionBad(getItem(position).getBadEggs());
        holder.setCollectionTotal(getItem(position).getTotalCollected());

        return convertView;
    }

    /**
     * Caches the row's child views so that binding does not search the layout each time. It is an
     * inner class because its setters read withGroup and getContext from the adapter.
     */
    public class ViewHolder {
        private final Chip tvCollectionDate;
        private final TextView tvCollectionGood;
        private final TextView tvCollectionBad;
        private final TextView tvCollectionTotal;
        private final Chip tvReduxMarker;

        public ViewHolder(View view) {
            this.tvCollectionDate = view.findViewById(R.id.collection_date);
            this.tvReduxMarker = view.findViewById(R.id.reduction_marker);
            this.tvCollectionGood = view.findViewById(R.id.collection_good);
            this.tvCollectionBad = view.findViewById(R.id.collection_bad);
            this.tvCollectionTotal = view.findViewById(R.id.collection_total);
        }

        /**
         * Chooses the format by the digit count of the value, which matches the 4, 6 or 8
         * character keys the grouped query produces. Four digits are shown as they are. Six digits
         * are split after the fourth with a dash, so 123405 becomes 1234-05. Any other length goes
         * to DateUtils.parseDBToUI.
         */
        void setCollectionDate(Long date) {
            String dateText = Long.toString(date);
            if (dateText.length() == 4) {
                tvCollectionDate.setText(dateText);
            } else if (dateText.length() == 6) {
                tvCollectionDate.setText(String.format(Locale.getDefault(), "%1s-%2s", dateText.substring(0, 4), dateText.substring(4, 6)));
            } else {
                tvCollectionDate.setText(DateUtils.parseDBToUI(date, false));
            }
        }

        void setTvReduxMarker(int number) {
            // Stays hidden in grouped mode even for a negative net total, which a period with more
            // eggs sold than collected yields.
            if (number < 0 && !withGroup) tvReduxMarker.setVisibility(View.VISIBLE);
            else tvReduxMarker.setVisibility(View.GONE);
        }

        /**
         * Grouped rows carry zero good and bad eggs, so these views are hidden, and shown again
         * for ungrouped rows.
         */
        void setCollectionGood(int number) {
            tvCollectionGood.setVisibility(withGroup ? View.GONE : View.VISIBLE);
            if (!withGroup) tvCollectionGood.setText(getContext().getString(R.string.general_good, number));
        }

        void setCollectionBad(int number) {
            tvCollectionBad.setVisibility(withGroup ? View.GONE : View.VISIBLE);
            if (!withGroup) tvCollectionBad.setText(getContext().getString(R.string.general_bad, number));
        }

        void setCollectionTotal(int number) {
            // Grouped rows show the bare net count, which can be negative; ungrouped rows use the
            // labelled total string.
            if (withGroup)
                tvCollectionTotal.setText(String.format(Locale.getDefault(), "%d", number));
            else
                tvCollectionTotal.setText(getContext().getString(R.string.general_total, number));
        }
    }

    /**
     * Runs the query for the current mode and swaps the result into the adapter.
     */
    public class CollectionListBackgroundQueryTask extends PMAsyncTask<Void, Void, List<EggCollection>> {
        @Override
        protected void onPreExecute() {
            if (backgroundListQueryTaskListener != null) backgroundListQueryTaskListener.onQueryTaskStarted();
        }

        @Override
        protected List<EggCollection> doInBackground(Void params) {
            // Starts as an empty list, so a failure before any query returns an empty list rather
            // than null.
            List<EggCollection> collections = new ArrayList<>();

            try {
                if (!withGroup) {
                    EggCollectionDao eggCollectionDao = ((PoultryManagerApplication) getContext().getApplicationContext()).getEggCollectionDao();

                    if (flock == null) {
                        // Ordered by date, then by id, both descending, so rows of the same day
                        // keep a fixed order with higher ids first.
                        collections = eggCollectionDao.queryBuilder()
                            .orderDesc(EggCollectionDao.Properties.CollectionDate, EggCollectionDao.Properties.Id)
                            .list();
                    } else {
                        collections = eggCollectionDao.queryBuilder()
                            .where(EggCollectionDao.Properties.Flock.eq(flock.getId()))
                            .orderDesc(EggCollectionDao.Properties.CollectionDate, EggCollectionDao.Properties.Id)
                            .list();
                    }
                    Log.d(TAG, "#Retrieved " + (collections != null ? collections.size() : 0) + " collections from Database.");
                } else {
                    ItemCategoryDao itemCategoryDao = ((PoultryManagerApplication) getContext().getApplicationContext()).getItemCategoryDao();

                    // When no category has the key eggs, category stays null and the sale and
                    // expense parts below count items of every category.
                    ItemCategory category = itemCategoryDao.queryBuilder().where(ItemCategoryDao.Properties.Key.eq("eggs")).limit(1).unique();

                    DateTime start = new DateTime(DateUtils.parseDBToDate(floor));
                    DateTime end = new DateTime(DateUtils.parseDBToDate(ceiling));
                    Days days = Days.daysBetween(start, end);
                    // The day count includes both ends. January 1 to January 31 gives 30 + 1 = 31,
                    // so keys keep 8 characters and rows are per day. 32 to 365 days give
                    // 6-character keys, and 366 or more give 4-character keys. A leap year's
                    // January 1 to December 31 gives 365 + 1 = 366 and groups by year, while a
                    // common year's gives 365 and groups by month.
                    int daysDiff = days.getDays()+1;

                    // Net egg count (collections - sales + purchases), grouped by year, month or day
                    // depending on the length of the date range. The egg rows that a sale or a
                    // purchase writes are left out here, as the sale and expense parts count them.
                    String sql = "SELECT month, SUM(total) AS total FROM (SELECT SUBSTR(collection_date, 1, " +
                            ((daysDiff >= 366) ? 4 : (daysDiff > 31) ? 6 : 8) + ") AS month, sum(total_collected) as total FROM egg_collection " +
                            "WHERE collection_date >= " + floor +
                            " AND collection_date <= " + ceiling +
                            " AND (linked_sale IS NULL OR linked_sale = 0) AND (linked_expense IS NULL OR linked_expense = 0)";
                    // Each of the three parts repeats the flock filter, so every side of the net
                    // count covers the same flock.
                    if (flock != null) {
                        sql += " AND flock = " + flock.getId();
                    }
                    // Sales are negated so they lower the net count. UNION ALL keeps a part whose
                    // row equals another's.
                    sql += " GROUP BY month UNION ALL " +
                            "SELECT SUBSTR(sale_date, 1, " +
                            ((daysDiff >= 366) ? 4 : (daysDiff > 31) ? 6 : 8) + ") AS month, sum(num_of_items * -1) as total FROM sale " +
                            "WHERE sale_date >= " + floor +
                            " AND sale_date <= " + ceiling;
                    if (flock != null) {
                        sql += " AND flock = " + flock.getId();
                    }
                    if (category != null) {
                        sql += " AND sale_item IN (SELECT _id FROM ITEM WHERE category_id = " + category.getId() + ")";
                    }
                    sql += " GROUP BY month UNION ALL " +
                            "SELECT SUBSTR(exp_date, 1, " +
                            ((daysDiff >= 366) ? 4 : (daysDiff > 31) ? 6 : 8) + ") AS month, sum(num_of_items) as total FROM expense " +
                            "WHERE exp_date >= " + floor +
                            " AND exp_date <= " + ceiling;
                    if (flock != null) {
                        sql += " AND flock = " + flock.getId();
                    }
                    if (category != null) {
                        sql += " AND exp_item IN (SELECT _id FROM ITEM WHERE category_id = " + category.getId() + ")";
                    }
                    // The outer query adds up the three parts' totals per key, giving one net row
                    // per key.
                    sql += " GROUP BY month) as t1 GROUP BY month";

                    // try-with-resources closes the cursor even when reading fails. A failure here
                    // is logged and leaves collections holding the rows added so far.
                    try (Cursor c = ((PoultryManagerApplication) getContext().getApplicationContext()).getDatabase().rawQuery(sql, null)) {
                        if (c.moveToFirst()) {
                            while (!c.isAfterLast()) {
                                // A key whose collections, sales and purchases cancel out to zero
                                // gets no row.
                                if (c.getInt(1) != 0) {
                                    EggCollection collection = new EggCollection();
                                    // The key prefix becomes the row date; setCollectionDate later
                                    // formats it by its length.
                                    collection.setCollectionDate(c.getLong(0));
                                    collection.setTotalCollected(c.getInt(1));
                                    collection.setGoodEggs(0);
                                    collection.setBadEggs(0);
                                    collections.add(collection);
                                }
                                c.moveToNext();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception occurred while fetching the collection", e);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception occurred while fetching the collection", e);
            }

            return collections;
        }

        @Override
        protected void onPostExecute(List<EggCollection> result) {
            // A null result shows an error toast and leaves the current rows and the listener's
            // finish callback untouched.
            if (result == null)
                Toasty.error(getContext(), getContext().getString(R.string.error_fetch_from_local, getContext().getString(R.string.header_collections)), Toasty.LENGTH_LONG, true).show();
            else {
                // Replaces every row rather than merging, so rows from an earlier mode or flock do
                // not remain.
                clear();
                addAll(result);
                notifyDataSetChanged();

                if (backgroundListQueryTaskListener != null)
                    backgroundListQueryTaskListener.onQueryTaskFinish();
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            // Shows the same toast as a null result and leaves the list as it was.
            Toasty.error(getContext(), getContext().getString(R.string.error_fetch_from_local, getContext().getString(R.string.header_collections)), Toasty.LENGTH_LONG, true).show();
        }
    }
}
