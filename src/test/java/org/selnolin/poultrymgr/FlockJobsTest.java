/*
 * Drives the flock screens of the app as a user would, under Robolectric. Before each test, logIn
 * runs the first-launch login and keeps the intent that starts the home screen. Each test seeds
 * flocks through the DAOs or through the screens, builds activities from intents captured by the
 * shadows, and hands their results back with receiveResult, since nothing forwards them
 * automatically. The stored rows are then read back. stored() detaches the DAO caches so values
 * come from the database, layout() gives list rows real views, and TestSupport.markUserPaid lifts
 * the subscription gate partway through some tests.
 */
package org.selnolin.poultrymgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.selnolin.poultrymgr.activity.ChickConversionActivity;
import org.selnolin.poultrymgr.activity.FlockCreateEditActivity;
import org.selnolin.poultrymgr.activity.FlockManageActivity;
import org.selnolin.poultrymgr.activity.FlockReductionActivity;
import org.selnolin.poultrymgr.activity.FlockReductionListActivity;
import org.selnolin.poultrymgr.activity.HomeActivity;
import org.selnolin.poultrymgr.activity.IncomeExpenseActivity;
import org.selnolin.poultrymgr.activity.LoginActivity;
import org.selnolin.poultrymgr.activity.custom.ImageViewerActivity;
import org.selnolin.poultrymgr.activity.list.ItemActivity;
import org.selnolin.poultrymgr.adapter.FlockListAdapter;
import org.selnolin.poultrymgr.database.FlockDetail;
import org.selnolin.poultrymgr.database.FlockDetailDao;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.database.ItemDao;
import org.selnolin.poultrymgr.fragment.FlockManagementListFragment;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.FileUtils;

import com.yalantis.ucrop.UCropActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** The flock jobs, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class FlockJobsTest {

    private PoultryManagerApplication app;
    /**
     * Intent captured from the login click; every HomeActivity is built from it.
     */
    private Intent homeIntent;
    /**
     * Set only by openFlockList, so newFlockFrom and the shadowOf(home) calls need that step
     * first.
     */
    private HomeActivity home;

    @Before
    public void logIn() throws Exception {
        // Clicking lets_go starts the home screen; the shadow keeps that intent instead of
        // launching it.
        LoginActivity login = TestSupport.firstLaunch();
        app = TestSupport.app();
        login.findViewById(R.id.lets_go).performClick();
        homeIntent = shadowOf(login).getNextStartedActivity();
    }

    // ---- shared steps -------------------------------------------------------------------------

    /** Home screen with the flock list shown in its navigation host, as the drawer opens it. */
    private FlockManagementListFragment openFlockList() throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Runs the drawer's flock-management action the way a tap on the menu item would.
        nav.getMenu().performIdentifierAction(R.id.nav_flock_management, 0);
        // Gives the navigation transaction time to commit before the fragment is looked up.
        TestSupport.settle(300);
        // The destination is the primary navigation fragment of the NavHost's child manager; the
        // cast fails if another destination is shown.
        return (FlockManagementListFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private long itemId(int name) {
        // Matches on the localised item name and takes the first match; with no match, unique()
        // gives null and getId throws.
        return app.getItemDao().queryBuilder().where(ItemDao.Properties.ItemName.eq(app.getString(name)))
                .limit(1).unique().getId();
    }

    /** A stored flock with one bought entry. */
    private FlockHeader seedFlock(String name, int chicks, int hens, int cocks) {
        // Dates are yyyyMMdd longs; the bird count is chicks + hens + cocks, for example 0 + 40 +
        // 2 = 42, so the header agrees with its bought entry.
        FlockHeader flock = new FlockHeader(null, name, itemId(R.string.bird_breed_kienyeji), "Market", 20240301L,
                chicks + hens + cocks, "Pen " + name, false, 0L, itemId(R.string.default_bird_type));
        app.getFlockHeaderDao().insert(flock);
        app.getFlockDetailDao().insert(new FlockDetail(null, flock.getId(), 20240301L,
                app.getString(R.string.general_bought), chicks, hens, cocks, null, false, 0L, 0L));
        return flock;
    }

    /** The stored flock, read from the database rather than the DAO's cache of entities. */
    private FlockHeader stored(long flockId) {
        // Without detaching, load can return the cached entity that a screen changed in memory,
        // not the saved row.
        app.getFlockHeaderDao().detachAll();
        app.getFlockDetailDao().detachAll();
        return app.getFlockHeaderDao().load(flockId);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Lets work posted during setup, such as list loading, run before the test reads the
        // views.
        TestSupport.settle(200);
        return activity;
    }

    private <T extends Activity> T openForFlock(Class<T> screen, long flockId) throws Exception {
        // Every flock screen reads the flock id from the "Flock_Header" extra.
        return open(screen, new Intent(app, screen).putExtra("Flock_Header", flockId));
    }

    /** Lays the window out, so that list rows exist as views. */
    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Measures at an exact 1080×1920 so ListViews create their child rows; without it,
        // getChildAt returns null.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    private static View findText(View root, String text) {
        // contentEquals compares the CharSequence, so spans or builders in the view still match
        // the plain text.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            // Depth-first: the first matching TextView in child order wins, and null means none
            // was found.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static void type(Activity screen, int id, String value) {
        type(screen.getWindow().getDecorView(), id, value);
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one was dismissed.
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** Clicks the positive button of the dialog shown last. */
    private static void confirm() {
        // button1 is the dialog's positive button; idling the main looper runs whatever the click
        // posted.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSubscriptionRefused() {
        assertEquals(app.getString(R.string.general_not_subscribed), latestDialogMessage());
        // Dismissing it keeps a later latestDialogMessage from seeing this refusal again.
        ShadowDialog.getLatestDialog().dismiss();
    }

    private static String startedScreen(Activity activity) {
        // Consumes the started intent, so a second call answers for the next start only; null
        // means no screen was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Fills the create screen's header fields. */
    private void fillFlock(FlockCreateEditActivity edit, String name) {
        // The date field takes text in the form dd-MMM-yyyy.
        type(edit, R.id.input_date, "01-Mar-2024");
        type(edit, R.id.flock_name, name);
        type(edit, R.id.bird_type, app.getString(R.string.default_bird_type));
        type(edit, R.id.flock_breed, app.getString(R.string.bird_breed_kienyeji));
        type(edit, R.id.flock_source, "Market");
        type(edit, R.id.description, "Layers of " + name);
    }

    /** Adds a bought entry through the entry dialog. */
    private void addDetail(FlockCreateEditActivity edit, int chicks, int hens, int cocks) {
        edit.findViewById(R.id.btn_add_flock_detail).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.getWindow().getDecorView(), R.id.detail_type, app.getString(R.string.general_bought));
        type(dialog.getWindow().getDecorView(), R.id.chick_num, String.valueOf(chicks));
        type(dialog.getWindow().getDecorView(), R.id.hen_num, String.valueOf(hens));
        type(dialog.getWindow().getDecorView(), R.id.cockerel_num, String.valueOf(cocks));
        // Saving the dialog adds the entry to the edit screen's table and updates its total.
        dialog.findViewById(R.id.btn_save).performClick();
    }

    /** Opens the create screen from the list's add button. */
    private FlockCreateEditActivity newFlockFrom(FlockManagementListFragment list) throws Exception {
        // Uses the home activity's shadow, so openFlockList must have run before.
        list.getView().findViewById(R.id.fab_add_item).performClick();
        return open(FlockCreateEditActivity.class, shadowOf(home).getNextStartedActivity());
    }

    /** Clicks save on a screen and hands its result back to the caller, as Android does. */
    private void saveAndReturn(Activity screen, Activity caller) throws Exception {
        screen.findViewById(R.id.btn_save).performClick();
        // Fails early if the save was refused, for example by the subscription check.
        assertTrue(screen.isFinishing());
        // Returns the result under the screen's own intent, which is the one the caller started;
        // the settle lets the caller reload.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        TestSupport.settle(300);
    }

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void createsTwoFlocksAndRefusesAThirdWithoutSubscription() throws Exception {
        FlockManagementListFragment list = openFlockList();
        FlockCreateEditActivity first = newFlockFrom(list);
        fillFlock(first, "Pen A");
        // The breed is chosen in the item picker.
        first.findViewById(R.id.btn_flock_type).performClick();
        Intent pick = shadowOf(first).getNextStartedActivity();
        ItemActivity picker = open(ItemActivity.class, pick);
        layout(picker);
        View row = findText(picker.findViewById(R.id.rv_main_holder), app.getString(R.string.bird_breed_rir));
        // The matched text sits inside its row; climbing parents up to the first view with a click
        // listener reaches the row itself.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Hands the picker's result to the create screen, which fills the breed field from it.
        shadowOf(first).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(app.getString(R.string.bird_breed_rir), text(first, R.id.flock_breed));
        addDetail(first, 10, 20, 2);
        // 10 chicks + 20 hens + 2 cocks gives 32.
        assertEquals("32", text(first, R.id.flock_total_birds));
        saveAndReturn(first, home);
        // The toast reads "<flock> <saved>" as built by action_result, possibly after a prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.action_result,
                app.getString(R.string.general_flock), app.getString(R.string.action_saved))));

        FlockCreateEditActivity second = newFlockFrom(list);
        fillFlock(second, "Pen B");
        addDetail(second, 0, 5, 1);
        saveAndReturn(second, home);

        // Detaching makes the following list come from the database rather than entities the
        // screens still hold.
        app.getFlockHeaderDao().detachAll();
        List<FlockHeader> flocks = app.getFlockHeaderDao().queryBuilder().orderAsc(FlockHeaderDao.Properties.Id).list();
        assertEquals(2, flocks.size());
        assertEquals("Pen A", flocks.get(0).getFlockName());
        assertEquals(itemId(R.string.bird_breed_rir), flocks.get(0).getFlockBreed().longValue());
        // The header total equals the entry's sum, 32; the second flock holds 0 + 5 + 1 = 6.
        assertEquals(32, flocks.get(0).getFlockNumOfBirds().intValue());
        assertEquals(20, flocks.get(0).getTotalHens(app.getDatabase()));
        assertEquals(6, flocks.get(1).getFlockNumOfBirds().intValue());
        // The list fragment reloaded after both results, so it shows both flocks.
        assertEquals(2, ((ListView) list.getView().findViewById(R.id.list)).getAdapter().getCount());

        FlockCreateEditActivity third = newFlockFrom(list);
        fillFlock(third, "Pen C");
        addDetail(third, 0, 3, 0);
        // Called directly rather than through saveAndReturn, because this save is expected to be
        // refused.
        third.findViewById(R.id.btn_save).performClick();
        assertSubscriptionRefused();
        assertFalse(third.isFinishing());
        // The refused save wrote nothing.
        assertEquals(2, app.getFlockHeaderDao().count());
    }

    @Test
    public void listShowsTheFlocksWithTheirCountsAndOpensOne() throws Exception {
        // 0 + 40 + 2 = 42 birds, and the header matches, so no error flag.
        FlockHeader layers = seedFlock("Layers", 0, 40, 2);
        FlockHeader chicks = seedFlock("Chicks", 25, 0, 0);
        // The header says 25 but a stock entry was voided outside the app: the card flags it.
        chicks.setFlockNumOfBirds(30);
        // The header now says 30 while the entries sum to 25.
        app.getFlockHeaderDao().update(chicks);

        FlockManagementListFragment fragment = openFlockList();
        layout(home);
        ListView list = fragment.getView().findViewById(R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getChildCount());
        // The name text sits three levels inside its card; the climb depends on that nesting.
        View layersCard = (View) findText(list, ": Layers").getParent().getParent().getParent();
        assertEquals("42", text(layersCard, R.id.num_of_birds));
        assertEquals(View.GONE, layersCard.findViewById(R.id.in_error).getVisibility());
        View chicksCard = (View) findText(list, ": Chicks").getParent().getParent().getParent();
        assertEquals("30", text(chicksCard, R.id.num_of_birds));
        assertEquals(View.VISIBLE, chicksCard.findViewById(R.id.in_error).getVisibility());
        // The flag offers the flock's reductions for checking.
        chicksCard.findViewById(R.id.in_error).performClick();
        // Confirming the flag's dialog opens the reduction list for that flock.
        confirm();
        Intent check = shadowOf(home).getNextStartedActivity();
        assertEquals(FlockReductionListActivity.class.getName(), check.getComponent().getClassName());
        assertEquals(chicks.getId().longValue(), check.getLongExtra("Flock_Header", 0));

        int position = list.getPositionForView(layersCard);
        // A normal row click opens the manage screen for the clicked flock's id.
        list.performItemClick(layersCard, position, list.getItemIdAtPosition(position));
        Intent manage = shadowOf(home).getNextStartedActivity();
        assertEquals(FlockManageActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals(layers.getId().longValue(), manage.getLongExtra("Flock_Header", 0));

        // Once the counts agree again, the reused card drops the mark.
        chicks.setFlockNumOfBirds(25);
        app.getFlockHeaderDao().update(chicks);
        ((FlockListAdapter) list.getAdapter()).reloadData();
        TestSupport.settle(300);
        layout(home);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.in_error).getVisibility());
        }
    }

    @Test
    public void manageScreenShowsTheFlockAndOpensItsScreens() throws Exception {
        FlockHeader flock = seedFlock("Layers", 6, 40, 2);
        FlockManageActivity manage = openForFlock(FlockManageActivity.class, flock.getId());
        assertEquals("Layers", text(manage, R.id.flock_name));
        // 6 + 40 + 2 gives 48 birds.
        assertEquals(app.getString(R.string.general_bird_number, 48), text(manage, R.id.flock_size));
        assertEquals(app.getString(R.string.bird_breed_kienyeji), text(manage, R.id.flock_breed));

        manage.findViewById(R.id.flock_sales).performClick();
        // startedScreen consumes each intent, so every check sees only the screen just opened.
        assertEquals(IncomeExpenseActivity.class.getName(), startedScreen(manage));
        manage.findViewById(R.id.fab_edit_flock).performClick();
        assertEquals(FlockCreateEditActivity.class.getName(), startedScreen(manage));
        // Reductions and chick conversion need a subscription.
        manage.findViewById(R.id.flock_reduction).performClick();
        assertSubscriptionRefused();
        manage.findViewById(R.id.convert_chicks).performClick();
        assertSubscriptionRefused();
        // Neither refused click started a screen.
        assertNull(startedScreen(manage));

        // After this, the same buttons pass the subscription check without reopening the screen.
        TestSupport.markUserPaid();
        manage.findViewById(R.id.flock_reduction).performClick();
        Intent reductions = shadowOf(manage).getNextStartedActivity();
        assertEquals(FlockReductionListActivity.class.getName(), reductions.getComponent().getClassName());
        assertEquals(flock.getId().longValue(), reductions.getLongExtra("Flock_Header", 0));
        manage.findViewById(R.id.convert_chicks).performClick();
        assertEquals(ChickConversionActivity.class.getName(), startedScreen(manage));
    }

    @Test
    public void editsAFlockFromItsManageScreen() throws Exception {
        FlockHeader flock = seedFlock("Layers", 0, 40, 2);
        FlockManageActivity manage = openForFlock(FlockManageActivity.class, flock.getId());
        manage.findViewById(R.id.fab_edit_flock).performClick();
        FlockCreateEditActivity edit = open(FlockCreateEditActivity.class, shadowOf(manage).getNextStartedActivity());
        assertEquals("Layers", text(edit, R.id.flock_name));
        // The edit screen sums the existing bought entry: 40 + 2 = 42.
        assertEquals("42", text(edit, R.id.flock_total_birds));

        type(edit, R.id.flock_name, "Brown layers");
        // Adds a second bought entry of 8 hens, so the total becomes 50 and hens 48.
        addDetail(edit, 0, 8, 0);
        saveAndReturn(edit, manage);

        FlockHeader saved = stored(flock.getId());
        assertEquals("Brown layers", saved.getFlockName());
        assertEquals(50, saved.getFlockNumOfBirds().intValue());
        assertEquals(48, saved.getTotalHens(app.getDatabase()));
        // Still one flock: editing updates the row and inserts no new one.
        assertEquals(1L, app.getFlockHeaderDao().count());
        // The manage screen reloaded on the edit result and shows the new name and count.
        assertEquals("Brown layers", text(manage, R.id.flock_name));
        assertEquals(app.getString(R.string.general_bird_number, 50), text(manage, R.id.flock_size));
    }

    @Test
    public void attachesAGalleryPhotoShownOnTheManageScreen() throws Exception {
        FlockHeader flock = seedFlock("Layers", 0, 40, 2);
        // The image viewer needs the camera permission before its actions are usable.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        FlockCreateEditActivity edit = openForFlock(FlockCreateEditActivity.class, flock.getId());
        edit.findViewById(R.id.attach_image).performClick();
        ImageViewerActivity viewer = open(ImageViewerActivity.class, shadowOf(edit).getNextStartedActivity());

        viewer.findViewById(R.id.action_choose).performClick();
        Intent gallery = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery hands back one of its pictures.
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_0042.jpg");
        picture.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // A MediaStore row gives a content URI for the picked picture.
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40×30 bitmap compressed as JPEG at quality 90; its bytes are served for the URI.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        // Acts as the gallery returning the picked URI, after which the viewer starts the crop
        // screen.
        shadowOf(viewer).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(viewer).getNextStartedActivity();
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        // The crop screen's result goes back to the viewer, which then stores the image.
        shadowOf(viewer).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // Images are kept in a folder named from IMAGES_DIR, the image type and the flock id.
        File folder = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + FlockCreateEditActivity.LOC_IMAGE_TYPE + flock.getId());
        File[] images = folder.listFiles();
        assertEquals(1, images.length);
        // The stored file has exactly the JPEG's byte count.
        assertEquals(jpeg.size(), images[0].length());
        // The delete action is visible once an image is stored.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.delete_image).getVisibility());

        // On a device the public folders lie inside external storage, which the provider's
        // external-path root names; Robolectric keeps them apart, so the test joins them, and drops
        // the roots that an earlier test's provider call cached.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        FlockManageActivity manage = openForFlock(FlockManageActivity.class, flock.getId());
        // Tapping the first image asks another app to view it through a content URI.
        manage.findViewById(R.id.image_one).performClick();
        Intent view = shadowOf(manage).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The URI comes from the FileProvider whose authority is the package name plus
        // ".provider", and ends with the image's file name.
        assertEquals(app.getPackageName() + ".provider", view.getData().getAuthority());
        assertEquals(images[0].getName(), view.getData().getLastPathSegment());
    }

    @Test
    public void reductionListOpensFromTheListMenuAndOpensItsRows() throws Exception {
        FlockHeader flock = seedFlock("Layers", 0, 40, 2);
        // insert returns the new row id; the " *" suffix and the negative hen count form a
        // reduction entry, with notes stored as JSON.
        long culled = app.getFlockDetailDao().insert(new FlockDetail(null, flock.getId(), 20240401L,
                app.getString(R.string.general_cull) + " *", 0, -3, 0, "{\"note\":\"sick\",\"details\":[]}", false, 0L, 0L));

        openFlockList();
        // The home menu's reduction item opens the list without a flock extra.
        shadowOf(home).clickMenuItem(R.id.reduce_item);
        FlockReductionListActivity reductions = open(FlockReductionListActivity.class, shadowOf(home).getNextStartedActivity());
        layout(reductions);
        // With no flock, the title names the entire farm.
        assertEquals(app.getString(R.string.reductions) + " (" + app.getString(R.string.general_entire_farm) + ")",
                reductions.getSupportActionBar().getTitle().toString());
        ListView list = reductions.findViewById(R.id.list);
        assertEquals(1, list.getChildCount());
        // The entry stores -3 hens, but the row shows the quantity as 3.
        assertEquals("3", text(list.getChildAt(0), R.id.quantity));
        assertEquals(app.getString(R.string.general_cull) + " *", text(list.getChildAt(0), R.id.item_type));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent row = shadowOf(reductions).getNextStartedActivity();
        // The row click passes the entry's id under FLOCK_REDUCTION.
        assertEquals(culled, row.getLongExtra(FlockReductionActivity.FLOCK_REDUCTION, 0));
        FlockReductionActivity shown = open(FlockReductionActivity.class, row);
        assertEquals("Layers", text(shown, R.id.flock_name));
        // Opening an existing reduction hides save, so it can only be viewed or voided.
        assertEquals(View.GONE, shown.findViewById(R.id.btn_save).getVisibility());

        reductions.findViewById(R.id.fab_add_item).performClick();
        assertEquals(FlockReductionActivity.class.getName(), startedScreen(reductions));
    }

    @Test
    public void reductionIsRefusedWithoutSubscriptionAndSavedForAPaidUser() throws Exception {
        FlockHeader flock = seedFlock("Layers", 0, 40, 2);
        FlockReductionActivity reduce = openForFlock(FlockReductionActivity.class, flock.getId());
        layout(reduce);
        ListView rows = reduce.findViewById(R.id.list);
        // The first row stands for the bought entry; 5 of its 40 hens are reduced.
        type(rows.getChildAt(0), R.id.num_hens, "5");
        type(reduce, R.id.redux_reason, app.getString(R.string.general_death));
        reduce.findViewById(R.id.btn_save).performClick();
        assertSubscriptionRefused();
        // Only the bought entry remains: the refused save wrote nothing.
        assertEquals(1L, app.getFlockDetailDao().count());

        TestSupport.markUserPaid();
        // Same screen and same input, now passing the subscription check.
        reduce.findViewById(R.id.btn_save).performClick();
        assertTrue(reduce.isFinishing());
        FlockHeader saved = stored(flock.getId());
        // 42 - 5 = 37 birds and 40 - 5 = 35 hens.
        assertEquals(37, saved.getFlockNumOfBirds().intValue());
        assertEquals(35, saved.getTotalHens(app.getDatabase()));
        FlockDetail death = app.getFlockDetailDao().queryBuilder()
                .where(FlockDetailDao.Properties.TransType.like("%*")).unique();
        assertEquals(-5, death.getHenNum());

        // Voiding it gives the birds back.
        FlockReductionActivity shown = open(FlockReductionActivity.class,
                new Intent(app, FlockReductionActivity.class).putExtra(FlockReductionActivity.FLOCK_REDUCTION, death.getId()));
        // Delete asks for confirmation before voiding the entry.
        shown.findViewById(R.id.btn_delete).performClick();
        confirm();
        // Voiding marks the entry and restores the header count to 42; the row stays in the table.
        assertEquals(42, stored(flock.getId()).getFlockNumOfBirds().intValue());
        assertTrue(app.getFlockDetailDao().load(death.getId()).getVoided());
    }

    @Test
    public void imageViewerAsksForTheCameraOnceAndTakesALaterGrant() throws Exception {
        ImageViewerActivity viewer = open(ImageViewerActivity.class, new Intent(app, ImageViewerActivity.class)
                .putExtra(ImageViewerActivity.IMAGE_TYPE, FlockCreateEditActivity.LOC_IMAGE_TYPE));
        // Opening the viewer requests the camera permission once.
        ShadowActivity.PermissionsRequest asked = shadowOf(viewer).getLastRequestedPermission();
        String[] camera = {Manifest.permission.CAMERA};
        // Refused for good: the settings dialog shows, and no new request follows.
        viewer.onRequestPermissionsResult(asked.requestCode, camera, new int[] {PackageManager.PERMISSION_DENIED});
        // The same request object means no second request was made.
        assertSame(asked, shadowOf(viewer).getLastRequestedPermission());
        assertFalse(viewer.findViewById(R.id.action_camera).isEnabled());
        // Granted on a later request: the camera and gallery open up.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With the permission now granted, the same callback enables the camera action.
        viewer.onRequestPermissionsResult(asked.requestCode, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(viewer.findViewById(R.id.action_camera).isEnabled());
    }

    @Test
    public void chickConversionOpensForAPaidUserAndMovesChicksToHens() throws Exception {
        FlockHeader flock = seedFlock("Growers", 20, 0, 0);
        TestSupport.markUserPaid();
        ChickConversionActivity convert = openForFlock(ChickConversionActivity.class, flock.getId());
        layout(convert);
        ListView rows = convert.findViewById(R.id.list);
        // 20 chicks converted to 12 hens and 3 cocks leave 20 - 12 - 3 = 5 chicks.
        type(rows.getChildAt(0), R.id.num_hens, "12");
        type(rows.getChildAt(0), R.id.num_cocks, "3");
        assertEquals("5", text(convert, R.id.total_chicks));
        convert.findViewById(R.id.btn_save).performClick();
        assertTrue(convert.isFinishing());
        // The totals are summed from the stored entries, so they reflect what the save wrote.
        assertEquals(5, flock.getTotalChicks(app.getDatabase()));
        assertEquals(12, flock.getTotalHens(app.getDatabase()));
        assertEquals(3, flock.getTotalCockerels(app.getDatabase()));
    }

    @Test
    public void chickConversionKeepsRowsScrolledAwayAndOpensWithoutAFlock() throws Exception {
        // No flock extra: the screen opens with an empty list instead of failing.
        ChickConversionActivity none = open(ChickConversionActivity.class, new Intent(app, ChickConversionActivity.class));
        assertEquals(0, ((ListView) none.findViewById(R.id.list)).getAdapter().getCount());

        FlockHeader flock = seedFlock("Growers", 10, 0, 0);
        // Adds 59 entries of 10 chicks dated 20240302–20240331 and then 20240401–20240429, so 60
        // entries and 600 chicks in all.
        for (int day = 2; day <= 60; day++) {
            app.getFlockDetailDao().insert(new FlockDetail(null, flock.getId(), day <= 31 ? 20240300L + day : 20240369L + day,
                    app.getString(R.string.general_hatched), 10, 0, 0, null, false, 0L, 0L));
        }
        ChickConversionActivity convert = openForFlock(ChickConversionActivity.class, flock.getId());
        layout(convert);
        ListView rows = convert.findViewById(R.id.list);
        // Position 0 is taken as the newest entry, and its id is kept for the check after the
        // save.
        long newest = ((FlockDetail) rows.getAdapter().getItem(0)).getId();
        type(rows.getChildAt(0), R.id.num_hens, "4");
        // 600 - 4 gives 596 chicks left.
        assertEquals("596", text(convert, R.id.total_chicks));
        // Scrolled to the end, the first row's views show another entry.
        rows.setSelection(59);
        layout(convert);
        assertTrue(rows.getFirstVisiblePosition() > 0);
        convert.findViewById(R.id.btn_save).performClick();
        // The 4 hens typed before scrolling are saved to the entry they were typed for.
        assertEquals(4, app.getFlockDetailDao().load(newest).getHenNum());
        assertEquals(4, flock.getTotalHens(app.getDatabase()));
        assertEquals(596, flock.getTotalChicks(app.getDatabase()));
    }

    @Test
    public void editScreenSavesAnEditedEntryAndAnUnflaggedOneInPlace() throws Exception {
        FlockHeader flock = seedFlock("Layers", 0, 40, 2);
        // unique() works because the seeded bought entry is the only one so far.
        long bought = app.getFlockDetailDao().queryBuilder().unique().getId();
        // An entry written with no voided flag, as older data may hold.
        app.getFlockDetailDao().insert(new FlockDetail(null, flock.getId(), 20240310L,
                app.getString(R.string.general_gift_in), 0, 5, 0, null, null, 0L, 0L));
        FlockCreateEditActivity edit = openForFlock(FlockCreateEditActivity.class, flock.getId());
        TableLayout table = edit.findViewById(R.id.free_table);
        View row = findText(table, app.getString(R.string.general_bought));
        // Climbs from the text to the row that is a direct child of the table, which opens the
        // entry menu.
        while (row.getParent() != table) {
            row = (View) row.getParent();
        }
        row.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Runs the popup's edit action as a tap on that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_edit));
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.getWindow().getDecorView(), R.id.detail_type, app.getString(R.string.general_hatched));
        dialog.findViewById(R.id.btn_save).performClick();
        // Header, the two entries and the totals.
        assertEquals(4, table.getChildCount());
        // 40 + 2 + 5 gives 47 birds.
        assertEquals("47", text(edit, R.id.flock_total_birds));
        edit.findViewById(R.id.btn_save).performClick();
        assertTrue(edit.isFinishing());

        stored(flock.getId());
        // Two entries: the edit changed the bought row and the null-voided row was saved without a
        // copy.
        assertEquals(2L, app.getFlockDetailDao().queryBuilder().where(FlockDetailDao.Properties.FlockId.eq(flock.getId())).count());
        assertEquals(app.getString(R.string.general_hatched), app.getFlockDetailDao().load(bought).getTransType());
        // 45 hens and 2 cocks still sum to 47.
        assertEquals(47, flock.getTotalHens(app.getDatabase()) + flock.getTotalCockerels(app.getDatabase()));
    }

    @Test
    public void rowsReusedForAnotherEntryShowThatEntry() throws Exception {
        FlockHeader flock = seedFlock("Growers", 20, 0, 0);
        // A second entry of 5 chicks and 3 hens.
        long older = app.getFlockDetailDao().insert(new FlockDetail(null, flock.getId(), 20240201L,
                app.getString(R.string.general_bought), 5, 3, 0, null, false, 0L, 0L));
        TestSupport.markUserPaid();
        // Each list hands the row of its first entry (20 chicks) back for the second (5 chicks, 3
        // hens), as it does on scrolling.
        ChickConversionActivity convert = openForFlock(ChickConversionActivity.class, flock.getId());
        layout(convert);
        ListView rows = convert.findViewById(R.id.list);
        View row = rows.getChildAt(0);
        // A value typed for the first entry must not show once the row is bound to another.
        type(row, R.id.num_hens, "12");
        // Rebinds the same view to position 1, as the list does when it reuses a row.
        rows.getAdapter().getView(1, row, rows);
        assertEquals("", text(row, R.id.num_hens));
        type(row, R.id.num_cocks, "9");
        // 9 cocks typed exceed the entry's 5 chicks, and the field shows 5.
        assertEquals("5", text(row, R.id.num_cocks));

        FlockReductionActivity reduce = openForFlock(FlockReductionActivity.class, flock.getId());
        layout(reduce);
        rows = reduce.findViewById(R.id.list);
        row = rows.getChildAt(0);
        // The reduction list is checked the same way, with its own chick field.
        type(row, R.id.num_chicks_edit, "15");
        rows.getAdapter().getView(1, row, rows);
        assertEquals(String.valueOf(older), text(row, R.id.flock_detail_id));
        assertEquals("", text(row, R.id.num_chicks_edit));
        // The second entry has 3 hens, and its hen field is enabled.
        assertTrue(row.findViewById(R.id.num_hens).isEnabled());
        type(row, R.id.num_chicks_edit, "8");
        // 8 chicks typed exceed the entry's 5, and the field is left empty.
        assertEquals("", text(row, R.id.num_chicks_edit));
    }

    @Test
    public void retiresOnlyAFlockWhoseBirdsAreGone() throws Exception {
        FlockHeader full = seedFlock("Layers", 0, 40, 2);
        FlockHeader empty = seedFlock("Old", 0, 10, 0);
        FlockDetail bought = app.getFlockDetailDao().queryBuilder()
                .where(FlockDetailDao.Properties.FlockId.eq(empty.getId())).unique();
        // Empties the second flock: its bought entry goes to 0 hens and a sale takes away 10, so
        // the header becomes 0.
        bought.setHenNum(0);
        app.getFlockDetailDao().update(bought);
        app.getFlockDetailDao().insert(new FlockDetail(null, empty.getId(), 20240501L,
                app.getString(R.string.general_sold) + " *", 0, -10, 0, null, false, 0L, 0L));
        empty.setFlockNumOfBirds(0);
        app.getFlockHeaderDao().update(empty);

        FlockCreateEditActivity edit = openForFlock(FlockCreateEditActivity.class, full.getId());
        // The flock still has 42 birds, so retiring is refused with a dialog.
        edit.findViewById(R.id.flock_retired).performClick();
        assertEquals(app.getString(R.string.cant_retire_zero), latestDialogMessage());
        // The refused tap leaves the box unticked.
        assertFalse(((android.widget.CheckBox) edit.findViewById(R.id.flock_retired)).isChecked());

        edit = openForFlock(FlockCreateEditActivity.class, empty.getId());
        // The entries sum to 0 - 10 = -10, yet the screen shows 0.
        assertEquals("0", text(edit, R.id.flock_total_birds));
        edit.findViewById(R.id.flock_retired).performClick();
        edit.findViewById(R.id.btn_save).performClick();
        assertTrue(edit.isFinishing());
        FlockHeader retired = stored(empty.getId());
        assertTrue(retired.getFlockRetired());
        // The retired date is a yyyyMMdd value, so it is greater than 20240000.
        assertTrue(retired.getFlockRetiredDate() > 20240000L);
        // Saving the screen leaves the rows it does not show: the sale and the emptied entry.
        assertEquals(0L, app.getFlockDetailDao().queryBuilder().where(FlockDetailDao.Properties.FlockId.eq(empty.getId()),
                FlockDetailDao.Properties.Voided.eq(true)).count());

        // The list then shows only flocks that are not retired.
        FlockManagementListFragment list = openFlockList();
        ListView rows = list.getView().findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Layers", ((FlockHeader) rows.getAdapter().getItem(0)).getFlockName());
    }

    @Test
    public void deletesAFlockWithItsEntriesAndPhotos() throws Exception {
        FlockHeader kept = seedFlock("Layers", 0, 40, 2);
        FlockHeader gone = seedFlock("Broilers", 30, 0, 0);
        // A photo folder with one file, which deleting the flock must remove.
        File photos = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + FlockCreateEditActivity.LOC_IMAGE_TYPE + gone.getId());
        photos.mkdirs();
        assertTrue(new File(photos, "1.jpg").createNewFile());

        FlockManageActivity manage = openForFlock(FlockManageActivity.class, gone.getId());
        manage.findViewById(R.id.fab_edit_flock).performClick();
        FlockCreateEditActivity edit = open(FlockCreateEditActivity.class, shadowOf(manage).getNextStartedActivity());
        // Delete asks for confirmation before removing anything.
        edit.findViewById(R.id.btn_delete).performClick();
        confirm();
        assertTrue(edit.isFinishing());
        // The manage screen gets the edit screen's result code and closes on it, because its flock
        // is gone.
        shadowOf(manage).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        assertTrue(manage.isFinishing());

        // Header, entries and photo folder are gone, while the other flock and its one entry
        // remain.
        assertNull(stored(gone.getId()));
        assertEquals(0L, app.getFlockDetailDao().queryBuilder()
                .where(FlockDetailDao.Properties.FlockId.eq(gone.getId())).count());
        assertFalse(photos.exists());
        assertNotNull(app.getFlockHeaderDao().load(kept.getId()));
        assertEquals(1L, app.getFlockDetailDao().count());
    }
}
