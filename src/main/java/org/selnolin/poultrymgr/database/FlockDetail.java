/*
 * Plain record of one change to a flock: a date, a transaction type, counts of chicks, hens and
 * cockerels, notes, a voided flag and links to a sale and an expense. Beyond its accessors, it
 * defines value equality over six content fields, so two objects describing the same change
 * compare equal even if their ids differ.
 */
package org.selnolin.poultrymgr.database;

import java.util.Objects;

public class FlockDetail {

    private Long id;
    private long flockId;
    private long acquireDate;
    private String transType;
    private int chickNum;
    private int henNum;
    private int cockerelNum;
    private String notes;
    /**
     * Boxed, so it may be null. It is also left out of equals and hashCode.
     */
    private Boolean voided;
    /**
     * The no-argument constructor leaves linkedSale and linkedExpense at 0.
     */
    private long linkedSale;
    private long linkedExpense;

    public FlockDetail() {
    }

    public FlockDetail(Long id, long flockId, long acquireDate,
                       String transType, int chickNum, int henNum, int cockerelNum,
                       String notes, Boolean voided, long linkedSale, long linkedExpense) {
        this.id = id;
        this.flockId = flockId;
        this.acquireDate = acquireDate;
        this.transType = transType;
        this.chickNum = chickNum;
        this.henNum = henNum;
        this.cockerelNum = cockerelNum;
        this.notes = notes;
        this.voided = voided;
        this.linkedSale = linkedSale;
        this.linkedExpense = linkedExpense;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getFlockId() {
        return flockId;
    }

    public void setFlockId(long flockId) {
        this.flockId = flockId;
    }

    public long getAcquireDate() {
        return acquireDate;
    }

    public void setAcquireDate(long acquireDate) {
        this.acquireDate = acquireDate;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public int getChickNum() {
        return chickNum;
    }

    public void setChickNum(int chickNum) {
        this.chickNum = chickNum;
    }

    public int getHenNum() {
        return henNum;
    }

    public void setHenNum(int henNum) {
        this.henNum = henNum;
    }

    public int getCockerelNum() {
        return cockerelNum;
    }

    public void setCockerelNum(int cockerelNum) {
        this.cockerelNum = cockerelNum;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Boolean getVoided() {
        return voided;
    }

    public void setVoided(Boolean voided) {
        this.voided = voided;
    }

    /**
     * Compares flockId, acquireDate, transType and the three counts. It ignores id, notes, voided
     * and both links, so a stored row and an unsaved copy with the same date, type and counts are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final FlockDetail that = (FlockDetail) o;

        // Calls transType.equals on this object, so transType must be non-null here. Null on the
        // other object just gives false.
        return acquireDate == that.acquireDate
                && flockId == that.flockId
                && chickNum == that.chickNum
                && henNum == that.henNum
                && cockerelNum == that.cockerelNum
                && transType.equals(that.transType);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so objects that are equal always have
        // equal hash codes.
        return Objects.hash(flockId, acquireDate, transType, chickNum, henNum, cockerelNum);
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
