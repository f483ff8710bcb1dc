package cn.com.alnevex.kaicheng.Download;

import okhttp3.Call;

/** Hears one download: its size, its progress (0-100), and how it ended. Called off the main thread. */
public interface OnDownloadListener {
    void onDownloadSuccess();

    void onBeforeLoad(long totalBytes);

    void onDownloading(int progress, Call call);

    void onDownloadFailed();

    void onDownloadCancel();
}
