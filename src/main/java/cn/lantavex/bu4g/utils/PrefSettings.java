/*
 * Keeps the user's settings in one private SharedPreferences file; each getter and saver opens it
 * through prefs, and every save uses apply, which updates memory at once and writes to disk in the
 * background.
 */
package cn.lantavex.bu4g.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's stored settings: privacy consent, login key and its expiry, mobile number, test-area
 * mode, and the chosen area per level (1 province, 2 city, 3 county, 4 town, 5 village).
 */
public class PrefSettings {
    /**
     * Renaming this file makes every setting read as its default again.
     */
    private static final String PREF_NAME = "bu4g";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setPrivacyAsked(Context context, boolean asked) {
        prefs(context).edit().putBoolean("privacy_asked", asked).apply();
    }

    public static String getKey(Context context) {
        // Null until a key has been saved; the expiry below reads 0 in the same case.
        return prefs(context).getString("key", null);
    }

    public static void saveKey(Context context, String key) {
        prefs(context).edit().putString("key", key).apply();
    }

    public static long getExpiredTime(Context context) {
        return prefs(context).getLong("expire_time", 0);
    }

    public static void saveExpiredTime(Context context, long time) {
        prefs(context).edit().putLong("expire_time", time).apply();
    }

    public static String getMobile(Context context) {
        // Null until a number has been saved.
        return prefs(context).getString("mobile", null);
    }

    public static void saveMobile(Context context, String mobile) {
        prefs(context).edit().putString("mobile", mobile).apply();
    }

    public static int getMode(Context context) {
        // Reads 0 when no mode has been saved.
        return prefs(context).getInt("mode", 0);
    }

    public static void saveMode(Context context, int mode) {
        prefs(context).edit().putInt("mode", mode).apply();
    }

    public static long getLevelId(Context context, int level) {
        // Each level has its own key, so level 3 is stored under level_id_3; an unsaved level
        // reads 0.
        return prefs(context).getLong("level_id_" + level, 0);
    }

    public static void saveLevelId(Context context, int level, long id) {
        prefs(context).edit().putLong("level_id_" + level, id).apply();
    }

    public static String getLevelName(Context context, int level) {
        // An unsaved level name reads as an empty string rather than null.
        return prefs(context).getString("level_name_" + level, "");
    }

    public static void saveLevelName(Context context, int level, String name) {
        prefs(context).edit().putString("level_name_" + level, name).apply();
    }
}
