package org.selnolin.poultrymgr.interfaces;

/**
 * Every callback receives the item as a long value, not a list position.
 */
public interface ItemsAdapterCallback {
    void onEditItemClicked(long item);
    void onDeleteItemClicked(long item);
    void onFavoriteItemClicked(long item);
    void onItemClicked(long item);
}
