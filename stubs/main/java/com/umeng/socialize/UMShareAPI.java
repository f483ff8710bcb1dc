package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stand-in for Umeng share's UMShareAPI (see ShareAction): it keeps the share under way and
 * reports the chooser's return to its listener (RESULT_OK: onResult, else onCancel).
 */
public class UMShareAPI {
    static final int REQUEST_CODE = 0x5348;
    private static final UMShareAPI sInstance = new UMShareAPI();
    private SHARE_MEDIA platform;
    private UMShareListener listener;

    public static UMShareAPI get(Context context) {
        return sInstance;
    }

    synchronized void pending(SHARE_MEDIA platform, UMShareListener listener) {
        this.platform = platform;
        this.listener = listener;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UMShareListener current;
        SHARE_MEDIA media;
        synchronized (this) {
            if (requestCode != REQUEST_CODE || listener == null) {
                return;
            }
            current = listener;
            media = platform;
            listener = null;
        }
        if (resultCode == Activity.RESULT_OK) {
            current.onResult(media);
        } else {
            current.onCancel(media);
        }
    }
}
