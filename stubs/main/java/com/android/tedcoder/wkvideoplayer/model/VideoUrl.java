package com.android.tedcoder.wkvideoplayer.model;

/**
 * Stand-in for the player library's video URL (see SuperVideoPlayer): a URL or a local path.
 */
public class VideoUrl {
    private String mFormatUrl;

    public String getFormatUrl() {
        return mFormatUrl;
    }

    public void setFormatUrl(String formatUrl) {
        mFormatUrl = formatUrl;
    }
}
