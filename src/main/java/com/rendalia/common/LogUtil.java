/*
 * Writes verbose log lines under Constants.APP_TAG, which is read on each call, so the tag set by
 * GlobalConfig applies.
 */
package com.rendalia.common;

import android.util.Log;

public class LogUtil {
    public static void v(String msg) {
        Log.v(Constants.APP_TAG, msg);
    }
}
