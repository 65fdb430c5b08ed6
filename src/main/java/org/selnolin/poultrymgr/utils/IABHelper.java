package org.selnolin.poultrymgr.utils;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.List;

import org.selnolin.poultrymgr.listener.BillingClientListener;

/**
 * Talks to the store's billing client for the subscription plans. Every answer goes to the
 * BillingClientListener given to the constructor, with the store's BillingResult.
 */
public class IABHelper implements PurchasesUpdatedListener {
    private static final String TAG = "IABHelper";

    private final BillingClient billingClient;
    private final BillingClientListener listener;
    private boolean debugLogging = false;

    public IABHelper(Activity activity, BillingClientListener listener) {
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Connects to the store. An open connection answers OK at once. A store that is missing or
     * refuses the connection, and a connection lost later, reach onSetupFinished as a result
     * that is not OK.
     */
    public void initializeBillingClient() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                logDebug("Setup finished: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                listener.onSetupFinished(billingResult);
            }

            @Override
            public void onBillingServiceDisconnected() {
                logDebug("Billing service disconnected.");
                listener.onSetupFinished(BillingResult.newBuilder()
                        .setResponseCode(BillingResponseCode.SERVICE_DISCONNECTED)
                        .setDebugMessage("Billing service disconnected.")
                        .build());
            }
        });
    }

    /**
     * Asks the store for the details of every subscription plan in Constants.getSKUList().
     */
    public void loadSKUList() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Constants.getSKUList())
                .setType(BillingClient.SkuType.SUBS)
                .build();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            logDebug("Plans loaded: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            listener.onLoadSKUsFinished(skuDetailsList, billingResult);
        });
    }

    /**
     * Starts the store's purchase screen. Its outcome, and a flow that cannot start, arrive in
     * onPurchasesUpdated.
     */
    public void initiatePurchaseFlow(Activity activity, SkuDetails skuDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        logDebug("Purchase flow launched: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        logDebug("Purchases updated: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        listener.onPurchaseFinished(purchases, billingResult);
    }

    public void queryPurchase(String skuType) {
        billingClient.queryPurchasesAsync(skuType, (billingResult, purchases) -> {
            logDebug("Purchases queried: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            listener.onQueryPurchases(purchases, billingResult);
        });
    }

    /**
     * Acknowledges a purchase with the store. When that fails the listener gets the purchase as
     * it was. When it succeeds the store is asked for its subscriptions again, so the listener
     * gets the purchase as the store now holds it, acknowledged, or null if the store does not
     * list it.
     */
    public void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(params, ackResult -> {
            logDebug("Purchase acknowledged: " + ackResult.getResponseCode() + " " + ackResult.getDebugMessage());
            if (ackResult.getResponseCode() != BillingResponseCode.OK) {
                listener.onPurchaseAcknowledged(purchase, ackResult);
                return;
            }
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (queryResult, purchases) -> {
                Purchase acknowledged = null;
                if (queryResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
                    for (Purchase stored : purchases) {
                        if (purchase.getPurchaseToken().equals(stored.getPurchaseToken())) {
                            acknowledged = stored;
                            break;
                        }
                    }
                }
                listener.onPurchaseAcknowledged(acknowledged, ackResult);
            });
        });
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }
}
