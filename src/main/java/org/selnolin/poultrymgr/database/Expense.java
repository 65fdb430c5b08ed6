/*
 * Holds one expense record as plain mutable fields and does no checks or calculations of its own.
 * It has a no-arg constructor, a full constructor, and a getter and setter for each field.
 * DaoMaster and DaoSession pair it with ExpenseDao, which moves it between this class and the
 * database.
 */
package org.selnolin.poultrymgr.database;

public class Expense {

    /**
     * Boxed Long and Double fields, id among them, start null and can hold null for an absent
     * value. Primitive fields cannot be null and are 0 or 0.0 after the no-arg constructor.
     */
    private Long id;
    private long flock;
    private long expDate;
    /**
     * Always holds a number, unlike expOtherExp below, which may be null.
     */
    private double expAmount;
    private Long expCategory;
    private Long expItem;
    /**
     * A double, so fractional quantities such as 2.5 can be recorded alongside the text in
     * itemUnits.
     */
    private double numOfItems;
    private String itemUnits;
    private Long vendorId;
    private Long paymentMethod;
    private String paymentStatus;
    private String expDesc;
    private String expDescPicUrl;
    private Double expOtherExp;
    private String expOtherExpDesc;

    public Expense() {
    }

    /**
     * Assigns each argument to the field of the same name with no defaulting, so passing null for
     * a boxed parameter leaves that field null.
     */
    public Expense(Long id, long flock, long expDate, double expAmount, Long expCategory, Long expItem, double numOfItems, String itemUnits, Long vendorId, Long paymentMethod, String paymentStatus, String expDesc, String expDescPicUrl, Double expOtherExp, String expOtherExpDesc) {
        this.id = id;
        this.flock = flock;
        this.expDate = expDate;
        this.expAmount = expAmount;
        this.expCategory = expCategory;
        this.expItem = expItem;
        this.numOfItems = numOfItems;
        this.itemUnits = itemUnits;
        this.vendorId = vendorId;
        this.paymentMethod = paymentMethod;
        this.paymentStatus = paymentStatus;
        this.expDesc = expDesc;
        this.expDescPicUrl = expDescPicUrl;
        this.expOtherExp = expOtherExp;
        this.expOtherExpDesc = expOtherExpDesc;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getFlock() {
        return flock;
    }

    public void setFlock(long flock) {
        this.flock = flock;
    }

    public long getExpDate() {
        return expDate;
    }

    public void setExpDate(long expDate) {
        this.expDate = expDate;
    }

    public double getExpAmount() {
        return expAmount;
    }

    public void setExpAmount(double expAmount) {
        this.expAmount = expAmount;
    }

    public Long getExpCategory() {
        return expCategory;
    }

    public void setExpCategory(Long expCategory) {
        this.expCategory = expCategory;
    }

    public Long getExpItem() {
        return expItem;
    }

    public void setExpItem(Long expItem) {
        this.expItem = expItem;
    }

    public double getNumOfItems() {
        return numOfItems;
    }

    public void setNumOfItems(double numOfItems) {
        this.numOfItems = numOfItems;
    }

    public String getItemUnits() {
        return itemUnits;
    }

    public void setItemUnits(String itemUnits) {
        this.itemUnits = itemUnits;
    }

    public Long getVendorId() {
        return vendorId;
    }

    public void setVendorId(Long vendorId) {
        this.vendorId = vendorId;
    }

    public Long getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(Long paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public String getExpDesc() {
        return expDesc;
    }

    public void setExpDesc(String expDesc) {
        this.expDesc = expDesc;
    }

    public String getExpDescPicUrl() {
        return expDescPicUrl;
    }

    public void setExpDescPicUrl(String expDescPicUrl) {
        this.expDescPicUrl = expDescPicUrl;
    }

    /**
     * Returns the boxed value, so callers doing arithmetic with it must handle null; unboxing a
     * null throws NullPointerException.
     */
    public Double getExpOtherExp() {
        return expOtherExp;
    }

    public void setExpOtherExp(Double expOtherExp) {
        this.expOtherExp = expOtherExp;
    }

    public String getExpOtherExpDesc() {
        return expOtherExpDesc;
    }

    public void setExpOtherExpDesc(String expOtherExpDesc) {
        this.expOtherExpDesc = expOtherExpDesc;
    }

}
