/*
 * Stores the reading screen's color type and text size in the same preferences file the other
 * managers use, so its keys must not clash with theirs. Getters fall back to defaults, 2 for color
 * type and Constant.defaultTextSize for text size, whenever a key is missing, which is also the
 * state after removePrefs.
 */
package com.solvimex.cwdb.global;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.util.Constant;

/**
 * READING_COLOR_TYPE表示阅读界面使用什么颜色来显示文字和背景（默认值为2）
 * READING_TEXT_SIZE表示阅读界面使用什么尺寸来显示文字
 */

public class ReadingPrefsManager {

    private static ReadingPrefsManager INSTANCE;

    private SharedPreferences sp;

    private static final String READING_COLOR_TYPE = "READING_COLOR_TYPE";
    private static final String READING_TEXT_SIZE = "READING_TEXT_SIZE";

    private ReadingPrefsManager(Context context) {
        sp = context.getSharedPreferences((context.getResources().getString(R.string.app_name)), Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads cannot create separate instances; the context of the first call
     * is the one kept.
     */
    public static synchronized ReadingPrefsManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ReadingPrefsManager(context);
        }

        return INSTANCE;
    }

    /**
     * setting & overwriting
     */

    public void setReadingColorType(int readingColorType) {
        sp.edit().putInt(READING_COLOR_TYPE, readingColorType).apply();
    }

    public void setReadingTextSize(int readingTextSize) {
        sp.edit().putInt(READING_TEXT_SIZE, readingTextSize).apply();
    }

    /**
     * removing
     */

    public void removePrefs() {
        sp.edit().remove(READING_COLOR_TYPE).apply();
        sp.edit().remove(READING_TEXT_SIZE).apply();
    }

    /**
     * getting
     */

    public int getReadingColorType() {
        return sp.getInt(READING_COLOR_TYPE, 2);
    }

    public int getReadingTextSize() {
        return sp.getInt(READING_TEXT_SIZE, Constant.defaultTextSize);
    }
}
