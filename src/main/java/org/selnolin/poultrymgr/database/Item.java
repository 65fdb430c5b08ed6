package org.selnolin.poultrymgr.database;

/**
 * Entity mapped to table "ITEM". Every lookup value (breeds, bird types, feeds, medications,
 * vaccines, payment methods, sale and expense items) is an Item in some ItemCategory.
 */
public class Item {

    private Long id;
    private String itemName;
    // item category id
    private long categoryId;
    // offered as a sale item
    private boolean isSale;
    // offered as an expense item
    private boolean isExpense;
    // inactive items stay referenced but are not offered for new records
    private boolean isActive;

    public Item() {
    }

    /**
     * Parameter order matches the column order that ItemDao.readEntity reads. The three flags are
     * neighbours of one type, so a swapped pair still compiles.
     */
    public Item(Long id, String itemName, long categoryId, boolean isSale, boolean isExpense, boolean isActive) {
        this.id = id;
        this.itemName = itemName;
        this.categoryId = categoryId;
        this.isSale = isSale;
        this.isExpense = isExpense;
        this.isActive = isActive;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public boolean isSale() {
        return isSale;
    }

    public void setIsSale(boolean isSale) {
        this.isSale = isSale;
    }

    public boolean isExpense() {
        return isExpense;
    }

    public void setIsExpense(boolean isExpense) {
        this.isExpense = isExpense;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

}
