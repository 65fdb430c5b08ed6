package org.selnolin.poultrymgr.database;

import com.android.billingclient.api.Purchase;

import java.util.Date;

/**
 * Entity mapped to table "APP_USER". The app keeps a single user at row id 1: the PIN login data
 * plus the store purchase and portal subscription that decide whether the user is valid.
 */
public class AppUser {

    private Long id;
    // SHA1 of the PIN followed by the salt
    private String pin;
    private String salt;
    private String securityQuestion;
    private String securityAnswer;
    // 0 until the portal has registered the user
    private long portalUserId;
    private String portalUsername;
    private String activationKey;
    // subscription end date reported by the portal
    private Date endsAt;
    private String planSKU;
    private String orderId;
    private String purchaseToken;
    // Purchase.PurchaseState of the stored purchase; -9 once HomeFragment has cleared it
    private int purchaseState;
    private long purchaseTime;
    private boolean acknowledged;
    // last time the store confirmed the purchase; null forces a new check
    private Date lastUpdate;

    public AppUser() {
    }

    /**
     * Parameter order matches the column order that AppUserDao.readEntity reads.
     */
    public AppUser(Long id, String pin, String salt, String securityQuestion, String securityAnswer,
                   long portalUserId, String portalUsername, String activationKey, Date endsAt,
                   String planSKU, String orderId, String purchaseToken, int purchaseState,
                   long purchaseTime, boolean acknowledged, Date lastUpdate) {
        this.id = id;
        this.pin = pin;
        this.salt = salt;
        this.securityQuestion = securityQuestion;
        this.securityAnswer = securityAnswer;
        this.portalUserId = portalUserId;
        this.portalUsername = portalUsername;
        this.activationKey = activationKey;
        this.endsAt = endsAt;
        this.planSKU = planSKU;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.acknowledged = acknowledged;
        this.lastUpdate = lastUpdate;
    }

    /**
     * True when a completed store purchase is on record. A pending, failed or cleared purchase,
     * or none at all, gives false.
     */
    public boolean hasPurchased() {
        return purchaseState == Purchase.PurchaseState.PURCHASED
                && purchaseTime > 0
                && purchaseToken != null && !purchaseToken.isEmpty();
    }

    /**
     * A user is valid only with a completed and acknowledged purchase that the store has
     * confirmed (HomeFragment clears lastUpdate when it vacates a purchase) and whose portal end
     * date, once known, has not passed.
     */
    public boolean isValidUser() {
        if (!hasPurchased() || !acknowledged || lastUpdate == null) {
            return false;
        }
        return endsAt == null || System.currentTimeMillis() < endsAt.getTime();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getSecurityQuestion() {
        return securityQuestion;
    }

    public void setSecurityQuestion(String securityQuestion) {
        this.securityQuestion = securityQuestion;
    }

    public String getSecurityAnswer() {
        return securityAnswer;
    }

    public void setSecurityAnswer(String securityAnswer) {
        this.securityAnswer = securityAnswer;
    }

    public long getPortalUserId() {
        return portalUserId;
    }

    public void setPortalUserId(long portalUserId) {
        this.portalUserId = portalUserId;
    }

    public String getPortalUsername() {
        return portalUsername;
    }

    public void setPortalUsername(String portalUsername) {
        this.portalUsername = portalUsername;
    }

    public String getActivationKey() {
        return activationKey;
    }

    public void setActivationKey(String activationKey) {
        this.activationKey = activationKey;
    }

    public Date getEndsAt() {
        return endsAt;
    }

    public void setEndsAt(Date endsAt) {
        this.endsAt = endsAt;
    }

    public String getPlanSKU() {
        return planSKU;
    }

    public void setPlanSKU(String planSKU) {
        this.planSKU = planSKU;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

}
