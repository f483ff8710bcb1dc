package com.android.tedcoder.wkvideoplayer.util;

import android.content.Context;

/**
 * Stand-in for the player library's density helper (see SuperVideoPlayer).
 */
public class DensityUtil {
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getWidthInPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
