/*
 * Robolectric tests that drive the home, login and reset screens as a user would, by clicking menu
 * items and buttons, typing into fields and running the main looper forward. They then check
 * toasts, dialogs, shared preferences and the next started activity. The helpers share the default
 * SharedPreferences of the TestSupport application, so a flag written by one screen, such as
 * PIN-enabled or logged-in, is read back by the next. All four tests start from
 * TestSupport.firstLaunch. A screen reached through an intent is built from the intent that
 * getNextStartedActivity captured, so its extras and flags carry over.
 */
package org.selnolin.poultrymgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.selnolin.poultrymgr.activity.HomeActivity;
import org.selnolin.poultrymgr.activity.LoginActivity;
import org.selnolin.poultrymgr.activity.ResetPinActivity;
import org.selnolin.poultrymgr.service.SecurityService;
import org.selnolin.poultrymgr.timer.PoultryManagerTimer;

import java.lang.reflect.Field;
import java.time.Duration;

/** PIN set through the main menu, PIN login, PIN reset, log out and the session timeout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionJobsTest {

    /**
     * This is the same store the activities read, so tests use it both to seed flags and to check
     * them.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
    }

    /**
     * setText notifies any attached TextWatchers, so listeners react as they would to typing.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The PIN dialog of the main menu "Security options" item. */
    private static AlertDialog openPinDialog(HomeActivity home) {
        // clickMenuItem reports whether the click was handled, so asserting it stops the test here
        // rather than later on a null dialog.
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_secure_with_pin));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types a PIN on the login screen; six digits submit it. */
    private static Intent enterPin(LoginActivity login, String pin) throws Exception {
        // The full PIN is set in one call, so the field reaches six digits at once.
        type(login.getWindow().getDecorView(), R.id.pin, pin);
        // This gives posted work time to run before the started activity is read.
        TestSupport.settle(500);
        // getNextStartedActivity removes the intent it returns and gives null when nothing was
        // started, which the tests read as a refused PIN.
        return shadowOf(login).getNextStartedActivity();
    }

    /** Toasts come through the Toasty stand-in, which puts an icon before the text. */
    private static void assertToast(String expected) {
        // This is null when no toast was shown; the null check turns that into a failure whose
        // message includes the shown text.
        String shown = ShadowToast.getTextOfLatestToast();
        assertTrue(shown + " is not " + expected, shown != null && shown.endsWith(expected));
    }

    private static String alertMessage() {
        // Looking the message up by android.R.id.message works for whichever dialog was shown
        // last.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pinSetInTheDialogIsRequiredAtTheNextLogin() throws Exception {
        HomeActivity home = TestSupport.letsGoHome(TestSupport.firstLaunch());

        // The enable toggle is clicked before the PIN fields are filled; the next test shows that
        // clicking it on a reopened dialog and saving turns the PIN off.
        AlertDialog dialog = openPinDialog(home);
        dialog.findViewById(R.id.enable_login_pin).performClick();
        type(dialog.getWindow().getDecorView(), R.id.pin, "123456");
        type(dialog.getWindow().getDecorView(), R.id.confirm_pin, "123456");
        // The question and answer are typed only after change_security_question is clicked.
        dialog.findViewById(R.id.change_security_question).performClick();
        type(dialog.getWindow().getDecorView(), R.id.security_question, "Name of my first hen?");
        type(dialog.getWindow().getDecorView(), R.id.security_answer, "Bella");
        dialog.findViewById(R.id.btn_save).performClick();
        // A successful save shows the confirmation toast and dismisses the dialog.
        assertToast(home.getString(R.string.security_option_set));
        assertFalse(dialog.isShowing());

        assertTrue(shadowOf(home).clickMenuItem(R.id.action_logout));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle(100);
        Intent toLogin = shadowOf(home).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // With a PIN enabled, the login screen shows the PIN entry and hides lets_go.
        assertEquals(View.VISIBLE, login.findViewById(R.id.pin_layout).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.lets_go).getVisibility());

        // A wrong PIN starts no activity, shows invalid_pin and empties the field for the next
        // try.
        assertNull(enterPin(login, "000000"));
        assertToast(login.getString(R.string.invalid_pin));
        assertEquals("", ((TextView) login.findViewById(R.id.pin)).getText().toString());

        Intent next = enterPin(login, "123456");
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The new home screen must neither finish nor start another screen, so it does not bounce
        // back to login.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void pinDialogRefusesShortOrUnconfirmedPinAndCanTurnThePinOff() throws Exception {
        HomeActivity home = TestSupport.letsGoHome(TestSupport.firstLaunch());
        AlertDialog dialog = openPinDialog(home);
        dialog.findViewById(R.id.enable_login_pin).performClick();

        // Four digits fail the length check before the confirmation is compared.
        type(dialog.getWindow().getDecorView(), R.id.pin, "1234");
        dialog.findViewById(R.id.btn_save).performClick();
        assertToast(home.getString(R.string.pin_length_hint));

        type(dialog.getWindow().getDecorView(), R.id.pin, "123456");
        // The last two digits are swapped, so the length passes and the match fails; the dialog
        // stays open and nothing is stored.
        type(dialog.getWindow().getDecorView(), R.id.confirm_pin, "123465");
        dialog.findViewById(R.id.btn_save).performClick();
        assertToast(home.getString(R.string.pin_no_match));
        assertTrue(dialog.isShowing());
        // With a default of false, this passes whether the flag is false or absent.
        assertFalse(prefs().getBoolean(LoginActivity.isPinEnabledKey, false));

        type(dialog.getWindow().getDecorView(), R.id.confirm_pin, "123456");
        dialog.findViewById(R.id.btn_save).performClick();
        assertTrue(prefs().getBoolean(LoginActivity.isPinEnabledKey, false));

        dialog = openPinDialog(home);
        dialog.findViewById(R.id.enable_login_pin).performClick();
        dialog.findViewById(R.id.btn_save).performClick();
        // The default here is true, so the assertion passes only if false was actually stored.
        assertFalse(prefs().getBoolean(LoginActivity.isPinEnabledKey, true));
        // Built without an intent, the login screen offers lets_go again once the PIN is off.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.lets_go).getVisibility());
    }

    @Test
    public void resetPinWithTheRightAnswerSetsANewPin() throws Exception {
        PoultryManagerApplication app = TestSupport.app();
        TestSupport.firstLaunch();
        // User 1 is stored with PIN 123456; authenticate later returns this id for that PIN.
        app.getAppUserDao().insertOrReplace(SecurityService.hydrateAppUserObject(1L, "123456", "Name of my first hen?", "Bella"));
        // commit writes synchronously, so the login screen built next already sees the flag.
        prefs().edit().putBoolean(LoginActivity.isPinEnabledKey, true).commit();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The reset screen is opened by a long click on forgot_pin.
        login.findViewById(R.id.forgot_pin).performLongClick();
        Intent toReset = shadowOf(login).getNextStartedActivity();
        assertEquals(ResetPinActivity.class.getName(), toReset.getComponent().getClassName());
        ResetPinActivity reset = Robolectric.buildActivity(ResetPinActivity.class, toReset).setup().get();
        View screen = reset.getWindow().getDecorView();
        assertEquals("Name of my first hen?", ((TextView) reset.findViewById(R.id.security_question)).getText().toString());

        // A wrong answer shows incorrect_security_answer in a dialog, and the old PIN still
        // authenticates as user 1.
        type(screen, R.id.security_answer, "Daisy");
        type(screen, R.id.pin, "654321");
        type(screen, R.id.confirm_pin, "654321");
        reset.findViewById(R.id.btn_save).performClick();
        assertEquals(reset.getString(R.string.incorrect_security_answer), alertMessage());
        assertEquals(1, SecurityService.authenticate(app, "123456"));

        // The stored answer is "Bella"; "bella" is accepted, so the comparison ignores case.
        type(screen, R.id.security_answer, "bella");
        reset.findViewById(R.id.btn_save).performClick();
        assertToast(reset.getString(R.string.pin_reset_success));
        assertTrue(reset.isFinishing());

        // The first login screen is reused: after the reset, 123456 starts nothing and 654321
        // opens home.
        assertNull(enterPin(login, "123456"));
        Intent next = enterPin(login, "654321");
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void timerExpiryLogsOutAndOpensLoginWithSessionTimeOut() throws Exception {
        PoultryManagerApplication app = TestSupport.app();
        // Test-side workaround: the timer is a static that an earlier test's application created;
        // this gives the current application its own, as Application.onCreate does in a new process.
        // Settings store an emptied timeout as "", which counts as the default 5 minutes.
        prefs().edit().putString(app.getString(R.string.preference_timeout), "").commit();
        TestSupport.clearStatics(PoultryManagerTimer.class);
        // The application field is replaced through reflection after the static timer state is
        // cleared.
        Field timer = PoultryManagerApplication.class.getDeclaredField("poultryManagerTimer");
        timer.setAccessible(true);
        timer.set(app, PoultryManagerTimer.getTimer(app));

        HomeActivity home = TestSupport.letsGoHome(TestSupport.firstLaunch());
        // A touch restarts the session timer (5 minutes by default).
        home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));

        // Four of the five minutes have passed, so the user is still logged in and no screen has
        // been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(prefs().getBoolean(LoginActivity.isLoggedInKey, false));
        assertNull(shadowOf(app).getNextStartedActivity());

        // One more minute reaches the five-minute timeout, which clears the logged-in flag and
        // starts the login screen from the application.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(prefs().getBoolean(LoginActivity.isLoggedInKey, true));
        Intent toLogin = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // This extra tells the login screen why it was opened.
        assertTrue(toLogin.getBooleanExtra(LoginActivity.sessionTimeOut, false));
        // The screens behind are cleared, so none stays on the back stack after the logout.
        assertTrue((toLogin.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // With the extra set, the login screen shows session_timed_out_msg in a dialog.
        assertEquals(login.getString(R.string.session_timed_out_msg), alertMessage());
    }
}
