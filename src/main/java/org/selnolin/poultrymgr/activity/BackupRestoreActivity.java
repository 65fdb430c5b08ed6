/*
 * Saves and restores the app's database in two ways: as a raw copy of the database file in a
 * backup folder, or as a zipped set of CSV files. It also opens a portal backup screen after a
 * subscription check. Tapping one of the four option rows shows that row's panel, hides the others
 * and unchecks the other radio group; the panel's button then runs the action. Raw restore stages
 * the chosen file in a temp folder, copies it over the live database and restarts the app. CSV
 * export and import run as background tasks with a progress dialog, and a failed import calls
 * importComplete, which copies a rollback file into place if one exists. Storage permission is
 * requested on create, and the screen closes if it is refused.
 */
package org.selnolin.poultrymgr.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.developer.filepicker.model.DialogConfigs;
import com.developer.filepicker.model.DialogProperties;
import com.developer.filepicker.view.FilePickerDialog;
import com.google.android.material.textfield.TextInputEditText;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseNoButtonsActivity;
import org.selnolin.poultrymgr.database.handler.BackupToCSV;
import org.selnolin.poultrymgr.listener.CSVTaskListener;
import org.selnolin.poultrymgr.task.PMAsyncTask;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.CustomProgressDialog;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.FileUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * Implements CSVTaskListener so that each ImportCSVTask can be handed this activity and report its
 * result through importComplete.
 */
public class BackupRestoreActivity extends BaseNoButtonsActivity
		implements CSVTaskListener, View.OnClickListener {

	/**
	 * Set once in onCreate, so every export started from this screen instance targets the same
	 * folder name.
	 */
	private String exportCSVDir;
	/**
	 * Set once in onCreate from FileUtils.initAppDirs; every file action checks it first and shows
	 * the sdcard error instead of running.
	 */
	private boolean sdcardReady;

	private RelativeLayout rlLocalBackUp;
	private RelativeLayout rlLocalRestore;
	private RelativeLayout rlCSVExport;
	private RelativeLayout rlCSVImport;
	private RadioGroup rgLocal;
	private TextInputEditText tvRestoreLocalFile;
	private TextInputEditText tvImportCSVFile;
	private Button btnLocalBackup;
	private Button btnLocalRestoreDb;
	private Button btnExportCSV;
	private Button btnImportCSV;
	private CheckBox chkEmailCSV;
	private LinearLayout llPlaceHolder;
	private RadioGroup rgCSV;
	private final String TAG = "BackupRestoreActivity";
	/**
	 * Written by the ImportCSVTask constructor and read by importComplete to rebuild the rollback
	 * file name, so both refer to the same import run.
	 */
	private long csvImportTimeStamp;
	/**
	 * Matched in onRequestPermissionsResult to recognise the answer to requestPermission.
	 */
	private static final int PERMISSION_REQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_backup_restore);

		// check status of sdcard
		sdcardReady = FileUtils.initAppDirs(this);

		tvRestoreLocalFile = findViewById(R.id.local_restore_file);
		btnLocalRestoreDb = findViewById(R.id.btn_local_restore_db);
		rlLocalBackUp = findViewById(R.id.local_backup_relative_layout);
		rlLocalRestore = findViewById(R.id.local_restore_db_relative_layout);
		rgLocal = findViewById(R.id.rg_local_group);
		tvImportCSVFile = findViewById(R.id.import_csv_file);
		btnExportCSV = findViewById(R.id.btn_export_to_csv);
		btnImportCSV = findViewById(R.id.btn_import_csv);
		chkEmailCSV = findViewById(R.id.email_csv);
		rlCSVExport = findViewById(R.id.export_to_csv_relative_layout);
		rlCSVImport = findViewById(R.id.import_csv_relative_layout);
		rgCSV = findViewById(R.id.rg_csv_group);
		llPlaceHolder = findViewById(R.id.place_holder);

		// The four option rows only choose which panel is visible; the buttons and text fields
		// below start the actual work, and every click is routed through onClick.
		findViewById(R.id.local_backup).setOnClickListener(this);
		findViewById(R.id.local_restore).setOnClickListener(this);
		findViewById(R.id.csv_export).setOnClickListener(this);
		findViewById(R.id.csv_import).setOnClickListener(this);
		findViewById(R.id.portal_backup_layout).setOnClickListener(this);
		btnLocalBackup = findViewById(R.id.btn_local_backup_db);

		btnLocalBackup.setOnClickListener(this);
		btnLocalRestoreDb.setOnClickListener(this);

		tvRestoreLocalFile.setOnClickListener(this);
		btnExportCSV.setOnClickListener(this);
		tvImportCSVFile.setOnClickListener(this);
		btnImportCSV.setOnClickListener(this);


		// With database version 5 this becomes EXPORT_DIR, a separator, then "PoultryManager_v5_"
		// followed by the formatted current timestamp.
		exportCSVDir = Constants.EXPORT_DIR + File.separator + "PoultryManager_v"
				+ ((PoultryManagerApplication) getApplication()).getDatabaseVersion() + "_"
				+ DateUtils.getFormattedTimeStampAsLong(new Date());

		// Runtime permission checks apply only from API 23; on older devices storage permission
		// comes from the manifest at install time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!hasPermissions()) {
				requestPermission();
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; a view with any other id does nothing.
		final int id = v.getId();
		if (id == R.id.local_backup) {
			optLocalBackup();
		} else if (id == R.id.local_restore) {
			optLocalRestore();
		} else if (id == R.id.csv_export) {
			optExportCSV();
		} else if (id == R.id.csv_import) {
			optImportCSV();
		} else if (id == R.id.portal_backup_layout) {
			launchPortalBackUpActivity();
		} else if (id == R.id.btn_local_backup_db) {
			localDBBackup();
		} else if (id == R.id.local_restore_file) {
			popUpSelectFile();
		}

		else if (id == R.id.btn_local_restore_db) {
			localDBRestore();
		} else if (id == R.id.btn_export_to_csv) {
			exportToCSV();
		} else if (id == R.id.import_csv_file) {
			popUpSelectCSVZipFile();
		} else if (id == R.id.btn_import_csv) {
			importCSV();
		}
	}

	/**
	 * show the selected layout and ensure that all others are hidden
	 *
	 * @param rl non-null relative layout that is to be opened
	 */
	private void showSelectedRelativeLayout(@NonNull RelativeLayout rl) {
		// Comparisons are by reference, so only the four panel fields are recognised; any other
		// layout passed in hides all four and is shown alone.
		if (rl != rlLocalBackUp) {
			rlLocalBackUp.setVisibility(View.GONE);
		}

		if (rl != rlLocalRestore) {
			rlLocalRestore.setVisibility(View.GONE);
		}

		if (rl != rlCSVExport) {
			rlCSVExport.setVisibility(View.GONE);
		}

		if (rl != rlCSVImport) {
			rlCSVImport.setVisibility(View.GONE);
		}

		rl.setVisibility(View.VISIBLE);
	}

	/**
	 * Unchecks whichever group was not passed, so choosing a local option clears the CSV group and
	 * the reverse; the passed group keeps its check.
	 */
	private void clearRadioGroup(@NonNull RadioGroup rg) {
		if (rg != rgLocal) {
			rgLocal.clearCheck();
		}
		if (rg != rgCSV) {
			rgCSV.clearCheck();
		}
	}


	private void optLocalBackup() {
		llPlaceHolder.setVisibility(View.GONE);
		clearRadioGroup(rgLocal);
		TextView details = findViewById(R.id.local_backup_db_details);
		// Fills the panel text with the backup folder path before the panel is shown.
		details.setText(getString(R.string.backup_db_local_details, Constants.BACKUP_DIR));
		showSelectedRelativeLayout(rlLocalBackUp);
	}

	private void launchPortalBackUpActivity() {
		// noSubscriptionOrNoCard has already shown its own dialog when it returns true, so this
		// simply stops.
		if (noSubscriptionOrNoCard()) {
			return;
		}
		startActivity(new Intent(this, PortalBackupActivity.class));
	}

	private void optLocalRestore() {
		llPlaceHolder.setVisibility(View.GONE);
		clearRadioGroup(rgLocal);
		showSelectedRelativeLayout(rlLocalRestore);
	}

	private void localDBBackup() {
		if (!sdcardReady) {
			CustomUtils.showCustomAlert(this, getString(R.string.backup_restore),
					getString(R.string.sdcard_error), Constants.ACTION_ERROR);
			return;
		}
		final String sourceDBName = "poultrymanager-db";

		File sourceDB = this.getDatabasePath(sourceDBName);
		// Names the copy "poultrymanager-db_v" plus the database version, an underscore and a
		// timestamp, for example "poultrymanager-db_v5_" plus the timestamp; localDBRestore relies
		// on exactly these three underscore-separated parts.
		File destDB = new File(Constants.BACKUP_DIR + File.separator + sourceDBName +
				"_" + "v" + ((PoultryManagerApplication) getApplication()).getDatabaseVersion() +
				"_" + DateUtils.getFormattedTimeStampAsLong(new Date()));

		// Pruning runs before the copy, so the backup about to be made is never among the files
		// removed.
		cleanseBackupDir();
		FileUtils.CopyResults results = FileUtils.copyFile(this, sourceDB, false, destDB, true, false);
		if (results.getStatus() == Constants.ACTION_SUCCESS) {
			CustomUtils.showCustomAlert(this, getString(R.string.backup_restore),
					results.getMessage(), Constants.ACTION_SUCCESS);
			// After one successful backup the button stays disabled for the rest of this screen's
			// life.
			btnLocalBackup.setEnabled(false);
			return;
		}
		CustomUtils.showCustomAlert(this, getString(R.string.backup_restore),
				results.getMessage(), Constants.ACTION_ERROR);
	}

	private void localDBRestore() {
		if (!sdcardReady) {
			CustomUtils.showCustomAlert(this, getString(R.string.backup_restore),
					getString(R.string.sdcard_error), Constants.ACTION_ERROR);
			return;
		}
		String selectedBackup = null;
		if (tvRestoreLocalFile.getText() != null)
			selectedBackup = tvRestoreLocalFile.getText().toString();
		if (StringUtils.isEmpty(selectedBackup)) {
			Toasty.info(this, getString(R.string.select_backup), Toasty.LENGTH_SHORT, true).show();
			return;
		}
		final String REGEX = "_";
		// The base name uses a hyphen, not an underscore, so a valid name splits into three parts:
		// "poultrymanager-db_v5_X" gives "poultrymanager-db", "v5" and "X".
		final String[] backupItems = selectedBackup.split(REGEX);
		if (backupItems.length == 3) {
			// Proceeds only when the version part equals "v" plus the current database version;
			// the backup side is lower-cased, so "V5" also matches "v5".
			if (!StringUtils.notEquals(backupItems[1].toLowerCase(Locale.ROOT), "v" + ((PoultryManagerApplication) getApplication()).getDatabaseVersion())) {
				// temporarily restore to temp dir so that we don't destroy the current db
				String tempDBName = StringUtils.left(selectedBackup, 17);
				// The 17 characters kept are exactly "poultrymanager-db", so the staged copy in
				// TEMP_DIR has the database's own name, without the version or timestamp.
				File destDB = new File(Constants.TEMP_DIR + File.separator + tempDBName);
				File sourceDB = new File(Constants.BACKUP_DIR + File.separator + selectedBackup);

				FileUtils.copyFile(this, sourceDB, destDB);
				// The second copy takes the staged file from TEMP_DIR onto the live database path.
				FileUtils.CopyResults results = FileUtils.copyFile(this, destDB,  true,
						getDatabasePath("poultrymanager-db"), false, true);


				if (results.getStatus() == Constants.ACTION_SUCCESS) {
					// commit writes the flag synchronously, so it is stored before restartMe runs.
					PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isDatabaseRestored",true).commit();
					((PoultryManagerApplication) getApplication()).restartMe();
				} else {
					CustomUtils.showCustomAlert(this, getString(R.string.backup_restore),
							results.getMessage(), Constants.ACTION_ERROR);
				}
				// Returns after either outcome, so the version error below appears only for badly
				// formed names or a version mismatch.
				return;
			}
		}
		CustomUtils.showCustomAlert(this, getString(R.string.backup_restore),
				getString(R.string.invalid_import_file_version, "", ((PoultryManagerApplication) getApplicationContext()).getAppVersionName()),
				Constants.ACTION_ERROR);

	}

	private void popUpSelectFile() {
		// Only names from BACKUP_DIR are offered; choosing one fills the field and enables the
		// restore button.
		List<String> fileNames = FileUtils.listFilesInDir(Constants.BACKUP_DIR);
		if (fileNames.size() < 1) {
			CustomUtils.showCustomAlert(this, getString(R.string.backup_restore),
					getString(R.string.no_backups), Constants.ACTION_WARN);
			return;
		}
		// The array is final so the click lambda can map the tapped index i back to the same name.
		final String[] items = fileNames.toArray(new String[0]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_backup);

		builder.setItems(items, (dialogInterface, i) -> {
			tvRestoreLocalFile.setText(items[i]);
			btnLocalRestoreDb.setEnabled(true);
		});
		builder.show();
	}

	private void optExportCSV() {
		llPlaceHolder.setVisibility(View.GONE);
		clearRadioGroup(rgCSV);
		TextView details = findViewById(R.id.export_to_csv_details);
		details.setText(getString(R.string.export_to_csv_details, Constants.EXPORT_DIR));
		showSelectedRelativeLayout(rlCSVExport);
	}

	private void optImportCSV() {
		llPlaceHolder.setVisibility(View.GONE);
		clearRadioGroup(rgCSV);
		showSelectedRelativeLayout(rlCSVImport);
	}


	private void exportToCSV() {
		if (!sdcardReady) {
			CustomUtils.showCustomAlert(this, getString(R.string.backup_restore),
					getString(R.string.sdcard_error), Constants.ACTION_ERROR);
			return;
		}
		// The application object is handed to the task as its single background input.
		new ExportDatabaseCSVTask().execute(((PoultryManagerApplication) getApplication()));
	}

	private void importCSV() {
		if (!sdcardReady) {
			CustomUtils.showCustomAlert(this, getString(R.string.backup_restore),
					getString(R.string.sdcard_error), Constants.ACTION_ERROR);
			return;
		}

		String fileName = null;
		if (tvImportCSVFile.getText() != null)
			fileName = tvImportCSVFile.getText().toString();
		if (StringUtils.isEmpty(fileName)) {
			Toasty.info(this, getString(R.string.select_backup), Toasty.LENGTH_SHORT, true).show();
		} else {
			// On API 29 and above the path is re-resolved under public external storage, so
			// EXPORT_DIR acts as a relative path there.
			File selectedZipFile = new File(Constants.EXPORT_DIR + File.separator + fileName);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				selectedZipFile = Environment.getExternalStoragePublicDirectory(selectedZipFile.getPath());
			}
			// Falls back to the folder kept in the tag by the file picker (an absolute path, used as
			// given) when the name is not found in EXPORT_DIR.
			if (!selectedZipFile.exists() && StringUtils.notIsEmpty((String) tvImportCSVFile.getTag())) {
				selectedZipFile = new File(tvImportCSVFile.getTag() + File.separator + fileName);
			}
			// When neither EXPORT_DIR nor the picker's folder holds the file, a warning is shown
			// and no task starts.
			if (!selectedZipFile.exists()) {
				CustomUtils.showCustomAlert(this, getString(R.string.import_csv),
						getString(R.string.invalid_import_file), Constants.ACTION_WARN);
				return;
			}
			// Creating the task records csvImportTimeStamp before any work begins.
			new ImportCSVTask(this, selectedZipFile).execute(((PoultryManagerApplication) getApplication()));
		}
	}

	private void popUpSelectCSVZipFile() {
		// Choosing a listed name sets only the field text; any tag left by an earlier picker run
		// stays and is used only if the name is missing from EXPORT_DIR.
		List<String> fileNames = FileUtils.listFilesInDir(Constants.EXPORT_DIR);
		if (fileNames.size() < 1) {
			CustomUtils.showCustomAlert(this, getString(R.string.backup_restore),
					getString(R.string.no_backups), Constants.ACTION_WARN);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String[] items = fileNames.toArray(new String[0]);

		builder.setTitle(R.string.select_backup);

		builder.setItems(items, (dialogInterface, i) -> {
			tvImportCSVFile.setText(items[i]);
			btnImportCSV.setEnabled(true);
		});

		// The positive button opens a file picker that can choose a zip outside EXPORT_DIR.
		builder.setPositiveButton(getString(R.string.general_more),
				(dialog, which) -> chooseCSVImportFileFromOtherLocation());

		builder.show();
	}

	private void chooseCSVImportFileFromOtherLocation() {
		DialogProperties properties = new DialogProperties();
		properties.selection_mode = DialogConfigs.SINGLE_MODE;
		properties.selection_type = DialogConfigs.FILE_SELECT;
		// The picker is rooted at the public Downloads folder on API 29 and above, and at /mnt
		// below that; it allows one file, limited to the zip extension.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			properties.root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			properties.error_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		} else {
			properties.root = new File("/mnt");
			properties.error_dir = new File("/mnt");
		}
		properties.extensions = new String[]{"zip"};
		FilePickerDialog dialog = new FilePickerDialog(this, properties);
		dialog.setTitle(getString(R.string.general_choose_file));

		dialog.setDialogSelectionListener(files -> {
			if (files.length > 0) {
				// Splits the chosen path at its last slash: "/mnt/sdcard/a.zip" gives the text
				// "a.zip" and the tag "/mnt/sdcard/", which importCSV joins again.
				tvImportCSVFile.setText(files[0].substring(files[0].lastIndexOf("/") + 1));
				tvImportCSVFile.setTag(files[0].substring(0, files[0].lastIndexOf("/") + 1));
				btnImportCSV.setEnabled(true);
			}

		});
		dialog.show();
	}

	/**
	 * Returns true after showing a dialog when the app user is not valid or storage is not ready;
	 * the subscription check comes first.
	 */
	private boolean noSubscriptionOrNoCard() {
		if (!((PoultryManagerApplication) getApplication()).isAppUserValid()) {
			CustomUtils.subscriptionAlertDialog(this);
			return true;
		}
		if (!sdcardReady) {
			CustomUtils.showCustomAlert(this, getString(R.string.backup_restore),
					getString(R.string.sdcard_error), Constants.ACTION_ERROR);
			return true;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this screen.
		return false;
	}

	@Override
	public void importComplete(boolean isImportSuccess) {

		// On success the field is cleared and the import button disabled, so the same file cannot
		// be submitted again without choosing it anew.
		if (isImportSuccess) {
			tvImportCSVFile.setText("");
			btnImportCSV.setEnabled(false);
			return;
		}

		Log.i(TAG, "Import failed, rollback done");
		// Builds the rollback path from RESTORE_EXPORT_DIR with the base name, version and
		// csvImportTimeStamp, the same timestamp that was passed to BackupToCSV.clearDatabase. On
		// API 29 and above it is resolved under public storage.
		File rollbackDB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				? Environment.getExternalStoragePublicDirectory(Constants.RESTORE_EXPORT_DIR + File.separator +
				"poultrymanager-db" + "_" + "v" + ((PoultryManagerApplication) getApplication()).getDatabaseVersion() +
				"_" + csvImportTimeStamp)
				: new File(Constants.RESTORE_EXPORT_DIR + File.separator +
				"poultrymanager-db" + "_" + "v" + ((PoultryManagerApplication) getApplication()).getDatabaseVersion() +
				"_" + csvImportTimeStamp);

		// If no rollback file exists, nothing is copied back.
		if (rollbackDB.exists()) {
			FileUtils.copyFile(this, rollbackDB, false,
					this.getDatabasePath("poultrymanager-db"), false, false);
		}

	}

	/**
	 * Runs in three steps: onPreExecute shows the progress dialog, doInBackground writes the CSV
	 * files into exportCSVDir and zips them, and onPostExecute reports the result or starts an
	 * email.
	 */
	private class ExportDatabaseCSVTask extends PMAsyncTask<PoultryManagerApplication, Void, Boolean> {
		private final CustomProgressDialog dialog = new CustomProgressDialog(BackupRestoreActivity.this);
		private File exportDir;
		private String zipFileName;
		private String message;

		@Override
		protected void onPreExecute() {
			dialog.build(getString(R.string.database_export_ongoing));
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(PoultryManagerApplication application) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				exportDir = Environment.getExternalStoragePublicDirectory((new File(exportCSVDir)).getPath());
			} else {
				exportDir = new File(exportCSVDir);
			}

			// Set before the steps, so any early false return is reported with the generic export
			// error.
			message = getString(R.string.error_exporting);

			if (!FileUtils.createFolder(application.getApplicationContext(), exportCSVDir)) {
				return false;
			}

			if (!BackupToCSV.initExport(application, exportCSVDir)) {
				return false;
			}

			if (!BackupToCSV.exportToCSV(application, exportCSVDir)) {
				return false;
			}

			// A zip name that comes back empty still ends with true; the CSV folder is then kept
			// and no email is offered.
			zipFileName = FileUtils.zip(application, new File(exportCSVDir));

			// The unzipped CSV folder is removed only once a zip name exists.
			if (StringUtils.notIsEmpty(zipFileName)) {
				FileUtils.deleteFile(exportDir);
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result) {
				// An email is sent only when the box is ticked and a zip name exists; otherwise a
				// plain success alert is shown.
				if (chkEmailCSV.isChecked() && StringUtils.notIsEmpty(zipFileName)) {
					Toasty.success(BackupRestoreActivity.this, getString(R.string.db_export_success), Toasty.LENGTH_SHORT, true).show();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						emailZippedCSV(Environment.getExternalStoragePublicDirectory(zipFileName));
					} else {
						emailZippedCSV(new File(zipFileName));
					}

				} else {
					CustomUtils.showCustomAlert(BackupRestoreActivity.this, getString(R.string.backup_restore),
							getString(R.string.db_export_success), Constants.ACTION_SUCCESS);
				}
				// Disabled because exportCSVDir is fixed for this screen, so a second run would
				// reuse the same folder name.
				btnExportCSV.setEnabled(false);
			} else {
				CustomUtils.showCustomAlert(BackupRestoreActivity.this, getString(R.string.backup_restore),
						message, Constants.ACTION_ERROR);
			}

			// If delete fails, deleteOnExit asks the JVM to remove the folder when it exits.
			if (exportDir.exists())
				if (!exportDir.delete()) exportDir.deleteOnExit();
		}

		@Override
		protected void onBackgroundError(Exception e) {
			//intentionally left blank
		}

		private void emailZippedCSV(File zipFile) {
			// FileProvider.getUriForFile needs a provider declared with this authority, the
			// package name plus ".provider", and a path entry that covers the zip file.
			Uri fileUri = FileProvider.getUriForFile(BackupRestoreActivity.this,
					getApplicationContext().getPackageName() + ".provider", zipFile);

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_STREAM, fileUri);
			intent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.email_subject));
			intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.email_message) + getString(R.string.app_name_long));

			// The chooser lets the user pick which app sends the message.
			startActivity(Intent.createChooser(intent, getString(R.string.email_activity_title)));
		}

	}

	private class ImportCSVTask extends PMAsyncTask<PoultryManagerApplication, Void, Boolean> {

		private final CustomProgressDialog dialog = new CustomProgressDialog(BackupRestoreActivity.this);
		CSVTaskListener mStateListener;
		private final File selectedZipFile;
		private File importCSVDir;

		private String message;

		ImportCSVTask(CSVTaskListener listener, File file) {
			mStateListener = listener;
			selectedZipFile = file;
			// Runs on the calling thread when the task is built, fixing the rollback name before
			// any background work.
			csvImportTimeStamp = DateUtils.getFormattedTimeStampAsLong(new Date());
		}

		@Override
		protected void onPreExecute() {
			dialog.build(getString(R.string.database_import_ongoing));
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(PoultryManagerApplication application) {

			// The zip must unpack to a folder named after itself: "export_1.zip" gives
			// TEMP_DIR/export_1. The name must contain a dot, because lastIndexOf returns -1
			// otherwise and substring throws.
			String importCSVPath = Constants.TEMP_DIR + File.separator +
					selectedZipFile.getName().substring(0, selectedZipFile.getName().lastIndexOf("."));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				this.importCSVDir = Environment.getExternalStoragePublicDirectory(importCSVPath);
			} else {
				this.importCSVDir = new File(importCSVPath);
			}

			// No dialog can be shown from this thread: onPostExecute shows the message.
			if (!FileUtils.unzip(application, selectedZipFile)) {
				message = getString(R.string.invalid_import_file);
				return false;
			}

			// The unpacked folder must exist under the expected name, or the import stops here.
			if (!this.importCSVDir.exists()) {
				return false;
			}

			// From here on, failures report the generic import error unless a step sets a more
			// specific message.
			message = getString(R.string.error_importing);

			// Validation comes before clearDatabase, so a file rejected here leaves the current
			// data untouched.
			if (BackupToCSV.initImport(application, this.importCSVDir.getPath()) == 0) {
				message = getString(R.string.invalid_import_file);
				return false;
			}

			// Receives the same timestamp that importComplete later uses to find the rollback
			// file.
			if (!BackupToCSV.clearDatabase(application, csvImportTimeStamp)) {
				return false;
			}

			return BackupToCSV.importFromCSV(application, this.importCSVDir.getPath());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			synchronized (this) {
				if (result) {
					// Uses the same flag and the same synchronous commit as the local restore,
					// before the restart.
					PreferenceManager.getDefaultSharedPreferences(BackupRestoreActivity.this).edit().putBoolean("isDatabaseRestored", true).commit();
					((PoultryManagerApplication) getApplication()).restartMe();
				} else {
					CustomUtils.showCustomAlert(BackupRestoreActivity.this, getString(R.string.backup_restore),
							message, Constants.ACTION_ERROR);
				}

				// The unpacked folder is removed whatever the outcome.
				if (importCSVDir.exists()) {
					FileUtils.deleteFile(importCSVDir);
				}

				// The listener is the activity; on failure its importComplete copies the rollback
				// file back.
				if (mStateListener != null)
					mStateListener.importComplete(result);

				if (dialog.isShowing())
					dialog.dismiss();

			}
		}

		@Override
		protected void onBackgroundError(Exception e) {
			//intentionally left blank
		}
	}

	private void cleanseBackupDir() {
		// Keeps subfolders whose 33- or 36-character names end in 15 digits and deletes every
		// other subfolder; plain files are left for deleteOldest. If BACKUP_DIR does not exist,
		// the method returns before TEMP_DIR is emptied.
		File file = FileUtils.getAPISpecificFile(Constants.BACKUP_DIR);
		if (!(file.exists() && file.isDirectory())) return;
		long oldestTimeStamp = DateUtils.getFormattedTimeStampAsLong(new Date());
		// Objects.requireNonNull throws NullPointerException if the folder cannot be listed.
		for (File entry : Objects.requireNonNull(file.listFiles())) {
			if (entry.isDirectory()) {
				// A 33-character name whose last 15 characters parse as a long is kept; a
				// 20-character subfolder is deleted whatever its suffix.
				if (entry.getName().length() == 36 || entry.getName().length() == 33) {
					String strTimeStamp = StringUtils.right(entry.getName(), 15);
					Long timeStamp = null;
					try {
						timeStamp = Long.parseLong(strTimeStamp);
					} catch (NumberFormatException ignored) {
						// Intentionally left blank
					}

					if (timeStamp == null) {
						FileUtils.deleteFile(entry);
					} else {
						if (oldestTimeStamp > timeStamp) {
							oldestTimeStamp = timeStamp;
						}
					}

				} else {
					FileUtils.deleteFile(entry);
				}
			}
		}

		// The count includes both files and subfolders, so kept subfolders count toward the limit
		// of 10.
		if (Objects.requireNonNull(file.listFiles()).length >= 10) {
			deleteOldest(file);
		}

		// TEMP_DIR, where localDBRestore stages its copy, is emptied completely.
		file = FileUtils.getAPISpecificFile(Constants.TEMP_DIR);
		if (!(file.exists() && file.isDirectory())) return;
		for (File entry : Objects.requireNonNull(file.listFiles())) {
			FileUtils.deleteFile(entry);
		}

	}

	/**
	 * Removes the file with the smallest 15-character timestamp suffix, then repeats until fewer
	 * than 10 entries remain. Only plain files with a numeric suffix are candidates; it stops when
	 * none is left to delete.
	 */
	private void deleteOldest(File file) {
		if (!(file.exists() && file.isDirectory())) return;
		if (Objects.requireNonNull(file.listFiles()).length < 10) return;
		// Starting from the current timestamp means only suffixes smaller than now can be chosen.
		long oldestTimeStamp = DateUtils.getFormattedTimeStampAsLong(new Date());
		File oldestFile = null;
		for (File entry : Objects.requireNonNull(file.listFiles())) {
			// Subfolders are never removed here but still count toward the 10, so recursion stops
			// once no file is eligible.
			if (!entry.isDirectory()) {
				String strTimeStamp = StringUtils.right(entry.getName(), 15);
				long timeStamp;
				try {
					timeStamp = Long.parseLong(strTimeStamp);
				} catch (NumberFormatException ignored) {
					continue;
				}
				if (oldestTimeStamp > timeStamp) {
					oldestTimeStamp = timeStamp;
					oldestFile = entry;
				}
			}
		}
		// Repeats once per deleted file: with 12 eligible files it removes the three oldest and
		// stops at 9.
		if (oldestFile != null && FileUtils.deleteFile(oldestFile)) {
			deleteOldest(file);
		}
	}

	private boolean hasPermissions() {
		// checks if user has granted read/write permissions to app
		final int permissionState;
		// API 30 and above checks read permission and older versions check write permission;
		// requestPermission makes the same choice, so the check and the request agree.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)  {
			permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		} else {
			permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		return permissionState == PackageManager.PERMISSION_GRANTED;
	}

	private void requestPermission() {
		final String permission;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)  {
			permission = Manifest.permission.READ_EXTERNAL_STORAGE;
		} else {
			permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		}
		ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// An empty result array, such as a cancelled request, counts as a denial; the warning
			// is shown and the screen closes.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.e(TAG, "Permission Granted, Now you can use local drive .");
			} else {
				Log.e(TAG, "Permission Denied, You cannot use local drive thus am disabling backups.");
				Toasty.warning(this, getString(R.string.error_permission_denied), Toasty.LENGTH_LONG, true).show();
				finish();
			}
		}
	}
}
