package cn.com.alnevex.sso;

import android.util.Base64;

/**
 * Base64 for keys and ciphertexts; encoded text has no line breaks, so it travels as one form value.
 */
public class BaseUtils {

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
