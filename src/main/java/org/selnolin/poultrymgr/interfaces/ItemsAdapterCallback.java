package org.selnolin.poultrymgr.interfaces;

/**
 * Every callback receives the id of the clicked entry, not a list position.
 */
public interface ItemsAdapterCallback {
    void onEditItemClicked(long id);
    void onDeleteItemClicked(long id);
    void onFavoriteItemClicked(long id);
    void onItemClicked(long id);
}
