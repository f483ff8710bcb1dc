package com.android.tedcoder.wkvideoplayer.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.tedcoder.wkvideoplayer.model.Video;

import java.util.ArrayList;

/**
 * Stand-in for the SuperVideoPlayer view (a video renderer library that no registry serves): it
 * plays the chosen URL or file in Android's own VideoView and has a plain controller row with a
 * close and a full-screen button, which report through VideoPlayCallbackImpl like the original's
 * controller.
 */
public class SuperVideoPlayer extends FrameLayout {

    public interface VideoPlayCallbackImpl {
        void onCloseVideo();

        void onSwitchPageType();

        void onPlayFinish();
    }

    private final VideoView mVideoView;
    private final LinearLayout mController;
    private final TextView mPageTypeButton;
    private VideoPlayCallbackImpl mVideoPlayCallback;
    private boolean mAutoHideController = true;

    public SuperVideoPlayer(Context context) {
        this(context, null);
    }

    public SuperVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVideoView = new VideoView(context);
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mController = new LinearLayout(context);
        mController.setOrientation(LinearLayout.HORIZONTAL);
        TextView closeButton = button(context, "关闭");
        mPageTypeButton = button(context, "全屏");
        mController.addView(closeButton);
        mController.addView(mPageTypeButton);
        addView(mController, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoPlayCallback != null) {
                    mVideoPlayCallback.onCloseVideo();
                }
            }
        });
        mPageTypeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoPlayCallback != null) {
                    mVideoPlayCallback.onSwitchPageType();
                }
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mController.setVisibility(VISIBLE);
                if (mVideoPlayCallback != null) {
                    mVideoPlayCallback.onPlayFinish();
                }
            }
        });
    }

    private static TextView button(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(0xffffffff);
        button.setPadding(24, 16, 24, 16);
        return button;
    }

    public void setVideoPlayCallback(VideoPlayCallbackImpl videoPlayCallback) {
        mVideoPlayCallback = videoPlayCallback;
    }

    public void setAutoHideController(boolean autoHideController) {
        mAutoHideController = autoHideController;
        if (!autoHideController) {
            mController.setVisibility(VISIBLE);
        }
    }

    /** Plays url urlIndex of video videoIndex, from seekTime milliseconds. */
    public void loadMultipleVideo(ArrayList<Video> videoList, int videoIndex, int urlIndex, int seekTime) {
        String url = videoList.get(videoIndex).getVideoUrl().get(urlIndex).getFormatUrl();
        if (url.startsWith("/")) {
            mVideoView.setVideoPath(url);
        } else {
            mVideoView.setVideoURI(Uri.parse(url));
        }
        mVideoView.seekTo(seekTime);
        mVideoView.start();
        if (mAutoHideController) {
            mController.setVisibility(GONE);
        }
    }

    public void setPageType(MediaController.PageType pageType) {
        mPageTypeButton.setText(pageType == MediaController.PageType.EXPAND ? "退出全屏" : "全屏");
    }

    public void close() {
        mVideoView.stopPlayback();
    }
}
