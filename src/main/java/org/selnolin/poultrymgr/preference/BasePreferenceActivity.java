package org.selnolin.poultrymgr.preference;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;

/**
 * Settings screen opened from the main menu. It shows the SettingsActivity preference fragment.
 */
public class BasePreferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsActivity())
                    .commit();
        }
    }

    /**
     * As on the other screens, any interaction restarts the session timer.
     */
    @Override
    public void onUserInteraction() {
        ((PoultryManagerApplication) getApplication()).restartTimer();
        super.onUserInteraction();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The Up button behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
