/*
 * Shows subscription plans from Google Play Billing, lets the user buy one, saves the purchase
 * details into the local user record with row id 1 and reports the purchase to a remote API. A
 * user already marked valid sees only the subscribed status. Otherwise an IABHelper is created
 * with this activity as its listener, and its callbacks chain the work: setup done loads the
 * plans, loaded plans fill the list and reveal the subscribe button, the button starts the
 * purchase flow, and a finished purchase is saved and either acknowledged first or synced at once.
 * appUser and appUserDao are shared by every step, and each change is written back with
 * insertOrReplace.
 */
package org.selnolin.poultrymgr.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import es.dmoral.toasty.Toasty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseNoButtonsActivity;
import org.selnolin.poultrymgr.adapter.SubscriptionAdapter;
import org.selnolin.poultrymgr.api.ApiClient;
import org.selnolin.poultrymgr.api.model.ApiErrorMessage;
import org.selnolin.poultrymgr.api.model.Subscription;
import org.selnolin.poultrymgr.api.rest.ApiInterface;
import org.selnolin.poultrymgr.database.AppUser;
import org.selnolin.poultrymgr.database.AppUserDao;
import org.selnolin.poultrymgr.listener.BillingClientListener;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.IABHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubscribeActivity extends BaseNoButtonsActivity implements BillingClientListener {
    private static final String TAG = "SubscribeActivity";
    /**
     * Null until the first connected call to initializeIABHelper, then reused for the life of the
     * activity.
     */
    private IABHelper mHelper;
    private Button btnSubscribe;
    private Button btnTryAgain;
    private Button btnReturnHome;
    private TextView tvStatus;
    private TextView tvRecommendedPrice;
    private CircularProgressIndicator pbProgress;
    private AppUserDao appUserDao;
    /**
     * Assigned only in onLoadSKUsFinished; the subscribe button stays hidden until then.
     */
    private SubscriptionAdapter subscriptionAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Loaded once in onCreate and changed in place by the purchase and network callbacks.
     */
    private AppUser appUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((PoultryManagerApplication)getApplication()).cancelTimer();

        setContentView(R.layout.activity_subscription);

        appUserDao = ((PoultryManagerApplication)getApplicationContext()).getAppUserDao();

        // setupMainView calls isValidUser on it right away, so the record is expected to exist.
        appUser = appUserDao.loadByRowId(1L);

        setupMainView();
    }

    /**
     * Runs from onCreate and again after a configuration change re-inflates the layout, so it
     * rebinds every view field and listener each time.
     */
    private void setupMainView(){

        tvStatus = findViewById(R.id.status);
        pbProgress = findViewById(R.id.progress_bar);
        btnSubscribe = findViewById(R.id.btn_subscribe);
        btnTryAgain = findViewById(R.id.btn_try_again);
        btnReturnHome =  findViewById(R.id.btn_return_home);
        tvRecommendedPrice = findViewById(R.id.checkout_header_amount);
        mRecyclerView = findViewById(R.id.recycler_plan);

        // Subscribe appears only once plans are loaded or the helper already exists; try-again
        // appears only when offline.
        btnSubscribe.setVisibility(View.GONE);
        btnTryAgain.setVisibility(View.GONE);

        btnSubscribe.setOnClickListener(view -> {
            // When offline, initializeIABHelper shows the retry state and returns false, so no
            // purchase is attempted; when online, a purchase starts only if a plan is selected.
            if(initializeIABHelper()) {
                if(subscriptionAdapter.getSelectedItem() != null)
                    mHelper.initiatePurchaseFlow(SubscribeActivity.this, subscriptionAdapter.getSelectedItem());
                else
                    Toasty.error(SubscribeActivity.this, getString(R.string.error_sku_missing),Toast.LENGTH_SHORT,true).show();
            }
        });

        // Clears the status and shows the spinner; if still offline, initializeIABHelper hides the
        // spinner and shows this button again.
        btnTryAgain.setOnClickListener(view -> {
            tvStatus.setText("");
            btnTryAgain.setVisibility(View.GONE);
            pbProgress.setVisibility(View.VISIBLE);
            initializeIABHelper();
        });

        btnReturnHome.setOnClickListener(view -> {
            setResult(Activity.RESULT_OK);
            finish();
        });

        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Validity is decided by AppUser; a valid user skips billing setup entirely.
        if(appUser.isValidUser()){
            userIsSubscribed();
        } else {
            initializeIABHelper();
        }

    }

    private void userIsSubscribed(){
        btnSubscribe.setVisibility(View.GONE);
        btnReturnHome.setVisibility(View.VISIBLE);

        pbProgress.setVisibility(View.GONE);
        tvStatus.setText(getString(R.string.is_subscribed));
        tvStatus.setTextColor(Color.BLUE);
    }

    /**
     * Returns true whenever the device is connected, even though setup has only started; its
     * result arrives later in onSetupFinished. The first connected call creates the helper and
     * starts the connection, while later calls (retry, button press, configuration change) only
     * reveal the subscribe button.
     */
    private boolean initializeIABHelper(){

        if (CustomUtils.isConnected(SubscribeActivity.this)) {

            if (mHelper == null) {

                // Create the helper with this activity as context and listener

                Log.d(TAG, "Creating IAB helper.");
                mHelper = new IABHelper(this, this);

                // enable debug logging
                mHelper.enableDebugLogging(true);

                // Start setup.

                Log.d(TAG, "Starting setup.");
                mHelper.initializeBillingClient();
            } else {
                btnSubscribe.setVisibility(View.VISIBLE);
            }

            return true;
        } else {
            pbProgress.setVisibility(View.GONE);
            btnTryAgain.setVisibility(View.VISIBLE);
            btnSubscribe.setVisibility(View.GONE);

            tvStatus.setText(getString(R.string.error_no_network));
            tvStatus.setTextColor(Color.RED);
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-inflating replaces every view, so setupMainView must run again or the fields would
        // point at views no longer shown.
        setContentView(R.layout.activity_subscription);

        setupMainView();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSetupFinished(@NonNull BillingResult result) {
        // On failure the debug message is shown in red and the spinner keeps running.
        if (result.getResponseCode() != BillingResponseCode.OK) {
            tvStatus.setText(getString(R.string.error_initializing_billing, result.getDebugMessage()));
            tvStatus.setTextColor(Color.RED);
        } else {
            Log.d(TAG, "onBillingClientSetupFinished: We are connected");
            if(mHelper == null){
                tvStatus.setText(R.string.status_lost_network);
                tvStatus.setTextColor(Color.RED);
                return;
            }
            // Plan details come back in onLoadSKUsFinished.
            mHelper.loadSKUList();
        }

    }

    @Override
    public void onLoadSKUsFinished(List<SkuDetails> skDetails, BillingResult result) {
        if(result.getResponseCode() == BillingResponseCode.OK){

            // View updates are posted with runOnUiThread, since this callback is not assumed to
            // run on the main thread.
            runOnUiThread(() -> {
                pbProgress.setVisibility(View.GONE);

                for (SkuDetails sku : skDetails) {
                     // The header price comes from the plan whose id matches pm_annual, ignoring
                     // case; if none matches, the header keeps its layout text.
                     if (sku.getSku().equalsIgnoreCase("pm_annual")) {
                        tvRecommendedPrice.setText(sku.getPrice());
                        break;
                    }
                 }

                // Sorts ascending by whole currency units, with micros divided by 1,000,000 and
                // truncated: 49,990,000 against 4,990,000 gives 49 − 4 = 45, so the cheaper plan
                // comes first. Plans within the same whole unit compare equal and keep their
                // order, since Collections.sort is stable.
                Collections.sort(skDetails, (sku1, sku2) ->
                        (int) (sku1.getPriceAmountMicros() / 1000000) - (int) (sku2.getPriceAmountMicros() / 1000000));

                subscriptionAdapter = new SubscriptionAdapter(SubscribeActivity.this, skDetails);
                mRecyclerView.setAdapter(subscriptionAdapter);

                // Shown only after the adapter is set, so the click handler always has an adapter
                // to ask for the selected plan.
                btnSubscribe.setVisibility(View.VISIBLE);

            });


        } else {
            runOnUiThread(() -> {
                tvStatus.setText(getString(R.string.error_loading_plans, result.getDebugMessage()));
                tvStatus.setTextColor(Color.RED);
            });
        }
    }

    @Override
    public void onPurchaseFinished(List<Purchase> purchases, BillingResult result) {

        // Only the first purchase is used, and it is saved before its state is checked, so pending
        // and other states are stored too.
        if (purchases != null && purchases.size() > 0) {
            Purchase purchase = purchases.get(0);
            updateUserFromPurchaseData(purchase);

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                // An unacknowledged purchase is acknowledged first, and the sync then happens in
                // onPurchaseAcknowledged; an already acknowledged one is synced here.
                if(!purchase.isAcknowledged()) {
                    mHelper.acknowledgePurchase(purchase);
                } else {
                    userIsSubscribed();
                    syncToPortal(purchase);
                }

            } else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Log.d(TAG, "A pending purchase");

            } else {
                Log.d(TAG, "Error processing purchase");
            }

        } else {

            // With no purchases returned, ITEM_ALREADY_OWNED marks the user acknowledged and saves
            // the record; any other code, such as a user cancel, shows the debug message in red.
            if(result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
                appUser.setAcknowledged(true);
                appUserDao.insertOrReplace(appUser);
                userIsSubscribed();
            } else {
                tvStatus.setText(result.getDebugMessage());
                tvStatus.setTextColor(Color.RED);
            }

        }
    }

    @Override
    public void onQueryPurchases(List<Purchase> purchases, BillingResult result) {

    }

    @Override
    public void onPurchaseAcknowledged(Purchase purchase, BillingResult result) {

        // The purchase is saved and synced whenever it is non-null, whatever the response code;
        // only the green status text depends on OK, and the subscribed view is shown in every
        // case.
        if (purchase != null) {
            updateUserFromPurchaseData(purchase);
            syncToPortal(purchase);
        }

        if(result.getResponseCode() == BillingResponseCode.OK) {
            tvStatus.setText(result.getDebugMessage());
            tvStatus.setTextColor(Color.GREEN);
        }

        userIsSubscribed();
    }

    private void updateUserFromPurchaseData(Purchase purchase){

        // Only the first SKU of the purchase is stored.
        appUser.setPlanSKU(purchase.getSkus().get(0));
        appUser.setOrderId(purchase.getOrderId());
        appUser.setPurchaseToken(purchase.getPurchaseToken());
        appUser.setPurchaseState(purchase.getPurchaseState());
        appUser.setPurchaseTime(purchase.getPurchaseTime());
        appUser.setAcknowledged(purchase.isAcknowledged());

        appUserDao.insertOrReplace(appUser);
    }

    private void syncToPortal(Purchase purchase){

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // Sends the stored portal user id, a fixed app code, the version code and name from the
        // application, and the purchase's first SKU, order id and token.
        Call<Subscription> call = apiService.verify(appUser.getPortalUserId(),
                "MFPM",
                ((PoultryManagerApplication)getApplicationContext()).getAppVersionCode(),
                ((PoultryManagerApplication)getApplicationContext()).getAppVersionName(),
                purchase.getSkus().get(0), purchase.getOrderId(),  purchase.getPurchaseToken());

        call.enqueue(new Callback<Subscription>() {
            @Override
            public void onResponse(@NonNull Call<Subscription> call, @NonNull Response<Subscription> response) {

                if(response.isSuccessful()){

                    Log.i(TAG, "Success subscription");
                    Subscription subscription = response.body();

                    // A successful response with a body stores the returned portal user id,
                    // activation key and end date, returns RESULT_OK and closes; a successful
                    // response without a body leaves the screen open.
                    if(subscription != null) {

                        appUser.setPortalUserId(subscription.getUserId());
                        appUser.setActivationKey(subscription.getActivationKey());
                        appUser.setEndsAt(subscription.getSubscriptionEndDate());

                        appUserDao.insertOrReplace(appUser);
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                } else {

                    // The error body is read as ApiErrorMessage JSON; if parsing throws
                    // JsonParseException, the HTTP status message is shown instead.
                    Gson gson = new Gson();
                    try {
                        if(response.errorBody() != null) {
                            ApiErrorMessage apiErrorMessage = gson.fromJson(response.errorBody().charStream(), ApiErrorMessage.class);
                            Log.d(TAG, apiErrorMessage.getMessage());
                            Toasty.error(getApplicationContext(), apiErrorMessage.getMessage(),Toast.LENGTH_LONG).show();
                        } else  {
                            Toasty.error(getApplicationContext(), response.message(),Toast.LENGTH_LONG).show();
                        }
                    } catch (JsonParseException e){
                        Toasty.error(getApplicationContext(), response.message(),Toast.LENGTH_LONG).show();
                    }
                }

            }

            @Override
            public void onFailure(@NonNull Call<Subscription> call, @NonNull Throwable t) {
                Log.i(TAG, "Error auto sync");
                // Reached when no HTTP response arrives at all; the exception's message is shown
                // as a long toast.
                Toasty.error(getApplicationContext(), Objects.requireNonNull(t.getMessage()),Toast.LENGTH_LONG, true).show();
            }
        });


    }

}
