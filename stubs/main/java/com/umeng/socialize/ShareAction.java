package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

/**
 * Stand-in for Umeng share's ShareAction (com.umeng.socialize is not served, and it needs the
 * platforms' sign-in services): it hands the page's title, text and link to Android's share
 * chooser and reports to its listener: onStart at once, then onResult or onCancel when the
 * chooser returns through UMShareAPI.onActivityResult.
 */
public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMWeb web;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, web.getDescription() + "\n" + web.getUrl());
        UMShareAPI.get(activity).pending(platform, listener);
        if (listener != null) {
            listener.onStart(platform);
        }
        activity.startActivityForResult(Intent.createChooser(send, web.getTitle()), UMShareAPI.REQUEST_CODE);
    }
}
