/*
 * A PreferenceFragmentCompat that loads the settings XML, adds the app's sync account when none of
 * its type exists, and wires listeners for the session timeout, weight units, portal account
 * summary, sync frequency and two switches that need a valid app user. Changes travel two ways:
 * each preference's OnPreferenceChangeListener runs before the value is stored and can reject it,
 * while onSharedPreferenceChanged runs after storage and looks up a handler in the actions map.
 * The backup frequency and the automatic backup switch both drive scheduleSync and cancelSync on
 * an Account built from the same name and type strings.
 */
package org.selnolin.poultrymgr.preference;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.database.AppUser;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

public class SettingsActivity extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Kept as a field because the automatic backup listener reads its current value when the
     * switch is turned on.
     */
    private ListPreference syncFrequency;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference, rootKey);

        // Makes sure the sync account exists before any listener below schedules syncs on it.
        createSyncAccount();

        String timeoutKey = getResources().getString(R.string.preference_timeout);
        String backupFrequencyKey = getResources().getString(R.string.preference_backup_frequency);
        String automaticBackupKey = getResources().getString(R.string.preference_automatic_backup);
        String showRetiredKey = getResources().getString(R.string.preference_show_retired);

        // findPreference returns null when the key is absent from the XML, which is why each
        // preference is null-checked before use.
        EditTextPreference prefInterval = getPreferenceScreen().findPreference(timeoutKey);
        if (prefInterval != null) {
            // A numeric input type limits the keyboard to digits, which keeps the Integer.parseInt
            // call below supplied with number text.
            prefInterval.setOnBindEditTextListener(
                    editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));

            prefInterval.setSummary(prefInterval.getText());

            prefInterval.setOnPreferenceChangeListener((preference, newValue) -> {
                // Empty input falls back to 5: "" passes 5 to resetTimer, while "12" passes 12.
                String timeoutText = StringUtils.notIsEmpty(newValue.toString()) ? newValue.toString() : "5";

                int timeout = Integer.parseInt(timeoutText);

                ((PoultryManagerApplication) requireActivity().getApplicationContext()).resetTimer(timeout);

                // Returning true stores the text as the user entered it; the fallback of 5 goes
                // only to resetTimer.
                return true;
            });

            // After the value is stored, the registered handler copies it into the summary.
            registerTextPreferenceChangeHandler(timeoutKey, prefInterval);
        }

        ListPreference prefUnits = getPreferenceScreen().findPreference(
                getResources().getString(R.string.preference_weight_units));
        if (prefUnits != null) {
            // getEntry gives the human-readable label of the current value, not the stored value
            // itself.
            prefUnits.setSummary(prefUnits.getEntry());

            prefUnits.setOnPreferenceChangeListener((preference, newValue) -> {
                ListPreference listPreference = (ListPreference) preference;

                // The new value is mapped to its index among the entry values, and the label at
                // the same index in the entries becomes the summary.
                int index = listPreference.findIndexOfValue(newValue.toString());
                preference.setSummary(listPreference.getEntries()[index]);

                return true;
            });
        }

        Preference prefUser = getPreferenceScreen().findPreference(
                getResources().getString(R.string.preference_portal_account));
        if (prefUser != null) {
            // The portal username is shown only for a valid app user, and it is read from the user
            // row with id 1.
            if (((PoultryManagerApplication) requireActivity().getApplicationContext()).isAppUserValid()) {
                AppUser aUser = ((PoultryManagerApplication) requireActivity().getApplicationContext())
                        .getAppUserDao().loadByRowId(1L);

                if (aUser != null) {
                    if (StringUtils.notIsEmpty(aUser.getPortalUsername())) {
                        prefUser.setSummary(aUser.getPortalUsername());
                    }
                }
            }
        }

        syncFrequency = getPreferenceScreen().findPreference(backupFrequencyKey);
        if (syncFrequency != null) {
            syncFrequency.setSummary(syncFrequency.getEntry());

            syncFrequency.setOnPreferenceChangeListener((preference, newValue) -> {
                ListPreference listPreference = (ListPreference) preference;

                int index = listPreference.findIndexOfValue(newValue.toString());
                preference.setSummary(listPreference.getEntries()[index]);

                // The new entry value is parsed as a long and used as the periodic sync period,
                // which ContentResolver counts in seconds; the sync is rescheduled whatever the
                // automatic backup switch shows.
                scheduleSync(Long.parseLong(listPreference.getEntryValues()[index].toString()));

                return true;
            });
        }

        SwitchPreferenceCompat prefShowRetired =
                getPreferenceScreen().findPreference(showRetiredKey);
        if (prefShowRetired != null) {
            prefShowRetired.setOnPreferenceChangeListener((preference, newValue) -> {
                boolean switchedOn = (boolean) newValue;

                ((SwitchPreferenceCompat) preference).setChecked(switchedOn);

                if (switchedOn) {
                    if (!((PoultryManagerApplication) requireActivity().getApplicationContext()).isAppUserValid()) {
                        // Turning the switch on without a valid app user shows the subscription
                        // dialog, puts the switch back off and rejects the change.
                        CustomUtils.subscriptionAlertDialog(requireActivity());

                        prefShowRetired.setChecked(false);

                        return false;
                    }
                }

                // Returns false when the switch is turned off, so only the direct setChecked call
                // above records the off state.
                return switchedOn;
            });
        }

        SwitchPreferenceCompat prefAutoBackup =
                getPreferenceScreen().findPreference(automaticBackupKey);
        if (prefAutoBackup != null) {
            prefAutoBackup.setOnPreferenceChangeListener((preference, newValue) -> {
                boolean backupSwitchedOn = (boolean) newValue;

                ((SwitchPreferenceCompat) preference).setChecked(backupSwitchedOn);

                if (backupSwitchedOn) {
                    if (!((PoultryManagerApplication) requireActivity().getApplicationContext()).isAppUserValid()) {
                        CustomUtils.subscriptionAlertDialog(requireActivity());

                        prefAutoBackup.setChecked(false);

                        return false;
                    } else {
                        // Turning backup on schedules sync with the period currently chosen in the
                        // frequency list.
                        long value = Long.parseLong(syncFrequency.getValue());

                        scheduleSync(value);
                    }
                } else {
                    // Turning backup off stops any running sync and marks the account as not
                    // syncable.
                    cancelSync();
                }

                return backupSwitchedOn;
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // From resume on, stored changes reach onSharedPreferenceChanged and the handlers in
        // actions.
        Objects.requireNonNull(
                getPreferenceScreen().getSharedPreferences()).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Runs the registered handler when the user changes one of the settings
     * @param sharedPreferences the {@link SharedPreferences} of this fragment
     * @param key the key of the changed preference
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys without a registered handler are ignored.
        PreferenceChangeHandler handler = actions.get(key);
        if (handler != null) {
            handler.handle(sharedPreferences);
        }
    }

    /**
     * Filled in onCreatePreferences; only the timeout key gets a handler.
     */
    private final Map<String, PreferenceChangeHandler> actions = new HashMap<>();

    private void registerTextPreferenceChangeHandler(
            String key, EditTextPreference preference) {
        // The handler reads the stored string and shows "" when the key has no value.
        actions.put(key, sp -> preference.setSummary(sp.getString(key, "")));
    }

    private interface PreferenceChangeHandler {
        void handle(SharedPreferences sharedPreferences);
    }

    private void createSyncAccount() {
        AccountManager accountManager = AccountManager.get(requireActivity().getApplicationContext());

        // The account is added only when none of this type exists, so opening the screen again
        // does not add a duplicate.
        if (accountManager.getAccountsByType(getString(R.string.auth)).length < 1) {
            Account appSync = new Account(
                    getString(R.string.general_sync_account),
                    getString(R.string.auth));

            accountManager.addAccountExplicitly(appSync, "sync_password", null);
        }

    }

    private void cancelSync() {
        // This Account is built from the same name and type strings as createSyncAccount; Account
        // equality compares name and type, so it refers to the same account.
        Account appSyncAccount =
                new Account(getString(R.string.general_sync_account), getString(R.string.auth));

        ContentResolver.cancelSync(appSyncAccount, getString(R.string.content_authority));
        // A syncable state of 0 stops the sync adapter from running for this account and
        // authority.
        ContentResolver.setIsSyncable(appSyncAccount, getString(R.string.content_authority), 0);
    }

    private void scheduleSync(long frequency) {
        // The empty extras bundle matters: a periodic sync with the same account, authority and
        // extras updates the existing period instead of adding a second schedule.
        Bundle settingsBundle = new Bundle();
        Account appSyncAccount =
                new Account(getString(R.string.general_sync_account), getString(R.string.auth));

        //cancel any existing sync
        ContentResolver.cancelSync(appSyncAccount, getString(R.string.content_authority));

        // The account must be syncable and set to sync automatically for the periodic sync added
        // below to run.
        ContentResolver.setIsSyncable(appSyncAccount, getString(R.string.content_authority), 1);

        ContentResolver.setSyncAutomatically(appSyncAccount, getString(R.string.content_authority), true);

        // The frequency is in seconds, as ContentResolver.addPeriodicSync expects.
        ContentResolver.addPeriodicSync(appSyncAccount, getString(R.string.content_authority),
                settingsBundle, frequency);
    }
}
