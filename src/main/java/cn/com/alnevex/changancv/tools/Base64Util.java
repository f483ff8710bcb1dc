package cn.com.alnevex.changancv.tools;

import android.util.Base64;

/**
 * Base64 for the recognition service's signature (YoutuSign): one line, no line breaks.
 */
public class Base64Util {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
