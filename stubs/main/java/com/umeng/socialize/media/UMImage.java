package com.umeng.socialize.media;

import android.content.Context;

/**
 * Stand-in for Umeng share (see com.umeng.socialize.ShareAction): an image by its URL.
 */
public class UMImage {
    final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }
}
