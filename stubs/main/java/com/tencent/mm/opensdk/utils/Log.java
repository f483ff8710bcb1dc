package com.tencent.mm.opensdk.utils;

/**
 * Stand-in for the WeChat Open SDK's log (see BaseReq): Android's log.
 */
public class Log {
    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }
}
