package cn.com.alnevex.motorcade.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/** Helpers for the motorcade and map screens. */
public class MyUtils {
    /**
     * The picture in a Base64 text from the page (a "data:image/...;base64," prefix is allowed);
     * null when the text is no picture.
     */
    public static Bitmap stringtoBitmap(String string) {
        if (string == null) {
            return null;
        }
        String data = string.startsWith("data:") ? string.substring(string.indexOf(',') + 1) : string;
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
