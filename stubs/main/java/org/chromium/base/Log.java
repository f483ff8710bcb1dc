package org.chromium.base;

/**
 * Stand-in for Crosswalk's org.chromium.base.Log (not served): logs through android.util.Log.
 */
public class Log {
    public static void v(String tag, String msg) { android.util.Log.v(tag, msg); }
    public static void d(String tag, String msg) { android.util.Log.d(tag, msg); }
    public static void i(String tag, String msg) { android.util.Log.i(tag, msg); }
    public static void w(String tag, String msg) { android.util.Log.w(tag, msg); }
    public static void e(String tag, String msg) { android.util.Log.e(tag, msg); }

    public static void v(String tag, String msg, Object arg) { android.util.Log.v(tag, msg + " " + arg); }
    public static void d(String tag, String msg, Object arg) { android.util.Log.d(tag, msg + " " + arg); }
    public static void i(String tag, String msg, Object arg) { android.util.Log.i(tag, msg + " " + arg); }
    public static void w(String tag, String msg, Object arg) { android.util.Log.w(tag, msg + " " + arg); }
    public static void e(String tag, String msg, Object arg) { android.util.Log.e(tag, msg + " " + arg); }
}
