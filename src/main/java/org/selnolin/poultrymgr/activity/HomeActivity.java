package org.selnolin.poultrymgr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.navigation.NavigationView;

import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseNoButtonsActivity;
import org.selnolin.poultrymgr.activity.list.ItemCategoryActivity;
import org.selnolin.poultrymgr.activity.list.PartyActivity;

/**
 * Main screen after login. It hosts the navigation graph (home, flock management and reports) in
 * nav_host_fragment, and a drawer that reaches those destinations and opens the item category,
 * customer and vendor, and backup screens. The main menu comes from BaseActivity.
 */
public class HomeActivity extends BaseNoButtonsActivity {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavController navController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        drawerLayout = findViewById(R.id.drawer_layout);
        // The action bar's home button opens the drawer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.nav_drawer_open, R.string.nav_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        navController = navHostFragment.getNavController();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this::onNavigationItemSelected);

        // The title and the checked drawer entry follow the destination shown.
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            setTitle(destination.getLabel());
            navigationView.setCheckedItem(destination.getId());
        });
    }

    private boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        drawerLayout.closeDrawer(GravityCompat.START);

        if (itemId == R.id.nav_home) {
            // Home is the start destination, so going there drops the screens above it.
            navController.popBackStack(R.id.nav_home, false);
        } else if (itemId == R.id.nav_flock_management || itemId == R.id.nav_reports) {
            if (navController.getCurrentDestination() == null || navController.getCurrentDestination().getId() != itemId) {
                // Drawer destinations sit directly above home, so back always returns there.
                navController.navigate(itemId, null, new NavOptions.Builder().setPopUpTo(R.id.nav_home, false).build());
            }
        } else if (itemId == R.id.nav_item_categories) {
            startActivity(new Intent(this, ItemCategoryActivity.class));
        } else if (itemId == R.id.nav_parties) {
            // Opened to browse customers and vendors, not to choose one.
            startActivity(new Intent(this, PartyActivity.class));
        } else if (itemId == R.id.nav_backup_restore) {
            startActivity(new Intent(this, BackupRestoreActivity.class));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; otherwise back leaves the current destination.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
