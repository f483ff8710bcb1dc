/*
 * Two yes/no checks that gate uploading, each logging its outcome through CLog: whether the active
 * network is Wi-Fi, and whether the CPU usage last recorded by AndroidCpuMemMonitor is at most 50
 * percent. Both answer true when their check throws, so a failure never blocks the caller.
 */
package com.ixnodor.agent.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.AndroidCpuMemMonitor;

public class UploadUtil {
    /**
     * Returns false when there is no active network or it is not Wi-Fi; any exception, such as one
     * from a null context, is printed and answered with true.
     */
    public static boolean isWifiNet(Context context) {
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                CLog.i("[IXNODOR]", "The current network state is WIFI.");
                return true;
            } else {
                CLog.i("[IXNODOR]", "The current network state is not WIFI.");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * A reading of exactly 50 still counts as idle; anything above it does not.
     */
    public static boolean isFreeTime() {
        try {
            CLog.e("[IXNODOR]", "CPU Percent : " + AndroidCpuMemMonitor.cpuUsedPercent.get() + "%");
            if (AndroidCpuMemMonitor.cpuUsedPercent.get() <= 50) {
                CLog.i("[IXNODOR]", "Current application is idle.");
                return true;
            } else {
                CLog.i("[IXNODOR]", "Current application is not idle.");
                return false;
            }
        } catch (Exception e) {
            return true;
        }
    }
}
