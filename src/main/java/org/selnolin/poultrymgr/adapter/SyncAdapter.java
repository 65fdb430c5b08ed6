/*
 * Runs as an Android sync adapter that backs up the app database and sends the copy to a remote
 * portal. Each onPerformSync first prepares the app directories and checks storage permission. If
 * both pass, it copies the database file into Constants.TEMP_DIR under a name carrying the schema
 * version and a timestamp. When an app user row exists, it then uploads that copy as a multipart
 * request through the Retrofit client. The upload is enqueued asynchronously, so the sync logs its
 * finish before any response arrives, and every outcome is only logged.
 */
package org.selnolin.poultrymgr.adapter;

import android.Manifest;
import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.util.Date;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.api.ApiClient;
import org.selnolin.poultrymgr.api.model.ApiErrorMessage;
import org.selnolin.poultrymgr.api.rest.ApiInterface;
import org.selnolin.poultrymgr.database.AppUser;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.FileUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "SyncAdapter";
    /**
     * Kept to reach app resources, the database path and the application's DAOs.
     */
    private Context context;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
    }

    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        this.context = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras,
                              String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        Log.i(TAG, "onPerformSync:  SyncStarted");

        // No step writes to syncResult; each failure below is only logged, and the method returns
        // normally.
        boolean configOK = FileUtils.initAppDirs(context);

        if (!configOK) {
            // Configuration failed
            Log.i(TAG, "onPerformSync:  " + context.getString(R.string.sdcard_error));
        } else if (!hasSDCardPermissions()) {
            // Storage permission not granted
            Log.i(TAG, "onPerformSync:  " + context.getString(R.string.error_permission_denied));
        } else {
            File src = context.getDatabasePath("poultrymanager-db");
            // With schema version 5 and timestamp T, the backup name is
            // TEMP_DIR/poultrymanager-db_v5_T.
            File dst = new File(Constants.TEMP_DIR + "/poultrymanager-db_v" +
                    ((PoultryManagerApplication) this.context.getApplicationContext()).getDatabaseVersion() +
                    "_" +
                    DateUtils.getFormattedTimeStampAsLong(new Date())
            );

            FileUtils.CopyResults backupResults = FileUtils.copyFile(this.context, src, false, dst, true, false);
            // Only status 1 continues to the upload; any other status logs the copy helper's
            // message and stops there.
            if (backupResults.getStatus() == 1) {
                try {
                    // The user record is read from row id 1; if it is absent, the backup stays
                    // local and only a log line is written.
                    AppUser appUser = ((PoultryManagerApplication) this.context.getApplicationContext()).getAppUserDao().loadByRowId(1L);
                    if (appUser != null) {
                        // upload DB to portal
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // On Android 10 and later, the backup path is resolved under the
                            // public external storage directory before it is uploaded.
                            dst = Environment.getExternalStoragePublicDirectory(dst.getPath());
                        }
                        uploadFileToPortal(appUser.getPortalUserId(), dst);
                    } else {
                        Log.i(TAG, "onPerformSync:  There is NO registered user");
                    }
                } catch (Exception e) {
                    // Failures while loading the user or starting the upload end up here and are
                    // logged without the exception itself.
                    Log.e(TAG, "Error loading app user");
                }

            } else {
                Log.i(TAG, "onPerformSync:  " + backupResults.getMessage());
            }
        }

        Log.i(TAG, "onPerformSync:  SyncFinished");

    }

    private void uploadFileToPortal(Long portalUserId, File dst) {
        // Parsing any Media type file
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), dst);
        // The whole backup file becomes the body of one form part named "file", sent under the
        // file's own name.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", dst.getName(), requestBody);

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // Along with the file, the request carries the portal user id, the fixed values "MFPM" and
        // "auto", and the app's version code and name.
        Call<ResponseBody> call = apiService.upload(portalUserId, "MFPM",
                "auto",
                ((PoultryManagerApplication) context.getApplicationContext()).getAppVersionCode(),
                ((PoultryManagerApplication) context.getApplicationContext()).getAppVersionName(),
                part);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.i(TAG, "Auto sync got a response");
                if (response.isSuccessful()) {
                    Log.i(TAG, requestBody.toString());
                } else {
                    // On an error status, the body is parsed as ApiErrorMessage JSON so its
                    // message can be logged; malformed JSON is caught and the parser's message is
                    // logged instead.
                    Log.d(TAG, response.code() + ": " + response.message());
                    Gson gson = new Gson();
                    try {
                        if (response.errorBody() != null) {
                            ApiErrorMessage apiErrorMessage = gson.fromJson(response.errorBody().charStream(), ApiErrorMessage.class);
                            Log.d(TAG, apiErrorMessage.getMessage());
                        }
                    } catch (JsonParseException jsonParseException) {
                        Log.d(TAG, Objects.requireNonNull(jsonParseException.getMessage()));
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network failures are logged only, with no retry or rescheduling.
                Log.i(TAG, "Error auto sync");
            }
        });
    }

    // Check for required permissions
    private boolean hasSDCardPermissions() {
        // Before Android 6.0 storage permission is granted at install, so this returns true; from
        // then on it also needs WRITE_EXTERNAL_STORAGE granted at runtime.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
