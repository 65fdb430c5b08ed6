/*
 * Callback contract with five methods, one each for billing setup, purchase queries, SKU detail
 * loading, purchase completion and acknowledgement. Every method receives a Play Billing
 * BillingResult, alongside the purchases or SKU details where they apply.
 */
package org.selnolin.poultrymgr.listener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface BillingClientListener {

    void onSetupFinished(BillingResult result);

    void onQueryPurchases(List<Purchase> purchases, BillingResult result);

    void onLoadSKUsFinished(List<SkuDetails> details, BillingResult result);

    void onPurchaseFinished(List<Purchase> purchases, BillingResult result);

    void onPurchaseAcknowledged(Purchase purchase, BillingResult result);
}
