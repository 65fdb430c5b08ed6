package org.selnolin.poultrymgr.model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * The PIN of a login session. It is either the PIN just typed on the login screen, or the one
 * CredentialsPreferenceService stored after a successful login, read back from the default
 * shared preferences under the R.string.preference_pin key. Logging out stores "" there, which
 * reads back as empty credentials.
 */
public class Credentials {

    private final String password;

    /**
     * Credentials for the given PIN.
     */
    public Credentials(String password) {
        this.password = password;
    }

    /**
     * Credentials stored for the current session; empty when nobody is logged in with a PIN.
     */
    public Credentials(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.password = preferences.getString(context.getString(R.string.preference_pin), "");
    }

    public String getPassword() {
        return password;
    }

    /**
     * True when there is no PIN: null, "" or only whitespace.
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(password);
    }
}
