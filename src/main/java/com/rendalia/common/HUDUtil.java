/*
 * Shows short messages as toasts on the application context; showDebug uses the same path as
 * showStatus.
 */
package com.rendalia.common;

import android.widget.Toast;

public class HUDUtil {
    private static int STATUS_TIME = 2000;
    public static void showStatus(String msg) {
        Toast.makeText(DotCApplication.getGlobalContext(), msg, STATUS_TIME).show();
    }
    public static void showDebug(String msg) {
        showStatus(msg);
    }
}
