package com.android.tedcoder.wkvideoplayer.model;

import java.util.ArrayList;

/**
 * Stand-in for the player library's video (see SuperVideoPlayer): its list of URLs.
 */
public class Video {
    private ArrayList<VideoUrl> mVideoUrl;

    public ArrayList<VideoUrl> getVideoUrl() {
        return mVideoUrl;
    }

    public void setVideoUrl(ArrayList<VideoUrl> videoUrl) {
        mVideoUrl = videoUrl;
    }
}
