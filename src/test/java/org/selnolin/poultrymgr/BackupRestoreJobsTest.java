/*
 * Drives BackupRestoreActivity under Robolectric on a simulated device and checks local backup
 * with pruning, restore, CSV export to a zip, import with rollback, and sharing the zip by e-mail.
 * ShadowRestart only counts restart requests, ShadowPublicDirs resolves public folders without
 * creating them, and MediaStoreFiles serves the app's MediaStore inserts from real files. setUp
 * calls logIntoDevice before each test. The tests then click views and dialog items, wait on the
 * main looper for background jobs, and compare database rows, file names and alert texts.
 */
package org.selnolin.poultrymgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.selnolin.poultrymgr.activity.BackupRestoreActivity;
import org.selnolin.poultrymgr.activity.LoginActivity;
import org.selnolin.poultrymgr.database.Party;
import org.selnolin.poultrymgr.database.handler.BackupToCSV;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Local backup and restore, CSV export, import and e-mail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BackupRestoreJobsTest.ShadowRestart.class, BackupRestoreJobsTest.ShadowPublicDirs.class})
public class BackupRestoreJobsTest {

    /**
     * PoultryManagerApplication.restartMe() ends the process (Runtime.exit) so that the next start
     * opens the restored file. In a test that would end the JVM: here it only counts the request,
     * and the test then opens the database file as the next process would.
     */
    @Implements(PoultryManagerApplication.class)
    public static class ShadowRestart extends ShadowApplication {
        /**
         * Static and so shared by all tests; logIntoDevice resets it to 0, so each test counts
         * only its own restarts.
         */
        static int restarts;

        @Implementation
        protected void restartMe() {
            restarts++;
        }
    }

    /**
     * Robolectric's getExternalStoragePublicDirectory creates a folder at the path it is given
     * (and fails on an existing file); a device only names the path. The app resolves file paths
     * with it, so the tests use the device's behaviour.
     */
    @Implements(Environment.class)
    public static class ShadowPublicDirs extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            // A null type gives the root itself, and any other type gives root/type without
            // creating it, so the result can be a path that does not exist yet.
            File root = Environment.getExternalStorageDirectory();
            return type == null ? root : new File(root, type);
        }
    }

    /**
     * MediaStore's files table as the app's inserts use it (Robolectric has no media provider):
     * a row is the file RELATIVE_PATH/DISPLAY_NAME, plus the extension of its MIME_TYPE, under
     * the external storage root; as on a device, a name already taken gets " (1)", " (2)", ...
     */
    public static class MediaStoreFiles extends ContentProvider {
        /**
         * A file's position in this list is the id in the Uri that insert returns, and openFile
         * looks the file up by that id; entries are never removed.
         */
        private final List<File> files = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
            // Only text/plain and text/csv get an extension, and any other MIME type, a zip for
            // example, keeps the display name as given. A row named "notes" with text/plain
            // becomes notes.txt.
            String extension = "text/plain".equals(mime) ? ".txt" : "text/csv".equals(mime) ? ".csv" : "";
            // RELATIVE_PATH goes through the shadowed public directory, so every row lands under
            // the external storage root.
            File dir = Environment.getExternalStoragePublicDirectory(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            File file = new File(dir, name + extension);
            // Checks the disk and the list both, because a row already inserted may not have been
            // written yet. If x.csv is taken the name becomes "x (1).csv", then "x (2).csv".
            for (int n = 1; file.exists() || files.contains(file); n++) {
                file = new File(dir, name + " (" + n + ")" + extension);
            }
            // The folders are made here so that the caller can open the new file for writing.
            file.getParentFile().mkdirs();
            files.add(file);
            // The id is the index of the file just added, so the first insert gets 0.
            return ContentUris.withAppendedId(uri, files.size() - 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode text, such as "w", is parsed and the real file is opened, so whatever the
            // app writes through the resolver ends up in that file.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * None of these four members serves anything: no cursor, no type, and nothing is deleted
         * or updated.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A device with mounted, permitted storage and a media provider; the user has logged in. */
    static void logIntoDevice() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both storage permissions are granted, together with the mounted state set above, so the
        // app's storage checks pass.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers the provider under MediaStore's authority, so the app's resolver inserts reach
        // a new MediaStoreFiles whose file list starts empty.
        Robolectric.setupContentProvider(MediaStoreFiles.class, MediaStore.AUTHORITY);
        ShadowRestart.restarts = 0;
        TestSupport.firstLaunch().findViewById(R.id.lets_go).performClick();
        // The home screen started by the login is cleared, so the activity checks in the e-mail
        // test see only what the tests start.
        shadowOf(TestSupport.app()).clearNextStartedActivities(); // the home screen
    }

    /** Party names in the database file, as a newly started app would read them. */
    static List<String> partyNamesOnDisk() {
        List<String> names = new ArrayList<>();
        // Opens the file read-only in a separate connection rather than through the app's, so it
        // sees only what is on disk, such as a restored file.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                TestSupport.app().getDatabasePath("poultrymanager-db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT NAME FROM PARTY ORDER BY NAME", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    static void addParty(String name) {
        TestSupport.app().getPartyDao().insert(new Party(null, name, "", "", "", true, false));
    }

    /** Every row of the app's tables, as text, sorted (Android's android_metadata left out). */
    static List<String> allRows() {
        List<String> rows = new ArrayList<>();
        // Unlike partyNamesOnDisk, this reads through the app's open connection.
        SQLiteDatabase db = (SQLiteDatabase) TestSupport.app().getDatabase().getRawDatabase();
        for (String table : BackupToCSV.getTablesOnDatabase(db)) {
            if (table.equals("android_metadata")) {
                continue;
            }
            // ORDER BY 1 sorts by the first column, and the final sort makes the list independent
            // of the order in which the tables are listed.
            try (Cursor cursor = db.rawQuery("SELECT * FROM " + table + " ORDER BY 1", null)) {
                while (cursor.moveToNext()) {
                    StringBuilder row = new StringBuilder(table);
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        row.append('|').append(cursor.getString(i));
                    }
                    rows.add(row.toString());
                }
            }
        }
        Collections.sort(rows);
        return rows;
    }

    /** Runs the main looper until the condition holds (background work posts its results). */
    static void await(BooleanSupplier condition) throws Exception {
        // Gives up after 150 rounds of settle(200) and then asserts, so a condition that never
        // holds fails the test instead of leaving it waiting.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            TestSupport.settle(200);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The message of the alert showing now, or null. */
    static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is missing or no longer showing gives null, and so does a dialog with no
        // message view or an empty message.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null || message.getText().length() == 0 ? null : message.getText().toString();
    }

    // open() replaces it with a newly set-up activity; the tests reopen the screen after a backup,
    // which leaves the backup button disabled.
    private BackupRestoreActivity screen;

    @Before
    public void setUp() throws Exception {
        logIntoDevice();
    }

    private void open() {
        screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    // The arguments alternate entry name and entry text, so ("version.txt", "2.0.0,4") writes one
    // entry; an odd count makes the i + 1 index throw.
    private static void writeZip(File zip, String... namesAndTexts) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Chooses a file in the import list (the export folder) and starts the import. */
    private String importFromList(String fileName) throws Exception {
        click(R.id.import_csv_file);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the item by its shown name rather than its position; a name that is not listed
        // gives index -1.
        shadowOf(chooser).clickOnItem(Arrays.asList(shadowOf(chooser).getItems()).indexOf(fileName));
        click(R.id.btn_import_csv);
        // The message is read before the dismiss, because alertMessage gives null once the dialog
        // is no longer showing.
        await(() -> alertMessage() != null);
        String message = alertMessage();
        ShadowDialog.getLatestDialog().dismiss();
        return message;
    }

    @Test
    public void twoLocalBackupsPruneOldOnesAndRestoreDropsLaterData() throws Exception {
        File backupDir = FileUtils.getAPISpecificFile(Constants.BACKUP_DIR);
        backupDir.mkdirs();
        for (int i = 1; i <= 10; i++) { // ten old backups: each new backup first removes the oldest
            // The names end in 01 to 10. The two new backups remove 01 and 02, which leaves 03 to
            // 10 and the two new files.
            new File(backupDir, String.format("poultrymanager-db_v4_2020010100000%02d", i)).createNewFile();
        }
        addParty("A before both");
        open();
        click(R.id.local_backup);
        click(R.id.btn_local_backup_db);
        // A finished backup disables its button, so the second backup needs the screen reopened.
        assertFalse(screen.findViewById(R.id.btn_local_backup_db).isEnabled());
        Thread.sleep(1100); // backup names carry the time to the second
        addParty("B before second");
        open();
        click(R.id.local_backup);
        click(R.id.btn_local_backup_db);
        addParty("C after both");

        open();
        click(R.id.local_restore);
        click(R.id.local_restore_file);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> listed = Arrays.asList(shadowOf(chooser).getItems());
        // 10 = the 8 old backups kept + the 2 new ones.
        assertEquals(10, listed.size());
        assertFalse(listed.contains("poultrymanager-db_v4_202001010000002"));
        assertTrue(listed.contains("poultrymanager-db_v4_202001010000003"));
        // The list is newest first, so index 9 is the oldest one kept, 03, whose name carries v4.
        shadowOf(chooser).clickOnItem(9); // a copy of an older schema is refused
        click(R.id.btn_local_restore_db);
        // The expected text is the invalid-version message filled in with "" and the app's version
        // name.
        assertEquals(screen.getString(R.string.invalid_import_file_version, "",
                TestSupport.app().getAppVersionName()), alertMessage());
        click(R.id.local_restore_file);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // newest first: the first backup
        click(R.id.btn_local_restore_db);

        // The restore asks for one restart, and the file read from disk holds only what the first
        // backup had.
        assertEquals(1, ShadowRestart.restarts);
        List<String> names = partyNamesOnDisk();
        assertTrue(names.contains("A before both"));
        assertFalse(names.contains("B before second"));
        assertFalse(names.contains("C after both"));
        // Setting up LoginActivity plays the app's next start, which is what shows the success
        // toast.
        Robolectric.buildActivity(LoginActivity.class).setup(); // the restarted app
        assertEquals("\u2714 " + screen.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localBackupIsTakenBesideKeptFoldersAndAnUnfinishedCopy() throws Exception {
        File backupDir = FileUtils.getAPISpecificFile(Constants.BACKUP_DIR);
        // Folders with backup-style names and a hidden .part file sit beside the new backup.
        for (int i = 1; i <= 10; i++) { // backup folders, which the pruning keeps
            new File(backupDir, String.format("poultrymanager-db_v5_2020010100000%02d", i)).mkdirs();
        }
        // left by a copy that was cut short
        new File(backupDir, ".poultrymanager-db_v5_202001010000011.part").createNewFile();
        open();
        click(R.id.local_backup);
        click(R.id.btn_local_backup_db);

        assertFalse(screen.findViewById(R.id.btn_local_backup_db).isEnabled());
        // 12 = 10 folders + the .part file + the new backup, so nothing on disk was removed.
        assertEquals(12, backupDir.listFiles().length);
        // listFilesInDir returns one entry, so the folders and the .part file are left out of what
        // it lists.
        assertEquals(1, FileUtils.listFilesInDir(Constants.BACKUP_DIR).size());
    }

    @Test
    public void csvExportShowsTheErrorWhenItsFolderCannotBeMade() throws Exception {
        open();
        File exportDir = FileUtils.getAPISpecificFile(Constants.EXPORT_DIR);
        FileUtils.deleteFile(exportDir);
        // A plain file now has the export folder's name, so the folder cannot be created when the
        // export runs.
        exportDir.createNewFile(); // e.g. the storage changed after the screen opened
        click(R.id.csv_export);
        click(R.id.btn_export_to_csv);
        await(() -> alertMessage() != null);
        assertEquals(screen.getString(R.string.error_exporting), alertMessage());
    }

    @Test
    public void csvExportImportsBackIntoAChangedDatabase() throws Exception {
        addParty("Exported farm");
        // The amount has more significant digits than getString in allRows shows, so the check at
        // the end tests precision as well.
        TestSupport.app().getDatabase().execSQL("INSERT INTO SALE (FLOCK, SALE_DATE, SALE_AMOUNT, SALE_ITEM,"
                + " NUM_OF_ITEMS, ITEM_UNITS, CUSTOMER_ID, PAYMENT_METHOD, PAYMENT_STATUS, SALE_DESC)"
                + " VALUES (0, 20250602, 1234567.89, 1, 1, 'lot', 1, 1, 'Paid', 'farm sale')");
        // Snapshot taken before the export; the import must bring the tables back to exactly this.
        List<String> exported = allRows();
        open();
        click(R.id.csv_export);
        click(R.id.btn_export_to_csv);
        await(() -> alertMessage() != null);
        assertEquals(screen.getString(R.string.db_export_success), alertMessage());

        // The zip comes back from elsewhere (e.g. the e-mail) into Downloads, into a changed database.
        File exportDir = FileUtils.getAPISpecificFile(Constants.EXPORT_DIR);
        File received = new File(FileUtils.getAPISpecificFile(Environment.DIRECTORY_DOWNLOADS), "farm.zip");
        // Copies the first .zip in the export folder to Downloads under the name farm.zip.
        Files.copy(exportDir.listFiles((dir, name) -> name.endsWith(".zip"))[0].toPath(), received.toPath());
        addParty("Added after the export");
        // The database now differs from the export in two ways, an extra party and an emptied ITEM
        // table, and the import has to undo both.
        TestSupport.app().getDatabase().execSQL("DELETE FROM ITEM");

        open();
        click(R.id.csv_import);
        click(R.id.import_csv_file);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // More
        TestSupport.settle(0);
        // The picker list is the first child of the dialog's content view, and farm.zip is clicked
        // by name.
        ListView picker = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < picker.getAdapter().getCount(); i++) {
            if (picker.getAdapter().getItem(i).equals("farm.zip")) {
                shadowOf(picker).performItemClick(i);
            }
        }
        click(R.id.btn_import_csv);
        // A successful import ends in a restart request rather than in an alert.
        await(() -> ShadowRestart.restarts == 1);

        // The party added after the export is gone and the ITEM rows are back.
        assertEquals(exported, allRows());
        // Amounts come back at full precision (getString above shows only six digits).
        try (Cursor amount = TestSupport.app().getDatabase().rawQuery("SELECT SALE_AMOUNT FROM SALE", null)) {
            assertTrue(amount.moveToFirst());
            assertEquals(1234567.89, amount.getDouble(0), 0);
        }
    }

    @Test
    public void importRefusesBrokenAndOtherVersionZipsAndRollsBackAFailedOne() throws Exception {
        // Rows are read through the app's connection and party names from disk, because a failed
        // import is checked both ways.
        List<String> before = allRows();
        List<String> namesBefore = partyNamesOnDisk();
        open();
        File exportDir = FileUtils.getAPISpecificFile(Constants.EXPORT_DIR);
        Files.write(new File(exportDir, "broken.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // version.txt holds "versionName,databaseVersion"; this one does not match the running
        // app, while bad-rows.zip below matches it but gives PARTY only an _id column.
        writeZip(new File(exportDir, "older.zip"), "version.txt", "2.0.0,4", "PARTY.csv", "\"_id\",\"NAME\"\n\"1\",\"Old farm\"\n");
        String current = TestSupport.app().getAppVersionName() + "," + TestSupport.app().getDatabaseVersion();
        writeZip(new File(exportDir, "bad-rows.zip"), "version.txt", current, "PARTY.csv", "\"_id\"\n\"1\"\n");
        click(R.id.csv_import);

        assertEquals(screen.getString(R.string.invalid_import_file), importFromList("broken.zip"));
        assertEquals(screen.getString(R.string.invalid_import_file), importFromList("older.zip"));
        // The two refused zips left every row as it was.
        assertEquals(before, allRows());
        // bad-rows.zip passes the version check and then fails while its rows are imported.
        assertEquals(screen.getString(R.string.error_importing), importFromList("bad-rows.zip"));
        assertEquals(namesBefore, partyNamesOnDisk()); // the copy taken before clearing is back
        // A failed import never requests a restart.
        assertEquals(0, ShadowRestart.restarts);
    }

    @Test
    public void csvExportAgainIntoTheSameFolderRewritesItsTableFiles() throws Exception {
        String dir = Constants.EXPORT_DIR + "/again";
        assertTrue(FileUtils.createFolder(TestSupport.app(), dir));
        assertTrue(BackupToCSV.exportToCSV(TestSupport.app(), dir));
        addParty("Added before the second export");
        // The second export runs into a folder that already holds the first export's files.
        assertTrue(BackupToCSV.exportToCSV(TestSupport.app(), dir)); // e.g. a retry after a failed export

        List<String> expected = new ArrayList<>();
        for (String table : BackupToCSV.getTablesOnDatabase((SQLiteDatabase) TestSupport.app().getDatabase().getRawDatabase())) {
            expected.add(table + ".csv");
        }
        File folder = FileUtils.getAPISpecificFile(dir);
        List<String> written = Arrays.asList(folder.list());
        // folder.list() gives no set order, so both lists are sorted before comparing: exactly one
        // .csv per table, and nothing extra.
        Collections.sort(expected);
        Collections.sort(written);
        assertEquals(expected, written);
        // PARTY.csv holds the party added between the two exports, so its file was written again
        // and not left as it was.
        assertTrue(new String(Files.readAllBytes(new File(folder, "PARTY.csv").toPath()), StandardCharsets.UTF_8)
                .contains("Added before the second export"));
    }

    @Test
    public void exportCanBeSentByEmailAsFileProviderUri() throws Exception {
        open();
        click(R.id.csv_export);
        click(R.id.email_csv);
        click(R.id.btn_export_to_csv);
        // With the e-mail option checked, the export ends by starting an activity; the test waits
        // until one has been recorded.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip is shared as a content Uri under the app's provider authority, not as a file
        // path.
        assertEquals("org.selnolin.poultrymgr.provider", zip.getAuthority());
        List<String> entries = new ArrayList<>();
        // The zip is read through the content resolver, the way a receiving app would open it.
        try (ZipInputStream in = new ZipInputStream(screen.getContentResolver().openInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        assertTrue(entries.contains("version.txt"));
        assertTrue(entries.contains("PARTY.csv"));
    }
}
