/*
 * Sets up the app's main screen: the layout holds a navigation host fragment and a bottom
 * navigation bar, and onCreate ties both the action bar and the bar to that host's NavController,
 * so tabs and the Up arrow move through the navigation graph.
 */
package com.solvimex.cwdb;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solvimex.cwdb.util.LocaleUtils;

public class MainActivity extends AppCompatActivity {

    NavController navController;
    BottomNavigationView bottomNavigationView;

    /**
     * LocaleUtils.updateConfig runs in the constructor, so it happens before onCreate inflates any
     * layout or reads resources.
     */
    public MainActivity() {
        LocaleUtils.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // navController is assigned here and read by onSupportNavigateUp without a null check, so
        // Up must not be handled before onCreate has run.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Each bottom menu item is treated as a top level destination.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_writers, R.id.navigation_books, R.id.navigation_me)
                .build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        bottomNavigationView = findViewById(R.id.bottom_nav_view);
        NavigationUI.setupWithNavController(bottomNavigationView, navController);
    }

    @Override
    public void recreate() {
        super.recreate();
    }

    @Override
    public boolean onSupportNavigateUp() {
        return navController.navigateUp();
    }

    public BottomNavigationView getBottomNavigationView() {
        return bottomNavigationView;
    }
}
