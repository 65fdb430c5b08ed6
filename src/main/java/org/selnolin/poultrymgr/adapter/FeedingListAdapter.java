/*
 * Lists feeding records, for one flock or for all flocks, newest first. reloadData runs
 * LoadBackgroundQueryTask. Its base class handles the listener calls, the error toasts and
 * replacing the adapter contents, while the subclass only loads the rows. Each row shows the
 * feeding date, the flock name, the feed item name and the quantity with weight units. The flock
 * and the feed item are loaded from their DAOs while the row is bound.
 */
package org.selnolin.poultrymgr.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.google.android.material.chip.Chip;

import es.dmoral.toasty.Toasty;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.database.FeedTrans;
import org.selnolin.poultrymgr.database.FeedTransDao;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.Item;
import org.selnolin.poultrymgr.task.PMAsyncTask;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.DateUtils;

public class FeedingListAdapter extends ListAdapter<FeedTrans> {

    private static final String TAG = "FeedingListAdapter";

    /**
     * Null loads records of every flock. changeFlock swaps it, and the list changes only at the
     * next reloadData.
     */
    private FlockHeader flock;
    protected BackgroundListQueryTaskListener backgroundListQueryTaskListener;

    public FeedingListAdapter(Context context, int resource, FlockHeader flockHeader) {
        super(context, resource);

        this.flock = flockHeader;
    }

    public void reloadData() {
        new LoadBackgroundQueryTask().execute();
    }

    public void setBackgroundListQueryTaskListener(BackgroundListQueryTaskListener backgroundListQueryTaskListener) {
        this.backgroundListQueryTaskListener = backgroundListQueryTaskListener;
    }

    public void changeFlock(FlockHeader flockHeader) {
        this.flock = flockHeader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_three_item_list_cardview, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        holder.setFeedingDate(getItem(position).getFeedingDate());
        holder.setFlock(getItem(position).getFlock());
        // The feed item is loaded again on every bind, so scrolling repeats the lookup; a missing
        // item shows an empty name.
        Item feedItem = ((PoultryManagerApplication) getContext().getApplicationContext()).getItemDao().load(getItem(position).getFeedType());
        holder.setFeedType(feedItem != null ? feedItem.getItemName() : "");
        holder.setFeedQuantity(getItem(position).getFeedQuantity());

        return convertView;
    }

    /**
     * Caches the four child views of a row so that binding does not search the layout again.
     */
    public class ViewHolder {
        private final Chip tvFeedingDate;
        private final TextView tvFlock;
        private final TextView tvFeedType;
        private final TextView tvFeedQuantity;

        public ViewHolder(View view) {
            this.tvFeedingDate = view.findViewById(R.id.trans_date);
            this.tvFlock = view.findViewById(R.id.flock);
            this.tvFeedType = view.findViewById(R.id.item_type);
            this.tvFeedQuantity = view.findViewById(R.id.quantity);
        }

        void setFeedingDate(Long feedingDate) {
            tvFeedingDate.setText(DateUtils.parseDBToUI(feedingDate, true));
        }

        /**
         * Flock ids below 1 stand for the entire farm.
         */
        void setFlock(Long flockId) {
            // Zero or negative ids show the entire-farm text without a lookup. Other ids load the
            // flock, and a missing flock shows only the bold label.
            if (flockId < 1) tvFlock.setText(HtmlCompat.fromHtml("<b>"+getContext().getString(R.string.general_flock)+":</b> " + getContext().getString(R.string.general_entire_farm), HtmlCompat.FROM_HTML_MODE_COMPACT));
            else {
                FlockHeader flockHeader = ((PoultryManagerApplication) getContext().getApplicationContext()).getFlockHeaderDao().load(flockId);
                tvFlock.setText(HtmlCompat.fromHtml("<b>"+getContext().getString(R.string.general_flock)+":</b> "+(flockHeader != null ? flockHeader.getFlockName() : ""), HtmlCompat.FROM_HTML_MODE_COMPACT));
            }
        }

        void setFeedType(String feedTypeDesc) {
            tvFeedType.setText(feedTypeDesc);
        }

        void setFeedQuantity(double feedQuantity) {
            // The pattern always gives two decimals but no leading zero: 2.5 shows as 2.50 and 0.5
            // as .50.
            DecimalFormat df = new DecimalFormat("#.00");
            tvFeedQuantity.setText(String.format("%s %s", df.format(feedQuantity), CustomUtils.getWeightUnits(getContext())));
        }
    }

    /**
     * Shared by the load tasks. Subclasses supply doInBackground, and this class notifies the
     * listener and puts the result in the adapter.
     */
    public abstract class FeedingListBackgroundQueryTask extends PMAsyncTask<Void, Void, List<FeedTrans>> {
        @Override
        protected void onPreExecute() {
            if (backgroundListQueryTaskListener != null) backgroundListQueryTaskListener.onQueryTaskStarted();
        }

        @Override
        protected void onPostExecute(List<FeedTrans> result) {
            // A null result shows an error toast, keeps the old rows and skips onQueryTaskFinish.
            if (result == null)
                Toasty.error(getContext(), getContext().getString(R.string.error_fetch_from_local, getContext().getString(R.string.feeding_records)), Toasty.LENGTH_LONG, true).show();
            else {
                // Replaces every row rather than merging, so records of a previous flock do not
                // remain.
                clear();
                addAll(result);
                notifyDataSetChanged();

                if (backgroundListQueryTaskListener != null)
                    backgroundListQueryTaskListener.onQueryTaskFinish();
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            Toasty.error(getContext(), getContext().getString(R.string.error_fetch_from_local, getContext().getString(R.string.feeding_records)), Toasty.LENGTH_LONG, true).show();
        }

        /**
         * Kept abstract so that each subclass decides which rows are fetched.
         */
        @Override
        protected abstract List<FeedTrans> doInBackground(Void params);
    }

    public class LoadBackgroundQueryTask extends FeedingListBackgroundQueryTask {
        @Override
        protected List<FeedTrans> doInBackground(Void params) {
            // Starts empty, so a failed query returns an empty list rather than null, and no error
            // toast is shown.
            List<FeedTrans> feedings = new ArrayList<>();

            try {
                FeedTransDao feedTransDao = ((PoultryManagerApplication) getContext().getApplicationContext()).getFeedTransDao();

                if (flock == null) {
                    // Ordered by feeding date, then by id, both descending, so records of the same
                    // day keep a fixed order with higher ids first.
                    feedings = feedTransDao.queryBuilder()
                        .orderDesc(FeedTransDao.Properties.FeedingDate, FeedTransDao.Properties.Id)
                        .list();
                } else {
                    feedings = feedTransDao.queryBuilder()
                        .where(FeedTransDao.Properties.Flock.eq(flock.getId()))
                        .orderDesc(FeedTransDao.Properties.FeedingDate, FeedTransDao.Properties.Id)
                        .list();
                }
                Log.d(TAG, "#Retrieved " + (feedings != null ? feedings.size() : 0) + " feeding entries from Database.");
            } catch (Exception e) {
                Log.e(TAG, "Exception occurred while fetching the feeding entries", e);
            }

            return feedings;
        }
    }
}
