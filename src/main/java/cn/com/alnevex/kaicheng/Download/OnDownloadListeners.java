package cn.com.alnevex.kaicheng.Download;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The listeners of running downloads by file name: a screen opened again while its download runs
 * puts itself here, and DownloadUtil.download then reports to it instead of the screen that started.
 */
public class OnDownloadListeners {
    private static final Map<String, OnDownloadListener> MAP = new ConcurrentHashMap<String, OnDownloadListener>();

    public static Map<String, OnDownloadListener> getMap() {
        return MAP;
    }
}
