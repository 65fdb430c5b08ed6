package org.selnolin.poultrymgr.service;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.model.Credentials;

/**
 * Keeps the credentials of the logged-in session in the default shared preferences. Credentials
 * read them back, and PoultryManagerApplication.logOut() clears the same keys.
 */
public class CredentialsPreferenceService extends PreferenceService {

    /** Same key LoginActivity and PoultryManagerApplication.logOut() use for the login flag. */
    private static final String IS_LOGGED_IN_KEY = "isLoggedInKey";

    public CredentialsPreferenceService(Context context) {
        super(context);
    }

    /**
     * Stores the PIN under the R.string.preference_pin key and marks the session as logged in.
     * Null credentials, or a null PIN, are stored as "", which reads back as empty credentials.
     */
    public void saveCredentials(Credentials credentials) {
        String password = (credentials == null || credentials.getPassword() == null) ? "" : credentials.getPassword();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        preferences.edit()
                .putString(this.context.getString(R.string.preference_pin), password)
                .putBoolean(IS_LOGGED_IN_KEY, !password.isEmpty())
                .apply();
    }
}
