/*
 * Holds the values of one sale row as plain fields with matching getters and setters, and it does
 * no checks of its own. SaleDao binds these fields to the SALE table by column position. SaleDao
 * builds new instances through the full constructor or refills existing ones through the setters.
 * The id stays null until SaleDao stores the generated row id after an insert.
 */
package org.selnolin.poultrymgr.database;

public class Sale {
    /**
     * Boxed so that null can mean the row has not been inserted yet; SaleDao leaves the key
     * unbound in that case.
     */
    private Long id;
    // flock id
    private long flock;
    private long saleDate;
    private double saleAmount;
    // sale item id
    private Long saleItem;
    private double numOfItems;
    /**
     * Stored in a NOT NULL text column, as are paymentStatus and saleDesc, so these three must be
     * non-null when saved.
     */
    private String itemUnits;
    // customer id
    private Long customerId;
    private Long paymentMethod;
    private String paymentStatus;
    private String saleDesc;
    /**
     * The only value besides id that the table accepts as NULL.
     */
    private String saleDescPicUrl;

    /**
     * Arguments follow the column order 0 to 11 in which SaleDao.readEntity passes them.
     */
    public Sale(Long id, long flock, long saleDate, double saleAmount, Long saleItem, double numOfItems,
                String itemUnits, Long customerId, Long paymentMethod, String paymentStatus, String saleDesc,
                String saleDescPicUrl) {
        this.id = id;
        this.flock = flock;
        this.saleDate = saleDate;
        this.saleAmount = saleAmount;
        this.saleItem = saleItem;
        this.numOfItems = numOfItems;
        this.itemUnits = itemUnits;
        this.customerId = customerId;
        this.paymentMethod = paymentMethod;
        this.paymentStatus = paymentStatus;
        this.saleDesc = saleDesc;
        this.saleDescPicUrl = saleDescPicUrl;
    }

    /**
     * Leaves the references null and the numbers at zero until the setters fill them.
     */
    public Sale() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getFlock() {
        return this.flock;
    }

    public void setFlock(long flock) {
        this.flock = flock;
    }

    public long getSaleDate() {
        return this.saleDate;
    }

    public void setSaleDate(long saleDate) {
        this.saleDate = saleDate;
    }

    public double getSaleAmount() {
        return this.saleAmount;
    }

    public void setSaleAmount(double saleAmount) {
        this.saleAmount = saleAmount;
    }

    public Long getSaleItem() {
        return this.saleItem;
    }

    public void setSaleItem(Long saleItem) {
        this.saleItem = saleItem;
    }

    public double getNumOfItems() {
        return this.numOfItems;
    }

    public void setNumOfItems(double numOfItems) {
        this.numOfItems = numOfItems;
    }

    public String getItemUnits() {
        return this.itemUnits;
    }

    public void setItemUnits(String itemUnits) {
        this.itemUnits = itemUnits;
    }

    public Long getCustomerId() {
        return this.customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public Long getPaymentMethod() {
        return this.paymentMethod;
    }

    public void setPaymentMethod(Long paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPaymentStatus() {
        return this.paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public String getSaleDesc() {
        return this.saleDesc;
    }

    public void setSaleDesc(String saleDesc) {
        this.saleDesc = saleDesc;
    }

    public String getSaleDescPicUrl() {
        return this.saleDescPicUrl;
    }

    public void setSaleDescPicUrl(String saleDescPicUrl) {
        this.saleDescPicUrl = saleDescPicUrl;
    }

}
