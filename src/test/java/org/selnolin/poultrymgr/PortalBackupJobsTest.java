/*
 * Checks the portal backup screen and the automatic backup against a local PortalServer. The
 * server writes into a temporary folder and listens on a free port. setUp logs into the device,
 * starts the server and points ApiClient at it through a system property, and tearDown stops it
 * and clears the property. The upload test subscribes, uploads twice, restores the older copy and
 * deletes both. Two tests check the toast for a failing or unreachable server. The sync test binds
 * the manifest's sync adapter service, runs a sync as the system would and waits for the automatic
 * copy to reach the portal. ShadowRestart's restarts counter is how a finished restore is
 * detected.
 */
package org.selnolin.poultrymgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.selnolin.poultrymgr.activity.BackupRestoreActivity;
import org.selnolin.poultrymgr.activity.PortalBackupActivity;
import org.selnolin.poultrymgr.api.ApiClient;
import org.selnolin.poultrymgr.database.AppUser;
import org.selnolin.poultrymgr.portal.PortalServer;
import org.selnolin.poultrymgr.sync.SyncService;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.FileUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Portal backup against the portal replacement, and the automatic backup. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BackupRestoreJobsTest.ShadowRestart.class, BackupRestoreJobsTest.ShadowPublicDirs.class})
public class PortalBackupJobsTest {

    // Portal-side user id. kept() reads the server's files for this user under MFPM/<id>/<mode> in
    // the temporary folder.
    private static final long PORTAL_USER = 42L;

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        BackupRestoreJobsTest.logIntoDevice();
        portal = new PortalServer(storage.getRoot());
        // Port 0 lets the system pick a free port, and getBaseUrl() then reports the address
        // actually bound.
        portal.start(0);
        System.setProperty(ApiClient.API_URL_PROPERTY, portal.getBaseUrl());
    }

    @After
    public void tearDown() {
        portal.stop();
        System.clearProperty(ApiClient.API_URL_PROPERTY);
    }

    /** Test code alone: the user has paid and the portal knows them. */
    private static void subscribe() {
        TestSupport.markUserPaid();
        // Row 1 is the device's user, given the portal id so that uploads land under kept()'s
        // path.
        AppUser user = TestSupport.app().getAppUserDao().loadByRowId(1L);
        user.setPortalUserId(PORTAL_USER);
        TestSupport.app().getAppUserDao().insertOrReplace(user);
    }

    private File[] kept(String mode) {
        File[] files = new File(storage.getRoot(), "MFPM/" + PORTAL_USER + "/" + mode).listFiles();
        // listFiles() gives null when the user's folder does not exist yet. That is read as no
        // files.
        return files == null ? new File[0] : files;
    }

    private static ListView list(PortalBackupActivity screen) {
        return screen.findViewById(R.id.list_portal_files);
    }

    private static int rows(PortalBackupActivity screen) {
        ListView list = list(screen);
        // The first adapter entry is a header, so the count minus one is the number of backups. A
        // hidden list or a missing adapter counts as zero rows.
        return list.getVisibility() != View.VISIBLE || list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 1;
    }

    /** A visit to the portal screen that uploads one backup. */
    private PortalBackupActivity uploadVisit(Intent intent, int rowsAfter) throws Exception {
        PortalBackupActivity screen = Robolectric.buildActivity(PortalBackupActivity.class, intent).setup().get();
        // Waits until the latest dialog, the one shown while the screen loads, has closed, so the
        // backup button is ready.
        BackupRestoreJobsTest.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        screen.findViewById(R.id.btn_portal_backup_db).performClick();
        BackupRestoreJobsTest.await(() -> rows(screen) == rowsAfter);
        // The button stays disabled once the upload has finished and the list has grown.
        assertFalse(screen.findViewById(R.id.btn_portal_backup_db).isEnabled());
        return screen;
    }

    @Test
    public void portalUploadListRestoreAndDeleteOfTwoBackups() throws Exception {
        BackupRestoreActivity backups = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        backups.findViewById(R.id.portal_backup_layout).performClick();
        assertEquals(backups.getString(R.string.general_not_subscribed), BackupRestoreJobsTest.alertMessage());
        // When not subscribed, the tap only shows the alert and starts no screen.
        assertNull(shadowOf(backups).getNextStartedActivity());

        subscribe();
        backups.findViewById(R.id.portal_backup_layout).performClick();
        Intent open = shadowOf(backups).getNextStartedActivity();
        assertEquals(PortalBackupActivity.class.getName(), open.getComponent().getClassName());

        // A copy of the database before both uploads, as an earlier restore's download left it in tmp.
        File tmp = FileUtils.getAPISpecificFile(Constants.TEMP_DIR);
        // Files.copy fails if the file already exists in tmp, so this relies on tmp not holding
        // one yet.
        Files.copy(TestSupport.app().getDatabasePath("poultrymanager-db").toPath(), new File(tmp, "poultrymanager-db").toPath());
        BackupRestoreJobsTest.addParty("In both uploads");
        uploadVisit(open, 1);
        Thread.sleep(1100); // backup names carry the time to the second
        BackupRestoreJobsTest.addParty("In the second upload");
        PortalBackupActivity screen = uploadVisit(open, 2);
        assertEquals(2, kept("manual").length);
        BackupRestoreJobsTest.addParty("Written after the uploads");

        // Long-press the older backup (rows: header, newest, older) and choose Restore.
        ListView list = list(screen);
        // Position 2 is the older backup, because row 0 is the header and row 1 the newest.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the long-press menu is Restore, which ends in a restart counted by the shadow.
        shadowOf(menu).clickOnItem(0);
        BackupRestoreJobsTest.await(() -> BackupRestoreJobsTest.ShadowRestart.restarts == 1);
        // Only the party added before the first upload survives, which shows that the older backup
        // was restored and not the newer one or the live database.
        List<String> names = BackupRestoreJobsTest.partyNamesOnDisk();
        assertTrue(names.contains("In both uploads"));
        assertFalse(names.contains("In the second upload"));
        assertFalse(names.contains("Written after the uploads"));

        // Delete both.
        Menu actions = ((Toolbar) screen.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        // Entering delete mode swaps in the done action and makes rows selectable for the delete
        // button.
        actions.performIdentifierAction(R.id.delete_item, 0);
        assertTrue(actions.findItem(R.id.done_delete_item).isVisible());
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(2);
        screen.findViewById(R.id.btn_delete_files).performClick();
        BackupRestoreJobsTest.await(() -> screen.findViewById(R.id.no_data_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, kept("manual").length);
    }

    @Test
    public void errorStatusWithAnEmptyBodyShowsTheStatusMessage() throws Exception {
        subscribe();
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            // A length of -1 sends a 503 with no body, so the toast can only come from the HTTP
            // status text.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        // ApiClient is pointed at this failing server instead of the portal for the rest of the
        // test.
        System.setProperty(ApiClient.API_URL_PROPERTY, "http://127.0.0.1:" + failing.getAddress().getPort() + "/api/");
        try {
            PortalBackupActivity screen = Robolectric.buildActivity(PortalBackupActivity.class).setup().get();
            BackupRestoreJobsTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("\u2716 Service Unavailable", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.no_data_layout).getVisibility());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void stoppedPortalShowsTheConnectionError() throws Exception {
        subscribe();
        // The port is read before stopping, so the expected connection-error text can name it.
        int port = portal.getPort();
        portal.stop();
        PortalBackupActivity screen = Robolectric.buildActivity(PortalBackupActivity.class).setup().get();
        BackupRestoreJobsTest.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().startsWith("\u2716 Failed to connect to /127.0.0.1:" + port));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_data_layout).getVisibility());
    }

    @Test
    public void syncFrameworkRunOfTheAdapterUploadsAnAutoCopy() throws Exception {
        subscribe();
        TestSupport.clearStatics(SyncService.class);
        PoultryManagerApplication app = TestSupport.app();
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        // Resolving by the sync adapter action with meta-data checks the manifest declaration the
        // system would use to find the adapter.
        ResolveInfo found = app.getPackageManager().resolveService(bind, PackageManager.GET_META_DATA);
        assertEquals(SyncService.class.getName(), found.serviceInfo.name);
        assertEquals(R.xml.syncadapter, found.serviceInfo.metaData.getInt("android.content.SyncAdapter"));

        SyncService service = Robolectric.buildService(SyncService.class, bind).create().get();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(bind));
        CountDownLatch finished = new CountDownLatch(1);
        // The adapter is driven through its binder the way the system's sync manager would call
        // it.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the system's sync manager calls in
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, app.getString(R.string.content_authority), new Account("farm", app.getString(R.string.auth)), new Bundle());
        // The sync context's onFinished call releases the latch, and the 30-second bound keeps a
        // stuck sync from hanging the test.
        assertTrue(finished.await(30, TimeUnit.SECONDS));

        // The upload is enqueued and finishes after the sync: wait until the portal holds it whole.
        long size = app.getDatabasePath("poultrymanager-db").length();
        BackupRestoreJobsTest.await(() -> kept("auto").length == 1 && kept("auto")[0].length() == size);
        // Automatic copies are named from the database file name, the database version and a
        // suffix after an underscore.
        assertTrue(kept("auto")[0].getName().startsWith("poultrymanager-db_v" + app.getDatabaseVersion() + "_"));
    }
}
