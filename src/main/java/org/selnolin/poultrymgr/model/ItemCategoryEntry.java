/*
 * Mutable, Serializable pairing of a category name with a list of ItemEntry values. The list
 * reference is stored and returned exactly as given, so changes made through the caller's list or
 * through getCategoryEntries affect the same object. Java serialization of an instance also needs
 * ItemEntry and the concrete List class to be serializable.
 */
package org.selnolin.poultrymgr.model;

import java.io.Serializable;
import java.util.List;

public class ItemCategoryEntry implements Serializable {
    private String categoryName;
    private List<ItemEntry> categoryEntries;

    public ItemCategoryEntry(String categoryName, List<ItemEntry> categoryEntries) {
        this.categoryName = categoryName;
        this.categoryEntries = categoryEntries;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public List<ItemEntry> getCategoryEntries() {
        return categoryEntries;
    }

    public void setCategoryEntries(List<ItemEntry> categoryEntries) {
        this.categoryEntries = categoryEntries;
    }
}
