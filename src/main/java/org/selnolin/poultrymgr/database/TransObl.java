package org.selnolin.poultrymgr.database;

/**
 * Entity mapped to table "TRANS_OBL". One row per sale (debit) or expense (credit), keyed by the
 * id of that sale or expense in transRef.
 */
public class TransObl {

    private Long id;
    private long transRef;
    private long transDate;
    /**
     * Boxed, so a row carries only the side it belongs to and the other stays null.
     */
    private Double debit;
    private Double credit;

    public TransObl() {
    }

    /**
     * Parameter order matches the column order that TransOblDao.readEntity reads.
     */
    public TransObl(Long id, long transRef, long transDate, Double debit, Double credit) {
        this.id = id;
        this.transRef = transRef;
        this.transDate = transDate;
        this.debit = debit;
        this.credit = credit;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getTransRef() {
        return transRef;
    }

    public void setTransRef(long transRef) {
        this.transRef = transRef;
    }

    public long getTransDate() {
        return transDate;
    }

    public void setTransDate(long transDate) {
        this.transDate = transDate;
    }

    public Double getDebit() {
        return debit;
    }

    public void setDebit(Double debit) {
        this.debit = debit;
    }

    public Double getCredit() {
        return credit;
    }

    public void setCredit(Double credit) {
        this.credit = credit;
    }

}
