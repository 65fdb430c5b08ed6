/*
 * Holds one contact's details and four independent flags; callers fill it, or PartyDao.readEntity
 * fills it through the nine-argument constructor.
 */
package org.selnolin.poultrymgr.database;

/**
 * Entity mapped to table "PARTY". A party is a customer, a vendor or both; sales reference it as
 * CUSTOMER_ID and expenses as VENDOR_ID.
 */
public class Party {

    /**
     * Stays null until PartyDao inserts the row and writes back the assigned id.
     */
    private Long id;
    private String name;
    private String address;
    private String phoneNumber;
    private String emailAddress;
    /**
     * The customer and vendor flags are independent: both may be true, or both false.
     */
    private boolean isCustomer;
    private boolean isVendor;
    /**
     * PartyDao stores this and the other flags in NOT NULL columns, as 1 for true and 0 for false.
     */
    private boolean isActive;
    private boolean isFavorite;

    /**
     * Leaves every flag false, unlike the seven-argument constructor, so a party built this way
     * starts inactive until setIsActive(true) is called.
     */
    public Party() {
    }

    /**
     * A new party is active and not a favourite.
     */
    public Party(Long id, String name, String address, String phoneNumber, String emailAddress,
                 boolean isCustomer, boolean isVendor) {
        // Delegating keeps all field assignments in one constructor; the last two arguments are
        // isActive and isFavorite.
        this(id, name, address, phoneNumber, emailAddress, isCustomer, isVendor, true, false);
    }

    /**
     * Parameter order matches the column order that PartyDao.readEntity reads.
     */
    public Party(Long id, String name, String address, String phoneNumber, String emailAddress,
                 boolean isCustomer, boolean isVendor, boolean isActive, boolean isFavorite) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.phoneNumber = phoneNumber;
        this.emailAddress = emailAddress;
        this.isCustomer = isCustomer;
        this.isVendor = isVendor;
        this.isActive = isActive;
        this.isFavorite = isFavorite;
    }

    public Long getId() {
        return id;
    }

    /**
     * PartyDao.updateKeyAfterInsert calls this with the new row id.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public boolean isCustomer() {
        return isCustomer;
    }

    public void setIsCustomer(boolean isCustomer) {
        this.isCustomer = isCustomer;
    }

    public boolean isVendor() {
        return isVendor;
    }

    public void setIsVendor(boolean isVendor) {
        this.isVendor = isVendor;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

}
