/*
 * Checks the language settings through the app: a helper walks from the Me tab to settings and
 * then to the language list, and each test picks a row, confirms or cancels, and checks the stored
 * code, the default locale, the activity configuration and the type lists loaded afterwards.
 * Confirming a new language recreates the activity, so the tests wait for the controller to return
 * a new instance and reassign activity before reading views. CODES gives the expected order of the
 * eleven rows, and each row's flag drawable is named after its code.
 */
package com.solvimex.cwdb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.global.TypeListManager;
import com.solvimex.cwdb.util.Constant;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** J27 the app language settings; then the language rules the start rests on. */
public class SettingsTest extends AppTest {

    /**
     * Order of the language rows: row i's flag must come from the drawable named flag_ plus
     * CODES[i], so the list and this array must change together.
     */
    private static final String[] CODES = {"en", "zh", "ar", "es", "fr", "de", "ru", "hu", "tr", "th", "ro"};

    @Test
    public void languageChoiceIsSavedReloadsTypesAndReturnsHome() {
        startApp();
        RecyclerView langs = openLanguageScreen();
        assertEquals(string(R.string.choose_your_language), activity.getSupportActionBar().getTitle().toString());
        assertEquals(11, count(langs));
        for (int i = 0; i < CODES.length; i++) {
            // Each row is scrolled into place before its holder is read, since
            // findViewHolderForAdapterPosition returns null for rows that are not laid out.
            langs.scrollToPosition(i);
            idle();
            View row = langs.findViewHolderForAdapterPosition(i).itemView;
            ImageView flag = row.findViewById(R.id.lang_icon);
            assertEquals(activity.getResources().getIdentifier("flag_" + CODES[i], "drawable", activity.getPackageName()),
                    shadowOf(flag.getDrawable()).getCreatedFromResId());
            // On a fresh start only the first row, en, shows the check mark.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.lang_checked).getVisibility());
        }

        // Picking zh and then cancelling saves nothing: both the stored code and the settings
        // value stay en.
        clickItem(langs, 1);
        click(R.id.cancel_lang_choose);
        waitForDestination(R.id.app_main_settings);
        assertEquals("en", LanguageManager.getInstance().getAppLanguageCodeForLocalUsage());
        assertEquals("en", ((TextView) view(R.id.app_language_value)).getText().toString());

        click(R.id.language_settings_view);
        waitForDestination(R.id.app_language_settings);
        RecyclerView again = view(R.id.lang_recycler_view);
        clickItem(again, 1);
        // Selecting a row moves the check mark at once, before anything is confirmed.
        assertEquals(View.GONE, again.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lang_checked).getVisibility());
        // The old instance is kept to detect the recreation, and activity is then pointed at the
        // new one so later view lookups use it.
        MainActivity before = activity;
        click(R.id.ok_lang_choose);
        waitUntil("recreated", () -> controller.get() != before);
        activity = controller.get();
        waitForDestination(R.id.navigation_home);
        assertEquals("zh", LanguageManager.getInstance().getAppLanguageCodeForLocalUsage());
        // The choice reaches the JVM default locale and the resources configuration, not only the
        // stored code.
        assertEquals("zh", Locale.getDefault().getLanguage());
        assertEquals("zh", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The type lists reload in the new language; the wait checks that the first book type and
        // the first writer type come back in Chinese.
        waitUntil("types in cn", () -> !TypeListManager.bookTypeList.isEmpty() && !TypeListManager.writerTypeList.isEmpty()
                && TypeListManager.bookTypeList.get(0).getValue().equals("小说")
                && TypeListManager.writerTypeList.get(0).getValue().equals("小说家"));

        ((BottomNavigationView) view(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_books);
        TabLayout tabs = view(R.id.book_types_tab_layout);
        assertEquals("小说", tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void languageSavedOfflineReportsTheFailedTypesAndTheTabsStillOpen() throws Exception {
        startApp();
        RecyclerView langs = openLanguageScreen();
        clickItem(langs, 1);
        goOffline();
        MainActivity before = activity;
        // The toast count is taken before confirming, so only toasts raised after the recreation
        // are counted.
        int shown = ShadowToast.shownToastCount();
        click(R.id.ok_lang_choose);
        waitUntil("recreated", () -> controller.get() != before);
        activity = controller.get();
        waitForDestination(R.id.navigation_home);
        // one toast for each type list and each of the four home rows
        waitUntil("six failed requests", () -> ShadowToast.shownToastCount() - shown >= 6);
        waitForRequestFailed();
        assertEquals("zh", LanguageManager.getInstance().getAppLanguageCodeForLocalUsage());

        // With the type lists failed, both the writers tab and the books tab still open, each with
        // zero type tabs.
        tab(R.id.navigation_writers);
        assertEquals(0, ((TabLayout) view(R.id.writer_types_tab_layout)).getTabCount());
        tab(R.id.navigation_books);
        assertEquals(0, ((TabLayout) view(R.id.book_types_tab_layout)).getTabCount());
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    public void unsupportedDeviceLanguageFallsBackToTheDefault() {
        startApp();
        assertEquals(Constant.defaultLangCode, LanguageManager.getInstance().getAppLanguageCodeForLocalUsage());
        assertEquals(Constant.defaultLangCode, Locale.getDefault().getLanguage());
        assertEquals("Novel", TypeListManager.bookTypeList.get(0).getValue());
        RecyclerView langs = openLanguageScreen();
        assertEquals(View.VISIBLE, langs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lang_checked).getVisibility());
    }

    /** Me tab → settings (shows the stored code) → language screen. */
    private RecyclerView openLanguageScreen() {
        ((BottomNavigationView) view(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_me);
        click(R.id.me_settings_button);
        waitForDestination(R.id.app_main_settings);
        assertEquals(string(R.string.settings), activity.getSupportActionBar().getTitle().toString());
        assertEquals(LanguageManager.getInstance().getAppLanguageCodeForLocalUsage(),
                ((TextView) view(R.id.app_language_value)).getText().toString());
        click(R.id.language_settings_view);
        waitForDestination(R.id.app_language_settings);
        // Returns the list for the caller to count and click; rows beyond the screen may not be
        // laid out yet.
        return view(R.id.lang_recycler_view);
    }
}
