package org.chromium.base;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Crosswalk's org.chromium.base.ThreadUtils (not served): runs on the main looper.
 */
public class ThreadUtils {
    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
