package jp.weldelor.Library;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saves and loads XadPush's strings by key in the app's private preferences.
 */
public class IOUtil {
	private static final String PREF_NAME = "jp.weldelor.Library.XadPush";

	public static void save(Context context, String value, String key) {
		prefs(context).edit().putString(key, value).commit();
	}

	// 保存がなければ "" を返す
	public static String load(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
