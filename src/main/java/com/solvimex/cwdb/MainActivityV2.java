/*
 * Keeps four tab fragments in the navigation host container at once and switches tabs by hiding
 * and showing them, so each one keeps its views and state. onCreate ties the action bar to the
 * NavController and installs the tab listener. It then either takes back the fragments tagged "1"
 * to "4" after re-creation, or adds all four with only home shown. The field active names the
 * fragment on screen, and every switch hides it before showing the next one.
 */
package com.solvimex.cwdb;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solvimex.cwdb.ui.nav.NavBooksFragment;
import com.solvimex.cwdb.ui.nav.NavHomeFragment;
import com.solvimex.cwdb.ui.nav.NavMeFragment;
import com.solvimex.cwdb.ui.nav.NavWritersFragment;
import com.solvimex.cwdb.util.LocaleUtils;

public class MainActivityV2 extends AppCompatActivity {

    BottomNavigationView bottomNavigationView;

    /**
     * Runs LocaleUtils.updateConfig before onCreate inflates anything.
     */
    public MainActivityV2() {
        LocaleUtils.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Only the action bar follows the NavController here; the bottom bar is driven by the
        // listener below instead of NavigationUI.setupWithNavController.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_writers, R.id.navigation_books, R.id.navigation_me)
                .build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        bottomNavigationView = findViewById(R.id.bottom_nav_view);

        // Switch tabs by hiding the active fragment and showing the selected one.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        Log.e("MA-menuItem.getItemId()", String.valueOf(menuItem.getItemId()));
                        Log.e("MA-getSelectedItemId()", String.valueOf(bottomNavigationView.getSelectedItemId()));
                        // Tapping the tab that is already selected returns false and changes
                        // nothing, and so does an id outside the four cases; returning true lets
                        // the bar mark the new item as selected.
                        if (menuItem.getItemId() != bottomNavigationView.getSelectedItemId()) {
                            // With home active, tapping Books runs the books case: home is hidden,
                            // navBooksFragment is shown, and active then points at it, so the next
                            // tap hides Books.
                            switch (menuItem.getItemId()) {
                                case R.id.navigation_home:
                                    fragmentManager.beginTransaction().hide(active).show(navHomeFragment).commit();
                                    active = navHomeFragment;
                                    return true;
                                case R.id.navigation_writers:
                                    fragmentManager.beginTransaction().hide(active).show(navWritersFragment).commit();
                                    active = navWritersFragment;
                                    return true;
                                case R.id.navigation_books:
                                    fragmentManager.beginTransaction().hide(active).show(navBooksFragment).commit();
                                    active = navBooksFragment;
                                    return true;
                                case R.id.navigation_me:
                                    fragmentManager.beginTransaction().hide(active).show(navMeFragment).commit();
                                    active = navMeFragment;
                                    return true;
                            }
                        }
                        return false;
                    }
                }
        );

        // A re-created activity gets its tab fragments back under their tags. They are used again,
        // and the one left shown is the active one, so no second set is added on top.
        if (savedInstanceState != null) {
            navHomeFragment = fragmentManager.findFragmentByTag("1");
            navWritersFragment = fragmentManager.findFragmentByTag("2");
            navBooksFragment = fragmentManager.findFragmentByTag("3");
            navMeFragment = fragmentManager.findFragmentByTag("4");
            for (Fragment fragment : new Fragment[]{navHomeFragment, navWritersFragment, navBooksFragment, navMeFragment}) {
                // If several fragments were visible, the last one in the order home, writers,
                // books, me would win.
                if (!fragment.isHidden()) {
                    active = fragment;
                }
            }
            return;
        }

        // Each tab gets its own transaction and the tag that the restore lookup expects; me, books
        // and writers are hidden at once, and home, added last, stays shown to match the starting
        // value of active.
        fragmentManager.beginTransaction().add(R.id.nav_host_fragment, navMeFragment, "4").hide(navMeFragment).commit();
        fragmentManager.beginTransaction().add(R.id.nav_host_fragment, navBooksFragment, "3").hide(navBooksFragment).commit();
        fragmentManager.beginTransaction().add(R.id.nav_host_fragment, navWritersFragment, "2").hide(navWritersFragment).commit();
        fragmentManager.beginTransaction().add(R.id.nav_host_fragment, navHomeFragment, "1").commit();

    }

    /**
     * These initializers run during construction, before onCreate, so fresh fragments and the
     * fragment manager exist when onCreate runs; on restore, the four fragment fields are replaced
     * by the tagged ones.
     */
    Fragment navHomeFragment = new NavHomeFragment();
    Fragment navWritersFragment = new NavWritersFragment();
    Fragment navBooksFragment = new NavBooksFragment();
    Fragment navMeFragment = new NavMeFragment();
    final FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Starts at home because a fresh setup shows only home.
     */
    Fragment active = navHomeFragment;

    NavController navController;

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
