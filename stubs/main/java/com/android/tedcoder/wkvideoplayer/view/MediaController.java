package com.android.tedcoder.wkvideoplayer.view;

/**
 * Stand-in for the player library's controller (see SuperVideoPlayer): only its page types,
 * shrunk (in the page) and expanded (full screen).
 */
public class MediaController {
    public enum PageType {
        EXPAND, SHRINK
    }
}
