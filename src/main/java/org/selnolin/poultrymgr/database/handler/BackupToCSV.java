/*
 * Backs the app database up to a folder of CSV files, one per table plus a version file, and
 * restores such a folder. For export, initExport writes a line of the form
 * "versionName,databaseVersion". exportToCSV then lists the tables, createFile makes a file or
 * MediaStore entry for each table (MediaStore on API 29 and above, plain files below), and
 * writeCsv writes a header row followed by every row of that table. The static db field is set by
 * exportToCSV and read by writeCsv, so writeCsv depends on exportToCSV having run first. For
 * import, initImport checks the version line against the running app, clearDatabase copies the
 * database file aside and recreates empty tables, and importFromCSV inserts the rows of each file
 * into the table named after that file.
 */
package org.selnolin.poultrymgr.database.handler;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriter;
import com.opencsv.enums.CSVReaderNullFieldIndicator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.database.DaoMaster;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.FileUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

public class BackupToCSV {
    private static final String TAG = "BackupToCSV";
    /**
     * Shared between exportToCSV, which assigns it at the start of every export, and writeCsv,
     * which queries it.
     */
    private static SQLiteDatabase db;

    public static boolean initExport(PoultryManagerApplication app, String outputDir) {
        try {
            // On API 28 and below this is the file that gets written; on API 29 and above only its
            // name is used, in the log message.
            File initFile = new File(outputDir, "version.txt");

            /* Get App versions */
            String appVersion;
            try {
                // For example, version name 2.1.0 with database version 5 gives "2.1.0,5", which
                // is the two-part line initImport expects.
                appVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName +
                        "," +
                        app.getDatabaseVersion();
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Unable to read application version.", e);
                // The fallback keeps the two-part "version,dbVersion" shape, so initImport can
                // still parse the line.
                appVersion = "0.0.0," + app.getDatabaseVersion();
            }

            // The same outputDir string is used as a MediaStore relative path in this branch and
            // as a filesystem directory in the else branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // API 29 and above
                try {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, "version");
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, outputDir);

                    // Each call inserts a new MediaStore entry and writes the version text into it
                    // through the returned Uri.
                    Uri uri = app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);

                    OutputStream fos = app.getContentResolver().openOutputStream(uri);
                    fos.write(appVersion.getBytes());
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Could not create file: " + initFile.getName());
                    return false;
                }
            } else {
                // API 28 and below
                if (!initFile.exists()) {
                    // The file is only created when it is missing; an existing file is truncated
                    // and rewritten by the FileWriter below.
                    if (!initFile.createNewFile()) {
                        Log.e(TAG, "Could not create file: " + initFile.getName());
                        return false;
                    }
                }

                FileWriter writer = new FileWriter(initFile);
                writer.write(appVersion);
                writer.close();
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    public static boolean exportToCSV(final PoultryManagerApplication app, final String outDir) {
        try {
            // Must run before the loop, because writeCsv queries the static db field.
            db = (SQLiteDatabase) app.getDatabase().getRawDatabase();
            // Every table in sqlite_master is included, such as sqlite_sequence, which SQLite
            // creates for AUTOINCREMENT tables like VACCINATION.
            List<String> tables = getTablesOnDatabase(db);

            Log.d(TAG, "Started to fill the backup file in " + outDir);
            final long started = System.currentTimeMillis();
            for (String table : tables) {
                Uri insertedFile = createFile(app, outDir, table);
                // createFile returns null when the table's file cannot be created; the export then
                // stops and reports the failure.
                if (Objects.isNull(insertedFile)) {
                    return false;
                }

                // Opening in "w" mode works for both the content Uri from MediaStore and the file
                // Uri used on older API levels.
                AssetFileDescriptor assetFileDescriptor = app
                        .getContentResolver()
                        .openAssetFileDescriptor(insertedFile, "w");
                FileDescriptor fd = assetFileDescriptor.getFileDescriptor();
                // writeCsv logs its own failures and returns false; the export then stops and
                // reports the failure.
                if (!writeCsv(fd, table)) {
                    return false;
                }
            }
            final long finished = System.currentTimeMillis();

            Log.d(TAG, "Creating backup took " + (finished - started) + "ms.");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }

        return true;
    }

    /**
     * If the query fails, the error is logged and the names collected up to that point are
     * returned.
     */
    public static List<String> getTablesOnDatabase(SQLiteDatabase db) {
        List<String> tables = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

            // moveToFirst returns false for an empty result, so the list then stays empty.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    tables.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
        } catch(Exception e){
            Log.e(TAG, "Could not get the table names from db", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tables;
    }

    private static boolean writeCsv(FileDescriptor fd, String tableName) {
        CSVWriter writer = null;
        Cursor cursor = null;

        try {
            writer = new CSVWriter(new FileWriter(fd));
            cursor = db.rawQuery("SELECT * FROM " + tableName, null);

            // The header row is the single line that importFromCSV skips when reading the file
            // back.
            final String columnNames[] = cursor.getColumnNames();
            writer.writeNext(columnNames);
            while (cursor.moveToNext()) {
                int colCount = cursor.getColumnCount();
                String[] row = new String[colCount];

                for (int col = 0; col < colCount; col++) {
                    // Numbers are formatted explicitly (INTEGER 5 becomes "5", REAL 2.5 becomes
                    // "2.5"). For a NULL cell, getString returns null, which CSVWriter writes as
                    // an empty unquoted field; importFromCSV reads such fields back as null.
                    int type = cursor.getType(col);
                    if(type == Cursor.FIELD_TYPE_FLOAT) {
                        row[col] = Double.toString(cursor.getDouble(col));
                    } else if(type == Cursor.FIELD_TYPE_INTEGER) {
                        row[col] = Long.toString(cursor.getLong(col));
                    } else {
                        row[col] = cursor.getString(col);
                    }
                }
                writer.writeNext(row);
            }
            // CSVWriter keeps write errors to itself; checkError flushes and reports them.
            if (writer.checkError()) {
                throw writer.getException();
            }
        } catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        } finally {
            try {
                // Closing the writer also flushes whatever is still buffered into the file
                // descriptor.
                if (Objects.nonNull(writer)) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (Objects.nonNull(cursor)) {
                cursor.close();
            }
        }
        return true;
    }

    private static Uri createFile(final Context context, final String dir, final String tableName) {
        try {
            // On API 29+ dir is a MediaStore relative path; the existence check resolves it to the
            // folder those inserts write to.
            final File outputFile = new File(FileUtils.getAPISpecificFile(dir), tableName + ".csv");
            if (!outputFile.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // API 29 and above
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, tableName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "text/csv");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);

                    // The MediaStore entry is named after the table and placed under the relative
                    // path dir; the Uri that is returned is where writeCsv's output goes.
                    return context
                            .getContentResolver()
                            .insert(MediaStore.Files.getContentUri("external"), values);
                } else {
                    // API 28 and below
                    if (outputFile.createNewFile()) {
                        return Uri.fromFile(outputFile);
                    }
                    // Falls through to the final return, so the caller receives null.
                    Log.e(TAG, "Could not create file: " + outputFile.getName());
                }
            } else {
                // A file left by an earlier export into this folder is written over.
                return Uri.fromFile(outputFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static int initImport(PoultryManagerApplication app, String importDir) {
        /*
            1 - Init file exists but versions don't match.
            2 - Init file found.
            0 - Init file missing for any reason.
         */
        try {
            // Unlike export, import reads the folder through the plain File API on every API
            // level.
            File initFile = new File(importDir, "version.txt");

            /* Check if import directory contains an init file and if contains the correct information */
            if (!initFile.exists()) {
                Log.e(TAG, "Could not find init file: " + initFile.getName());
                return 0;
            }

            /* Get App versions */
            String appVersion;
            try {
                // Only the version name is compared here; the database version is checked
                // separately against the second field.
                appVersion = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Unable to read application version.", e);
                appVersion = "0.0.0";
            }
            String dbVersion = String.valueOf(app.getDatabaseVersion());

            BufferedReader reader = new BufferedReader(new FileReader(initFile));
            // Only the first line is read, and it must be exactly "versionName,dbVersion".
            String initVersions = reader.readLine();

            if(StringUtils.isEmpty(initVersions)) {
                Log.e(TAG, "version.txt is empty.");
                return 0;
            }

            // "2.1.0,5" splits into "2.1.0" and "5"; a line without a comma gives a single part
            // and returns 0.
            String[] versions = initVersions.split(",");
            if (versions.length != 2) {
                Log.e(TAG, "Invalid version.txt file.");
                return 0;
            }

            /* Check versions */
            boolean invalidVersion = StringUtils.notEquals(appVersion, versions[0])
                                        || StringUtils.notEquals(dbVersion, versions[1]);
            if(invalidVersion) {
                Log.e(TAG, "Invalid version for the app file.");

                final String invalidImportVersion = String.format("(version: %s)", versions[0]);
                // The alert shows both the file's version and the running app version so the user
                // can see why the import stopped.
                CustomUtils.showCustomAlert(app,
                        app.getString(R.string.import_csv),
                        app.getString(R.string.invalid_import_file_version, invalidImportVersion, appVersion),
                        Constants.ACTION_ERROR);

                // The alert has already been shown, so returning 1 rather than 0 lets the caller
                // treat a version mismatch differently from a missing file.
                return 1;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return 0;
        }

        return 2;
    }

    public static boolean clearDatabase(PoultryManagerApplication app, long timestamp) {
        // Backup current database first
        if (FileUtils.initAppDirs(app.getApplicationContext())) {
            // The copy is named from the database version and the timestamp; for example, version
            // 5 with timestamp 123 gives poultrymanager-db_v5_123 in the restore export folder.
            if(FileUtils.copyFile(app,
                    app.getDatabasePath(Constants.DATABASE_NAME),
                    false,
                    new File(Constants.RESTORE_EXPORT_DIR + "/poultrymanager-db_v" + app.getDatabaseVersion() + "_" + timestamp),
                    true, false).getStatus() == Constants.ACTION_SUCCESS) { // Check if backup was successful ...
                // Drop all tables and start anew...
                DaoMaster.dropAllTables(app.getDatabase(), true);
                // The tables are recreated empty, so importFromCSV's plain INSERTs do not run into
                // rows that are already there.
                DaoMaster.createAllTables(app.getDatabase(), true);
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    public static boolean importFromCSV(final PoultryManagerApplication app, final String importDir) {
        try {
            final File importDirFile = new File(importDir);
            if (!importDirFile.exists() || !importDirFile.isDirectory()) {
                Log.e(TAG, "Could not read import files from: " + importDirFile.getName());
                return false;
            }

            // Every file in the folder is treated as one table named by its base name, so
            // VACCINATION.csv fills VACCINATION. If the folder cannot be listed, requireNonNull
            // throws and the method returns false.
            for(File csvFile : Objects.requireNonNull(importDirFile.listFiles())) {
                final String tableName = FileUtils.getBaseName(csvFile.getName());
                // Skipping one line drops writeCsv's header row. Because the INSERT below has no
                // column list, the field order in the file must match the table's column order.
                // Empty unquoted fields are read as null.
                CSVReader csvReader = new CSVReaderBuilder(new FileReader(csvFile))
                        .withSkipLines(1)
                        .withFieldAsNull(CSVReaderNullFieldIndicator.EMPTY_SEPARATORS)
                        .build();
                String[] nextLine;

                SQLiteDatabase db = (SQLiteDatabase) app.getDatabase().getRawDatabase();
                while ((nextLine = csvReader.readNext()) != null) {
                    /* Bind the line's fields as arguments instead of building them into the SQL */
                    String[] placeholders = new String[nextLine.length];
                    // One placeholder per field: a nine-field VACCINATION line gives
                    // VALUES(?,?,?,?,?,?,?,?,?). The strings are bound as arguments, and SQLite's
                    // column affinity converts numeric text in INTEGER columns.
                    Arrays.fill(placeholders, "?");

                    // Doubling any quote characters in the file-derived name keeps it a single
                    // quoted identifier. Each row is its own statement with no enclosing
                    // transaction, so a failure leaves the rows already inserted in place.
                    db.execSQL("INSERT INTO \"" + tableName.replace("\"", "\"\"") + "\" VALUES("
                            + TextUtils.join(",", placeholders) + ");", nextLine);
                }

                // Each reader is closed before the next file is opened.
                csvReader.close();
            }
        } catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
        return true;
    }

}
