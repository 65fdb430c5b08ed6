package org.selnolin.poultrymgr.timer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;

import androidx.preference.PreferenceManager;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.LoginActivity;
import org.selnolin.poultrymgr.utils.StringUtils;

public class PoultryManagerTimer extends CountDownTimer {

    private final PoultryManagerApplication app;
    private static PoultryManagerTimer poultryManagerTimer;

    private PoultryManagerTimer(long millisInFuture, long countDownInterval, PoultryManagerApplication app) {
        super(millisInFuture, countDownInterval);
        this.app = app;
    }

    public static PoultryManagerTimer getTimer(PoultryManagerApplication app) {

        if (poultryManagerTimer == null) {
            final String timeoutKey = app.getResources().getString(R.string.preference_timeout);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            // Settings can save an empty timeout, which counts as 5 there too.
            String timeout = prefs.getString(timeoutKey, "5");
            int timeoutMinutes = Integer.parseInt(StringUtils.notIsEmpty(timeout) ? timeout : "5");

            poultryManagerTimer = new PoultryManagerTimer(getTimeInMillis(timeoutMinutes), getTimeInMillis(timeoutMinutes), app);
        }

        return poultryManagerTimer;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    /**
     * Cancels the current timer and starts a new one with the supplied timeout.
     *
     * @return PoultryManagerTimer - New timer that will be fired depending the supplied value.
     */
    public PoultryManagerTimer resetTimer(int timeoutMinutes) {
        poultryManagerTimer.cancel();
        poultryManagerTimer = new PoultryManagerTimer(getTimeInMillis(timeoutMinutes), getTimeInMillis(timeoutMinutes), app);
        poultryManagerTimer.start();
        return poultryManagerTimer;
    }

    @Override
    public void onFinish() {
        app.logOut();
        if (!app.isRunningInBackground()) {
            launchLoginActivity();
        }
    }

    /**
     * Restarts this timer from the beginning
     */
    public void restart() {
        this.cancel();
        this.start();
    }

    private void launchLoginActivity() {
        Intent intent = new Intent(app, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isFirstLaunchKey", false);
        intent.putExtra("SessionTimeOut", true);
        app.startActivity(intent);
    }

    /**
     * Converts minutes to milliseconds
     *
     * @param minutes Value to be converted to milliseconds
     * @return long Converted value
     */
    private static long getTimeInMillis(int minutes) {
        return (long) minutes * 60 * 1000;
    }
}
