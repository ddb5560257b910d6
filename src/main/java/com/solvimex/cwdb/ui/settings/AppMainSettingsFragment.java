/*
 * Shows the settings page: it sets the action-bar title, displays the current app language code
 * and opens the language chooser when that row is tapped. onStart shows the action bar and hides
 * the bottom navigation while this page is visible.
 */
package com.solvimex.cwdb.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.global.LanguageManager;

public class AppMainSettingsFragment extends Fragment {

    public AppMainSettingsFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings);
        final View view = inflater.inflate(R.layout.fragment_settings_app_main, container, false);
        View languageSettingsView = view.findViewById(R.id.language_settings_view);
        languageSettingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToLanguageSettings();
            }
        });
        TextView appLanguageTextView = view.findViewById(R.id.app_language_value);
        // The raw code returned by LanguageManager is shown as is, not a display name. It is read
        // only when this view is built.
        appLanguageTextView.setText(LanguageManager.getInstance().getAppLanguageCodeForLocalUsage());
        return view;
    }

    private void navigateToLanguageSettings() {
        NavController navController = Navigation.findNavController(getView());
        // Navigating by the graph action puts the language screen above this one on the back
        // stack, so the chooser's Cancel, which pops only itself, lands back here.
        navController.navigate(R.id.action_main_to_language);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
