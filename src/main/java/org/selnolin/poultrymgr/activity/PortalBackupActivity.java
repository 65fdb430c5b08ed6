/*
 * Lists the database backups the app user keeps on a remote portal, uploads a copy of the local
 * database as a new backup, deletes chosen remote backups, and restores one by downloading it over
 * the local database and restarting the app. onCreate wires the views, loads the user and calls
 * listPortalFiles, which fills the ListView through a FileAdapter; uploading and deleting both
 * reload that list when their call ends. One progress dialog is shown before each network call and
 * dismissed in that call's callbacks. Delete mode is switched from the options menu together with
 * the static flag CustomUtils.isItemDelete, which also blocks the long-press restore menu, while
 * selectedFiles collects the tapped rows that deleteSelectedFiles sends.
 */
package org.selnolin.poultrymgr.activity;

import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseNoButtonsActivity;
import org.selnolin.poultrymgr.adapter.FileAdapter;
import org.selnolin.poultrymgr.api.ApiClient;
import org.selnolin.poultrymgr.api.model.ApiErrorMessage;
import org.selnolin.poultrymgr.api.model.ListFiles;
import org.selnolin.poultrymgr.api.rest.ApiInterface;
import org.selnolin.poultrymgr.database.AppUser;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.CustomProgressDialog;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.FileUtils;
import org.selnolin.poultrymgr.utils.Fonts;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PortalBackupActivity extends BaseNoButtonsActivity {
	
	private final String TAG = "PortalBackupActivity";

	/**
	 * Name of the backup picked by long press: the part of the row text before its first ':'.
	 * downloadFileAndRestore sends it, so the restore menu must only open after it is set.
	 */
	private String mSelectedFile;
	private ListView lvwPortalFiles;
	private LinearLayout noFilesView;
	private Button btnPortalBackupDb, btnDeleteFiles;
	private RelativeLayout rlButtonsLayout;
	private CustomProgressDialog dialog;
	private int dbVersion, versionCode;
	private String versionName;
	private Menu menu;
	/**
	 * weHaveFiles is set by every list callback and stops delete mode from opening on an empty or
	 * failed list; sdcardReady gates uploading.
	 */
	private boolean weHaveFiles, sdcardReady;
	private FileAdapter fileAdapter;
	/**
	 * ListView positions of tapped rows. Row 0 is the header, so file rows start at 1, and the
	 * same positions are read back through lvwPortalFiles.getItemAtPosition, which accounts for
	 * that header.
	 */
	private final ArrayList<Long> selectedFiles = new ArrayList<>();
	private AppUser user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set our custom layout for this Activity
		setContentView(R.layout.activity_backup_portal);

		// Do we have sdcard available
		sdcardReady = FileUtils.initAppDirs(this);

		// Get database and app versions from application
		dbVersion = ((PoultryManagerApplication)getApplicationContext()).getDatabaseVersion();
		versionCode = ((PoultryManagerApplication)getApplicationContext()).getAppVersionCode();
		versionName = ((PoultryManagerApplication)getApplicationContext()).getAppVersionName();

		// Hookup views
		lvwPortalFiles = findViewById(R.id.list_portal_files);
		noFilesView = findViewById(R.id.no_data_layout);
		rlButtonsLayout = findViewById(R.id.buttons_layout);

		btnPortalBackupDb = findViewById(R.id.btn_portal_backup_db);
		btnDeleteFiles = findViewById(R.id.btn_delete_files);
		btnPortalBackupDb.setOnClickListener(this);
		btnDeleteFiles.setOnClickListener(this);

		// Get a reference to our ListView header
		View mListHeader = getLayoutInflater().inflate(R.layout.portal_listview_header, lvwPortalFiles, false);
		// Add our list header
		lvwPortalFiles.addHeaderView(mListHeader, null, false);

		// Multiple choice mode lets several rows show as checked at once while deleting.
		lvwPortalFiles.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// In delete mode a long press does nothing but is still consumed. Otherwise the context
		// menu is registered, opened and unregistered at once, so it only appears through this
		// path and always after mSelectedFile is set.
		lvwPortalFiles.setOnItemLongClickListener((parent, view, position, id) -> {
			if (!CustomUtils.isItemDelete) {
				// A row without ':' is kept whole; "a:b" gives "a".
				mSelectedFile = ((String)parent.getItemAtPosition(position)).split(":")[0];
				registerForContextMenu(parent);
				openContextMenu(parent);
				unregisterForContextMenu(parent);
			}
			// Consume this event, otherwise a normal click will be fired too.
			return true;
		});

		lvwPortalFiles.setOnItemClickListener((parent, view, position, id) -> {
			// The position is boxed as a Long so that remove below calls remove(Object) and drops
			// the value; with an int it would remove by index instead.
			Long selectedId = (long) position;

			if (selectedFiles.contains(selectedId)) {
				selectedFiles.remove(selectedId);
			} else {
				selectedFiles.add(selectedId);
			}
			// The delete button stays enabled only while at least one row is selected.
			btnDeleteFiles.setEnabled(selectedFiles.size() > 0);
		});

		// Setup progress dialog
		dialog = new CustomProgressDialog(this);

		// Get user from Database
		user = ((PoultryManagerApplication)getApplicationContext()).getAppUserDao().loadByRowId(1L);

		// Setup the no files/backup view
		setupNoFilesView();

		listPortalFiles();
	}

	private void setupNoFilesView() {
		TextView msg = findViewById(R.id.no_data_msg);
		TextView tip = findViewById(R.id.no_data_tip);

		msg.setTypeface(Fonts.roboto_bold_condensed(this));
		tip.setTypeface(Fonts.roboto_light(this));
	}

	@Override
	public void onClick(@NonNull final View v) {
		int id = v.getId();
		if (id == R.id.btn_portal_backup_db) {
			portalDBBackup();
		} else if (id == R.id.btn_delete_files) {
			deleteSelectedFiles();
		}

	}

	private void portalDBBackup() {
		// Stops with an alert when the user is not valid or storage was not ready; no dialog has
		// been shown yet at this point.
		if (noSubscriptionOrNoCard()) return;

		showDialog(getString(R.string.general_uploading));

		// First we make a copy of the database
		File source = this.getDatabasePath("poultrymanager-db");
		// The copy is named after the database version and a timestamp; with dbVersion 7 it
		// becomes TEMP_DIR/poultrymanager-db_v7_ followed by the stamp.
		File destination = new File(Constants.TEMP_DIR + "/" + "poultrymanager-db" + "_v" + dbVersion + "_" + DateUtils.getFormattedTimeStampAsLong(new Date()));
		FileUtils.CopyResults res = FileUtils.copyFile(this, source, false, destination, true, false);

		if (res.getStatus() == Constants.ACTION_SUCCESS) {
			// On API 29 and above the uploaded file is resolved through the public external
			// storage directory for the copy's path; below that the copy itself is sent.
			uploadFileToPortal(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Environment.getExternalStoragePublicDirectory(destination.getPath()) : destination);
		} else {
			// The copy failed, so the dialog shown above is closed before the alert.
			dismissDialog();

			// Alert user
			CustomUtils.showCustomAlert(this, getString(R.string.backup_restore), res.getMessage(), Constants.ACTION_ERROR);
		}

	}

	private void uploadFileToPortal(@NonNull File file) {
		// The file is sent as the multipart part named "file", under its own file name.
		RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
		MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

		// The call carries the portal user id, the fixed labels "MFPM" and "manual", and the app's
		// version code and name.
		ApiClient.getClient().create(ApiInterface.class).upload(user.getPortalUserId(), "MFPM", "manual", versionCode, versionName, filePart).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
				dismissDialog();
				if (response.isSuccessful()) {
					Log.i(TAG, "Success auto sync");
					String portalMessage = getApplicationContext().getString(R.string.portal_upload_success_message, Formatter.formatShortFileSize(getApplicationContext(), file.length()), DateFormat.getDateTimeInstance().format(new Date()));
					Toasty.success(getApplicationContext(), portalMessage, Toast.LENGTH_SHORT, true).show();
					// After success the list is reloaded and the backup button is disabled;
					// nothing in this class enables it again while the activity lives.
					listPortalFiles();
					btnPortalBackupDb.setEnabled(false);
				} else {
					// A failed response's error body is parsed as an ApiErrorMessage. Malformed
					// JSON falls back to the HTTP status message, and a missing body does the
					// same.
					Gson gson = new Gson();
					try {
						if (response.errorBody() != null) {
							ApiErrorMessage message = gson.fromJson(response.errorBody().charStream(), ApiErrorMessage.class);
							// An empty body parses to null: the HTTP status message is shown then.
							String text = message != null ? message.getMessage() : response.message();
							Log.d(TAG, text);
							Toasty.error(getApplicationContext(), text,
									Toast.LENGTH_LONG).show();
						} else {
							Toasty.error(getApplicationContext(), response.message(),
									Toast.LENGTH_LONG).show();
						}
					} catch (JsonParseException exc) {
						Toasty.error(getApplicationContext(), response.message(),
								Toast.LENGTH_LONG).show();
					}
				}

			}

			@Override
			public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
				dismissDialog();
				Log.i(TAG, "Error auto sync");
				// Some throwables carry no message, so their toString is shown instead.
				Toasty.error(getApplicationContext(), t.getMessage() != null ? t.getMessage() : t.toString(), Toast.LENGTH_LONG, true).show();
			}
		});
	}

	/**
	 * Turns each selected position back into its full row string, not split at ':', in the order
	 * the rows were tapped, and sends them all in one delete request.
	 */
	private void deleteSelectedFiles() {
		List<String> files = new ArrayList<>();
		for (Long id : selectedFiles) {
			String file = (String)lvwPortalFiles.getItemAtPosition(id.intValue());
			files.add(file);
		}
		deletePortalFiles(files);
	}

	/**
	 * Fetches the user's backup list and shows either the filled list or the no-files view.
	 * weHaveFiles is updated on every path, including errors and network failure.
	 */
	private void listPortalFiles() {
		showDialog(getString(R.string.general_loading));
		ApiClient.getClient().create(ApiInterface.class).getFiles(user.getPortalUserId(), "MFPM", versionCode, versionName).enqueue(new Callback<ListFiles>() {
			@Override
			public void onResponse(@NonNull Call<ListFiles> call, @NonNull Response<ListFiles> response) {
				dismissDialog();
				if (response.isSuccessful()) {
					ListFiles listFiles = response.body();

					// A missing body or an empty list is treated as no files.
					if (listFiles != null && listFiles.getFiles().size() > 0) {
						noFilesView.setVisibility(View.GONE);
						lvwPortalFiles.setVisibility(View.VISIBLE);
						weHaveFiles = true;

						listPortalFiles(listFiles.getFiles());
					} else {
						noFilesView.setVisibility(View.VISIBLE);
						lvwPortalFiles.setVisibility(View.GONE);
						weHaveFiles = false;
					}
				} else {
					Gson gson = new Gson();
					try {
						if (response.errorBody() != null) {
							ApiErrorMessage message = gson.fromJson(response.errorBody().charStream(), ApiErrorMessage.class);
							// An empty body parses to null: the HTTP status message is shown then.
							String text = message != null ? message.getMessage() : response.message();
							Log.d(TAG, text);
							Toasty.error(getApplicationContext(), text,
									Toast.LENGTH_LONG).show();
						} else {
							Toasty.error(getApplicationContext(), response.message(),
									Toast.LENGTH_LONG).show();
						}
					} catch (JsonParseException exc) {
						Toasty.error(getApplicationContext(), response.message(),
								Toast.LENGTH_LONG).show();
					}

					// After an error the list is hidden as if empty, so delete mode cannot open on
					// stale rows.
					noFilesView.setVisibility(View.VISIBLE);
					lvwPortalFiles.setVisibility(View.GONE);
					weHaveFiles = false;
				}
			}

			@Override
			public void onFailure(@NonNull Call<ListFiles> call, @NonNull Throwable t) {
				dismissDialog();
				Toasty.error(getApplicationContext(), t.getMessage() != null ? t.getMessage() : t.toString(),
						Toast.LENGTH_LONG).show();

				noFilesView.setVisibility(View.VISIBLE);
				lvwPortalFiles.setVisibility(View.GONE);
				weHaveFiles = false;
			}
		});
	}

	/**
	 * Each reload builds a new adapter and clears selectedFiles, since the old positions may no
	 * longer point to the same files.
	 */
	private void listPortalFiles(List<String> filesToBeListed) {
		fileAdapter = new FileAdapter(this, android.R.layout.simple_list_item_1, filesToBeListed);
		selectedFiles.clear();
		lvwPortalFiles.setAdapter(fileAdapter);
	}

	/**
	 * Downloads the backup named by mSelectedFile, writes it to TEMP_DIR, copies it over the app
	 * database and restarts the app. It is reached only from the context menu.
	 */
	private void downloadFileAndRestore() {
		showDialog(getString(R.string.general_restoring));

		ApiInterface downloadService = ApiClient.getClient().create(ApiInterface.class);

		Call<ResponseBody> call = downloadService.downloadFile(user.getPortalUserId(), "MFPM", versionCode, versionName, mSelectedFile);
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
				dismissDialog();
				if (response.isSuccessful()) {
					Log.d(TAG, "Server contacted and has file");

					// The body is written to TEMP_DIR/poultrymanager-db, the same path the copy
					// below reads from.
					boolean writtenToDisk = writeResponseBodyToDisk(response.body());
					if (writtenToDisk) {
						// Copy the downloaded file over the database
						File sourceFile = new File(Constants.TEMP_DIR + File.separator + "poultrymanager-db");
						File destinationFile = getApplicationContext().getDatabasePath("poultrymanager-db");

						// Check IO operation results
						FileUtils.CopyResults copyResult = FileUtils.copyFile(getApplicationContext(), sourceFile, true, destinationFile, false, true);

						if (copyResult.getStatus() == Constants.ACTION_SUCCESS) {
							// commit writes the flag synchronously, so it is saved before
							// restartMe runs.
							PreferenceManager.getDefaultSharedPreferences(PortalBackupActivity.this).edit().putBoolean("isDatabaseRestored", true).commit();

							// Restart the app so that it loads the restored database
							((PoultryManagerApplication)getApplication()).restartMe();
						} else {
							// Alert user
							CustomUtils.showCustomAlert(PortalBackupActivity.this, getString(R.string.backup_restore), copyResult.getMessage(), Constants.ACTION_ERROR);
						}
					} else {
						Toasty.error(getApplicationContext(), "Error restoring", Toast.LENGTH_SHORT, true).show();
					}
					Log.d(TAG, "File download was a success? " + writtenToDisk);

				} else {
					Gson gson = new Gson();
					try {
						if (response.errorBody() != null) {
							ApiErrorMessage message = gson.fromJson(response.errorBody().charStream(), ApiErrorMessage.class);
							// An empty body parses to null: the HTTP status message is shown then.
							String text = message != null ? message.getMessage() : response.message();
							Log.d(TAG, text);
							Toasty.error(getApplicationContext(), text,
									Toast.LENGTH_LONG).show();
						} else {
							Toasty.error(getApplicationContext(), response.message(),
									Toast.LENGTH_LONG).show();
						}
					} catch (JsonParseException exc) {
						Toasty.error(getApplicationContext(), response.message(),
								Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
				dismissDialog();
				Toasty.error(getApplicationContext(), t.getMessage() != null ? t.getMessage() : t.toString(),
						Toast.LENGTH_LONG).show();

				// A network failure hides the list and clears weHaveFiles, so delete mode stays
				// closed until the list loads again.
				noFilesView.setVisibility(View.VISIBLE);
				lvwPortalFiles.setVisibility(View.GONE);
				weHaveFiles = false;
			}
		});
	}

	private void deletePortalFiles(List<String> filesList) {
		showDialog(getString(R.string.general_deleting));
		// Both callbacks reload the list afterwards, so the rows and selection reflect the
		// server's state.
		ApiClient.getClient().create(ApiInterface.class).deleteFiles(user.getPortalUserId(), "MFPM", versionCode, versionName, filesList.toArray()).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
				dismissDialog();
				Toasty.success(getApplicationContext(), getString(R.string.action_result, "Backups", getString(R.string.action_deleted)),
						Toast.LENGTH_SHORT, true).show();
				listPortalFiles();
			}

			@Override
			public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
				dismissDialog();
				Toasty.error(getApplicationContext(), t.getMessage() != null ? t.getMessage() : t.toString(),
						Toast.LENGTH_LONG, true).show();
				listPortalFiles();
			}
		});
	}

	/**
	 * Streams the response body to the temporary backup file and returns true only if every byte
	 * was written and flushed. Any IOException gives false, including one while closing, because
	 * the return in finally overrides the try block's true.
	 */
	private boolean writeResponseBodyToDisk(ResponseBody body) {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			// Any older file is deleted first, so that a MediaStore entry is not given another
			// name. On API 29 and above the download is written through a MediaStore entry named
			// "poultrymanager-db" under TEMP_DIR. Below that, the same path is written directly.
			File tempBackup = FileUtils.getAPISpecificFile(Constants.TEMP_DIR + File.separator + "poultrymanager-db");
			// Any earlier download is removed first, so the MediaStore entry below is not given
			// another name.
			if (tempBackup.exists()) {
				tempBackup.delete();
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, "poultrymanager-db");
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Constants.TEMP_DIR);
				Uri uri = getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
				AssetFileDescriptor assetFileDescriptor = getContentResolver().openAssetFileDescriptor(uri, "w");
				outputStream = new FileOutputStream(assetFileDescriptor.getFileDescriptor());
			} else {
				outputStream = new FileOutputStream(tempBackup);
			}
			// Copies in 4 KB chunks until read returns -1; a chunk may be shorter, so only read
			// bytes are written.
			byte[] fileReader = new byte[4096];

			// OkHttp reports -1 when the length is unknown; the value is only logged.
			long fileSize = body.contentLength();
			long fileSizeDownloaded = 0;

			inputStream = body.byteStream();

			while (true) {
				int read = inputStream.read(fileReader);

				if (read == -1) {
					break;
				}

				outputStream.write(fileReader, 0, read);

				fileSizeDownloaded += read;

				Log.d(TAG, "File download: " + fileSizeDownloaded + " of " + fileSize);
			}

			outputStream.flush();

			return true;
		} catch (IOException ex) {
			return false;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}

			} catch (IOException ex) {
				return false;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items
		getMenuInflater().inflate(R.menu.delete, menu);
		// The menu is kept so each handler can find and show the other item.
		this.menu = menu;

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Which menu item was selected?
		int id = item.getItemId();
		if (id == R.id.delete_item) {

			// With no files listed the tap is consumed without entering delete mode.
			if (!weHaveFiles) return true;

			// Delete option selected
			lvwPortalFiles.clearChoices();

			// Show the delete button layout
			rlButtonsLayout.setVisibility(View.VISIBLE);
			btnDeleteFiles.setEnabled(false);

			// Hide the delete item and show the done item
			MenuItem doneItem = menu.findItem(R.id.done_delete_item);
			item.setVisible(false);
			doneItem.setVisible(true);

			// Clear the selected items if any
			selectedFiles.clear();
			// Redraws the rows so checks from earlier selections disappear.
			fileAdapter.notifyDataSetChanged();

			// The static flag is what the long-press listener reads to suppress the restore menu
			// while deleting.
			CustomUtils.isItemDelete = true;

			return true;
		} else if (id == R.id.done_delete_item) {
			// Deleting is done
			lvwPortalFiles.clearChoices();

			// Hide the delete button layout
			rlButtonsLayout.setVisibility(View.INVISIBLE);

			// Hide the done item and show the delete item
			MenuItem deleteItem = menu.findItem(R.id.delete_item);
			// Unlike entering delete mode, leaving it does not clear selectedFiles; the next entry
			// into delete mode does.
			item.setVisible(false);
			deleteItem.setVisible(true);

			fileAdapter.notifyDataSetChanged();

			CustomUtils.isItemDelete = false;

			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		menu.setHeaderTitle(R.string.select_option);
		inflater.inflate(R.menu.context_menu_restore, menu);
	}

	@Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_restore) {
			downloadFileAndRestore();
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * The dialog is rebuilt with each new message before being shown.
	 */
	private void showDialog(String message) {
		dialog.build(message);
		dialog.show();
	}

	private void dismissDialog() {
		// Checking isShowing lets callbacks dismiss safely when the dialog is already closed.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag is static and outlives this activity, so it is reset here or the next instance
		// would start with long press blocked.
		CustomUtils.isItemDelete = false;
	}

	/**
	 * Method to confirm whether we have subscription and sdcard presence
	 * @return false if sdcard and user subscription are available else returns true
	 */
	private boolean noSubscriptionOrNoCard() {
		// Before proceeding, check if we have a valid app user
		if (!((PoultryManagerApplication)getApplication()).isAppUserValid()) {
			// Prompt the user about the subscription
			CustomUtils.subscriptionAlertDialog(this);
			return true;
		}

		// The user check comes first, so the storage alert is only shown to a valid user.
		if (!sdcardReady) {
			CustomUtils.showCustomAlert(this, getString(R.string.backup_restore), getString(R.string.sdcard_error), 0);
			return true;
		}
		return false;
	}
}
