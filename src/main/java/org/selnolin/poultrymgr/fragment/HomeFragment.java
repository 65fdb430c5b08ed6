/*
 * Drives the home screen, which shows feeding and egg-collection totals for the day, week, month
 * and year, flock and bird counts, an income-versus-expense pie chart and list, and the
 * subscription status. When the view is built for a logged-in user, the stored AppUser row decides
 * whether billing is queried again. The billing chain runs onSetupFinished, then onQueryPurchases,
 * then acknowledgement or updateUserFromPurchaseData, then syncToPortal, and each step ends in
 * lockApp to refresh the status banner. On resume, LoadMetadataTask computes the totals and the
 * adapter reloads the list. Both write to fields that showPieChart and onQueryTaskFinish read
 * later.
 */
package org.selnolin.poultrymgr.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import es.dmoral.toasty.Toasty;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.QueryBuilder;
import org.joda.time.DateTime;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.EggCollectionActivity;
import org.selnolin.poultrymgr.activity.FeedingActivity;
import org.selnolin.poultrymgr.activity.SubscribeActivity;
import org.selnolin.poultrymgr.adapter.ListAdapter;
import org.selnolin.poultrymgr.adapter.base.IncomeExpenseAdapter;
import org.selnolin.poultrymgr.api.ApiClient;
import org.selnolin.poultrymgr.api.model.ApiErrorMessage;
import org.selnolin.poultrymgr.api.model.Subscription;
import org.selnolin.poultrymgr.api.rest.ApiInterface;
import org.selnolin.poultrymgr.database.AppUser;
import org.selnolin.poultrymgr.database.AppUserDao;
import org.selnolin.poultrymgr.database.EggCollection;
import org.selnolin.poultrymgr.database.EggCollectionDao;
import org.selnolin.poultrymgr.database.ExpenseDao;
import org.selnolin.poultrymgr.database.FeedTrans;
import org.selnolin.poultrymgr.database.FeedTransDao;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.database.SaleDao;
import org.selnolin.poultrymgr.listener.BillingClientListener;
import org.selnolin.poultrymgr.task.PMAsyncTask;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.IABHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own click handler, as the adapter's query listener for the income/expense list, and
 * as the billing callback target that is handed to IABHelper.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener, ListAdapter.BackgroundListQueryTaskListener, BillingClientListener {

    private static final String TAG = "HomeFragment";

    /**
     * Request code that onClick passes with the SubscribeActivity intent and that onActivityResult
     * matches to recognise that screen's result.
     */
    private static final int SUBSCRIBE = 3;

    /**
     * Default shared preferences, read in onCreateView for the "isLoggedInKey" flag.
     */
    private SharedPreferences prefs;

    /**
     * Root of the inflated layout, kept so the task's onPostExecute and the list-sizing code can
     * find views after onCreateView returns.
     */
    private View mContentView;

    /**
     * The single user record at row id 1, reloaded from the DAO whenever the subscription state
     * may have changed.
     */
    private AppUser appUser;
    private AppUserDao appUserDao;

    /**
     * Created lazily on the first initializeIABHelper call and reused on later calls.
     */
    private IABHelper mHelper;
    private TextView tvSubscriptionStatus;
    private LinearLayout llStatusLayout;

    /**
     * Kept so onDestroy can cancel the most recent task, because onResume replaces it each time.
     */
    private LoadMetadataTask loadMetadataTask;

    /**
     * Rebuilt on every qualifying onResume, and attached to the ListView only once its query
     * finishes.
     */
    private IncomeExpenseAdapter lstAdapter;

    private PieChart pieChart;

    /**
     * Sums written by LoadMetadataTask.doInBackground straight into the fragment rather than into
     * Metadata, and read by showPieChart.
     */
    private double totalExpenditure = 0, totalOtherExpenditure = 0, totalIncome = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerForActivityResult();

        setHasOptionsMenu(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        mContentView = view;

        view.findViewById(R.id.daily_feeding_relative_layout).setOnClickListener(this);
        view.findViewById(R.id.daily_collection_relative_layout).setOnClickListener(this);
        view.findViewById(R.id.flock_management_relative_layout).setOnClickListener(this);
        Chip btnSubscribe = view.findViewById(R.id.btn_subscribe);
        btnSubscribe.setOnClickListener(this);

        pieChart = view.findViewById(R.id.pieChart);

        tvSubscriptionStatus = view.findViewById(R.id.subscription_status);
        llStatusLayout = view.findViewById(R.id.subscription_status_linear_layout);

        // The subscription check runs only for a logged-in user while the fragment is attached.
        if (prefs.getBoolean("isLoggedInKey", false) && isAdded()) {

            appUserDao = ((PoultryManagerApplication) requireActivity().getApplicationContext()).getAppUserDao();
            // Row 1 holds the app's user record, including purchase fields and the time of the
            // last billing refresh.
            appUser = appUserDao.loadByRowId(1L);

            if (CustomUtils.isConnected(requireActivity())) {
                if (appUser.getLastUpdate() != null) {
                    // Billing is queried again once the last refresh is more than six hours old: a
                    // refresh made 8 hours ago is before now minus 6h, so the helper starts, while
                    // one made 2 hours ago falls to the else branch.
                    if (new DateTime(appUser.getLastUpdate().getTime()).isBefore(new DateTime().minusHours(6))) {
                        initializeIABHelper();
                    } else {
                        // Inside the six-hour window billing is still queried when the user is not
                        // valid or has no portal id above zero, and lockApp then shows the stored
                        // state without waiting for that query.
                        if (!(appUser.isValidUser() && appUser.getPortalUserId() > 0))
                            initializeIABHelper();

                        lockApp();
                    }
                } else
                    initializeIABHelper();
            } else {
                // Offline, the status shown comes only from the stored AppUser fields.
                lockApp();
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // From Android R onward the check is for READ_EXTERNAL_STORAGE, and before R for
        // WRITE_EXTERNAL_STORAGE. requestPermission asks for the same one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(requireActivity(),
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ?
                            Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED && isAdded()) {
                if (getView() != null) {
                    // An indefinite snackbar stays until the user acts on it, and its Grant action
                    // launches the permission request.
                    Snackbar snackbar = Snackbar.make(getView(), getString(R.string.info_backup_permissions), Snackbar.LENGTH_INDEFINITE)
                            .setAction(getString(R.string.general_grant), view1 -> requestPermission());
                    snackbar.setActionTextColor(getResources().getColor(R.color.LimeGreen, null));
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(Color.DKGRAY);
                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.YELLOW);
                    snackbar.show();
                }
            }
        }
    }

    /**
     * Uses BaseFragment's signature with the Intent first, which differs from the platform's
     * onActivityResult order.
     */
    @Override
    public void onActivityResult(Intent data, int requestCode, int resultCode) {
        super.onActivityResult(data, requestCode, resultCode);

        if (requestCode == SUBSCRIBE) {
            if (Activity.RESULT_OK == resultCode) {
                if (appUserDao == null)
                    appUserDao = ((PoultryManagerApplication) requireActivity().getApplicationContext()).getAppUserDao();
                // The record is re-read from the database instead of trusting the in-memory copy,
                // so the subscription state loaded here is the stored one.
                appUser = appUserDao.loadByRowId(1L);
                if (appUser.isValidUser()) {
                    llStatusLayout.setVisibility(View.GONE);
                    unlockApp();
                } else
                    updateStatus(R.string.subscribe_info, null, null);
            } else if (resultCode == Activity.RESULT_CANCELED)
                updateStatus(R.string.user_cancelled, null, Color.RED);
            else
                updateStatus(R.string.error_get_trial_status, null, Color.RED);
        }
    }

    /**
     * Draws with whatever totals the fields hold at call time. onResume calls it right after
     * starting the task, and onQueryTaskFinish calls it again.
     */
    private void showPieChart() {
        if (getActivity() == null || !isAdded())
            return;

        PieDataSet pieDataSet = new PieDataSet(null, getString(R.string.no_items_available, getString(R.string.general_data)));

        // When no total is positive, one gray slice of value 1 with an empty label stands in for
        // the chart, and the legend shows the "no items" text.
        if (totalIncome <= 0 && totalExpenditure <= 0 && totalOtherExpenditure <= 0) {
            pieDataSet.addEntry(new PieEntry(1, ""));
            pieDataSet.setColor(ContextCompat.getColor(requireActivity(), R.color.LightGray));
            pieDataSet.setValueTextColor(ContextCompat.getColor(requireActivity(), R.color.LightGray));
        } else {
            ArrayList<PieEntry> pieEntries = new ArrayList<>();
            pieEntries.add(new PieEntry((float) totalIncome, getString(R.string.header_sale_income)));
            pieEntries.add(new PieEntry((float) totalExpenditure, getString(R.string.header_expense)));
            // The other-costs slice appears only when positive. For example income 500, expense
            // 300 and other 0 give two slices, which take the first two colours, green and red.
            if (totalOtherExpenditure > 0)
                pieEntries.add(new PieEntry((float) totalOtherExpenditure, getString(R.string.expense_other_costs)));

            // Colours are applied in entry order, so green is income, red is expense and tomato is
            // other costs.
            List<Integer> colors = new ArrayList<>();
            colors.add(ContextCompat.getColor(requireActivity(), R.color.Green));
            colors.add(ContextCompat.getColor(requireActivity(), R.color.Red));
            colors.add(ContextCompat.getColor(requireActivity(), R.color.Tomato));
            pieDataSet = new PieDataSet(pieEntries, "");
            pieDataSet.setColors(colors);
            pieDataSet.setValueTextColor(Color.BLACK);
            pieDataSet.setValueTextSize(10f);
        }
        PieData pieData = new PieData(pieDataSet);
        pieChart.setData(pieData);
        pieChart.getDescription().setEnabled(false);
        pieChart.setCenterText(getString(R.string.income_expenditure_summary));
        pieChart.setEntryLabelColor(Color.BLACK);
        pieChart.setEntryLabelTextSize(10f);
    }

    /**
     * With no user record the host activity is closed. Otherwise the banner is hidden for a valid
     * user and shown for anyone else.
     */
    private void lockApp() {
        if (appUser == null) {
            if (getActivity() != null)
                getActivity().finish();
            return;
        }

        llStatusLayout.setVisibility(appUser.isValidUser() ? View.GONE : View.VISIBLE);

        // Asks the host activity to rebuild its options menu after the user state changes.
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();

        // A purchase that exists but is not yet acknowledged gets the subscribe-info message
        // instead of any earlier text.
        if (appUser.hasPurchased() && !appUser.isAcknowledged() && getActivity() != null)
            updateStatus(R.string.subscribe_info, null, null);
    }

    /**
     * Only a valid user gets the success toast. Anything else falls back to lockApp, which leaves
     * the banner visible.
     */
    private void unlockApp() {
        if (appUser.isValidUser() && getActivity() != null) {
            llStatusLayout.setVisibility(View.GONE);
            showToast(getString(R.string.subscribe_success), Status.SUCCESS);
            getActivity().invalidateOptionsMenu();
        } else
            lockApp(); // App still locked.
    }

    /**
     * Does nothing when detached or offline. Setup results reach onSetupFinished because this
     * fragment is passed in as the listener.
     */
    private void initializeIABHelper() {

        if (getActivity() == null) {
            return;
        }

        if (!CustomUtils.isConnected(getActivity())) {
            return;
        }

        if (mHelper == null) {
            Log.d(TAG, "Creating IAB helper.");
            mHelper = new IABHelper(getActivity(), this);
            mHelper.enableDebugLogging(true);
        }

        Log.d(TAG, "Starting setup.");
        mHelper.initializeBillingClient();
    }

    /**
     * Resolves the string, filling its one placeholder when a value is given, and uses orange when
     * no colour is given. For example error_query_purchase with the billing debug message is shown
     * in red.
     */
    private void updateStatus(int resId, String placeHolderValue, Integer color) {
        if (getActivity() == null || !isAdded())
            return;

        updateStatus((placeHolderValue == null) ? getActivity().getString(resId) : getActivity().getString(resId, placeHolderValue),
                (color == null) ? ContextCompat.getColor(requireActivity(), R.color.Orange) : color);
    }

    /**
     * A color of -1 keeps the current text colour. Color.WHITE is also the int -1, so white
     * cannot be set through this method.
     */
    private void updateStatus(String status, int color) {
        if (getActivity() == null || !isAdded())
            return;
        tvSubscriptionStatus.setText(status);
        if (color != -1) {
            tvSubscriptionStatus.setTextColor(color);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored "oldDBVersion" defaults to 1. Totals and the list load only when it equals
        // the application's current database version.
        int oldDbVersion = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplication())
                .getInt("oldDBVersion", 1);
        if (oldDbVersion == ((PoultryManagerApplication) requireActivity().getApplication()).getDatabaseVersion()) {
            loadMetadataTask = new LoadMetadataTask();
            loadMetadataTask.execute((PoultryManagerApplication) requireActivity().getApplication());

            // The adapter reports back through onQueryTaskStarted and onQueryTaskFinish, which
            // attach it to the ListView.
            lstAdapter = new IncomeExpenseAdapter(getActivity(), R.layout.item_egg_collection_list_cardview);
            lstAdapter.setBackgroundListQueryTaskListener(this);
            lstAdapter.reloadData();

            showPieChart();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.daily_feeding_relative_layout) {
            // The bird total is the sum that LoadMetadataTask stores through setTotalBirds.
            // Feeding and collection screens open only when it is above zero.
            int totalBirds = ((PoultryManagerApplication) requireActivity().getApplication()).getTotalBirds();
            if (totalBirds > 0) {
                startActivity(new Intent(requireActivity(), FeedingActivity.class));
            } else {
                showToast(getString(R.string.general_no_birds_to_feed), Status.WARN);
            }
        } else if (view.getId() == R.id.daily_collection_relative_layout) {
            int totalBirds = ((PoultryManagerApplication) requireActivity().getApplication()).getTotalBirds();
            if (totalBirds > 0) {
                startActivity(new Intent(requireActivity(), EggCollectionActivity.class));
            } else {
                showToast(getString(R.string.general_no_birds_for_eggs), Status.WARN);
            }
        } else if (view.getId() == R.id.flock_management_relative_layout) {
            if (getActivity() != null) {
                NavController navCtrl = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);
                navCtrl.navigate(R.id.nav_flock_management);
            }
        } else if (view.getId() == R.id.btn_subscribe) {
            Intent intent = new Intent(requireActivity(), SubscribeActivity.class);
            // BaseFragment's variant takes the request code first, and the result comes back to
            // onActivityResult with SUBSCRIBE.
            startActivityForResult(SUBSCRIBE, intent);
        }
    }

    /**
     * Gives the ListView an explicit height equal to all its rows so it shows every item without
     * scrolling inside itself.
     */
    private void setListViewHeightBasedOnChildren() {
        if (lstAdapter == null)
            return;

        ListView listView = mContentView.findViewById(R.id.list_income_expenditure);
        int totalHeight = 0;
        View view = null;
        // The width spec reuses the list's current width, but in UNSPECIFIED mode, so rows measure
        // to their natural size.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < lstAdapter.getCount(); i++) {
            // One row view is reused as the convert view across iterations, so only one is
            // inflated for measuring.
            view = lstAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows. Three rows of 80px with a 2px divider give
        // 240 + 2*2 = 244. A count of 0 would subtract a divider, which is why the caller checks
        // for count above 0.
        params.height = totalHeight + (listView.getDividerHeight() * (lstAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    @Override
    public void onQueryTaskStarted() {

    }

    @Override
    public void onQueryTaskFinish() {
        // The adapter is attached only after its data has loaded, so the list never shows a
        // half-filled state.
        ListView listView = mContentView.findViewById(R.id.list_income_expenditure);
        listView.setAdapter(lstAdapter);
        if (lstAdapter.getCount() > 0 && isAdded()) {
            setListViewHeightBasedOnChildren();
        }

        // Moves focus to the banner when it is showing, so that part of the screen scrolls into
        // view.
        if (llStatusLayout.getVisibility() == View.VISIBLE)
            llStatusLayout.requestFocus();

        pieChart.invalidate();
        showPieChart();
    }

    @Override
    public void onLoadSKUsFinished(List<SkuDetails> list, BillingResult billingResult) {

    }

    @Override
    public void onPurchaseFinished(List<Purchase> list, BillingResult billingResult) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the task started by the latest onResume, so its results are not applied after the
        // fragment is gone.
        if (loadMetadataTask != null) {
            loadMetadataTask.cancel();
        }
    }

    private void requestPermission() {
        mPermissionResult.launch((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ?
                Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Holder for the counts returned by doInBackground and shown by onPostExecute. Money totals do
     * not go in it.
     */
    private static class Metadata {
        int dailyCollection;
        int weeklyCollection;
        int monthlyCollection;
        int yearlyCollection;
        long totalEggs;
        int totalChicks, totalHens, totalCockerels;
        long totalFlocks;

        double dailyFeeding, weeklyFeeding, monthlyFeeding, yearlyFeeding;
    }

    private class LoadMetadataTask extends PMAsyncTask<PoultryManagerApplication, Void, Metadata> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Metadata doInBackground(PoultryManagerApplication pmApp) {
            // All periods start at midnight. Joda's weekOfWeekyear floor gives the ISO week's
            // Monday, so on a Wednesday weeksFirstDay is two days earlier.
            DateTime today = new DateTime();
            Long todaysDate = DateUtils.getFormattedDateAsLong(today.toDate());
            Long weeksFirstDay = DateUtils.getFormattedDateAsLong(today.weekOfWeekyear().roundFloorCopy().toDate());
            Long monthsFirstDay = DateUtils.getFormattedDateAsLong(today.monthOfYear().roundFloorCopy().toDate());
            Long yearsFirstDay = DateUtils.getFormattedDateAsLong(today.dayOfYear().withMinimumValue().toDate());

            Metadata metadata = new Metadata();

            FeedTransDao feedTransDao = pmApp.getFeedTransDao();
            // Daily rows match today's value exactly, while the week, month and year queries use
            // only a lower bound. Any row dated at or after the start of the period counts, and
            // the eq and ge filters assume larger stored values mean later dates.
            List<FeedTrans> feedTransactions = feedTransDao.queryBuilder()
                    .where(FeedTransDao.Properties.FeedingDate.eq(todaysDate)).list();
            for (FeedTrans feedTrans : feedTransactions) {
                metadata.dailyFeeding += feedTrans.getFeedQuantity();
            }

            feedTransactions = feedTransDao.queryBuilder().where(FeedTransDao.Properties.FeedingDate.ge(weeksFirstDay)).list();
            for (FeedTrans feedTrans : feedTransactions) {
                metadata.weeklyFeeding += feedTrans.getFeedQuantity();
            }

            feedTransactions = feedTransDao.queryBuilder().where(FeedTransDao.Properties.FeedingDate.ge(monthsFirstDay)).list();
            for (FeedTrans feedTrans : feedTransactions) {
                metadata.monthlyFeeding += feedTrans.getFeedQuantity();
            }

            feedTransactions = feedTransDao.queryBuilder().where(FeedTransDao.Properties.FeedingDate.ge(yearsFirstDay)).list();
            for (FeedTrans feedTrans : feedTransactions) {
                metadata.yearlyFeeding += feedTrans.getFeedQuantity();
            }

            EggCollectionDao eggCollectionDao = pmApp.getEggCollectionDao();
            List<EggCollection> eggCollections = eggCollectionDao.queryBuilder()
                    .where(EggCollectionDao.Properties.CollectionDate.eq(todaysDate)).list();
            for (EggCollection eggCollection : eggCollections) {
                // Negative totals are clamped to zero. Rows of 12, -3 and 5 give 17.
                metadata.dailyCollection += Math.max(eggCollection.getTotalCollected(), 0);
            }
            eggCollections = eggCollectionDao.queryBuilder().where(EggCollectionDao.Properties.CollectionDate.ge(weeksFirstDay)).list();
            for (EggCollection eggCollection : eggCollections) {
                metadata.weeklyCollection += Math.max(eggCollection.getTotalCollected(), 0);
            }
            eggCollections = eggCollectionDao.queryBuilder().where(EggCollectionDao.Properties.CollectionDate.ge(monthsFirstDay)).list();
            for (EggCollection eggCollection : eggCollections) {
                metadata.monthlyCollection += Math.max(eggCollection.getTotalCollected(), 0);
            }
            eggCollections = eggCollectionDao.queryBuilder().where(EggCollectionDao.Properties.CollectionDate.ge(yearsFirstDay)).list();
            for (EggCollection eggCollection : eggCollections) {
                metadata.yearlyCollection += Math.max(eggCollection.getTotalCollected(), 0);
            }

            metadata.totalEggs = pmApp.getTotalEggs(true);

            FlockHeaderDao flockHeaderDao = pmApp.getFlockHeaderDao();
            // Only flocks not marked retired count. The same builder supplies both the flock count
            // and the list used for bird totals.
            QueryBuilder<FlockHeader> activeFlocksQueryBuilder = flockHeaderDao.queryBuilder().where(FlockHeaderDao.Properties.FlockRetired.eq(false));
            metadata.totalFlocks = activeFlocksQueryBuilder.count();
            Database database = pmApp.getDatabase();
            for (FlockHeader flockHeader : activeFlocksQueryBuilder.list()) {
                metadata.totalChicks += flockHeader.getTotalChicks(database);
                metadata.totalHens += flockHeader.getTotalHens(database);
                metadata.totalCockerels += flockHeader.getTotalCockerels(database);
            }

            // Stores the bird total on the application object, where onClick reads it to gate the
            // feeding and collection screens.
            pmApp.setTotalBirds(metadata.totalChicks + metadata.totalHens + metadata.totalCockerels);

            // Each SUM runs over the whole table with no date filter, so the chart shows all-time
            // income and expense.
            Cursor cursor = pmApp.getDatabase().rawQuery("SELECT SUM("
                    + ExpenseDao.Properties.ExpAmount.columnName + ") FROM EXPENSE", null);
            cursor.moveToFirst();
            totalExpenditure = cursor.getDouble(0);
            cursor.close();

            cursor = pmApp.getDatabase().rawQuery("SELECT SUM("
                    + ExpenseDao.Properties.ExpOtherExp.columnName + ") FROM EXPENSE", null);
            cursor.moveToFirst();
            totalOtherExpenditure = cursor.getDouble(0);
            cursor.close();

            cursor = pmApp.getDatabase().rawQuery("SELECT SUM("
                    + SaleDao.Properties.SaleAmount.columnName + ") FROM SALE", null);
            cursor.moveToFirst();
            totalIncome = cursor.getDouble(0);
            cursor.close();

            return metadata;
        }

        @Override
        protected void onPostExecute(Metadata metadata) {
            // Results are dropped if the fragment has left its activity while the task ran.
            if (getActivity() == null || !isAdded()) {
                return;
            }

            // Formats with grouping and two decimals: 1234.5 becomes "1,234.50" and 0 becomes
            // "0.00".
            DecimalFormat decimalFormat = new DecimalFormat("###,##0.00");

            ((TextView) mContentView.findViewById(R.id.feeding)).setText(
                    String.format("%s (%s)", getString(R.string.header_feeding), CustomUtils.getWeightUnits(getContext())));
            ((TextView) mContentView.findViewById(R.id.daily_feeding_memo)).setText(getString(R.string.this_day, decimalFormat.format(metadata.dailyFeeding)));
            ((TextView) mContentView.findViewById(R.id.weekly_feeding_memo)).setText(getString(R.string.this_week, decimalFormat.format(metadata.weeklyFeeding)));
            ((TextView) mContentView.findViewById(R.id.monthly_feeding_memo)).setText(getString(R.string.this_month, decimalFormat.format(metadata.monthlyFeeding)));
            ((TextView) mContentView.findViewById(R.id.yearly_feeding_memo)).setText(getString(R.string.this_year, decimalFormat.format(metadata.yearlyFeeding)));
            ((TextView) mContentView.findViewById(R.id.egg_collection)).setText(
                    String.format("%s (%s)", getString(R.string.header_egg_collection), metadata.totalEggs));
            ((TextView) mContentView.findViewById(R.id.daily_collection_memo)).setText(getString(R.string.this_day, Integer.toString(metadata.dailyCollection)));
            ((TextView) mContentView.findViewById(R.id.weekly_collection_memo)).setText(getString(R.string.this_week, Integer.toString(metadata.weeklyCollection)));
            ((TextView) mContentView.findViewById(R.id.monthly_collection_memo)).setText(getString(R.string.this_month, Integer.toString(metadata.monthlyCollection)));
            ((TextView) mContentView.findViewById(R.id.yearly_collection_memo)).setText(getString(R.string.this_year, Integer.toString(metadata.yearlyCollection)));
            ((TextView) mContentView.findViewById(R.id.total_flocks_memo)).setText(getString(R.string.total_flocks, Long.toString(metadata.totalFlocks)));
            ((TextView) mContentView.findViewById(R.id.total_per_bird_memo)).setText(getString(R.string.flock_summary, metadata.totalChicks, metadata.totalHens, metadata.totalCockerels));
        }

        @Override
        protected void onBackgroundError(Exception e) {

        }
    }

    /**
     * Clears the stored purchase: state -9, time 0, not acknowledged. The null lastUpdate makes
     * the next online onCreateView query billing again whatever the time.
     */
    private void vacateUserPurchase() {
        appUser.setPurchaseState(-9);
        appUser.setPurchaseTime(0L);
        appUser.setAcknowledged(false);
        appUser.setLastUpdate(null);
        appUserDao.insertOrReplace(appUser);
    }

    /**
     * Purchases are queried only after a successful setup and with a user record present. A failed
     * setup shows the stored state through lockApp.
     */
    @Override
    public void onSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (appUser == null) {
                return;
            }

            mHelper.queryPurchase(BillingClient.SkuType.SUBS);
        } else {
            lockApp();
        }
    }

    /**
     * Reached after acknowledgePurchase in onQueryPurchases. The acknowledged purchase is saved
     * before the banner is refreshed.
     */
    @Override
    public void onPurchaseAcknowledged(Purchase purchase, BillingResult billingResult) {
        if (purchase != null) {
            updateUserFromPurchaseData(purchase);
            lockApp();
        }
    }

    @Override
    public void onQueryPurchases(List<Purchase> purchases, BillingResult billingResult) {
        // The banner is shown first, and lockApp at the end of each branch hides it again for a
        // valid user.
        llStatusLayout.setVisibility(View.VISIBLE);

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            if (!purchases.isEmpty()) {
                // Only the first returned purchase is considered.
                Purchase paidPurchase = purchases.get(0);

                if (paidPurchase.isAcknowledged()) {
                    updateUserFromPurchaseData(paidPurchase);
                    lockApp();
                } else {
                    // An unacknowledged PURCHASED subscription is acknowledged first, and its data
                    // is saved later in onPurchaseAcknowledged. Any other state clears the stored
                    // purchase.
                    if (paidPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        mHelper.acknowledgePurchase(paidPurchase);
                    } else {
                        updateStatus(R.string.subscribe_to_use_poultry_manager, null, null);
                        vacateUserPurchase();
                        lockApp();
                    }
                }
            } else {
                System.out.println("saassaamm  " + billingResult.getResponseCode());
                updateStatus(R.string.subscribe_to_use_poultry_manager, null, null);
                lockApp();
            }
        } else {
            System.out.println("saassaa  " + billingResult.getResponseCode());
            // The billing debug message fills the error text's placeholder and is shown in red.
            updateStatus(R.string.error_query_purchase, billingResult.getDebugMessage(), Color.RED);
            lockApp();
        }
    }

    private void updateUserFromPurchaseData(Purchase purchase) {
        // Only the first SKU is stored. Setting lastUpdate to now starts the six-hour window that
        // onCreateView checks.
        appUser.setPlanSKU(purchase.getSkus().get(0));
        appUser.setOrderId(purchase.getOrderId());
        appUser.setPurchaseToken(purchase.getPurchaseToken());
        appUser.setPurchaseState(purchase.getPurchaseState());
        appUser.setPurchaseTime(purchase.getPurchaseTime());
        appUser.setAcknowledged(purchase.isAcknowledged());
        appUser.setLastUpdate(new Date());
        appUserDao.insertOrReplace(appUser);

        // The purchase is sent to the portal only while the user is not valid or has no portal id
        // above zero, the same condition onCreateView uses.
        if (!(appUser.isValidUser() && appUser.getPortalUserId() > 0))
            syncToPortal(purchase);
    }

    private void syncToPortal(Purchase purchase) {
        // Retrofit's enqueue runs the call asynchronously and calls onResponse or onFailure with
        // the result.
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.verify(appUser.getPortalUserId(), "MFPM",
                ((PoultryManagerApplication) requireActivity().getApplicationContext()).getAppVersionCode(),
                ((PoultryManagerApplication) requireActivity().getApplicationContext()).getAppVersionName(),
                purchase.getSkus().get(0), purchase.getOrderId(), purchase.getPurchaseToken()).enqueue(new Callback<Subscription>() {
            @Override
            public void onResponse(Call<Subscription> call, Response<Subscription> response) {
                if (response.isSuccessful()) {
                    Log.i(TAG, "Success subscription");
                    Subscription subscription = response.body();
                    if (subscription != null) {

                        // Portal identity and subscription end date are saved, and lockApp
                        // refreshes the banner from the updated record.
                        appUser.setPortalUserId(subscription.getUserId());
                        appUser.setPortalUsername(subscription.getUserName());
                        appUser.setActivationKey(subscription.getActivationKey());
                        appUser.setEndsAt(subscription.getSubscriptionEndDate());
                        appUserDao.insertOrReplace(appUser);
                        lockApp();
                    }
                } else {
                    // The error body is parsed as JSON into ApiErrorMessage. A null result or bad
                    // JSON falls back to the HTTP status message.
                    Gson gson = new Gson();
                    try {
                        if (response.errorBody() != null) {
                            ApiErrorMessage errorMessage = gson.fromJson(response.errorBody().charStream(), ApiErrorMessage.class);
                            Log.d(TAG, errorMessage.getMessage());
                            showToast(errorMessage.getMessage(), Status.ERROR);
                        } else {
                            showToast(response.message(), Status.ERROR);
                        }
                    } catch (NullPointerException | JsonParseException e) {
                        showToast(response.message(), Status.ERROR);
                    }
                }
            }

            @Override
            public void onFailure(Call<Subscription> call, Throwable t) {
                Log.i(TAG, "Error auto sync");
                // Uses the throwable's message, or its toString when that message is null.
                showToast(t.getMessage() != null ? t.getMessage() : t.toString(), Status.ERROR);
            }
        });
    }

    /**
     * Does nothing once the fragment is detached, so late network callbacks cannot show a toast
     * without an activity.
     */
    private void showToast(String message, Status toastStatus) {
        if (getActivity() == null)
            return;
        switch (toastStatus) {
            case SUCCESS:
                Toasty.success(getActivity(), message, Toast.LENGTH_SHORT, true).show();
                break;
            case WARN:
                Toasty.warning(getActivity(), message, Toast.LENGTH_SHORT, true).show();
                break;
            case ERROR:
                Toasty.error(getActivity(), message, Toast.LENGTH_SHORT, true).show();
                break;
        }
    }

    /**
     * Chooses the Toasty style in showToast.
     */
    private enum Status {
        ERROR,
        SUCCESS,
        WARN
    }

    /**
     * Registered in a field initializer so it exists before the fragment is created, as the
     * Activity Result API requires, and requestPermission can launch it later.
     */
    private final ActivityResultLauncher<String> mPermissionResult = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), result -> {
                if (result) {
                    Log.e(TAG, "Permission Granted, Backups can now proceed");
                } else {
                    Log.e(TAG, "Permission Denied, We cannot use local drive thus am disabling backups.");
                    showToast(getString(R.string.error_permission_denied), Status.ERROR);
                }
            });

}
