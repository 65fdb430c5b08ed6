package org.selnolin.poultrymgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.selnolin.poultrymgr.activity.HomeActivity;
import org.selnolin.poultrymgr.activity.LoginActivity;
import org.selnolin.poultrymgr.database.AppUser;
import org.selnolin.poultrymgr.database.handler.DBInit;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

/** Shared steps of the Robolectric tests. */
public final class TestSupport {

    private TestSupport() {
    }

    public static PoultryManagerApplication app() {
        return (PoultryManagerApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper for a while, so that background tasks can post their results. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Classes that keep DAOs in static fields hold on to the database of an earlier test (each
     * test has a new application); clearing them lets the code fetch the current ones.
     */
    public static void clearStatics(Class<?>... classes) throws IllegalAccessException {
        for (Class<?> cls : classes) {
            for (Field field : cls.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Opens the login screen on a fresh install and waits until the defaults are seeded. */
    public static LoginActivity firstLaunch() throws Exception {
        clearStatics(DBInit.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        long end = System.currentTimeMillis() + 15000;
        while (PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(LoginActivity.isFirstLaunchKey, true)
                && System.currentTimeMillis() < end) {
            settle(100);
        }
        return login;
    }

    /** Taps "Let's go" on the login screen and opens the HomeActivity it starts, dashboard loaded. */
    public static HomeActivity letsGoHome(LoginActivity login) throws Exception {
        login.findViewById(R.id.lets_go).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next == null || !HomeActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("Let's go did not start HomeActivity: " + next);
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        settle(1500);
        return home;
    }

    /**
     * Test code alone: leaves the app user as a completed, acknowledged store purchase confirmed
     * now would, with a portal end date ahead.
     */
    public static void markUserPaid() {
        AppUser user = app().getAppUserDao().loadByRowId(1L);
        user.setPlanSKU("pm_monthly");
        user.setOrderId("test-order");
        user.setPurchaseToken("test-token");
        user.setPurchaseState(Purchase.PurchaseState.PURCHASED);
        user.setPurchaseTime(System.currentTimeMillis());
        user.setAcknowledged(true);
        user.setLastUpdate(new Date());
        user.setEndsAt(new Date(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000));
        app().getAppUserDao().insertOrReplace(user);
    }

    /** Draws the activity's window into a PNG under target/. */
    public static void screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
