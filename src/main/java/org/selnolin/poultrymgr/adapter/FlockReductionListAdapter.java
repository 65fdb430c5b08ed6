/*
 * Shows the flock's reduction entries as cards, filled in the background from the local database.
 * reloadData starts a query task that tells the optional listener it has started, reads the
 * matching entries, and then on the main thread replaces the adapter's contents and reports the
 * finish. The flock field set in the constructor or by changeFlock decides which flock the query
 * reads, or all flocks when it is null. getView binds each row through the ViewHolder, which looks
 * up the flock name and makes a row blink when its notes are not JSON.
 */
package org.selnolin.poultrymgr.adapter;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.material.chip.Chip;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.query.QueryBuilder;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.database.FlockDetail;
import org.selnolin.poultrymgr.database.FlockDetailDao;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.task.PMAsyncTask;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

public class FlockReductionListAdapter extends ListAdapter<FlockDetail> {
    private static final String TAG = "ReductionListAdapter";
    private final FlockHeaderDao flockHeaderDao;
    private FlockHeader flock;
    protected BackgroundListQueryTaskListener backgroundListQueryTaskListener;

    public FlockReductionListAdapter(Context context, int layoutResource, FlockHeader flock) {
        super(context, layoutResource);
        this.flock = flock;
        // Fetched once here and used by ViewHolder.setFlock on every bind to load flock names.
        flockHeaderDao = ((PoultryManagerApplication) getContext().getApplicationContext()).getFlockHeaderDao();
    }

    public void reloadData() {
        new FlockReductionListBackgroundQueryTask().execute();
    }

    public void setBackgroundListQueryTaskListener(BackgroundListQueryTaskListener listener) {
        this.backgroundListQueryTaskListener = listener;

    }

    /**
     * This only changes the filter used by the next query; the caller must call reloadData to
     * refresh the rows.
     */
    public void changeFlock(FlockHeader flockHeader) {
        flock = flockHeader;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FlockReductionListAdapter.ViewHolder mainViewHolder;
        // A new row is inflated and tagged with its holder, and a reused row gets its holder back
        // from the tag; either way every field is bound again below, so nothing from the previous
        // entry carries over.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.item_three_item_list_cardview, parent, false);
            mainViewHolder = new FlockReductionListAdapter.ViewHolder(view);
            view.setTag(mainViewHolder);
        } else {
            mainViewHolder = (FlockReductionListAdapter.ViewHolder) view.getTag();
        }

        FlockDetail flockDetail = getItem(position);

        mainViewHolder.setReductionDate(flockDetail.getAcquireDate());
        mainViewHolder.setFlock(flockDetail.getFlockId());
        mainViewHolder.setReductionReason(flockDetail.getTransType());
        // The three counts are summed and negated, so 2 chicks, 3 hens and 0 cocks show as -5.
        mainViewHolder.setNumReduced((flockDetail.getChickNum() + flockDetail.getHenNum() + flockDetail.getCockerelNum()) * -1);
        mainViewHolder.setDirty(flockDetail.getNotes());
        return view;
    }

    public class ViewHolder {
        private final Chip tvReductionDate;
        private final TextView tvFlock;
        private final TextView tvReductionReason;
        private final TextView tvNumReduced;
        private final LinearLayout containerLayout;
        // The blink this row runs, if any.
        private ObjectAnimator anim;

        public ViewHolder(View view) {
            tvReductionDate = view.findViewById(R.id.trans_date);
            tvFlock = view.findViewById(R.id.flock);
            tvReductionReason = view.findViewById(R.id.item_type);
            tvNumReduced = view.findViewById(R.id.quantity);
            containerLayout = view.findViewById(R.id.container_layout);

            View leadStrip = view.findViewById(R.id.lead_color_strip);
            leadStrip.setBackgroundTintList(
                    ColorStateList.valueOf(
                            ContextCompat.getColor(getContext(),
                                    R.color.OrangeRed)));
        }

        void setReductionDate(Long date) {
            tvReductionDate.setText(DateUtils.parseDBToUI(date, true));
        }

        void setFlock(Long flockId) {
            // Ids below 1 stand for the entire farm, so there is no header to load.
            if (flockId < 1) {
                tvFlock.setText(
                        HtmlCompat.fromHtml("<b>"
                                        + getContext().getString(R.string.general_flock) + ":</b> "
                                        + getContext().getString(R.string.general_entire_farm),
                                HtmlCompat.FROM_HTML_MODE_COMPACT));
            } else {
                // This runs a database load on the main thread for each row bound; when no header
                // has this id, the label shows an empty name.
                FlockHeader flock = flockHeaderDao.load(flockId);
                tvFlock.setText(
                        HtmlCompat.fromHtml("<b>"
                                        + getContext().getString(R.string.general_flock) + ":</b> "
                                        + (flock != null ? flock.getFlockName() : ""),
                                HtmlCompat.FROM_HTML_MODE_COMPACT));
            }
        }

        void setReductionReason(String reductionReason) {
            tvReductionReason.setText(reductionReason);
        }

        void setNumReduced(int num) {
            tvNumReduced.setText(String.format(Locale.getDefault(), "%d", num));
        }

        // Notes that are not stored as JSON mark the entry as needing attention. A reused row
        // first stops the blink it ran for the entry before.
        void setDirty(String notes) {
            if (anim != null) {
                anim.cancel();
                anim = null;
                // Cancel leaves the background at whatever colour the blink had reached, so it is
                // reset to transparent before the new entry is bound.
                containerLayout.setBackgroundColor(Color.TRANSPARENT);
            }
            // Empty or null notes also count as needing attention.
            if (StringUtils.isEmpty(notes) || !notes.startsWith("{")) {
                manageBlinkEffect();
            }
        }

        private void manageBlinkEffect() {
            // The colour is animated as an int, so ArgbEvaluator is needed to blend each channel;
            // plain int steps between the two colour values would flash unrelated colours.
            anim = ObjectAnimator.ofInt(containerLayout, "backgroundColor", Color.TRANSPARENT, Color.RED, Color.TRANSPARENT);
            // One cycle goes transparent, red, transparent over 3000 ms.
            anim.setDuration(3000);
            anim.setEvaluator(new ArgbEvaluator());
            // REVERSE with INFINITE repeats keeps the row pulsing until the row is bound again.
            anim.setRepeatMode(ObjectAnimator.REVERSE);
            anim.setRepeatCount(ObjectAnimator.INFINITE);
            anim.start();
        }
    }

    public class FlockReductionListBackgroundQueryTask extends PMAsyncTask<Void, Void, List<FlockDetail>> {

        @Override
        protected void onPreExecute() {
            if (backgroundListQueryTaskListener != null) {
                backgroundListQueryTaskListener.onQueryTaskStarted();
            }
        }

        @Override
        protected List<FlockDetail> doInBackground(Void args) {
            // When the query throws, this empty list is returned, so the rows are cleared instead
            // of keeping the old entries.
            List<FlockDetail> reductionList = new ArrayList<>();
            try {
                FlockDetailDao flockDetailDao = ((PoultryManagerApplication) getContext().getApplicationContext()).getFlockDetailDao();
                QueryBuilder<FlockDetail> queryBuilder = flockDetailDao.queryBuilder();
                // Only transaction types ending in an asterisk count as reductions;
                // FlockReductionAdapter keeps the types without one.
                queryBuilder.where(FlockDetailDao.Properties.TransType.like("%*"));
                // A voided flag of false or null both count as a live entry; the OR is grouped and
                // ANDed with the other conditions.
                queryBuilder.whereOr(FlockDetailDao.Properties.Voided.eq(false), FlockDetailDao.Properties.Voided.isNull());
                // With no flock selected, reductions from every flock are listed.
                if (flock != null) {
                    queryBuilder.where(FlockDetailDao.Properties.FlockId.eq(flock.getId()));
                }
                // Newest acquire date comes first, and entries on the same date are ordered by id,
                // highest first.
                queryBuilder.orderDesc(FlockDetailDao.Properties.AcquireDate, FlockDetailDao.Properties.Id).list();
                reductionList = queryBuilder.list();
                Log.d(TAG, "#Retrieved " + (reductionList != null ? reductionList.size() : 0) + " reductions from Database.");
            } catch (Exception e) {
                Log.e(TAG, "Exception occurred while fetching the reductions", e);
            }
            return reductionList;
        }

        @Override
        protected void onPostExecute(List<FlockDetail> flockDetails) {
            // On this path the method returns before onQueryTaskFinish, so the listener is told
            // only that the query started.
            if (flockDetails == null) {
                Toasty.error(getContext(),
                        getContext().getString(
                                R.string.error_fetch_from_local,
                                getContext().getString(R.string.general_data)),
                        Toast.LENGTH_LONG,
                        true).show();
                return;
            }

            // The contents are replaced wholesale, so a reload never leaves duplicate rows.
            clear();
            addAll(flockDetails);
            notifyDataSetChanged();
            if (backgroundListQueryTaskListener != null) {
                backgroundListQueryTaskListener.onQueryTaskFinish();
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            Toasty.error(getContext(),
                    getContext().getString(
                            R.string.error_fetch_from_local,
                            getContext().getString(R.string.general_data)),
                    Toast.LENGTH_LONG,
                    true).show();
        }
    }

}
