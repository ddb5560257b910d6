/*
 * Lets the user pick the app language from a list and apply it. onCreateView fills a RecyclerView
 * adapter with the supported languages, marks the row for the language in use, and wires the OK
 * and Cancel buttons. OK stores the chosen code through LanguageManager, hands a new Locale to
 * LocaleUtils, recreates the activity and pops the navigation stack back to home. Cancel pops this
 * screen off. onStart shows the action bar and hides the bottom navigation while this screen is
 * visible.
 */
package com.solvimex.cwdb.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.adapter.LanguageChooseAdapter;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.util.LocaleUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AppLanguageSettingsFragment extends Fragment {

    public AppLanguageSettingsFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings_app_language, container, false);

        // 设置标题名称
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.choose_your_language);

        // 设置recyclerView
        final RecyclerView recyclerView = view.findViewById(R.id.lang_recycler_view);
        final LanguageChooseAdapter adapter = new LanguageChooseAdapter(getContext());
        adapter.setLanguageList(LanguageManager.getAllSupportedLanguages());
        recyclerView.setAdapter(adapter);
        // 客户端使用app语言
        String langCode = LanguageManager.getInstance().getAppLanguageCodeForLocalUsage();
        // The checked row is found by the code's position in lang_code_list, so it lands on the
        // right row only while that array lists codes in the same order as
        // getAllSupportedLanguages(). A code missing from the array makes indexOf return -1, and
        // that -1 is what the adapter receives.
        List<String> langCodeList = Arrays.asList(LanguageManager.lang_code_list);
        int langCodeIndex = langCodeList.indexOf(langCode);
        // 自动选中
        adapter.setCheckedPosition(langCodeIndex);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // 设置divider
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // 设置ok button && cancel button
        Button okBtn = view.findViewById(R.id.ok_lang_choose);
        Button cancelBtn = view.findViewById(R.id.cancel_lang_choose);
        // click listener
        okBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // There are two guards. With no selected row a toast is shown. With a
                        // selected row whose code is null nothing happens at all: no toast and no
                        // navigation.
                        if (adapter.getSelected() != null) {
                            if (adapter.getSelected().getLangCode() != null) {
                                String langCode = adapter.getSelected().getLangCode();
                                // The choice is stored through LanguageManager before the locale
                                // is applied. The application and the current configuration are
                                // then passed to LocaleUtils.
                                LanguageManager.getInstance().saveAppLangCode(langCode);
                                // 设置app语言
                                LocaleUtils.setLocale(new Locale(langCode));
                                LocaleUtils.updateConfig(getActivity().getApplication(), getContext().getResources().getConfiguration());
                                // recreate() rebuilds the activity so its views and resources load
                                // again under the new locale, and then the stack is popped to
                                // home.
                                getActivity().recreate();
                                // 跳转到home
                                navigateToHome();
                            }
                        } else {
                            Toast.makeText(getContext(), "No language selected", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
        cancelBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel only leaves when the adapter reports a selection. Otherwise it
                        // shows the same toast as OK and stays on this screen.
                        if (adapter.getSelected() != null) {
                            dismissFragment();
                        } else {
                            Toast.makeText(getContext(), "No language selected", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
        return view;
    }

    private void dismissFragment() {
        NavController navController = Navigation.findNavController(getView());
        // Passing true pops this language destination itself as well as anything above it, which
        // returns to whatever screen opened it.
        navController.popBackStack(R.id.app_language_settings, true);
    }

    private void navigateToHome() {
        NavController navController = Navigation.findNavController(getView());
        // Passing false keeps the home destination and removes everything above it, so the
        // settings screens are cleared from the stack.
        navController.popBackStack(R.id.navigation_home, false);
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
