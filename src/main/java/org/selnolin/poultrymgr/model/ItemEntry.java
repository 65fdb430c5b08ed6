package org.selnolin.poultrymgr.model;

import java.io.Serializable;

/**
 * One row of the item and category lists. The entry id is the item's or the category's key, and
 * only category rows carry a category key, an item count and a favourite flag.
 */
public class ItemEntry implements Serializable {
    private final long entryId;
    /**
     * Id of the category the entry belongs to; the lists leave it null.
     */
    private final Long categoryId;
    private final String categoryKey;
    private final String itemName;
    private final int itemCount;
    private final boolean favorite;

    public ItemEntry(long entryId, Long categoryId, String categoryKey, String itemName, int itemCount,
                     boolean favorite) {
        this.entryId = entryId;
        this.categoryId = categoryId;
        this.categoryKey = categoryKey;
        this.itemName = itemName;
        this.itemCount = itemCount;
        this.favorite = favorite;
    }

    public long getEntryId() {
        return entryId;
    }

    public String getCategoryKey() {
        return categoryKey;
    }

    public String getItemName() {
        return itemName;
    }

    public int getItemCount() {
        return itemCount;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
