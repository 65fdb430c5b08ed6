package org.selnolin.poultrymgr.api.model;

import java.util.Date;

/**
 * The portal's answer to a purchase check: the portal user and the subscription's end.
 */
public class Subscription {

    private long userId;
    private String userName;
    private String activationKey;
    private Date subscriptionEndDate;

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getActivationKey() {
        return activationKey;
    }

    public Date getSubscriptionEndDate() {
        return subscriptionEndDate;
    }
}
