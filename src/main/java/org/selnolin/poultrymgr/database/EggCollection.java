/*
 * Holds one row of the EGG_COLLECTION table as mutable fields, which EggCollectionDao binds into
 * statements and fills from cursors. The id stays null until an insert, when the DAO writes the
 * new row id back through setId.
 */
package org.selnolin.poultrymgr.database;

/**
 * Entity mapped to table "EGG_COLLECTION".
 */
public class EggCollection {

    /**
     * Boxed so that null can mean not yet stored; the DAO binds nothing for a null id and SQLite
     * assigns one.
     */
    private Long id;
    private long collectionDate;
    /**
     * The three counts are stored as given; nothing here checks that totalCollected equals
     * goodEggs plus badEggs.
     */
    private int totalCollected;
    private int goodEggs;
    private int badEggs;
    private String transType;
    private String comment;
    /**
     * Primitive longs back NOT NULL columns, so these can never be null; the no-arg constructor
     * leaves them at 0 until set.
     */
    private long flock;
    private long linkedSale;
    private long linkedExpense;

    public EggCollection() {
    }

    /**
     * Parameters follow column order 0 to 9, which readEntity relies on when it passes cursor
     * values positionally.
     */
    public EggCollection(Long id, long collectionDate, int totalCollected, int goodEggs, int badEggs, String transType, String comment, long flock, long linkedSale, long linkedExpense) {
        this.id = id;
        this.collectionDate = collectionDate;
        this.totalCollected = totalCollected;
        this.goodEggs = goodEggs;
        this.badEggs = badEggs;
        this.transType = transType;
        this.comment = comment;
        this.flock = flock;
        this.linkedSale = linkedSale;
        this.linkedExpense = linkedExpense;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getCollectionDate() {
        return collectionDate;
    }

    public void setCollectionDate(long collectionDate) {
        this.collectionDate = collectionDate;
    }

    public int getTotalCollected() {
        return totalCollected;
    }

    public void setTotalCollected(int totalCollected) {
        this.totalCollected = totalCollected;
    }

    public int getGoodEggs() {
        return goodEggs;
    }

    public void setGoodEggs(int goodEggs) {
        this.goodEggs = goodEggs;
    }

    public int getBadEggs() {
        return badEggs;
    }

    public void setBadEggs(int badEggs) {
        this.badEggs = badEggs;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getFlock() {
        return flock;
    }

    public void setFlock(long flock) {
        this.flock = flock;
    }

    public long getLinkedSale() {
        return linkedSale;
    }

    public void setLinkedSale(long linkedSale) {
        this.linkedSale = linkedSale;
    }

    public long getLinkedExpense() {
        return linkedExpense;
    }

    public void setLinkedExpense(long linkedExpense) {
        this.linkedExpense = linkedExpense;
    }

}
