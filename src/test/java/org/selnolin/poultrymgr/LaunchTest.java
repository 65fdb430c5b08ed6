/*
 * Starts the app the way the system would and checks the first-launch work it does. The first test
 * resolves the manifest's launcher intent and builds that activity. It polls until the
 * first-launch preference turns false, then checks the seeded user, the default categories and the
 * items, and that the lets-go button hands over to the home screen. The second test blocks the
 * single worker that PMAsyncTask uses while the login screen is created and recreated, then
 * releases it. It checks that the defaults were seeded once, not once per screen. Both tests first
 * clear DBInit's static state so that an earlier test in the same JVM does not carry over.
 */
package org.selnolin.poultrymgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.selnolin.poultrymgr.activity.HomeActivity;
import org.selnolin.poultrymgr.activity.LoginActivity;
import org.selnolin.poultrymgr.database.ItemCategoryDao;
import org.selnolin.poultrymgr.database.handler.DBInit;
import org.selnolin.poultrymgr.task.PMAsyncTask;
import org.selnolin.poultrymgr.utils.Constants;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android would (Application.onCreate, then the launcher activity of the
 * manifest) and writes the screen it shows to target/screen.png. README: "Start the app".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void firstLaunchSeedsDatabaseAndLetsGoOpensHome() throws Exception {
        TestSupport.clearStatics(DBInit.class);
        PoultryManagerApplication app = (PoultryManagerApplication) RuntimeEnvironment.getApplication();
        // The activity comes from the manifest's launcher entry rather than being named here, so
        // the class assertion below also checks which screen the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity login = Robolectric.buildActivity(launcher, launch).setup().get();
        // Polls for at most 15 seconds. The flag is read with a default of true, so an unset key
        // counts as still seeding. The loop only ends early once seeding has written false.
        long end = System.currentTimeMillis() + 15000;
        while (PreferenceManager.getDefaultSharedPreferences(app).getBoolean(LoginActivity.isFirstLaunchKey, true)
                && System.currentTimeMillis() < end) {
            TestSupport.settle(100);
        }
        TestSupport.screenshot(login, "screen.png");

        assertEquals(LoginActivity.class, login.getClass());
        // Row id 1 is where the seeded user is expected to be.
        assertNotNull(app.getAppUserDao().loadByRowId(1L));
        // Counts only categories whose key is among the default keys. The count equals the key
        // list only when each default is present once.
        assertEquals(Constants.getDefaultCategoriesKeys().size(), app.getItemCategoryDao().queryBuilder()
                .where(ItemCategoryDao.Properties.Key.in(Constants.getDefaultCategoriesKeys())).count());
        assertTrue(app.getItemDao().count() > 0);

        // The click is synchronous under Robolectric, so the started intent and the finishing
        // state can be read right away.
        login.findViewById(R.id.lets_go).performClick();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /** Runs the given work on the one background thread that every PMAsyncTask shares. */
    private static void onWorker(Runnable work) {
        new PMAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void unused) {
                // This runs on the worker thread. The latch-based callers below rely on that,
                // because a blocking runnable holds up every task queued after it.
                work.run();
                return null;
            }
        }.execute();
    }

    @Test
    public void loginScreenRecreatedWhileSeedingSeedsTheDefaultsOnce() throws Exception {
        TestSupport.clearStatics(DBInit.class);
        PoultryManagerApplication app = TestSupport.app();
        // The worker stays busy until the screen has turned, so the seeding is still pending.
        CountDownLatch turned = new CountDownLatch(1);
        onWorker(() -> {
            try {
                turned.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // The screen is built and then recreated while the worker is still blocked. Both instances
        // therefore exist before any queued seeding can run.
        Robolectric.buildActivity(LoginActivity.class).setup().recreate();
        turned.countDown();
        // Work queued last runs once every task started before it is done.
        CountDownLatch drained = new CountDownLatch(1);
        onWorker(drained::countDown);
        // The 30-second bound turns a stuck worker into a test failure instead of a hang.
        assertTrue(drained.await(30, TimeUnit.SECONDS));

        // Exactly one user and one set of default keys remain, even though two screen instances
        // existed while seeding was pending.
        assertEquals(1, app.getAppUserDao().count());
        assertEquals(Constants.getDefaultCategoriesKeys().size(), app.getItemCategoryDao().count());
        // The seeding reports on the main thread; later screens of this process start tasks again.
        long end = System.currentTimeMillis() + 15000;
        while (PreferenceManager.getDefaultSharedPreferences(app).getBoolean(LoginActivity.isFirstLaunchKey, true)
                && System.currentTimeMillis() < end) {
            TestSupport.settle(100);
        }
    }
}
