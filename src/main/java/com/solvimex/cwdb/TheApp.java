/*
 * Runs when the process starts: it picks the app language code, saves it and applies it through
 * LocaleUtils before any activity is shown, then checks for a stored token.
 */
package com.solvimex.cwdb;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.global.TokenManager;
import com.solvimex.cwdb.util.LocaleUtils;

import java.util.Locale;

public class TheApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();

        // When a code for API usage is available, the code for local usage is taken instead; when
        // it is null, createSuitableLangCode makes a new one. Either way the result is saved,
        // turned into a Locale and pushed into the configuration.
        String appLanguageCode = LanguageManager.initInstance(context).getAppLanguageCodeForAPIUsage();
        if (appLanguageCode != null) {
            appLanguageCode = LanguageManager.initInstance(context).getAppLanguageCodeForLocalUsage();
        } else {
            appLanguageCode = LanguageManager.createSuitableLangCode();
        }

        LanguageManager.getInstance().saveAppLangCode(appLanguageCode);
        LocaleUtils.setLocale(new Locale(appLanguageCode));
        LocaleUtils.updateConfig(this,
                getBaseContext().getResources().getConfiguration());

        String token = TokenManager.getInstance(getApplicationContext()).getToken();
        // Only the token's presence is logged, never its value.
        Log.e("TOKEN", (token == null) ? "empty" : "present");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
