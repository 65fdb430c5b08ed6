/*
 * Shows a numbered list of ItemEntry rows in a RecyclerView and passes every user action to the
 * ItemsAdapterCallback given at construction. onBindViewHolder picks the entry's category key, or
 * its item name when it has none, and setupView uses that value to decide whether the edit/delete
 * menu appears. Row taps, star taps and menu choices each pass the entry id to the callback. The
 * list is read directly on each bind and click, so the caller has to notify the adapter after
 * changing it.
 */
package org.selnolin.poultrymgr.adapter.base;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.interfaces.ItemsAdapterCallback;
import org.selnolin.poultrymgr.model.ItemEntry;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * {@link
 * RecyclerView.Adapter} that can display a {@link ItemEntry}.
 */
public class ItemEntryAdapter extends RecyclerView.Adapter<ItemEntryAdapter.ItemEntryViewHolder> {
    private static final String TAG = "ItemEntryAdapter";

    private final Context context;
    private final List<ItemEntry> itemEntryList;
    private final ItemsAdapterCallback callback;

    public ItemEntryAdapter(Context context, List<ItemEntry> itemEntryList, ItemsAdapterCallback callback) {
        this.context = context;
        this.itemEntryList = itemEntryList;
        this.callback = callback;
    }

    @Override
    public ItemEntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_entry, parent, false);
        return new ItemEntryViewHolder(view, callback);
    }

    @Override
    public void onBindViewHolder(final ItemEntryViewHolder holder, int position) {
        ItemEntry currItem = itemEntryList.get(position);
        // Category entries are matched against the default category list by their key, and plain
        // items by their name.
        String entryItem = (currItem.getCategoryKey() != null ? currItem.getCategoryKey() : currItem.getItemName());
        holder.setupView(currItem, position, entryItem);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return itemEntryList == null?0:itemEntryList.size();
    }

    /**
     * Item Entry View Holder gives a view from corresponding view layout
     */
    public class ItemEntryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ItemsAdapterCallback callback;

        private final TextView tvItemName;
        private final TextView tvItemPosition;
        private final TextView tvItemCount;
        private final ImageView ivOptionsMenu;
        private final ImageView ivFavorite;

        public ItemEntryViewHolder(View view, ItemsAdapterCallback callback) {
            super(view);
            
            this.callback = callback;
            tvItemName = view.findViewById(R.id.item_name);
            tvItemPosition = view.findViewById(R.id.item_position);
            tvItemCount = view.findViewById(R.id.items_count);
            ivOptionsMenu = view.findViewById(R.id.options_menu);
            ivFavorite = view.findViewById(R.id.mark_favorite);

            view.setOnClickListener(this);
        }
    
        @Override
        public void onClick(View view) {
            // The binding adapter position is used so that a click after insertions or removals
            // resolves to the entry currently shown. A row tapped while the list is updated has no
            // position and does nothing.
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            ItemEntry item = itemEntryList.get(position);
            callback.onItemClicked(item.getEntryId());
        }

        public void setupView(ItemEntry currItem, int position, String category) {
            tvItemName.setText(currItem.getItemName());
            // Numbering is one-based from the bound position, so index 0 reads "1." and index 9
            // reads "10.".
            tvItemPosition.setText(String.format(Locale.getDefault(), "%1d.", (position + 1)));

            // The listener is replaced on every bind, so a recycled row's star always acts on the
            // entry now bound to it. It is set even when the star is hidden below.
            ivFavorite.setOnClickListener(v -> callback.onFavoriteItemClicked(currItem.getEntryId()));

            // Only entries with a non-empty category key show the star and the item count. The
            // star's background shows whether the entry is a favourite.
            if (StringUtils.notIsEmpty(currItem.getCategoryKey())) {
                ivFavorite.setVisibility(View.VISIBLE);
                tvItemCount.setText(context.getString(R.string.general_item_count, currItem.getItemCount()));

                if (currItem.isFavorite())
                    ivFavorite.setBackground(ContextCompat.getDrawable(context, R.drawable.baseline_star_24));
                else
                    ivFavorite.setBackground(ContextCompat.getDrawable(context, R.drawable.baseline_star_border_24));
            } else {
                ivFavorite.setVisibility(View.GONE);
            }

            // Default categories hide the icon with INVISIBLE, which keeps its layout space so
            // these rows line up with editable ones. No menu listener is attached for them.
            if (CustomUtils.defaultItemCategoryList != null && CustomUtils.defaultItemCategoryList.contains(category)) {
                ivOptionsMenu.setVisibility(View.INVISIBLE);
            } else {
                ivOptionsMenu.setVisibility(View.VISIBLE);
                showMenu(currItem.getEntryId());
            }
        }
    
        /**
         * Only attaches a click listener. A fresh popup is built on each tap of the icon, using
         * the entryId captured at bind time.
         */
        private void showMenu(final long entryId) {
            ivOptionsMenu.setOnClickListener(view -> {
                PopupMenu popup = new PopupMenu(view.getContext(), view);
                popup.getMenuInflater().inflate(R.menu.context_menu, popup.getMenu());

                // Show icons in the popup menu through the hidden menu builder method
                try {
                    // If the method is missing or cannot be invoked, the exception is logged and
                    // the menu still opens, just without icons.
                    Method method = popup.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                    method.setAccessible(true);
                    method.invoke(popup.getMenu(), true);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't load Icon");
                }

                popup.setOnMenuItemClickListener(item -> {
                    // Any choice other than edit is handled as delete. Returning true marks the
                    // click as consumed.
                    if (item.getItemId() == R.id.menu_edit) {
                        callback.onEditItemClicked(entryId);
                    } else {
                        callback.onDeleteItemClicked(entryId);
                    }
                    return true;
                });
                popup.show();
            });
        }
    }
}
