package com.ixnodor.agent.app.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.mobile.events.DeviceUuidFactory;
import com.ixnodor.agent.app.mobile.events.MBasic;
import com.ixnodor.agent.app.mobile.events.MSession;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;

/**
 * The app's and device's facts the agent sends with its events, and the free memory and storage
 * its send policy weighs.
 */
public class EventsHolder {
    /**
     * A new upload envelope filled with the basic information.
     */
    public static MBasic collectInfo() {
        MBasic info = new MBasic();
        info.ak = ConfManager.mappInfo.getAppKey();
        info.a_v = versionName();
        info.did = deviceId();
        info.dv = Build.BRAND + " " + Build.MODEL;
        info.sv = Build.VERSION.RELEASE;
        info.fm = getAccess();
        info.sid = MSession.getSessionId();
        info.uid = MobileDispatcher.uid;
        info.ts = IxnodorTimer.getIxnodorTimeMilli();
        return info;
    }

    /**
     * Bytes the app's heap can still grow by.
     */
    public static long getAvailableMemSize() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    /**
     * Bytes free on the storage that holds the app's files and its event store.
     */
    public static long getAvailableInternalMemorySize() {
        return MobileDispatcher.mAPPContext.getFilesDir().getUsableSpace();
    }

    /**
     * Called after each read of the store; the agent keeps nothing read in memory, so there is
     * nothing to drop.
     */
    public static void dropData() {
    }

    /**
     * The device id, or null before the agent has a context.
     */
    public static String deviceId() {
        Context context = MobileDispatcher.mAPPContext;
        return context == null ? null : new DeviceUuidFactory(context).getDeviceUuid();
    }

    public static String versionName() {
        try {
            Context context = MobileDispatcher.mAPPContext;
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The network the device is on: "WIFI", "MOBILE", another type's name, or "NONE".
     */
    public static String getAccess() {
        try {
            ConnectivityManager manager = (ConnectivityManager) MobileDispatcher.mAPPContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
        } catch (Exception e) {
            return "NONE";
        }
    }
}
