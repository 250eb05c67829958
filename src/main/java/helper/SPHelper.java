/*
 * Reads and writes values in two private SharedPreferences files, and each call looks the file up
 * again by name. Setters use apply(), so a read right after sees the new value in memory while the
 * write to disk happens in the background.
 */
package helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The two preference files: "base" (login: mid, mtoken, loginway, flags) and "detail" (the
 * member's profile and third-party identity).
 */
public class SPHelper {

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getDetailMsg(Context context, String key, String def) {
        return prefs(context, "detail").getString(key, def);
    }

    public static void setDetailMsg(Context context, String key, String value) {
        prefs(context, "detail").edit().putString(key, value).apply();
    }

    public static String getBaseMsg(Context context, String key, String def) {
        return prefs(context, "base").getString(key, def);
    }

    public static void setBaseMsg(Context context, String key, String value) {
        prefs(context, "base").edit().putString(key, value).apply();
    }

    /**
     * Stores an int under key; this value can't be read back through getBaseMsg, since
     * SharedPreferences.getString throws ClassCastException for an int.
     */
    public static void setBaseMsg(Context context, String key, int value) {
        prefs(context, "base").edit().putInt(key, value).apply();
    }
}
