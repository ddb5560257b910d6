/*
 * Keeps the app's chosen language code in the preferences file named after the app and converts it
 * for API calls. getInstance returns null until initInstance has run, and TypeListManager calls it
 * when reloading. Saving a code stores it, then refetches writer and book types so their names
 * follow the new language.
 */
package com.solvimex.cwdb.global;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.language.Language;
import com.solvimex.cwdb.util.Constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LanguageManager {

    /**
     * Set once by initInstance; later calls keep the first instance and its context.
     */
    private static LanguageManager INSTANCE;

    private Context context;

    private final SharedPreferences sp;

    /**
     * Order matters: getAllSupportedLanguages pairs each code by index with a display name and a
     * flag resource name, so all three arrays must stay the same length.
     */
    public static String[] lang_code_list = {"en", "zh", "ar", "es", "fr", "de", "ru", "hu", "tr", "th", "ro"};

    private static final String APP_LANG_CODE = "APP_LANGUAGE_CODE";

    private LanguageManager(Context context) {
        this.context = context;
        sp = context.getSharedPreferences((context.getResources().getString(R.string.app_name)), Context.MODE_PRIVATE);
    }

    public static LanguageManager initInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new LanguageManager(context);
        }

        return INSTANCE;
    }

    public static LanguageManager getInstance() {
        return INSTANCE;
    }

    public static List<Language> getAllSupportedLanguages() {
        String[] language_display_name_list = {
                "English", "中文", "العربية", "Español",
                "français", "Deutsch", "русский", "magyar",
                "Türkçe", "ไทย", "Română"
        };

        String[] flag_drawable_res_name_list = {
                "flag_en", "flag_zh", "flag_ar", "flag_es",
                "flag_fr", "flag_de", "flag_ru", "flag_hu",
                "flag_tr", "flag_th", "flag_ro"
        };

        List<Language> languageList = new ArrayList<>();
        for (int i = 0; i < lang_code_list.length; i++) {
            languageList.add(new Language(lang_code_list[i], language_display_name_list[i], flag_drawable_res_name_list[i]));
        }

        return languageList;
    }

    /**
     * Example: a device set to "de" yields "de"; one set to a language missing from lang_code_list
     * falls back to Constant.defaultLangCode.
     */
    public static String createSuitableLangCode() {
        String machineLangCode = getMachineLangCode();
        boolean isLangCodeSupported = Arrays.asList(lang_code_list).contains(machineLangCode);

        return isLangCodeSupported ? machineLangCode : Constant.defaultLangCode;
    }

    /**
     * On API 24 and up, the first entry of the device locale list is used; older versions read the
     * default Locale.
     */
    public static String getMachineLangCode() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ?
                android.os.LocaleList.getDefault().get(0).getLanguage() : Locale.getDefault().getLanguage();
    }

    public void saveAppLangCode(String appLangCode) {
        sp.edit().putString(APP_LANG_CODE, appLangCode).apply();

        // apply updates the in-memory preferences at once, so the reloads below already read the
        // new code.
        doGlobalOperationWhileSaveAppLangCode();
    }

    /**
     * Returns null until a code has been saved.
     */
    public String getAppLanguageCodeForLocalUsage() {
        return sp.getString(APP_LANG_CODE, null);
    }

    /**
     * The API expects "cn" instead of "zh" for Chinese.
     */
    public String getAppLanguageCodeForAPIUsage() {
        String langCode4Api = sp.getString(APP_LANG_CODE, null);
        if (langCode4Api != null && langCode4Api.equals("zh")) {
            langCode4Api = "cn";
        }

        return langCode4Api;
    }

    private void doGlobalOperationWhileSaveAppLangCode() {
        TypeListManager.reloadWriterTypes(context);
        TypeListManager.reloadBookTypes(context);
    }
}
