/*
 * Static pass-throughs that decode a bitmap from an app resource or from a byte array slice by
 * calling BitmapFactory with the same arguments.
 */
package com.ixnodor.agent.app.mobile.g2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The agent's wrapper of BitmapFactory: it returns what BitmapFactory returns.
 */
public class BitmapInjector {
    public static Bitmap decodeResource(Resources res, int id, String cls, String method) {
        return BitmapFactory.decodeResource(res, id);
    }

    /**
     * Decodes length bytes starting at offset; BitmapFactory returns null when those bytes are not
     * an image.
     */
    public static Bitmap decodeByteArray(byte[] data, int offset, int length, String cls, String method) {
        return BitmapFactory.decodeByteArray(data, offset, length);
    }
}
