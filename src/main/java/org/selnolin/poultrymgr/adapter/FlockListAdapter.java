/*
 * Lists flock headers as cards, newest acquire date first with Id breaking ties, and leaves out
 * retired flocks unless showRetired is set. A background task started by reloadData replaces the
 * items, and getView fills each card from its header. A card shows an error icon when the header's
 * bird count differs from chicks plus hens plus cockerels, using the database handle taken at
 * construction. Tapping the icon opens an alert dialog for that flock, and any entry in the card's
 * menu opens the edit screen for it.
 */
package org.selnolin.poultrymgr.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.QueryBuilder;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.FlockCreateEditActivity;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.database.Item;
import org.selnolin.poultrymgr.task.PMAsyncTask;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.DateUtils;

public class FlockListAdapter extends ListAdapter<FlockHeader> {

    private static final String TAG = "FlockListAdapter";
    /**
     * When false, the query keeps only flocks whose FlockRetired is false.
     */
    private final boolean showRetired;
    /**
     * Passed to the header's total getters when each card's consistency is checked.
     */
    private final Database db;
    protected BackgroundListQueryTaskListener backgroundListQueryTaskListener;

    public FlockListAdapter(Context context, int resourceId, boolean showRetired) {
        super(context, resourceId);
        this.showRetired = showRetired;
        this.db = ((PoultryManagerApplication) context.getApplicationContext()).getDatabase();
    }

    @Override
    public void reloadData() { new FlockListBackgroundQueryTask().execute(); }

    public void setBackgroundListQueryTaskListener(BackgroundListQueryTaskListener listener) {
        this.backgroundListQueryTaskListener = listener;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.flock_list_cardview, parent, false);

            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        FlockHeader fh = getItem(position);

        // The click listeners were set when the holder was created, but they read flockId at click
        // time, so a reused card acts on the flock bound most recently.
        holder.setFlockId(fh.getId());
        holder.setFlockName(fh.getFlockName());
        holder.setFlockBreedAndType(getContext(), fh.getFlockBreed(), fh.getBirdType());
        // Shows the formatted date followed by the age in parentheses, both taken from the same
        // acquire date.
        holder.setAcquireDate(String.format("%s (%s)", DateUtils.parseDBToUI(fh.getAcquireDate(), false), DateUtils.getFormattedAge(fh.getAcquireDate())));
        holder.setFlockBirdsTotal(Integer.toString(fh.getFlockNumOfBirds()));
        // For example, a flock of 50 birds with 20 chicks, 25 hens and 3 cockerels sums to 48, so
        // the error icon shows.
        holder.setDirtyState((fh.getFlockNumOfBirds() != (fh.getTotalChicks(db) + fh.getTotalHens(db) + fh.getTotalCockerels(db))));

        return view;
    }

    /**
     * Static, so it reaches the adapter only through values passed in; flockId is the only state
     * it keeps between binds.
     */
    public static class ViewHolder {
        private final ImageView imgFlockError;
        private final TextView tvFlockName;
        private final TextView tvFlockBreed;
        private final TextView tvAcquireDate;
        private final TextView tvFlockNumOfBirds;
        private long flockId;

        public ViewHolder(View view) {
            imgFlockError = view.findViewById(R.id.in_error);
            tvFlockName = view.findViewById(R.id.flock_name);
            tvFlockBreed = view.findViewById(R.id.flock_breed);
            tvAcquireDate = view.findViewById(R.id.acquire_date);
            tvFlockNumOfBirds = view.findViewById(R.id.num_of_birds);

            view.findViewById(R.id.options_menu).setOnClickListener(v -> showMenu(v, R.menu.edit));
            imgFlockError.setOnClickListener(v -> CustomUtils.invalidReductionAlertDialog(v.getContext(), flockId));
        }

        void showMenu(View v, int menuRes) {
            PopupMenu popup = new PopupMenu(v.getContext(), v);
            popup.getMenuInflater().inflate(menuRes, popup.getMenu());

            // The listener ignores which item was picked, so every entry of the menu opens the
            // edit activity with the flock id under "Flock_Header".
            popup.setOnMenuItemClickListener(menuItem -> {
                Intent intent = new Intent(v.getContext(), FlockCreateEditActivity.class);
                intent.putExtra("Flock_Header", flockId);
                v.getContext().startActivity(intent);
                return true;
            });
            popup.show();
        }

        void setFlockId(Long fid) {
            this.flockId = fid;
        }

        void setFlockName(String flockName) {
            tvFlockName.setText(String.format(": %s", flockName));
        }

        void setFlockBreedAndType(Context context, Long flockBreedId, Long flockBirdTypeId) {
            // Loads the breed and type items each time a card is bound; an id with no item leaves
            // its name empty, so a missing type shows as "Breed ()".
            Item flockBreed = ((PoultryManagerApplication) context.getApplicationContext()).getItemDao().load(flockBreedId);
            Item flockBirdType = ((PoultryManagerApplication) context.getApplicationContext()).getItemDao().load(flockBirdTypeId);

            tvFlockBreed.setText(String.format("%s (%s)", (flockBreed != null ? flockBreed.getItemName() : ""), (flockBirdType != null ? flockBirdType.getItemName() : "")));
        }

        void setAcquireDate(String acquireDate) {
            tvAcquireDate.setText(acquireDate);
        }

        void setFlockBirdsTotal(String numOfBirds) {
            tvFlockNumOfBirds.setText(numOfBirds);
        }

        void setDirtyState(boolean hasError) {
            // GONE removes the icon's space entirely when the counts agree.
            imgFlockError.setVisibility(hasError ? View.VISIBLE : View.GONE);
        }
    }

    public class FlockListBackgroundQueryTask extends PMAsyncTask<Void, Void, List<FlockHeader>> {

        @Override
        protected void onPreExecute() {
            if (backgroundListQueryTaskListener != null)
                backgroundListQueryTaskListener.onQueryTaskStarted();
        }

        @Override
        protected List<FlockHeader> doInBackground(Void aVoid) {
            // Starts empty, so a caught exception yields an empty list and the cards are cleared
            // instead of showing the error toast.
            List<FlockHeader> flocks = new ArrayList<>();

            try {
                FlockHeaderDao flockHeaderDao = ((PoultryManagerApplication) getContext().getApplicationContext()).getFlockHeaderDao();
                QueryBuilder<FlockHeader> flockHeaderQueryBuilder = flockHeaderDao.queryBuilder();

                if (!showRetired) {
                    flockHeaderQueryBuilder.where(FlockHeaderDao.Properties.FlockRetired.eq(false));
                }

                // Newest acquire date first; for the same date, the higher Id comes first.
                flockHeaderQueryBuilder.orderDesc(FlockHeaderDao.Properties.AcquireDate, FlockHeaderDao.Properties.Id);
                flocks = flockHeaderQueryBuilder.list();

                Log.d(TAG, "#Retrieved " + flocks.size() + " flock entries from Database.");
            } catch (Exception ex) {
                Log.e(TAG, "Exception occurred while fetching the flock entries", ex);
            }

            return flocks;
        }

        @Override
        protected void onPostExecute(List<FlockHeader> items) {
            if (items == null) {
                Toasty.error(getContext(), getContext().getString(R.string.error_fetch_from_local, getContext().getString(R.string.general_transactions)), Toast.LENGTH_LONG, true).show();
            } else {
                // Clears before adding, so a reload replaces the items and never appends to them.
                clear();
                addAll(items);
                notifyDataSetChanged();

                if (backgroundListQueryTaskListener != null)
                    backgroundListQueryTaskListener.onQueryTaskFinish();
            }
        }

        @Override
        protected void onBackgroundError(Exception ex) {
            // Shows the same message as a null result and does not notify the finish listener.
            Toasty.error(getContext(), getContext().getString(R.string.error_fetch_from_local, getContext().getString(R.string.general_transactions)), Toast.LENGTH_LONG, true).show();
        }
    }
}
