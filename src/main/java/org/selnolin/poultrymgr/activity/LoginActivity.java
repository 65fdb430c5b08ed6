/*
 * Runs the app's login screen, which shows either a PIN field or a single continue chip depending
 * on a stored preference, and seeds or upgrades the local database before anyone logs in. onCreate
 * stops the application's timer, warns when the launching intent reports a timeout, then
 * setupMainView binds views and listeners and runs initDatabase. Typing a sixth PIN character
 * starts BackgroundAuthenticationTask; status 1 saves the credentials, restarts the timer and
 * opens HomeActivity. The static databaseTask is set in each database task's onPreExecute and
 * cleared on completion or error, so a recreated screen starts no second task. The preferences
 * isFirstLaunchKey and oldDBVersion record which database work has already succeeded.
 */
package org.selnolin.poultrymgr.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputLayout;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.database.AppUser;
import org.selnolin.poultrymgr.database.handler.DBInit;
import org.selnolin.poultrymgr.database.handler.DatabaseUpgradeHelper;
import org.selnolin.poultrymgr.model.Credentials;
import org.selnolin.poultrymgr.service.CredentialsPreferenceService;
import org.selnolin.poultrymgr.service.SecurityService;
import org.selnolin.poultrymgr.task.PMAsyncTask;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.CustomProgressDialog;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.FileUtils;

public class LoginActivity extends Activity {

    private static final String TAG = "LoginActivity";
    /**
     * Tags the storage permission request so onRequestPermissionsResult can match its answer;
     * results carrying any other code fall through the switch untouched.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * sessionTimeOut is read as an intent extra; every other key below names an entry in the
     * default shared preferences.
     */
    public static final String sessionTimeOut = "SessionTimeOut";
    public static final String isFirstLaunchKey = "isFirstLaunchKey";
    public static final String oldDBVersion = "oldDBVersion";
    public static final String isPinEnabledKey = "isPinEnabledKey";
    public static final String isDatabaseRestored = "isDatabaseRestored";
    public static final String isLoggedInKey = "isLoggedInKey";

    private EditText pinText;
    private TextView versionText;
    /**
     * Non-null from the moment a PIN check starts until it fails or errors; after an accepted PIN
     * it stays set, so any further input only shows the in-progress toast.
     */
    private BackgroundAuthenticationTask backgroundAuthenticationTask;
    /** The seeding or upgrade task while it runs; it outlives a login screen recreated meanwhile. */
    private static PMAsyncTask<?, ?, ?> databaseTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((PoultryManagerApplication) getApplication()).cancelTimer();

        setContentView(R.layout.activity_login);

        // The extra defaults to false, so a normal launch shows no timeout alert.
        if (getIntent().getBooleanExtra(LoginActivity.sessionTimeOut, false)) {
            CustomUtils.showCustomAlert(this, getString(R.string.session_timed_out_header),
                    getString(R.string.session_timed_out_msg), Constants.ACTION_WARN);
        }

        this.setupMainView();
    }

    /**
     * initViews must run first: it assigns pinText and versionText, which setupListeners and the
     * styling lines below use. onConfigurationChanged calls this again after re-inflating the
     * layout.
     */
    private void setupMainView() {
        this.initViews();
        this.setupListeners();
        this.initDatabase();

        this.pinText.setTypeface(Typeface.DEFAULT);
        pinText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        this.pinText.requestFocus();
        this.versionText.setText(this.getApplicationVersion());

        // The restore flag works once: the success toast shows and the flag is written back to
        // false, so later launches stay silent.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(LoginActivity.isDatabaseRestored, false)) {
            Toasty.success(this, getString(R.string.restore_success), Toast.LENGTH_LONG, true).show();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(LoginActivity.isDatabaseRestored, false).apply();
        }
    }

    private void initViews() {
        TextInputLayout pinLayout = this.findViewById(R.id.pin_layout);
        this.pinText = this.findViewById(R.id.pin);
        this.versionText = this.findViewById(R.id.version);

        TextView forgotPin = this.findViewById(R.id.forgot_pin);
        // Only a long press opens the reset screen; a plain tap on this text does nothing.
        forgotPin.setOnLongClickListener(v -> {
            showResetPinView();
            return true;
        });

        TextView labelPin = this.findViewById(R.id.label_pin);
        Chip letsGo = this.findViewById(R.id.lets_go);
        letsGo.setOnClickListener(v -> showHomePage());

        // The text link and its image both open the same URL from a string resource in whichever
        // app handles ACTION_VIEW.
        this.findViewById(R.id.visit_us).setOnClickListener(v -> {
            Uri urlAddress = Uri.parse(getString(R.string.website_url));
            startActivity(new Intent(Intent.ACTION_VIEW, urlAddress));
        });
        this.findViewById(R.id.img_visit_us).setOnClickListener(v -> {
            Uri urlAddress = Uri.parse(getString(R.string.website_url));
            startActivity(new Intent(Intent.ACTION_VIEW, urlAddress));
        });

        // The key defaults to false when it was never written, so a fresh install shows the chip
        // instead of the PIN field.
        boolean isPinEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(LoginActivity.isPinEnabledKey, false);
        if (isPinEnabled) {
            pinLayout.setVisibility(View.VISIBLE);
            labelPin.setVisibility(View.VISIBLE);
            forgotPin.setVisibility(View.VISIBLE);
            letsGo.setVisibility(View.GONE);
        } else {
            // The PIN layout collapses with GONE, while the label and forgot-PIN text stay
            // INVISIBLE and keep their space in the layout.
            pinLayout.setVisibility(View.GONE);
            labelPin.setVisibility(View.INVISIBLE);
            forgotPin.setVisibility(View.INVISIBLE);
            letsGo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks at most one database task. A missing first-launch flag reads as true and seeds the
     * defaults. Otherwise the stored version, defaulting to 1, is compared with the application's
     * version, and any difference starts an upgrade; for example, a stored 3 against an app
     * version of 5 runs UpdateDatabaseTask with 3.
     */
    private void initDatabase() {
        // A screen recreated while the seeding or upgrade runs starts no second one.
        if (databaseTask != null) {
            return;
        }
        SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (userPreferences.getBoolean(isFirstLaunchKey, true)) {
            new InitializeDatabaseTask().execute();

        } else if (userPreferences.getInt(oldDBVersion, 1) !=
                ((PoultryManagerApplication) getApplicationContext()).getDatabaseVersion()) {
            // From API 23 storage access is a runtime permission: READ is requested whenever it is
            // missing, and WRITE only up to API 29. When nothing is missing the upgrade starts at
            // once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> neededPermissions = new ArrayList<>();
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    neededPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    neededPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (neededPermissions.isEmpty()) {
                    new UpdateDatabaseTask().execute(userPreferences.getInt(LoginActivity.oldDBVersion, 1));
                } else {
                    // The request is answered asynchronously, and onRequestPermissionsResult
                    // starts the upgrade, so none is started here.
                    ActivityCompat.requestPermissions(this, neededPermissions.toArray(new String[0]), PERMISSION_REQUEST_CODE);
                }
            } else {
                // Below API 23 permissions are granted at install time, so the upgrade starts
                // directly.
                new UpdateDatabaseTask().execute(userPreferences.getInt(LoginActivity.oldDBVersion, 1));
            }
        }
    }

    /**
     * Returns the R.string.version text filled with the package's versionName, or an empty string,
     * logged, if the package lookup fails. String.valueOf turns a null versionName into the text
     * "null".
     */
    private String getApplicationVersion() {
        String version = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = getString(R.string.version, String.valueOf(packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LoginActivity.TAG, "Unable to read application version.", e);
        }
        return version;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only the PIN check is cancelled here; the database tasks are tracked by the static
     * databaseTask instead, which is what stops a new screen from starting them twice.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.backgroundAuthenticationTask != null) {
            this.backgroundAuthenticationTask.cancel();
        }
    }

    /**
     * Back sends the whole task to the background rather than finishing this activity, so the
     * login screen stays in place.
     */
    @Override
    public void onBackPressed() {
        this.moveTaskToBack(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-inflating the layout replaces every view, so setupMainView must rebind all of them.
        // It also re-runs initDatabase, where a running task and the preference flags decide
        // whether a task starts again.
        this.setContentView(R.layout.activity_login);

        this.setupMainView();
    }

    private void setupListeners() {
        // The watcher fires on every edit, but a check starts only when the text is exactly six
        // characters long, and a null text counts as empty.
        this.pinText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String password = (LoginActivity.this.pinText.getText() == null) ? "" : LoginActivity.this.pinText.getText().toString();

                // Exactly six is required: after a failed check the field is reset to "", the
                // watcher fires with length 0 and starts nothing, and a seventh character gives
                // length 7, which also starts nothing.
                if (password.length() == 6) {
                    if (LoginActivity.this.backgroundAuthenticationTask != null) {
                        Toasty.success(getApplicationContext(), getString(R.string.login_in_progress), Toast.LENGTH_SHORT, true).show();
                        return;
                    }
                    // The field is assigned before execute, so edits that arrive while the check
                    // runs hit the guard above instead of starting a second check.
                    LoginActivity.this.backgroundAuthenticationTask = new BackgroundAuthenticationTask();
                    LoginActivity.this.backgroundAuthenticationTask.execute(new Credentials(password));
                }
            }
        });
    }

    private void showResetPinView() {
        startActivity(new Intent(getApplicationContext(), ResetPinActivity.class));
    }

    /**
     * Reached from the chip, which is shown only when no PIN is enabled. The app user with row id
     * 1 must exist; if it does not, an error shows, logOut runs and the screen stays. Otherwise
     * isLoggedInKey is set, HomeActivity opens and this screen finishes.
     */
    private void showHomePage() {
        // validate the first user is in the database.
        AppUser user = ((PoultryManagerApplication) getApplicationContext()).getAppUserDao().loadByRowId(1L);
        if (user == null) {
            Toasty.error(this, getString(R.string.error_database), Toast.LENGTH_LONG).show();
            ((PoultryManagerApplication) getApplicationContext()).logOut();
            return;
        }

        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(isLoggedInKey, true).apply();
        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
        this.finish();
    }

    /**
     * Only the answer for PERMISSION_REQUEST_CODE is handled. The upgrade starts when the first
     * requested permission is granted, with the stored version read again from preferences. An
     * empty result array, as from an interrupted request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Permission Granted, Now you can upgrade.");
                    SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    new UpdateDatabaseTask().execute(userPreferences.getInt(LoginActivity.oldDBVersion, 1));
                } else {
                    // Without storage access the upgrade cannot run, so a warning shows and the
                    // screen finishes; oldDBVersion is unchanged, so the next launch asks again.
                    Log.e(TAG, "Permission Denied, This app cannot upgrade. Please restart and allow access to storage");
                    Toasty.warning(this, getString(R.string.error_permission_denied_upgrade), Toast.LENGTH_LONG, true).show();
                    // there's nothing we can do here. close app.
                    this.finish();
                }
                break;
        }
    }

    /**
     * Seeds default data once. onPreExecute registers this task in databaseTask, records the start
     * time and shows the dialog. doInBackground calls DBInit.initializeDefaults, and onPostExecute
     * waits out the minimum display time, clears the first-launch flag and dismisses the dialog.
     */
    private class InitializeDatabaseTask extends PMAsyncTask<Void, Void, Void> {
        private final CustomProgressDialog dialog = new CustomProgressDialog(LoginActivity.this);
        private long timer = 0L;

        @Override
        protected void onPreExecute() {
            databaseTask = this;
            this.timer = System.currentTimeMillis();
            this.dialog.build(getString(R.string.initializing_application));
            this.dialog.show();

            Log.i(TAG, "***************************************************************");
            Log.i(TAG, "* LOADING DEFAULT DATA . . . . . . . . *");
            Log.i(TAG, "***************************************************************");
        }

        @Override
        protected Void doInBackground(Void unused) {
            DBInit.initializeDefaults(getApplicationContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            long duration = (System.currentTimeMillis() - this.timer);
            // Keeps the dialog visible for at least two seconds; for example, seeding that took
            // 500 ms is followed by a 1500 ms sleep, while 2500 ms needs no wait.
            if (duration < 2000) {
                try {
                    Thread.sleep(2000 - duration);
                } catch (Throwable t) {
                    Log.e(TAG, "problem with my wait");
                    t.printStackTrace();
                }
            }

            // The first-launch flag is cleared only here, on success; after onBackgroundError it
            // stays true and the next screen creation seeds again.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(isFirstLaunchKey, false).apply();
            databaseTask = null;
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

            Toasty.success(getApplicationContext(), getString(R.string.application_initialize_success), Toast.LENGTH_SHORT, true).show();

            Log.i(TAG, "***************************************************************");
            Log.i(TAG, "* DONE LOADING DEFAULT DATA *");
            Log.i(TAG, "***************************************************************");
        }

        @Override
        protected void onBackgroundError(Exception e) {
            databaseTask = null;
            Toasty.error(getApplicationContext(), getString(R.string.error_initializing_application), Toast.LENGTH_LONG, true).show();
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }
    }

    /**
     * Upgrades the database from the version passed to execute. It copies the database file to the
     * backup directory, runs every migration step above that version and clears the DAO session.
     * onPostExecute records the new version only when updateSuccess is true, so a failed run is
     * retried, with a fresh backup, the next time the screen is created.
     */
    private class UpdateDatabaseTask extends PMAsyncTask<Integer, Void, Void> {
        private final CustomProgressDialog dialog = new CustomProgressDialog(LoginActivity.this);
        private long timer = 0L;
        private boolean updateSuccess = false;

        @Override
        protected void onPreExecute() {
            databaseTask = this;
            this.timer = System.currentTimeMillis();
            this.dialog.build(getString(R.string.updating_application));
            this.dialog.show();

            Log.i(TAG, "***************************************************************");
            Log.i(TAG, "* UPDATING THE DATABASE . . . . . . . . *");
            Log.i(TAG, "***************************************************************");
        }

        @Override
        protected Void doInBackground(Integer currentDBVersion) {
            // When the app directories cannot be set up, no backup or migration runs and
            // updateSuccess stays false, so onPostExecute also shows the error alert.
            if (FileUtils.initAppDirs(LoginActivity.this)) {

                // Create a backup of the current database.
                File dbFile = getApplicationContext().getDatabasePath("poultrymanager-db");
                // The backup name carries the stored version and a timestamp; for stored version 3
                // it starts with poultrymanager-db_V3_ inside UPGRADE_BACKUP_DIR.
                File backupLocation = new File(Constants.UPGRADE_BACKUP_DIR + "/poultrymanager-db_V" + currentDBVersion + "_" + DateUtils.getFormattedTimeStampAsLong(new Date()));
                // The copy is taken before any migration step touches the database, so the file as
                // it stood before the upgrade is kept.
                FileUtils.copyFile(getApplicationContext(), dbFile, false, backupLocation, true, false);

                // The version checks are independent ifs, not else-ifs, so one run chains every
                // step from the stored version upward; a database stored at version 2 runs the
                // 2→3, 3→4 and 4→5 steps in that order. Each step's result is and-ed in, so one
                // failed step leaves updateSuccess false even when a later step succeeds.
                updateSuccess = true;
                if (currentDBVersion < 2) {
                    updateSuccess &= DatabaseUpgradeHelper.fromVersion1to2(((PoultryManagerApplication) getApplication()), 1);
                }
                if (currentDBVersion < 3) {
                    updateSuccess &= DatabaseUpgradeHelper.fromVersion2to3(((PoultryManagerApplication) getApplication()), 2);
                }
                if (currentDBVersion < 4) {
                    updateSuccess &= DatabaseUpgradeHelper.fromVersion3to4(((PoultryManagerApplication) getApplication()), 3);
                }
                if (currentDBVersion < 5) {
                    updateSuccess &= DatabaseUpgradeHelper.fromVersion4to5(((PoultryManagerApplication) getApplication()), 4);
                }
                // MigrateV3 cached entities in the shared session that MigrateV5 then rewrote
                // with raw SQL; the screens must read what the database holds.
                ((PoultryManagerApplication) getApplication()).getDaoSession().clear();

            } else {
                Toasty.error(getApplicationContext(), getString(R.string.error_updating_application), Toast.LENGTH_SHORT, true).show();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            long duration = (System.currentTimeMillis() - this.timer);
            // Same two-second minimum as the seeding task: an upgrade that took 800 ms is followed
            // by a 1200 ms sleep.
            if (duration < 2000) {
                try {
                    Thread.sleep(2000 - duration);
                } catch (Throwable t) {
                    Log.e(TAG, "problem with my wait");
                    t.printStackTrace();
                }
            }

            // databaseTask is cleared before the outcome is shown, so a screen created after this
            // point may start a task again if the stored version still differs.
            databaseTask = null;
            // On success the stored version is set to the application's version, so initDatabase
            // then finds them equal and starts nothing. On failure oldDBVersion keeps its old
            // value.
            if (updateSuccess) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putInt(oldDBVersion, ((PoultryManagerApplication) getApplicationContext()).getDatabaseVersion()).apply();
                Toasty.success(getApplicationContext(), getString(R.string.application_update_success), Toast.LENGTH_SHORT, true).show();
            } else {
                CustomUtils.showCustomAlert(
                        LoginActivity.this,
                        getApplicationContext().getString(R.string.application_update),
                        getApplicationContext().getString(R.string.error_updating_application),
                        Constants.ACTION_ERROR
                );
            }

            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            Log.i(TAG, "***************************************************************");
            Log.i(TAG, "* DONE UPDATING THE DATABASE  *");
            Log.i(TAG, "***************************************************************");
        }

        @Override
        protected void onBackgroundError(Exception e) {
            // The stored version is left untouched here as well, so the upgrade is attempted again
            // on the next screen creation.
            databaseTask = null;
            Toasty.error(getApplicationContext(), getString(R.string.error_updating_application), Toast.LENGTH_LONG, true).show();
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }
    }

    /**
     * Sends the typed PIN to SecurityService.authenticate and passes the credentials together with
     * the returned status to onPostExecute in a Result.
     */
    private class BackgroundAuthenticationTask extends PMAsyncTask<Credentials, Void, BackgroundAuthenticationTask.Result> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Result doInBackground(Credentials credentials) {
            int status = SecurityService.authenticate(getApplicationContext(), credentials.getPassword());
            return new Result(credentials, status);
        }

        @Override
        protected void onPostExecute(Result result) {
            // status 1 means the PIN was accepted
            if (result.status == 1) {
                new CredentialsPreferenceService(getApplicationContext()).saveCredentials(result.credentials);
                ((PoultryManagerApplication) getApplication()).restartTimer();
                startNextActivity();
            } else {
                Toasty.error(getApplicationContext(), getString(R.string.invalid_pin), Toast.LENGTH_LONG, true).show();
                // The task is cleared before the field is emptied; setText then fires the watcher
                // with length 0, which starts nothing, and the next six characters start a new
                // check.
                LoginActivity.this.backgroundAuthenticationTask = null;
                pinText.setText("");
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            // The typed characters are left in the field, so a new check needs an edit that brings
            // the length back to six, for example deleting one character and typing it again.
            Toasty.error(getApplicationContext(), getString(R.string.invalid_pin), Toast.LENGTH_LONG, true).show();
            LoginActivity.this.backgroundAuthenticationTask = null;
        }

        private void startNextActivity() {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);
            LoginActivity.this.finish();
        }

        /**
         * Pairs the submitted credentials with their status, so only the credentials that were
         * actually checked get saved.
         */
        class Result {
            Credentials credentials;
            int status;

            private Result(Credentials credentials, int status) {
                this.credentials = credentials;
                this.status = status;
            }
        }
    }
}
