/*
 * Shows parties from the local database in a RecyclerView, one two-line row each, with favorite,
 * edit and delete actions handed to an ItemsAdapterCallback. The list starts empty and fills only
 * after reloadData runs a PartyBackgroundQueryTask. That task filters by partyType, orders the
 * rows, and on completion replaces partyList and refreshes the view. Each PartyViewHolder binds
 * one Party and reports taps by party id, so callers never depend on row positions.
 * changePartyType stores the new type before reloading, and the optional list listener is told
 * when a query starts and finishes.
 */
package org.selnolin.poultrymgr.adapter.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.query.QueryBuilder;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.adapter.RecyclerAdapter;
import org.selnolin.poultrymgr.database.Party;
import org.selnolin.poultrymgr.database.PartyDao;
import org.selnolin.poultrymgr.interfaces.ItemsAdapterCallback;
import org.selnolin.poultrymgr.task.PMAsyncTask;

public class PartyAdapter extends RecyclerAdapter<PartyAdapter.PartyViewHolder> {

    private static final String TAG = "PartyAdapter";

    private final Context context;
    private final ItemsAdapterCallback callback;
    private List<Party> partyList;
    /**
     * Selects which parties are queried: 1 keeps customers, 2 keeps vendors, and any other value,
     * including the default 0, keeps all parties.
     */
    private int partyType = 0;
    /**
     * Optional listener for query start and finish; every use checks it for null first.
     */
    protected BackgroundQueryTaskListener backgroundListQueryTaskListener;

    public PartyAdapter(Context context, int partyType, ItemsAdapterCallback callback) {
        this.context = context;
        // Starts empty so getItemCount returns 0 until the first reload completes.
        this.partyList = new ArrayList<>();
        this.partyType = partyType;
        this.callback = callback;
    }

    @Override
    public PartyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_two_line_list_entry, parent, false);
        return new PartyViewHolder(view, callback);
    }

    @Override
    public void onBindViewHolder(PartyViewHolder holder, int position) {
        // partyList is read from the list present at bind time; position must be below
        // getItemCount.
        Party item = partyList.get(position);
        holder.setupView(item, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of failing.
        return partyList == null ? 0 : partyList.size();
    }

    public Party getItem(int position) {
        // No bounds check is made; a position outside the current list throws.
        return partyList.get(position);
    }

    @Override
    public void reloadData() {
        new PartyAdapter.PartyBackgroundQueryTask().execute();
    }

    public void setBackgroundListQueryTaskListener(BackgroundQueryTaskListener backgroundListQueryTaskListener) {
        this.backgroundListQueryTaskListener = backgroundListQueryTaskListener;
    }

    /**
     * The field is set before the task is created, so the new query filters by the new type.
     */
    public void changePartyType(int partyType) {
        this.partyType = partyType;
        reloadData();
    }

    public int getPartyType() {
        return partyType;
    }

    public class PartyViewHolder extends RecyclerAdapter.ViewHolder implements View.OnClickListener {
        private final TextView tvPosition;
        private final TextView tvName;
        private final TextView tvAddress;
        private final TextView tvPhone;
        private final TextView tvEmail;
        private final ImageView ivOptionsMenu;
        private final ImageView ivFavorite;
        private final ItemsAdapterCallback callback;

        public PartyViewHolder(View itemView, ItemsAdapterCallback callback) {
            super(itemView);
            this.callback = callback;
            tvPosition = itemView.findViewById(R.id.position);
            tvName = itemView.findViewById(R.id.name);
            tvAddress = itemView.findViewById(R.id.address);
            tvPhone = itemView.findViewById(R.id.phone_number);
            tvEmail = itemView.findViewById(R.id.email);
            ivOptionsMenu = itemView.findViewById(R.id.options_menu);
            ivFavorite = itemView.findViewById(R.id.mark_favorite);
            // The whole row reports taps through onClick; the favorite icon and the options icon
            // get their own listeners in setupView.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time rather than captured at bind time, so it follows
            // inserts and removals made since the last bind. A row tapped after a reload, before
            // the next layout, has no position yet and does nothing.
            int pos = getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            Party party = partyList.get(pos);
            callback.onItemClicked(party.getId());
        }

        public void setupView(final Party party, int position) {
            // The row label is one-based, so position 0 shows "1." and position 9 shows "10."; %1d
            // only sets a minimum width of one digit.
            String key = String.format(Locale.getDefault(), "%1d.", position + 1);
            tvPosition.setText(key);
            tvName.setText(party.getName());
            tvAddress.setText(party.getAddress());
            tvPhone.setText(party.getPhoneNumber());
            tvEmail.setText(party.getEmailAddress());
            // The listener captures this party, so on a recycled view each bind replaces the
            // previous row's listener.
            ivFavorite.setOnClickListener(v -> callback.onFavoriteItemClicked(party.getId()));
            // The star drawable shows the favorite state as loaded by the last query; it changes
            // only after the list is reloaded and rebound.
            if (party.isFavorite()) {
                ivFavorite.setBackground(ContextCompat.getDrawable(context, R.drawable.baseline_star_24));
            } else {
                ivFavorite.setBackground(ContextCompat.getDrawable(context, R.drawable.baseline_star_border_24));
            }
            // Menu
            showMenu(party.getId());
        }

        private void showMenu(final long itemId) {
            // The popup is built fresh on each tap, and the itemId captured here ties the menu
            // actions to the party bound last.
            ivOptionsMenu.setOnClickListener(v -> {
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.context_menu, popup.getMenu());
                // Force icons to show in the popup through the hidden menu API
                try {
                    @SuppressLint("DiscouragedPrivateApi") Method m = popup.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                    m.setAccessible(true);
                    m.invoke(popup.getMenu(), true);
                } catch (Exception ex) {
                    Log.e(TAG, "Couldn't load Icon");
                }
                popup.setOnMenuItemClickListener(item -> {
                    // Only the edit entry is matched by id; any other selected entry is reported
                    // as a delete.
                    if (item.getItemId() == R.id.menu_edit) {
                        callback.onEditItemClicked(itemId);
                    } else {
                        callback.onDeleteItemClicked(itemId);
                    }
                    // Returning true marks the menu click as handled.
                    return true;
                });
                popup.show();
            });
        }

    }

    public class PartyBackgroundQueryTask extends PMAsyncTask<Void, Void, List<Party>> {
        @Override
        protected void onPreExecute() {
            if (backgroundListQueryTaskListener != null) {
                backgroundListQueryTaskListener.onQueryTaskStarted();
            }
        }

        @Override
        protected List<Party> doInBackground(Void v) {
            List<Party> parties = new ArrayList<>();
            try {
                PoultryManagerApplication application = (PoultryManagerApplication) context.getApplicationContext();
                PartyDao partyDao = application.getPartyDao();
                QueryBuilder<Party> queryBuilder = partyDao.queryBuilder();
                // Without a matching type no where clause is added, so every party is returned.
                if (partyType == 1) {
                    queryBuilder.where(PartyDao.Properties.IsCustomer.eq(true));
                } else if (partyType == 2) {
                    queryBuilder.where(PartyDao.Properties.IsVendor.eq(true));
                }
                // Favorites are listed first and the rest in name order, which sets both the row
                // order and the one-based labels.
                parties = queryBuilder.orderDesc(PartyDao.Properties.IsFavorite).orderAsc(PartyDao.Properties.Name).list();
                Log.d(TAG, "#Retrieved " + (parties != null ? parties.size() : 0) + " parties from Database.");
            } catch (Exception ex) {
                Log.e(TAG, "Exception occurred while fetching the parties", ex);
            }
            return parties;
        }

        @Override
        protected void onPostExecute(List<Party> parties) {
            if (parties == null) {
                Toasty.error(context, context.getString(R.string.error_fetch_from_local, context.getString(R.string.header_customers)),
                        Toasty.LENGTH_LONG, true).show();
                return;
            }
            // clear() empties the previous list object before the field is pointed at the new one;
            // notifyDataSetChanged then rebinds every visible row against the new list.
            partyList.clear();
            partyList = parties;
            notifyDataSetChanged();

            if (backgroundListQueryTaskListener != null) {
                backgroundListQueryTaskListener.onQueryTaskFinish();
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            // Shows the same fetch error toast, using the customers header, that onPostExecute
            // shows for a null result.
            Toasty.error(context, context.getString(R.string.error_fetch_from_local, context.getString(R.string.header_customers)),
                    Toasty.LENGTH_LONG, true).show();
        }
    }
}
