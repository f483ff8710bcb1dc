package com.ixnodor.agent.app.mobile.dataupload;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.log.CLog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connections to the collector, ready for a POST body; null when the URL can't be opened.
 */
public class DataUpload {
    public static HttpURLConnection getCommonConn() {
        return open(ConfManager.mappInfo.dataURL);
    }

    public static HttpURLConnection getLiveConn() {
        return open(ConfManager.mappInfo.liveDataUrl);
    }

    public static HttpURLConnection open(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // the bodies are gzip, not form text
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            return conn;
        } catch (Exception e) {
            CLog.e("[IXNODOR]", "Can't open " + url + " : " + e);
            return null;
        }
    }
}
