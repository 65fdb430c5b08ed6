/*
 * Loads item rows joined with their category from the local database on a background task and
 * regroups them into one section per category for the sectioned list. reloadData starts an
 * ItemBackgroundQueryTask whose doInBackground builds an SQL string from itemType and categoryId
 * and walks the cursor. Its onPostExecute then swaps the sections into the inherited
 * itemCategoryEntries, refreshes the view and tells the optional listener. changeCategoryId stores
 * the new filter before starting the reload, so the next query reads the new value.
 */
package org.selnolin.poultrymgr.adapter.support;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.database.Database;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.adapter.base.SectionedAdapter;
import org.selnolin.poultrymgr.model.ItemCategoryEntry;
import org.selnolin.poultrymgr.model.ItemEntry;
import org.selnolin.poultrymgr.task.PMAsyncTask;

public class ItemAdapter extends SectionedAdapter {

    private static final String TAG = "ItemAdapter";
    /**
     * Chooses the flag filter: 1 keeps active items marked for sale, 2 keeps active items marked
     * as expense, and any other value applies no flag filter; all three read the same four
     * columns.
     */
    private int itemType;
    /**
     * A value above zero limits the query to that one category; zero or a negative value lists
     * every category.
     */
    private long categoryId;

    public ItemAdapter(Context context, int itemType, long categoryId) {
        super(context);
        this.itemType = itemType;
        this.categoryId = categoryId;
    }

    @Override
    public void reloadData() {
        new ItemBackgroundQueryTask().execute();
    }

    public void changeCategoryId(long categoryId) {
        this.categoryId = categoryId;
        reloadData();
    }

    public class ItemBackgroundQueryTask extends PMAsyncTask<Void, Void, List<ItemCategoryEntry>> {
        @Override
        protected void onPreExecute() {
            if (backgroundQueryTaskListener != null) {
                backgroundQueryTaskListener.onQueryTaskStarted();
            }
        }

        @Override
        protected List<ItemCategoryEntry> doInBackground(Void aVoid) {
            List<ItemCategoryEntry> sectionList = new ArrayList<>();
            List<ItemEntry> itemList = new ArrayList<>();
            Database database = ((PoultryManagerApplication) context.getApplicationContext()).getDatabase();
            Cursor cursor = null;
            try {
                String selection;
                if (itemType == 1) {
                    selection = "SELECT i.category_id, ic.name, i._id, i.item_name FROM ITEM i " +
                            "INNER JOIN ITEM_CATEGORY ic ON ic._id = i.category_id " +
                            "WHERE i.is_sale = 1 AND i.is_active=1";
                } else if (itemType == 2) {
                    selection = "SELECT i.category_id, ic.name, i._id, i.item_name FROM ITEM i " +
                            "INNER JOIN ITEM_CATEGORY ic ON ic._id = i.category_id " +
                            "WHERE i.is_expense = 1 AND i.is_active=1";
                } else {
                    // WHERE 1=1 matches every row and gives the category clause below a WHERE to
                    // append its AND to.
                    selection = "SELECT i.category_id, ic.name, i._id, i.item_name FROM ITEM i " +
                            "INNER JOIN ITEM_CATEGORY ic ON ic._id = i.category_id " +
                            "WHERE 1=1";
                }
                // With a category filter every row shares one category, so ordering by item name
                // alone keeps them in a single run; without it, ordering by category name first
                // puts each category's rows next to each other, which the grouping loop relies on.
                // For example, categoryId 7 appends " AND ic._id = 7 ORDER BY item_name ASC".
                if (categoryId > 0)
                    selection += " AND ic._id = " + categoryId + " ORDER BY item_name ASC";
                else
                    selection += " ORDER BY ic.name, i.item_name";
                cursor = database.rawQuery(selection, null);
                // An empty result makes moveToFirst false and leaves sectionList empty; otherwise
                // the first row seeds the current category key and name.
                if (cursor.moveToFirst()) {
                    long catKey = cursor.getLong(0);
                    String catName = cursor.getString(1);
                    // Rows are ordered by category, so a new section starts whenever the category changes
                    while (!cursor.isAfterLast()) {
                        long key = cursor.getLong(0);
                        if (key == catKey) {
                            itemList.add(new ItemEntry(cursor.getLong(2),
                                    null, null,
                                    cursor.getString(3),
                                    0, false));
                        } else {
                            // The key changed, so the finished run becomes a section under the
                            // previous name and a new list starts with this row. For rows (3,
                            // Feed, A), (3, Feed, B), (5, Meds, C), reaching C closes "Feed" with
                            // [A, B] and starts [C] under key 5.
                            sectionList.add(new ItemCategoryEntry(catName, itemList));
                            itemList = new ArrayList<>();
                            itemList.add(new ItemEntry(cursor.getLong(2),
                                    null, null,
                                    cursor.getString(3),
                                    0, false));
                            catKey = cursor.getLong(0);
                            catName = cursor.getString(1);
                        }
                        cursor.moveToNext();
                    }
                    // The last run never meets a different key inside the loop, so it is closed
                    // here; in the example above this adds "Meds" with [C], giving two sections.
                    sectionList.add(new ItemCategoryEntry(catName, itemList));
                }
                Log.d(TAG, "#Retrieved " + itemList.size() + " items from Database.");
            } catch (Exception ex) {
                Log.e(TAG, "Exception occurred while fetching the items", ex);
            } finally {
                // The cursor is closed on every path; it stays null when the failure happened
                // before rawQuery returned.
                if (cursor != null)
                    cursor.close();
            }
            return sectionList;
        }

        @Override
        protected void onPostExecute(List<ItemCategoryEntry> sections) {
            if (sections == null) {
                Toasty.error(context, context.getString(R.string.error_fetch_from_local,
                        context.getString(R.string.header_items)), Toasty.LENGTH_LONG, true).show();
                return;
            }
            // clear() empties the previous list object before the field is pointed at the new one.
            itemCategoryEntries.clear();
            itemCategoryEntries = sections;
            notifyDataSetChanged();
            if (backgroundQueryTaskListener != null) {
                backgroundQueryTaskListener.onQueryTaskFinish();
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            Toasty.error(context, context.getString(R.string.error_fetch_from_local,
                    context.getString(R.string.header_items)), Toasty.LENGTH_LONG, true).show();
        }
    }
}
