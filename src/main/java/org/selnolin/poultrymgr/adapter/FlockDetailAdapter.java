/*
 * Rows come from a background query that reloadData starts, and its result replaces the list and
 * wipes the typed counts, because those are keyed by position. getView binds each reused row
 * through its ViewHolder, which restores that position's typed texts under a guard flag so the
 * restore is not taken as an edit. Each real edit to the hen or cock field clamps the pair,
 * updates the remaining-chicks label, saves the three texts by position and calls the conversion
 * callback. So setCallback must run before the user can type.
 */
package org.selnolin.poultrymgr.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.query.QueryBuilder;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.database.FlockDetail;
import org.selnolin.poultrymgr.database.FlockDetailDao;
import org.selnolin.poultrymgr.interfaces.ChickConversionCallback;
import org.selnolin.poultrymgr.task.PMAsyncTask;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * Lists one flock's detail rows that are not voided and still hold chicks (ChickNum > 0). Newest
 * acquire date comes first, and Id breaks ties. Hens and cocks typed per row are clamped against
 * the row's chick count, and kept by position apart from the row views, which ListView reuses for
 * other positions as the list scrolls.
 */
public class FlockDetailAdapter extends ListAdapter<FlockDetail> {

    private static final String TAG = "FlockDetailAdapter";
    /**
     * The flock whose details the query selects; fixed for the adapter's lifetime.
     */
    private final long flockId;
    /**
     * Called after every user edit to a hen or cock field, with no null check, so it must be set
     * before rows can be edited.
     */
    private ChickConversionCallback callback;
    /** Hen, cock and balance texts typed for each position; none for rows left untouched. */
    private final SparseArray<String[]> typedCounts = new SparseArray<>();
    /**
     * Optional; told when each reload starts and when a non-null result has been loaded.
     */
    protected BackgroundListQueryTaskListener backgroundListQueryTaskListener;

    public FlockDetailAdapter(Context context, int resourceId, long flockId) {
        super(context, resourceId);
        this.flockId = flockId;
    }

    @Override
    public void reloadData() {
        // Asynchronous: the rows change only later, in onPostExecute, not by the time this
        // returns.
        new FlockDetailBackgroundQueryTask().execute();
    }

    public void setBackgroundListQueryTaskListener(BackgroundListQueryTaskListener listener) {
        this.backgroundListQueryTaskListener = listener;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.item_flock_detail_entry, parent, false);

            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Rebinding shows this position's item and the counts typed for it; the watchers then
        // clamp against this item's chick total.
        holder.setFlockDetail(getItem(position), position);

        return view;
    }

    public void setCallback(ChickConversionCallback callback) {
        this.callback = callback;
    }

    /** The hen, cock and balance texts typed at a position, or null when none were typed. */
    public String[] getTypedCounts(int position) {
        // Keys are list positions, not detail Ids, so entries hold only until the next reload
        // clears them.
        return typedCounts.get(position);
    }

    /**
     * One holder per inflated row view; because ListView reuses views, position and the field
     * texts change each time the row is rebound.
     */
    public class ViewHolder {
        private final TextView tvFlockDetailId;
        private final TextView tvDetailName;
        private final TextView tvDetailDate;
        private final EditText etHenNum;
        private final EditText etCockNum;
        private final TextView tvChickNum;
        /**
         * The position last bound; the watchers use it both to fetch the item for its chick total
         * and to key typedCounts.
         */
        private int position;
        /**
         * True only while setFlockDetail restores texts, so the watchers skip the text changes it
         * causes.
         */
        private boolean binding;

        public ViewHolder(View view) {
            tvFlockDetailId = view.findViewById(R.id.flock_detail_id);
            tvDetailName = view.findViewById(R.id.detail_name);
            tvDetailDate = view.findViewById(R.id.detail_date);
            etHenNum = view.findViewById(R.id.num_hens);
            etCockNum = view.findViewById(R.id.num_cocks);
            tvChickNum = view.findViewById(R.id.num_chicks);

            etHenNum.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Rebinding a reused row fills its fields; that is no edit.
                    if (binding) return;
                    int hens;
                    int cocks;

                    // Empty text counts as 0; any other text must parse as an int or parseInt
                    // throws.
                    if (etHenNum.getText() != null && !StringUtils.isEmpty(etHenNum.getText().toString()))
                        hens = Integer.parseInt(etHenNum.getText().toString());
                    else
                        hens = 0;

                    if (etCockNum.getText() != null && !StringUtils.isEmpty(etCockNum.getText().toString()))
                        cocks = Integer.parseInt(etCockNum.getText().toString());
                    else
                        cocks = 0;

                    // Upper bound for hens + cocks: the chick count of the row's current item.
                    int totalChicks = getItem(position).getChickNum();

                    // With 10 chicks, typing 12 hens sets hens to 10 and cocks to 0. With 10
                    // chicks, 3 cocks and 9 hens typed, the else branch trims cocks to 10 - 9 = 1.
                    if (hens > totalChicks) {
                        // These setText calls run the watchers again with binding false; the
                        // re-entered pass sees values that already fit, so it only stores them and
                        // calls back.
                        etHenNum.setText(String.format(Locale.getDefault(), "%1d", totalChicks));
                        etCockNum.setText(String.format(Locale.getDefault(), "%1d", 0));
                    } else if ((hens + cocks) > totalChicks)
                        etCockNum.setText(String.format(Locale.getDefault(), "%1d", totalChicks - hens));

                    // The local hens and cocks still hold the values typed before any clamp, so
                    // this can go negative. For example, 12 hens on 10 chicks gives -2, and the
                    // display shows 0 instead.
                    int chicks = totalChicks - (hens + cocks);

                    // "%2d" pads the total to two characters, so 3 of 5 chicks reads "3/ 5".
                    tvChickNum.setText(String.format(Locale.getDefault(), "%1d/%2d", (chicks < 1 ? 0 : chicks), totalChicks));
                    // Reads the fields after any clamp, so the clamped values are what a later
                    // rebind restores.
                    typedCounts.put(position, new String[]{etHenNum.getText().toString(),
                            etCockNum.getText().toString(), tvChickNum.getText().toString()});
                    callback.hasConverted();
                }
            });

            etCockNum.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Rebinding a reused row fills its fields; that is no edit.
                    if (binding) return;
                    int hens;
                    int cocks;

                    if (etHenNum.getText() != null && !StringUtils.isEmpty(etHenNum.getText().toString()))
                        hens = Integer.parseInt(etHenNum.getText().toString());
                    else
                        hens = 0;

                    if (etCockNum.getText() != null && !StringUtils.isEmpty(etCockNum.getText().toString()))
                        cocks = Integer.parseInt(etCockNum.getText().toString());
                    else
                        cocks = 0;

                    // Upper bound for hens + cocks: the chick count of the row's current item.
                    int totalChicks = getItem(position).getChickNum();

                    // Mirror of the hen watcher with the roles swapped. With 10 chicks, 4 hens and
                    // 8 cocks typed, cocks fit, so hens drop to 10 - 8 = 2, and the balance of -2
                    // shows as 0/10.
                    if (cocks > totalChicks) {
                        etCockNum.setText(String.format(Locale.getDefault(), "%1d", totalChicks));
                        etHenNum.setText(String.format(Locale.getDefault(), "%1d", 0));
                    } else if ((hens + cocks) > totalChicks)
                        etHenNum.setText(String.format(Locale.getDefault(), "%1d", totalChicks - cocks));

                    int chicks = totalChicks - (hens + cocks);

                    tvChickNum.setText(String.format(Locale.getDefault(), "%1d/%2d", (chicks < 1 ? 0 : chicks), totalChicks));
                    typedCounts.put(position, new String[]{etHenNum.getText().toString(),
                            etCockNum.getText().toString(), tvChickNum.getText().toString()});
                    callback.hasConverted();
                }
            });
        }

        void setFlockDetail(FlockDetail fd, int position) {
            // Set before the texts change, so any later edit clamps against this item and saves
            // under this position.
            this.position = position;
            String[] typed = typedCounts.get(position);
            // Without this guard, restoring the hen text would run its watcher against the old
            // cock text, store a mix of two rows and call the callback.
            binding = true;
            etHenNum.setText(typed != null ? typed[0] : "");
            etCockNum.setText(typed != null ? typed[1] : "");
            binding = false;
            tvFlockDetailId.setText(String.format(Locale.getDefault(), "%1d", fd.getId()));
            tvDetailName.setText(fd.getTransType());
            tvDetailDate.setText(DateUtils.parseDBToUI(fd.getAcquireDate(), false));
            // Shows the balance saved from the last edit if there is one, or else the item's full
            // chick count with no total.
            tvChickNum.setText(typed != null ? typed[2] : String.format(Locale.getDefault(), "%d", fd.getChickNum()));
        }
    }

    public class FlockDetailBackgroundQueryTask extends PMAsyncTask<Void, Void, List<FlockDetail>> {

        @Override
        protected void onPreExecute() {
            if (backgroundListQueryTaskListener != null)
                backgroundListQueryTaskListener.onQueryTaskStarted();
        }

        @Override
        protected List<FlockDetail> doInBackground(Void aVoid) {
            // Starts empty, so if an exception is caught below, the adapter is cleared to no rows
            // instead of showing the error toast.
            List<FlockDetail> flockDetails = new ArrayList<>();

            try {
                FlockDetailDao flockDetailDao = ((PoultryManagerApplication) getContext().getApplicationContext()).getFlockDetailDao();
                QueryBuilder<FlockDetail> queryBuilder = flockDetailDao.queryBuilder();

                // The two conditions in the second where are ANDed with the first, so rows must
                // belong to this flock, be not voided and have more than zero chicks.
                queryBuilder.where(FlockDetailDao.Properties.FlockId.eq(flockId))
                        .where(FlockDetailDao.Properties.Voided.eq(false), FlockDetailDao.Properties.ChickNum.gt(0))
                        .orderDesc(FlockDetailDao.Properties.AcquireDate, FlockDetailDao.Properties.Id);

                flockDetails = queryBuilder.list();

                Log.d(TAG, "#Retrieved " + flockDetails.size() + " flock details from Database.");
            } catch (Exception ex) {
                Log.e(TAG, "Exception occurred while fetching the flock entries", ex);
            }

            return flockDetails;
        }

        @Override
        protected void onPostExecute(List<FlockDetail> items) {
            if (items == null) {
                Toasty.error(getContext(), getContext().getString(R.string.error_fetch_from_local, getContext().getString(R.string.general_transactions)), Toast.LENGTH_LONG, true).show();
            } else {
                clear();
                // Cleared together with the items, since saved positions would otherwise apply to
                // whichever rows now sit at those places.
                typedCounts.clear();
                addAll(items);
                notifyDataSetChanged();

                if (backgroundListQueryTaskListener != null)
                    backgroundListQueryTaskListener.onQueryTaskFinish();
            }
        }

        @Override
        protected void onBackgroundError(Exception ex) {
            // Shows the same message as a null result; the finish listener is not called here.
            Toasty.error(getContext(), getContext().getString(R.string.error_fetch_from_local, getContext().getString(R.string.general_transactions)), Toast.LENGTH_LONG, true).show();
        }
    }
}
