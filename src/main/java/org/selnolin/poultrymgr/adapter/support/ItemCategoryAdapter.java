/*
 * Builds a single-section list of item categories, each paired with its count of active items, on
 * a background task. reloadData starts a CategoryBackgroundQueryTask. Its doInBackground reads the
 * categories through the greenDAO DAOs from the application object. Its onPostExecute wraps the
 * results in one section, replaces the inherited itemCategoryEntries, refreshes the view and tells
 * the optional listener.
 */
package org.selnolin.poultrymgr.adapter.support;

import android.content.Context;
import android.util.Log;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.adapter.base.SectionedAdapter;
import org.selnolin.poultrymgr.database.ItemCategory;
import org.selnolin.poultrymgr.database.ItemCategoryDao;
import org.selnolin.poultrymgr.database.ItemDao;
import org.selnolin.poultrymgr.model.ItemCategoryEntry;
import org.selnolin.poultrymgr.model.ItemEntry;
import org.selnolin.poultrymgr.task.PMAsyncTask;

public class ItemCategoryAdapter extends SectionedAdapter {

    private static final String TAG = "ItemCategoryAdapter";

    public ItemCategoryAdapter(Context context) {
        super(context);
    }

    @Override
    public void reloadData() {
        new CategoryBackgroundQueryTask().execute();
    }

    public class CategoryBackgroundQueryTask extends PMAsyncTask<Void, Void, List<ItemEntry>> {

        @Override
        protected void onPreExecute() {
            if (backgroundQueryTaskListener != null) {
                backgroundQueryTaskListener.onQueryTaskStarted();
            }
        }

        @Override
        protected List<ItemEntry> doInBackground(Void v) {
            List<ItemCategory> categories;
            List<ItemEntry> itemCategories = new ArrayList<>();
            try {
                ItemCategoryDao itemCategoryDao = ((PoultryManagerApplication) context.getApplicationContext()).getItemCategoryDao();
                ItemDao itemsDao = ((PoultryManagerApplication) context.getApplicationContext()).getItemDao();
                // Favorite categories come first and ties are ordered by name, so this order is
                // also the row order on screen.
                categories = itemCategoryDao.queryBuilder().orderDesc(ItemCategoryDao.Properties.IsFavorite).orderAsc(ItemCategoryDao.Properties.Name).list();
                for (ItemCategory category : categories) {
                    // One count query runs per category and counts only active items whose
                    // category id matches; a category with none gets 0.
                    long count = itemsDao.queryBuilder().where(ItemDao.Properties.IsActive.eq(true))
                            .where(ItemDao.Properties.CategoryId.eq(category.getId())).count();
                    // The item count is narrowed to int for the entry; the second argument is null
                    // and the category key is carried along.
                    itemCategories.add(new ItemEntry(category.getId(), null, category.getKey(),
                            category.getName(), (int) count, category.isFavorite()));
                }
                Log.d(TAG, "#Retrieved " + itemCategories.size() + " categories from Database.");
            } catch (Exception ex) {
                Log.e(TAG, "Exception occurred while fetching the categories", ex);
            }
            return itemCategories;
        }

        @Override
        protected void onPostExecute(List<ItemEntry> categories) {
            if (categories == null) {
                Toasty.error(context, context.getString(R.string.error_fetch_from_local, context.getString(R.string.header_items)),
                        Toasty.LENGTH_LONG, true).show();
                return;
            }
            // clear() empties the previous list object before the field is pointed at the new one.
            itemCategoryEntries.clear();
            List<ItemCategoryEntry> sections = new ArrayList<>();
            // Every category goes into a single section with this fixed title, so the sectioned
            // list shows one header above all rows.
            sections.add(new ItemCategoryEntry("Thaiya Category", categories));
            itemCategoryEntries = sections;
            notifyDataSetChanged();
            if (backgroundQueryTaskListener != null) {
                backgroundQueryTaskListener.onQueryTaskFinish();
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            // Shows the same fetch error toast that onPostExecute shows for a null result.
            Toasty.error(context, context.getString(R.string.error_fetch_from_local, context.getString(R.string.header_items)),
                    Toasty.LENGTH_LONG, true).show();
        }
    }
}
