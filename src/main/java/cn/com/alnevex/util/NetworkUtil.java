/*
 * Reports the phone's active connection as a short type name and the Wi-Fi signal as a level, both
 * taken from Android system services. getNetworkType checks connectivity first, then Wi-Fi, and
 * then maps the mobile subtype to a generation.
 */
package cn.com.alnevex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * The network the phone is on and the Wi-Fi signal, for the page's device info
 * (elbeMexCommon "getDeviceInfo").
 */
public class NetworkUtil {
    /** Levels like MainActivity.getSignalStrength: 0 (none) to 4 (full). */
    private static final int SIGNAL_LEVELS = 5;

    /**
     * "WIFI", "2G", "3G", "4G", "5G", "MOBILE" (another mobile network) or "NONE" (offline).
     */
    public static String getNetworkType(Context context) {
        // A missing service is treated like no connection rather than throwing.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Wi-Fi answers before the subtype is read, because the subtype only classes mobile
        // networks.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Subtypes not listed, unknown ones included, fall through to MOBILE; for example, an LTE
        // subtype gives 4G and an unknown subtype gives MOBILE.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is mobile service carried over Wi-Fi, and it is counted with LTE here.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "MOBILE";
        }
    }

    /**
     * The connected Wi-Fi's signal level, 0 (none) to 4 (full).
     */
    public static int getWifiSignal(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        // calculateSignalLevel spreads the RSSI over SIGNAL_LEVELS levels, so 5 gives 0 to 4; with
        // no connection info the level is 0.
        return info == null ? 0 : WifiManager.calculateSignalLevel(info.getRssi(), SIGNAL_LEVELS);
    }
}
