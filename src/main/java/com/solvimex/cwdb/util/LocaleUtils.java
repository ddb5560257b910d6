package com.solvimex.cwdb.util;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import java.util.Locale;

/**
 * Keeps the app's chosen locale and applies it to the application and to each activity.
 */
public class LocaleUtils {

    private static Locale locale;

    public static void setLocale(Locale newLocale) {
        locale = newLocale;
        if (locale != null) {
            Locale.setDefault(locale);
        }
    }

    /**
     * Called from an activity's constructor, before its resources exist.
     */
    public static void updateConfig(ContextThemeWrapper wrapper) {
        if (locale != null) {
            Configuration configuration = new Configuration();
            configuration.setLocale(locale);
            wrapper.applyOverrideConfiguration(configuration);
        }
    }

    public static void updateConfig(Application app, Configuration configuration) {
        if (locale != null) {
            Configuration config = new Configuration(configuration);
            config.setLocale(locale);
            Resources resources = app.getBaseContext().getResources();
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }
}
