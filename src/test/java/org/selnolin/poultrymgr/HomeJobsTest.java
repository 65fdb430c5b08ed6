/*
 * Robolectric tests that drive the home activity the way a user would, checking what each action
 * leaves behind. Each test reaches HomeActivity through TestSupport.firstLaunch and
 * TestSupport.letsGoHome, then works the menus, drawer, dialogs and preference screens. It checks
 * the resulting views, started intents, shared preferences and periodic syncs. The dashboard test
 * writes its rows through the application's DAOs before reaching home, so the screen is built from
 * them. The settings test opens preference dialogs through two private helpers. Call order matters
 * in both the subscription and settings tests, because TestSupport.markUserPaid must run before
 * the steps that expect paid behaviour.
 */
package org.selnolin.poultrymgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.preference.DialogPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.DataSet;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.selnolin.poultrymgr.activity.BackupRestoreActivity;
import org.selnolin.poultrymgr.activity.HomeActivity;
import org.selnolin.poultrymgr.activity.LoginActivity;
import org.selnolin.poultrymgr.activity.WebViewActivity;
import org.selnolin.poultrymgr.activity.list.ItemCategoryActivity;
import org.selnolin.poultrymgr.activity.list.PartyActivity;
import org.selnolin.poultrymgr.database.EggCollection;
import org.selnolin.poultrymgr.database.Expense;
import org.selnolin.poultrymgr.database.FeedTrans;
import org.selnolin.poultrymgr.database.FlockDetail;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.Sale;
import org.selnolin.poultrymgr.database.TransObl;
import org.selnolin.poultrymgr.preference.BasePreferenceActivity;
import org.selnolin.poultrymgr.utils.DateUtils;

import java.util.Date;
import java.util.List;

/** The home screen reached from the launcher, its dashboard, main menu, drawer and settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest {

    /**
     * Casts the found view to TextView, so a missing id fails with a NullPointerException and a
     * non-text view fails with a ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void letsGoOpensHomeWithDashboardComputedFromTheDatabase() throws Exception {
        LoginActivity login = TestSupport.firstLaunch();
        PoultryManagerApplication app = TestSupport.app();
        // Rows dated today count toward both the "Today" and "This year" figures below.
        long today = DateUtils.getFormattedDateAsLong(new Date());
        // The dashboard asserts below only hold if subtracting 10000 from today's formatted value
        // lands in an earlier year: the 100 kg feed row and the 40-egg row dated lastYear must
        // drop out of "This year".
        long lastYear = today - 10000;

        // Only this flock is active, so "Flocks: 1" shows that the retired flock inserted next is
        // left out of the count.
        long flock = app.getFlockHeaderDao().insert(new FlockHeader(null, "Layers", null, "Farm", today, 33, "", false, 0, null));
        app.getFlockDetailDao().insert(new FlockDetail(null, flock, today, "Bought", 10, 20, 3, "", false, 0, 0));
        // The true flag marks this flock retired, and its 50 hens must not appear in the "Hens:
        // 20" total.
        long retired = app.getFlockHeaderDao().insert(new FlockHeader(null, "Old", null, "Farm", lastYear, 50, "", true, today, null));
        app.getFlockDetailDao().insert(new FlockDetail(null, retired, lastYear, "Bought", 0, 50, 0, "", false, 0, 0));
        app.getFeedTransDao().insert(new FeedTrans(null, today, 1, flock, 12.5, ""));
        // Today gives 12.5, while this year also gives 12.5, not 112.5, because this 100 kg row
        // falls outside the year.
        app.getFeedTransDao().insert(new FeedTrans(null, lastYear, 1, flock, 100, ""));
        app.getEggCollectionDao().insert(new EggCollection(null, today, 30, 28, 2, "", "", flock, 0, 0));
        // The egg total in the heading takes every row: 30 + 40 = 70, while "Today" and "This
        // year" both stay at 30.
        app.getEggCollectionDao().insert(new EggCollection(null, lastYear, 40, 40, 0, "", "", flock, 0, 0));
        // The sale amount of 250 and the expense's 100 and 20.0 become the three pie slices,
        // checked in that order.
        app.getSaleDao().insert(new Sale(null, flock, today, 250, 1L, 10, "", 1L, 1L, "", "", ""));
        app.getExpenseDao().insert(new Expense(null, flock, today, 100, 1L, 1L, 1, "", 1L, 1L, "", "", "", 20.0, ""));
        // One obligation row fills only the first amount and the other only the second, giving the
        // balance 250 − 120 = 130.00 shown in the list's first row.
        app.getTransOblDao().insert(new TransObl(null, 1, today, 250.0, null));
        app.getTransOblDao().insert(new TransObl(null, 2, today, null, 120.0));

        // Every insert comes before home opens, so the dashboard built during creation already
        // sees these rows.
        HomeActivity home = TestSupport.letsGoHome(login);
        TestSupport.screenshot(home, "home_dashboard.png");

        assertFalse(home.isFinishing());
        assertEquals("Flocks: 1", text(home, R.id.total_flocks_memo));
        assertEquals("Chicks: 10, Hens: 20, Cocks: 3", text(home, R.id.total_per_bird_memo));
        assertEquals("Feeding (kg)", text(home, R.id.feeding));
        assertEquals("Today: 12.50", text(home, R.id.daily_feeding_memo));
        assertEquals("This year: 12.50", text(home, R.id.yearly_feeding_memo));
        assertEquals("Egg Collection (70)", text(home, R.id.egg_collection));
        assertEquals("Today: 30", text(home, R.id.daily_collection_memo));
        assertEquals("This year: 30", text(home, R.id.yearly_collection_memo));

        DataSet<?> slices = ((PieChart) home.findViewById(R.id.pieChart)).getData().getSet(0);
        assertEquals(3, slices.getEntryCount());
        assertEquals(250f, slices.getEntryForIndex(0).getY(), 0.001);
        assertEquals(100f, slices.getEntryForIndex(1).getY(), 0.001);
        assertEquals(20f, slices.getEntryForIndex(2).getY(), 0.001);

        ListView incomeExpense = home.findViewById(R.id.list_income_expenditure);
        assertEquals(4, incomeExpense.getAdapter().getCount());
        View balance = incomeExpense.getAdapter().getView(0, null, incomeExpense);
        assertEquals("Current Balance", ((TextView) balance.findViewById(R.id.collection_date)).getText().toString());
        assertEquals("130.00", ((TextView) balance.findViewById(R.id.collection_good)).getText().toString());
    }

    /**
     * The banner is visible for a new user and must hide once the user is marked paid and the home
     * destination is entered again.
     */
    @Test
    public void subscribeBannerFollowsTheAppUserCheck() throws Exception {
        HomeActivity home = TestSupport.letsGoHome(TestSupport.firstLaunch());
        assertEquals(View.VISIBLE, home.findViewById(R.id.subscription_status_linear_layout).getVisibility());

        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.nav_reports, 0);
        TestSupport.settle(300);
        // The paid state changes while another destination is showing, so the banner check only
        // happens after navigating back to nav_home and settling.
        TestSupport.markUserPaid();
        drawer.performIdentifierAction(R.id.nav_home, 0);
        TestSupport.settle(1000);
        assertEquals(View.GONE, home.findViewById(R.id.subscription_status_linear_layout).getVisibility());
    }

    @Test
    public void mainMenuItemsOpenTheirScreens() throws Exception {
        HomeActivity home = TestSupport.letsGoHome(TestSupport.firstLaunch());

        // clickMenuItem returns true when the item is handled, and getNextStartedActivity removes
        // the intent it returns, so each check reads only the newest launch.
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_settings));
        assertEquals(BasePreferenceActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Each row pairs a menu id with the expected page title, and files holds the asset for the
        // same index.
        int[][] pages = {{R.id.action_app_help, R.string.general_app_help}, {R.id.action_about, R.string.general_about}};
        String[] files = {"www/help/index.html", "www/about_app.html"};
        for (int i = 0; i < pages.length; i++) {
            assertTrue(shadowOf(home).clickMenuItem(pages[i][0]));
            // The page is built from the intent the menu started, so its title and loaded URL come
            // from that intent's extras.
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
            assertEquals(home.getString(pages[i][1]), page.getTitle().toString());
            assertEquals("file:///android_asset/" + files[i],
                    shadowOf((WebView) page.findViewById(R.id.webview_display)).getLastLoadedUrl());
            // Opening the asset throws IOException if the file is missing from the assets, which
            // fails the test even when the URL matches.
            page.getAssets().open(files[i]).close();
        }

        assertTrue(shadowOf(home).clickMenuItem(R.id.action_secure_with_pin));
        AlertDialog pinDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(pinDialog.isShowing());
        // The PIN dialog is recognised by its custom switch view, not by its title.
        assertNotNull(pinDialog.findViewById(R.id.enable_login_pin));
        // Dismissing it before logout means the next getLatestAlertDialog call returns the logout
        // confirmation.
        pinDialog.dismiss();

        assertTrue(shadowOf(home).clickMenuItem(R.id.action_logout));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle(100);
        Intent toLogin = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // The default of true means this passes only if false was actually written under the key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean(LoginActivity.isLoggedInKey, true));
        assertTrue(home.isFinishing());
    }

    @Test
    public void drawerEntriesOpenTheirDestinationsAndScreens() throws Exception {
        HomeActivity home = TestSupport.letsGoHome(TestSupport.firstLaunch());
        NavController nav = Navigation.findNavController(home, R.id.nav_host_fragment);
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();

        // These entries switch NavController destinations inside home, and each must also set the
        // activity title to the drawer item's title. nav_home comes last and returns to the start.
        int[] destinations = {R.id.nav_flock_management, R.id.nav_reports, R.id.nav_home};
        for (int id : destinations) {
            drawer.performIdentifierAction(id, 0);
            TestSupport.settle(300);
            assertEquals(id, nav.getCurrentDestination().getId());
            assertEquals(drawer.findItem(id).getTitle().toString(), home.getTitle().toString());
        }

        // These entries launch separate activities instead, so screens lists the expected class
        // for each entry by index.
        int[] entries = {R.id.nav_item_categories, R.id.nav_parties, R.id.nav_backup_restore};
        Class<?>[] screens = {ItemCategoryActivity.class, PartyActivity.class, BackupRestoreActivity.class};
        for (int i = 0; i < entries.length; i++) {
            drawer.performIdentifierAction(entries[i], 0);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Building each screen from its started intent shows it can open with those extras
            // without finishing at once.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup().get();
            // The simple class name is used as the failure message, so a failure names the screen.
            assertFalse(screens[i].getSimpleName(), screen.isFinishing());
        }
    }

    @Test
    public void settingsChangeTheirStoredValues() throws Exception {
        HomeActivity home = TestSupport.letsGoHome(TestSupport.firstLaunch());
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_settings));
        BasePreferenceActivity settings = Robolectric.buildActivity(BasePreferenceActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The settings screen is a PreferenceFragmentCompat hosted directly in the activity's
        // content view.
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);

        EditTextPreference timeout = screen.findPreference(settings.getString(R.string.preference_timeout));
        androidx.appcompat.app.AlertDialog dialog = openPreferenceDialog(screen, timeout);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("10");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle(200);
        assertEquals("10", prefs.getString(settings.getString(R.string.preference_timeout), null));
        // The summary of the timeout preference follows the stored text.
        assertEquals("10", timeout.getSummary().toString());

        ListPreference units = screen.findPreference(settings.getString(R.string.preference_weight_units));
        // Entry index 1 stores "lb", and the summary shows that entry's label instead of the raw
        // value.
        chooseListEntry(openPreferenceDialog(screen, units), 1);
        assertEquals("lb", prefs.getString(settings.getString(R.string.preference_weight_units), null));
        assertEquals(settings.getString(R.string.pref_unit_pounds), units.getSummary().toString());

        // The backup frequency schedules the sync, so it is locked while automatic backup is off.
        ListPreference frequency = screen.findPreference(settings.getString(R.string.preference_backup_frequency));
        assertFalse(frequency.isEnabled());

        // Paid features stay locked for a user who has not subscribed.
        SwitchPreferenceCompat retired = screen.findPreference(settings.getString(R.string.preference_show_retired));
        // The user has not paid yet, so the switch must stay off and a dialog with the
        // not-subscribed message must appear instead.
        retired.performClick();
        TestSupport.settle(200);
        // Reading with a default of true shows that false was actually stored, not just left
        // unset.
        assertFalse(prefs.getBoolean(settings.getString(R.string.preference_show_retired), true));
        assertEquals(settings.getString(R.string.general_not_subscribed), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());

        TestSupport.markUserPaid();
        // After markUserPaid the same kind of click turns automatic backup on.
        SwitchPreferenceCompat backup = screen.findPreference(settings.getString(R.string.preference_automatic_backup));
        backup.performClick();
        TestSupport.settle(200);
        assertTrue(prefs.getBoolean(settings.getString(R.string.preference_automatic_backup), false));
        // Frequency can only be chosen here because it was disabled at the earlier check, before
        // automatic backup was on.
        chooseListEntry(openPreferenceDialog(screen, frequency), 1);
        // Index 1 stores 604800 seconds, which is 7 × 86,400, one week.
        assertEquals("604800", prefs.getString(settings.getString(R.string.preference_backup_frequency), null));
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(
                new Account(settings.getString(R.string.general_sync_account), settings.getString(R.string.auth)),
                settings.getString(R.string.content_authority));
        // Exactly one periodic sync is registered for the sync account and authority, with the
        // chosen period in seconds.
        assertEquals(1, syncs.size());
        assertEquals(604800, syncs.get(0).period);
    }

    /**
     * Clicking a DialogPreference makes the fragment show a dialog fragment under the fixed tag
     * used here. The helper returns that fragment's dialog, and if no dialog was shown, shown is
     * null and the call throws.
     */
    private static androidx.appcompat.app.AlertDialog openPreferenceDialog(PreferenceFragmentCompat screen, DialogPreference preference)
            throws Exception {
        preference.performClick();
        TestSupport.settle(200);
        DialogFragment shown = (DialogFragment) screen.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        return (androidx.appcompat.app.AlertDialog) shown.getDialog();
    }

    /**
     * Clicks the item at the given position through the list's own click path. The list dialog
     * then records the chosen entry and closes, and the following settle runs before the stored
     * value is read.
     */
    private static void chooseListEntry(androidx.appcompat.app.AlertDialog dialog, int position) throws Exception {
        ListView list = dialog.getListView();
        // A view is built for the row because performItemClick needs one, and the position doubles
        // as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestSupport.settle(200);
    }
}
