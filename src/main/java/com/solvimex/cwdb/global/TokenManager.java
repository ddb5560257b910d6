/*
 * Persists the signed-in profile, an access token plus the UID and WID ints, in the app-named
 * preferences file shared with the other managers. setProfile writes all three, setWid replaces
 * only WID, and removeProfile clears all three.
 */
package com.solvimex.cwdb.global;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvimex.cwdb.R;

public class TokenManager {

    private static TokenManager INSTANCE;

    private SharedPreferences sp;

    private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    private static final String UID = "UID";
    private static final String WID = "WID";

    private TokenManager(Context context) {
        sp = context.getSharedPreferences((context.getResources().getString(R.string.app_name)), Context.MODE_PRIVATE);
    }

    public static synchronized TokenManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new TokenManager(context);
        }

        return INSTANCE;
    }

    /**
     * setting & overwriting
     */

    public void setProfile(String accessToken, int uid, int wid) {
        // Each value goes through its own editor and apply, so the three writes are separate edits
        // rather than one batch.
        sp.edit().putString(ACCESS_TOKEN, accessToken).apply();
        sp.edit().putInt(UID, uid).apply();
        sp.edit().putInt(WID, wid).apply();
    }

    public void setWid(int wid) {
        sp.edit().putInt(WID, wid).apply();
    }

    /**
     * removing
     */

    public void removeProfile() {
        sp.edit().remove(ACCESS_TOKEN).apply();
        sp.edit().remove(UID).apply();
        sp.edit().remove(WID).apply();
    }

    /**
     * getting
     */

    public String getToken() {
        return sp.getString(ACCESS_TOKEN, null);
    }

    /**
     * 0 is returned when no UID is stored, as after removeProfile; getWid and getToken likewise
     * fall back to 0 and null.
     */
    public int getUid() {
        return sp.getInt(UID, 0);
    }

    public int getWid() {
        return sp.getInt(WID, 0);
    }
}
