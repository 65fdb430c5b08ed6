/*
 * Shows one row per item category entry, each row made of a header and a nested vertical list that
 * gets a fresh ItemEntryAdapter every time the row is bound. The category list starts empty, and
 * positions index it directly. The callback reaches two places: the view holder, which keeps the
 * callback current when the holder is created, and the nested adapter, which gets the callback
 * current at each bind. The header is hidden when there is only one category, so a single category
 * shows as a plain list.
 */
package org.selnolin.poultrymgr.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.adapter.RecyclerAdapter;
import org.selnolin.poultrymgr.interfaces.ItemsAdapterCallback;
import org.selnolin.poultrymgr.model.ItemCategoryEntry;

public class SectionedAdapter extends RecyclerAdapter<SectionedAdapter.ViewHolder> {
    /**
     * Copied into each ViewHolder when it is created, so a later setCallback does not reach
     * holders that already exist, although it does reach nested adapters built on later binds.
     */
    private ItemsAdapterCallback callback;
    /**
     * Indexed directly by adapter position in getItem and bindViews, so a position past its size
     * throws IndexOutOfBoundsException.
     */
    protected List<ItemCategoryEntry> itemCategoryEntries;
    protected Context context;
    protected BackgroundQueryTaskListener backgroundQueryTaskListener;

    public SectionedAdapter(Context context) {
        super();
        this.context = context;
        itemCategoryEntries = new ArrayList<>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_category, parent, false);
        return new ViewHolder(view, callback);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        bindViews(viewHolder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the RecyclerView asks for no bindings.
        return itemCategoryEntries == null ? 0 : itemCategoryEntries.size();
    }

    @Override
    public void reloadData() {

    }

    public ItemCategoryEntry getItem(int position) {
        return itemCategoryEntries.get(position);
    }

    public void setBackgroundListQueryTaskListener(final BackgroundQueryTaskListener backgroundQueryTaskListener) {
        this.backgroundQueryTaskListener = backgroundQueryTaskListener;
    }

    public void setCallback(final ItemsAdapterCallback callback) {
        this.callback = callback;
    }

    /**
     * Builds a new ItemEntryAdapter on every bind, so a recycled row drops the nested adapter it
     * had for its previous category.
     */
    private void bindViews(final ViewHolder viewHolder, final int position) {
        ItemCategoryEntry entry = itemCategoryEntries.get(position);
        // Passes the total number of categories, not this entry's item count, so the header
        // decision is the same for every row.
        viewHolder.setCategoryName(entry.getCategoryName(), itemCategoryEntries.size());
        ItemEntryAdapter adapter =
                new ItemEntryAdapter(context, entry.getCategoryEntries(), callback);
        viewHolder.setupRecyclerView(context, adapter);
    }

    /**
     * View holder for an item category row with its nested item list
     */
    public static class ViewHolder extends RecyclerAdapter.ViewHolder implements View.OnClickListener {

        private final TextView txtCategoryName;
        private final RecyclerView rvCategoryItems;
        private final ItemsAdapterCallback itemsAdapterCallback;

        public ViewHolder(@NonNull View itemView, ItemsAdapterCallback itemsAdapterCallback) {
            super(itemView);
            txtCategoryName = itemView.findViewById(R.id.item_category_header);
            rvCategoryItems = itemView.findViewById(R.id.rv_item_list);
            this.itemsAdapterCallback = itemsAdapterCallback;
        }

        /**
         * For example, a size of 1 hides the header, while a size of 3 shows it with the name.
         * Both branches set the visibility explicitly, so a recycled row never keeps a stale
         * state.
         */
        public void setCategoryName(String categoryName, int size) {
            if (size <= 1) txtCategoryName.setVisibility(View.GONE);
            else {
                txtCategoryName.setVisibility(View.VISIBLE);
                txtCategoryName.setText(categoryName);
            }
        }

        public void setupRecyclerView(Context context, ItemEntryAdapter adapter) {

            // A new LinearLayoutManager, which is vertical by default, is attached on each bind
            // along with the new adapter.
            rvCategoryItems.setLayoutManager(new LinearLayoutManager(context));
            rvCategoryItems.setAdapter(adapter);
        }

        @Override
        public void onClick(View v) {
            // Not registered on the row: its position is no item id, and edit took it for one.
            itemsAdapterCallback.onEditItemClicked(getBindingAdapterPosition());
        }


    }
}
