/*
 * Drives the app's screens under Robolectric as a user would, once for a fresh user and once for a
 * user marked paid, and checks whether each paid action shows the subscription dialog or goes
 * through. setUp finishes the first launch, starts a local PortalServer and puts its base URL in
 * the ApiClient system property, then adds two flocks and a portal username. tearDown clears the
 * property and stops the server. Each checked step goes through refused or passes. Both helpers
 * drain the queue of started screens first, so a later started() sees only what that step
 * launched. They then settle the main looper and compare the latest dialog with the one that was
 * showing before.
 */
package org.selnolin.poultrymgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.selnolin.poultrymgr.activity.BackupRestoreActivity;
import org.selnolin.poultrymgr.activity.ChickConversionActivity;
import org.selnolin.poultrymgr.activity.EggReductionActivity;
import org.selnolin.poultrymgr.activity.FlockCreateEditActivity;
import org.selnolin.poultrymgr.activity.FlockManageActivity;
import org.selnolin.poultrymgr.activity.FlockReductionActivity;
import org.selnolin.poultrymgr.activity.FlockReductionListActivity;
import org.selnolin.poultrymgr.activity.HomeActivity;
import org.selnolin.poultrymgr.activity.PortalBackupActivity;
import org.selnolin.poultrymgr.activity.SubscribeActivity;
import org.selnolin.poultrymgr.api.ApiClient;
import org.selnolin.poultrymgr.database.AppUser;
import org.selnolin.poultrymgr.database.FlockDetail;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.ItemCategoryDao;
import org.selnolin.poultrymgr.database.ItemDao;
import org.selnolin.poultrymgr.portal.PortalServer;
import org.selnolin.poultrymgr.preference.BasePreferenceActivity;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.DateUtils;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The subscribe screen and the paid-feature checks. Google Play is not here, so the
 * billing client finds no service and a fresh user stays unpaid; only TestSupport.markUserPaid()
 * makes the user paid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubscriptionJobsTest {

    /**
     * Lets refused and passes take lambdas and method references whose bodies may throw checked
     * exceptions.
     */
    private interface Step {
        void run() throws Exception;
    }

    private PoultryManagerApplication app;
    private PortalServer portal;
    /**
     * Id of "Layers A", passed as the Flock_Header extra to the screens that need an existing
     * flock.
     */
    private long flockId;

    @Before
    public void setUp() throws Exception {
        // firstLaunch returns only after the defaults are seeded, so the breed and type categories
        // that addFlock looks up exist; the intent that lets_go starts is left queued and drained
        // by the first started() call.
        TestSupport.firstLaunch().findViewById(R.id.lets_go).performClick();
        app = TestSupport.app();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Portal backup lists its files on opening: point the app at the portal replacement.
        portal = new PortalServer(Files.createTempDirectory("portal").toFile());
        portal.start(0);
        // The property is set only after the server has started, and tearDown clears it again so
        // later tests don't point at a stopped server.
        System.setProperty(ApiClient.API_URL_PROPERTY, portal.getBaseUrl());
        // Two active flocks with chicks, and a portal account name (not a purchase).
        flockId = addFlock("Layers A", 40);
        addFlock("Layers B", 30);
        // Row 1 is the app user that the first launch created; only the portal username changes,
        // and the purchase fields stay empty.
        AppUser user = app.getAppUserDao().loadByRowId(1L);
        user.setPortalUsername("farm-user");
        app.getAppUserDao().insertOrReplace(user);
    }

    @After
    public void tearDown() {
        System.clearProperty(ApiClient.API_URL_PROPERTY);
        portal.stop();
    }

    private long addFlock(String name, int chicks) {
        // Finds the breed and type category ids by key, then takes the first item of each;
        // limit(1) keeps greenDAO's unique() from failing when a category holds several items.
        long breeds = app.getItemCategoryDao().queryBuilder()
                .where(ItemCategoryDao.Properties.Key.eq(Constants.BIRD_BREEDS)).unique().getId();
        long types = app.getItemCategoryDao().queryBuilder()
                .where(ItemCategoryDao.Properties.Key.eq(Constants.BIRD_TYPES)).unique().getId();
        FlockHeader flock = new FlockHeader();
        flock.setFlockName(name);
        flock.setFlockBreed(app.getItemDao().queryBuilder().where(ItemDao.Properties.CategoryId.eq(breeds)).limit(1).unique().getId());
        flock.setBirdType(app.getItemDao().queryBuilder().where(ItemDao.Properties.CategoryId.eq(types)).limit(1).unique().getId());
        flock.setFlockSource("Hatchery");
        // The header's acquire date and the detail row share today's date, in the long form
        // DateUtils produces.
        long today = DateUtils.getFormattedDateAsLong(new Date());
        flock.setAcquireDate(today);
        flock.setFlockNumOfBirds(chicks);
        flock.setFlockDescription(name);
        long id = app.getFlockHeaderDao().insert(flock);
        // A "Purchase" detail row for the new header id carries the same chick count as the
        // header.
        app.getFlockDetailDao().insert(new FlockDetail(null, id, today, "Purchase", chicks, 0, 0, "", false, 0, 0));
        return id;
    }

    private static <T extends Activity> T open(Class<T> cls, long flock) {
        Intent intent = new Intent(TestSupport.app(), cls);
        // A flock of 0 opens the screen without the extra, so it starts with no flock chosen.
        if (flock > 0) {
            intent.putExtra("Flock_Header", flock);
        }
        // setup() drives the activity through create, start and resume, so its views and click
        // listeners are ready when this returns.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Drains the screens started so far and names them. */
    private List<String> started() {
        List<String> names = new ArrayList<>();
        // Each call pops one recorded intent, and null ends the loop; an implicit intent has no
        // component, so its action names it.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            names.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
        }
        return names;
    }

    /** Runs a user's step and returns the subscription dialog it shows, or fails. */
    private AlertDialog refused(Step step) throws Exception {
        // The dialog from before is kept so that assertNotSame below fails if the step showed
        // nothing new and an older subscription dialog is still the latest.
        Dialog before = ShadowDialog.getLatestDialog();
        started();
        step.run();
        // 100 ms of looper idling lets the step's posted work run before the dialog is read.
        TestSupport.settle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(app.getString(R.string.header_subscription), title.getText().toString());
        return (AlertDialog) dialog;
    }

    /** Runs a user's step and fails if it shows the subscription dialog. */
    private void passes(Step step) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        started();
        step.run();
        TestSupport.settle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Any other new dialog, such as a validation message, passes; only a showing one whose
        // title is the subscription header fails, and a null title counts as a different dialog.
        if (dialog != before && dialog != null && dialog.isShowing()) {
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            assertFalse(title != null && app.getString(R.string.header_subscription).contentEquals(title.getText()));
        }
    }

    /** Text of the latest toast without the mark that Toasty puts before it. */
    private static String toast() {
        // String.valueOf turns a missing toast into "null", so a later assertEquals fails instead
        // of throwing; the regex strips at most one leading mark and its space.
        return String.valueOf(ShadowToast.getTextOfLatestToast()).replaceFirst("^[\u2714\u2716\u26A0\u2139] ", "");
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private PreferenceFragmentCompat settings() {
        BasePreferenceActivity activity = Robolectric.buildActivity(BasePreferenceActivity.class).setup().get();
        // The preference fragment is looked up in the activity's content container.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private SwitchPreferenceCompat switchPref(PreferenceFragmentCompat settings, int key) {
        // The key is a string resource id, resolved to the key text before the lookup; the return
        // type is inferred from the caller.
        return settings.findPreference(app.getString(key));
    }

    @Test
    public void homeSubscribeOpensScreenThatShowsBillingErrorAndBackCancels() throws Exception {
        HomeActivity home = open(HomeActivity.class, 0);
        TestSupport.settle(300);
        // The visible status block is the home screen's unpaid state; the paid test expects it
        // gone.
        assertEquals(View.VISIBLE, home.findViewById(R.id.subscription_status_linear_layout).getVisibility());

        home.findViewById(R.id.btn_subscribe).performClick();
        // The subscribe screen is started for a result, so the request intent is taken from home's
        // shadow and built as an activity by hand.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SubscribeActivity.class.getName(), started.intent.getComponent().getClassName());

        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class, started.intent).setup().get();
        TestSupport.settle(300);
        // Formatting with an empty argument gives the fixed text before the placeholder, so
        // startsWith holds whatever error detail the billing client reports.
        assertTrue(status(subscribe).startsWith(subscribe.getString(R.string.error_initializing_billing, "")));
        // Without a subscription the code shows neither subscribe nor return home: back leaves.
        assertEquals(View.GONE, subscribe.findViewById(R.id.btn_subscribe).getVisibility());
        assertEquals(View.GONE, subscribe.findViewById(R.id.btn_return_home).getVisibility());
        subscribe.onBackPressed();
        assertTrue(subscribe.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(subscribe).getResultCode());

        // Delivers the cancelled result to home's result handling, which writes user_cancelled
        // into the status text.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(home.getString(R.string.user_cancelled),
                ((TextView) home.findViewById(R.id.subscription_status)).getText().toString());
        assertFalse(app.isAppUserValid());
    }

    @Test
    public void freshUserIsRefusedAtEveryPaidFeature() throws Exception {
        FlockCreateEditActivity create = open(FlockCreateEditActivity.class, 0);
        AlertDialog dialog = refused(() -> create.findViewById(R.id.btn_save).performClick());
        // Still only the two flocks from setUp, so the refused save inserted nothing.
        assertEquals(2, app.getFlockHeaderDao().count());
        // The dialog's Subscribe button opens the subscribe screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle(100);
        // Exactly one screen started, the subscribe screen, and started() leaves the queue empty
        // for the next checks.
        assertEquals(List.of(SubscribeActivity.class.getName()), started());

        FlockManageActivity manage = open(FlockManageActivity.class, flockId);
        refused(() -> manage.findViewById(R.id.convert_chicks).performClick());
        refused(() -> manage.findViewById(R.id.flock_reduction).performClick());
        // Neither flock action started its screen; refused drained the queue before each tap.
        assertEquals(List.of(), started());

        FlockReductionActivity flockReduction = open(FlockReductionActivity.class, flockId);
        refused(() -> flockReduction.findViewById(R.id.btn_save).performClick());
        // Opened with no flock, yet refused: the paid check comes before the flock validation that
        // the paid test reaches.
        EggReductionActivity eggReduction = open(EggReductionActivity.class, 0);
        refused(() -> eggReduction.findViewById(R.id.btn_save).performClick());

        BackupRestoreActivity backup = open(BackupRestoreActivity.class, 0);
        refused(() -> backup.findViewById(R.id.portal_backup_layout).performClick());
        // The portal backup row shows the dialog and does not start PortalBackupActivity.
        assertEquals(List.of(), started());
        PortalBackupActivity portalBackup = open(PortalBackupActivity.class, 0);
        // Opening the screen makes it list the portal's files, so the looper runs longer before
        // the backup button is tapped.
        TestSupport.settle(300);
        refused(() -> portalBackup.findViewById(R.id.btn_portal_backup_db).performClick());

        PreferenceFragmentCompat settings = settings();
        for (int key : new int[]{R.string.preference_show_retired, R.string.preference_automatic_backup}) {
            SwitchPreferenceCompat preference = switchPref(settings, key);
            refused(preference::performClick);
            // A refused switch must stay off, so the preference's change was rejected and not just
            // followed by a dialog.
            assertFalse(preference.isChecked());
        }
        Preference account = settings.findPreference(app.getString(R.string.preference_portal_account));
        // For an unpaid user, the account preference doesn't show the stored portal username as
        // its summary.
        assertNotEquals("farm-user", String.valueOf(account.getSummary()));
    }

    @Test
    public void paidUserPassesEveryPaidFeature() throws Exception {
        HomeActivity home = open(HomeActivity.class, 0);
        TestSupport.settle(300);
        home.findViewById(R.id.btn_subscribe).performClick();
        // The request is taken before markUserPaid, so the subscribe screen is built only after
        // the user row reads as paid.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();

        TestSupport.markUserPaid();

        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class, started.intent).setup().get();
        TestSupport.settle(300);
        assertEquals(subscribe.getString(R.string.is_subscribed), status(subscribe));
        subscribe.findViewById(R.id.btn_return_home).performClick();
        assertTrue(subscribe.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(subscribe).getResultCode());
        // Home hides the status block and toasts success only once the OK result reaches it.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, home.findViewById(R.id.subscription_status_linear_layout).getVisibility());
        assertEquals(home.getString(R.string.subscribe_success), toast());

        // A new home screen also hides the block, so the paid state comes from the stored user and
        // not just from the result handling.
        HomeActivity again = open(HomeActivity.class, 0);
        TestSupport.settle(300);
        assertEquals(View.GONE, again.findViewById(R.id.subscription_status_linear_layout).getVisibility());
        assertTrue(app.isAppUserValid());

        FlockCreateEditActivity create = open(FlockCreateEditActivity.class, 0);
        passes(() -> create.findViewById(R.id.btn_save).performClick());
        // The save goes past the paid check and stops at the empty date, so the toast names the
        // date as required.
        assertEquals(create.getString(R.string.validate_required, create.getString(R.string.general_date)), toast());

        FlockManageActivity manage = open(FlockManageActivity.class, flockId);
        passes(() -> manage.findViewById(R.id.convert_chicks).performClick());
        // Each flock action now starts its screen, exactly one per tap.
        assertEquals(List.of(ChickConversionActivity.class.getName()), started());
        passes(() -> manage.findViewById(R.id.flock_reduction).performClick());
        assertEquals(List.of(FlockReductionListActivity.class.getName()), started());

        // Opened with no flock, so the save stops at the flock validation, the same message as the
        // egg reduction save.
        FlockReductionActivity flockReduction = open(FlockReductionActivity.class, 0);
        passes(() -> flockReduction.findViewById(R.id.btn_save).performClick());
        assertEquals(app.getString(R.string.validate_required, app.getString(R.string.general_flock)), toast());
        EggReductionActivity eggReduction = open(EggReductionActivity.class, 0);
        passes(() -> eggReduction.findViewById(R.id.btn_save).performClick());
        assertEquals(app.getString(R.string.validate_required, app.getString(R.string.general_flock)), toast());

        BackupRestoreActivity backup = open(BackupRestoreActivity.class, 0);
        passes(() -> backup.findViewById(R.id.portal_backup_layout).performClick());
        assertEquals(List.of(PortalBackupActivity.class.getName()), started());

        PreferenceFragmentCompat settings = settings();
        for (int key : new int[]{R.string.preference_show_retired, R.string.preference_automatic_backup}) {
            SwitchPreferenceCompat preference = switchPref(settings, key);
            passes(preference::performClick);
            // A paid switch tap turns the preference on.
            assertTrue(preference.isChecked());
        }
        // Turning on automatic backup also enables automatic sync for the app's sync account and
        // content authority.
        assertTrue(ContentResolver.getSyncAutomatically(
                new Account(app.getString(R.string.general_sync_account), app.getString(R.string.auth)),
                app.getString(R.string.content_authority)));
        Preference account = settings.findPreference(app.getString(R.string.preference_portal_account));
        // For a paid user, the account preference shows the portal username that setUp stored.
        assertEquals("farm-user", String.valueOf(account.getSummary()));
    }
}
