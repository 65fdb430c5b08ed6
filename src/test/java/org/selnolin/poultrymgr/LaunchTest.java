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
import org.selnolin.poultrymgr.utils.Constants;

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
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity login = Robolectric.buildActivity(launcher, launch).setup().get();
        long end = System.currentTimeMillis() + 15000;
        while (PreferenceManager.getDefaultSharedPreferences(app).getBoolean(LoginActivity.isFirstLaunchKey, true)
                && System.currentTimeMillis() < end) {
            TestSupport.settle(100);
        }
        TestSupport.screenshot(login, "screen.png");

        assertEquals(LoginActivity.class, login.getClass());
        assertNotNull(app.getAppUserDao().loadByRowId(1L));
        assertEquals(Constants.getDefaultCategoriesKeys().size(), app.getItemCategoryDao().queryBuilder()
                .where(ItemCategoryDao.Properties.Key.in(Constants.getDefaultCategoriesKeys())).count());
        assertTrue(app.getItemDao().count() > 0);

        login.findViewById(R.id.lets_go).performClick();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
