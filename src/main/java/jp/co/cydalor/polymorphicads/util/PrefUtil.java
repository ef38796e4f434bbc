/*
 * Reads and writes the app's default SharedPreferences, with each key given as a string resource
 * id and turned into its text by context.getString. The SharedPreferences instance is fetched on
 * first use and cached in a static field for all later calls. Writes use apply, so readers see the
 * new value at once while the disk write happens in the background. Missing keys read as "", 0 or
 * a caller-supplied default.
 */
package jp.co.cydalor.polymorphicads.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 共有プリファレンスに関するユーティリティークラス
 */
public class PrefUtil {

    /**
     * Filled from the first context passed in; later calls reuse it whatever context they pass.
     */
    private static SharedPreferences prefs = null;

    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs;
    }

    public static void setString(Context context, int resKey, String val) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(context.getString(resKey), val);
        // apply updates memory at once, writes to disk asynchronously and reports no success or
        // failure.
        editor.apply();
    }

    public static void setInt(Context context, int resKey, int val) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt(context.getString(resKey), val);
        editor.apply();
    }

    public static String getString(Context context, int resKey) {
        // A missing key reads as the empty string.
        return getPrefs(context).getString(context.getString(resKey), "");
    }

    public static String getStringOrDefault(Context context, int resKey, String val) {
        // A missing key returns the caller's default, e.g. "0" for the coordinates in
        // getGeoLocation.
        return getPrefs(context).getString(context.getString(resKey), val);
    }

    public static int getInt(Context context, int resKey) {
        // A missing key reads as 0, so a stored 0 cannot be told apart from an absent entry.
        return getPrefs(context).getInt(context.getString(resKey), 0);
    }
}
