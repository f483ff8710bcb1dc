package cn.com.alnevex.motorcade;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings store. Its file is not "banner_cache", which holds banners alone.
 */
public class SPreUtil {
    private static final String NAME = "kaicheng_settings";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** Booleans keep their type; every other value is kept as its text. */
    public static void setValue(Context context, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return preferences(context).getBoolean(key, defValue);
    }
}
