/*
 * Common base for the app's screens. It enables the Up button, inflates the shared main menu with
 * its icons shown, and routes menu entries to settings, PIN setup, logout, help and about. On
 * every resume it checks the login preferences and database version and may send the user to
 * LoginActivity. Form screens call loadCommonButtons so one click handler dispatches cancel,
 * delete, save and date picking to the subclass's abstract methods. Result handling is wrapped: a
 * subclass registers with registerForActivityResult, launches with startActivityForResult(code,
 * intent), and receives onActivityResult with that code.
 */
package org.selnolin.poultrymgr.activity.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputEditText;

import es.dmoral.toasty.Toasty;

import java.lang.reflect.Method;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.LoginActivity;
import org.selnolin.poultrymgr.activity.WebViewActivity;
import org.selnolin.poultrymgr.database.AppUser;
import org.selnolin.poultrymgr.database.AppUserDao;
import org.selnolin.poultrymgr.model.Credentials;
import org.selnolin.poultrymgr.preference.BasePreferenceActivity;
import org.selnolin.poultrymgr.service.SecurityService;

@SuppressWarnings("ConstantConditions")
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    protected Button btnCancel;
    protected Button btnSave;
    protected Button btnDelete;
    protected TextInputEditText tvDateView;
    /**
     * Code of the launch awaiting a result; -1 means none, and it is reset after each result is
     * delivered.
     */
    private int requestCode = -1;
    /** Launcher set up by registerForActivityResult. */
    private ActivityResultLauncher<Intent> resultHandler = null;

    protected abstract void cancel();

    protected abstract void delete();

    protected abstract void save();

    protected abstract void showDateView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
    }

    private void setupActionBar() {
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * The cancel, delete and save buttons must exist in the layout, since setOnClickListener is
     * called on them directly. The date field is optional and wired only when found.
     */
    protected void loadCommonButtons() {
        btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

        btnDelete = findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(this);

        btnSave = findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);

        tvDateView = findViewById(R.id.input_date);
        if (tvDateView != null) {
            tvDateView.setOnClickListener(this);
        }
    }

    /**
     * Every touch or key event restarts the application's timer before normal handling.
     */
    @Override
    public void onUserInteraction() {
        ((PoultryManagerApplication) this.getApplication()).restartTimer();
        super.onUserInteraction();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to any screen can redirect to the login screen.
        checkCredentials();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // Reflection is tried only on the MenuBuilder class, to make overflow items show their
        // icons. A missing method is just logged, while any other reflective failure is rethrown
        // unchecked.
        if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                @SuppressLint("DiscouragedPrivateApi")
                Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                method.setAccessible(true);
                method.invoke(menu, true);
            }
            catch (NoSuchMethodException e) {
                Log.e("HomeActivity", "onMenuOpened", e);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return true;
    }

    @SuppressWarnings("RedundantSuppression")
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();

        // Up behaves like back, so it returns to the previous screen rather than a fixed parent.
        if (itemId == android.R.id.home) {
            // The Up button behaves like the back button
            onBackPressed();
            return true;
        } else if (itemId == R.id.action_settings) {
            launchSettingsPrefActivity();
            return true;
        } else if (itemId == R.id.action_secure_with_pin) {
            showChangePinDialog();
            return true;
        } else if (itemId == R.id.action_logout) {
            showExitAlertDialog();
            return true;
        } else if (itemId == R.id.action_app_help) {
            // Passes its own menu id so WebViewActivity hides this same entry; the about branch
            // does likewise.
            showWebViewActivity("file:///android_asset/www/help/index.html", getString(R.string.general_app_help), R.id.action_app_help);
            return true;
        } else if (itemId == R.id.action_about) {
            showWebViewActivity("file:///android_asset/www/about_app.html", getString(R.string.general_about), R.id.action_about);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Confirmation before logging out; No only closes the dialog.
     */
    protected void showExitAlertDialog() {

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(getResources().getString(R.string.session_timed_out_header))
                .setIcon(ContextCompat.getDrawable(this, R.drawable.warn))
                .setMessage(getResources().getString(R.string.logout))
                .setPositiveButton(getString(R.string.general_yes), dialogYesClickListener())
                .setNegativeButton(getString(R.string.no), null)
                .create();

        // show it
        alertDialog.show();
    }

    /**
     * Clears the logged-in state, warns the user, opens the login screen and then finishes this
     * screen.
     */
    private DialogInterface.OnClickListener dialogYesClickListener() {
        return (dialog, which) -> {
            // Log-out the user, i.e., set the logged-in flag to false
            ((PoultryManagerApplication) getApplication()).logOut();
            Toasty.warning(this, getString(R.string.logout_message), Toast.LENGTH_SHORT, true).show();
            // Return to the LoginActivity
            launchLoginActivity(false);
            // Close this view
            finish();
        };
    }

    /**
     * Decides whether to show the login screen. If PIN login is enabled, login opens when no
     * credentials are stored or when the saved database version differs from the current one; the
     * logged-in flag is not consulted. If PIN login is disabled, a first launch opens login with
     * firstLaunch true. Otherwise login opens on a version mismatch or when not logged in. On a
     * fresh install the defaults are PIN off and first launch true, so login(true) is shown. With
     * no saved version the default is 1, so a current database version of 2 also forces login.
     */
    private void checkCredentials() {
        // Get a reference to the default shared preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
        // Is PIN authentication enabled?
        boolean isPinEnabled = preferences.getBoolean("isPinEnabledKey", false);
        // Is this the app's first launch?
        boolean isFirstLaunch = preferences.getBoolean("isFirstLaunchKey", true);
        // Is the user logged in?
        boolean isLoggedIn = preferences.getBoolean("isLoggedInKey", false);
        // Old database version
        int oldDbVersion = preferences.getInt("oldDBVersion", 1);

        if (isPinEnabled) {
            // Get the credentials
            Credentials credentials = new Credentials(this);
            if (credentials.isEmpty()) {
                // User has not set up pin authentication
                launchLoginActivity(false);
            } else {
                if (oldDbVersion != ((PoultryManagerApplication) this.getApplicationContext()).getDatabaseVersion()) {
                    launchLoginActivity(false);
                }
            }
        } else {
            if (isFirstLaunch) {
                launchLoginActivity(true);
            } else {
                if ((oldDbVersion != ((PoultryManagerApplication) this.getApplicationContext()).getDatabaseVersion()) || !isLoggedIn) {
                    launchLoginActivity(false);
                }
            }
        }
    }

    private void launchSettingsPrefActivity() {
        startActivity(new Intent(this, BasePreferenceActivity.class));
    }

    /**
     * Dialog for turning PIN login on or off. Its values are stored in the app user row with id 1
     * and in the isPinEnabledKey preference.
     */
    private void showChangePinDialog() {
        // Save this application's default shared preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());

        // Create the dialog
        AlertDialog dialog = new AlertDialog.Builder(BaseActivity.this).create();
        // Set the alert view to the custom view that allows all security handling
        View alertView = View.inflate(this, R.layout.activity_pin, null);

        // Hide the delete button
        alertView.findViewById(R.id.btn_delete).setVisibility(View.GONE);

        final AppUserDao appUserDao = ((PoultryManagerApplication) this.getApplicationContext()).getAppUserDao();
        // Check if the database contains this app's configurations
        final AppUser appUser = appUserDao.load(1L);

        final EditText pin = alertView.findViewById(R.id.pin);
        pin.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pin.requestFocus();

        final EditText pinConfirm = alertView.findViewById(R.id.confirm_pin);
        pinConfirm.setTransformationMethod(PasswordTransformationMethod.getInstance());

        final EditText question = alertView.findViewById(R.id.security_question);
        question.setText(appUser != null ? appUser.getSecurityQuestion() : "");

        final EditText answer = alertView.findViewById(R.id.security_answer);

        final CheckBox setSecurityQuestion = alertView.findViewById(R.id.change_security_question);
        // Checking clears the question so a new one can be typed and enables both fields.
        // Unchecking restores the stored question and locks both fields again.
        setSecurityQuestion.setOnClickListener(v -> {
            if (setSecurityQuestion.isChecked()) {
                question.setEnabled(true);
                answer.setEnabled(true);
                question.setText("");
            } else {
                question.setText(appUser != null ? appUser.getSecurityQuestion() : "");
                question.setEnabled(false);
                answer.setEnabled(false);
            }
        });

        final CheckBox enableLoginSecurity = alertView.findViewById(R.id.enable_login_pin);

        // Turning PIN on enables the PIN fields and the change-question box, but the question and
        // answer stay locked until that box is checked.
        enableLoginSecurity.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (enableLoginSecurity.isChecked()) {
                pin.setEnabled(true);
                pinConfirm.setEnabled(true);
                setSecurityQuestion.setEnabled(true);
                question.setEnabled(false);
                answer.setEnabled(false);
            } else {
                question.setText(appUser != null ? appUser.getSecurityQuestion() : "");
                question.setEnabled(false);
                answer.setEnabled(false);
                pin.setEnabled(false);
                pinConfirm.setEnabled(false);
                setSecurityQuestion.setEnabled(false);
            }
        });
        // Check if PIN login was set
        enableLoginSecurity.setChecked(preferences.getBoolean("isPinEnabledKey", false));
        // The change listener fires only when the state changes, so the starting state is applied
        // here by hand; it covers the case where the box stays unchecked.
        if (enableLoginSecurity.isChecked()) {
            pin.setEnabled(true);
            pinConfirm.setEnabled(true);
            setSecurityQuestion.setEnabled(true);
            question.setEnabled(false);
            answer.setEnabled(false);
        } else {
            question.setText(appUser != null ? appUser.getSecurityQuestion() : "");
            question.setEnabled(false);
            answer.setEnabled(false);
            pin.setEnabled(false);
            pinConfirm.setEnabled(false);
            setSecurityQuestion.setEnabled(false);
        }

        // Replaces the btnSave field with the dialog's own button, so it no longer refers to any
        // button set by loadCommonButtons.
        btnSave = alertView.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(v -> {
            // Checks run in order and the first failure stops the save. Turning PIN off only
            // clears the flag and keeps the stored row. The PIN must be exactly 6 characters, and
            // the confirmation must match it: "12345" fails on length, while "123456" and "123457"
            // fail to match. A new question needs at least 15 characters and its answer at least
            // 3; both checks apply only when the question is being changed.
            if (!enableLoginSecurity.isChecked()) {
                preferences.edit().putBoolean("isPinEnabledKey", false).apply();
                Toasty.success(getApplication(), getString(R.string.security_option_set), Toast.LENGTH_SHORT, true).show();
                dialog.dismiss();
            } else if (pin.getText().toString().length() != 6) {
                Toasty.warning(getApplication(), getString(R.string.pin_length_hint), Toast.LENGTH_SHORT, true).show();
                pin.requestFocus();
            } else if (!pinConfirm.getText().toString().equals(pin.getText().toString())) {
                Toasty.error(getApplication(), getString(R.string.pin_no_match), Toast.LENGTH_SHORT, true).show();
                pin.requestFocus();
            } else if (setSecurityQuestion.isChecked() && question.getText().toString().length() < 15) {
                //noinspection ConstantConditions
                Toasty.info(getApplication(), getString(R.string.security_question_prompt), Toast.LENGTH_LONG, true).show();
                question.requestFocus();
            } else if (setSecurityQuestion.isChecked() && answer.getText().toString().length() < 3) {
                //noinspection ConstantConditions
                Toasty.info(getApplication(), getString(R.string.security_question_answer_prompt), Toast.LENGTH_LONG, true).show();
                answer.requestFocus();
            } else {
                // Set or replace appUser
                AppUser appUserObject = SecurityService.hydrateAppUserObject(
                        1L,
                        pin.getText().toString(),
                        question.getText().toString(),
                        setSecurityQuestion.isChecked() ? answer.getText().toString() : appUser != null ? appUser.getSecurityAnswer() : "");
                // Overwrites row 1. When the question isn't being changed, the field holds the
                // stored question and the stored answer is reused, or empty text if there was no
                // row.
                appUserDao.insertOrReplace(appUserObject);
                // Flag to state that PIN authentication is enabled
                preferences.edit().putBoolean("isPinEnabledKey", true).apply();
                Toasty.success(getApplication(), getString(R.string.security_option_set), Toast.LENGTH_SHORT, true).show();
                dialog.dismiss();
            }
        });

        // The dialog's cancel button only dismisses it; the btnCancel field is replaced as with
        // save.
        btnCancel = alertView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.setView(alertView);
        dialog.setTitle(R.string.security_options);
        dialog.show();
    }

    /**
     * Clears screens above LoginActivity and finishes this one. The extra tells the login screen
     * whether this is the first launch.
     */
    private void launchLoginActivity(boolean firstLaunch) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("isFirstLaunchKey", firstLaunch);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void showWebViewActivity(String htmlFile, String headerTitle, int fromMenuID) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(WebViewActivity.HTML_FILE, htmlFile);
        intent.putExtra(WebViewActivity.HTML_HEADER, headerTitle);
        intent.putExtra(WebViewActivity.REFERRER_MENU, fromMenuID);
        startActivity(intent);
    }

    /**
     * Dispatches by view id; these ids are the ones wired in loadCommonButtons.
     */
    @SuppressWarnings("RedundantSuppression")
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            cancel();
        } else if (id == R.id.btn_delete) {
            delete();
        } else if (id == R.id.btn_save) {
            save();
        } else if (id == R.id.input_date) {
            showDateView();
        }
    }

    /**
     * The Activity Result API requires registration before the activity is started, so subclasses
     * call this during creation. The callback hands on the stored code and then resets it to -1.
     */
    protected void registerForActivityResult() {
        // Register the contract used by startActivityForResult
        resultHandler = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Handle the returned result
                    onActivityResult(result.getData(), requestCode, result.getResultCode());
                    requestCode = -1;
                }
        );
    }

    /**
     * Empty hook for subclasses; note the argument order is data, request code, result code.
     */
    @SuppressWarnings("SameParameterValue")
    protected void onActivityResult(Intent data, int requestCode, int resultCode) {
        // Override to handle the result of a child activity
    }

    /**
     * The code is stored before launching so the callback can report it. Without a registered
     * launcher the screen starts normally and no result ever reaches onActivityResult.
     */
    protected void startActivityForResult(int requestCode, Intent intent) {
        // Set the class level variable for use when called back
        this.requestCode = requestCode;
        if (resultHandler != null) {
            // Launch the child activity through the registered contract
            resultHandler.launch(intent);
        } else {
            // No contract registered, so start the activity without a result
            startActivity(intent);
        }
    }
}
