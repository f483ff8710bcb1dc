/*
 * Prepends the agent script held in ConfManager.jsbuffer to the first JavaScript resource a page
 * hands it, and returns a new in-memory stream in place of the original. The static isHandInject
 * flag is shared with CWX5WebViewClient. Once it is set here, later scripts pass through unchanged
 * until the client clears it at the next page start or finish. Any exception returns the original
 * stream.
 */
package com.ixnodor.agent.app.mobile.delegate.x5;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;

public class CWX5Utils {

    /**
     * Per-page flag shared by both injection paths: true once a script has carried the agent.
     * CWX5WebViewClient clears it in onPageStarted and onPageFinished.
     */
    public static boolean isHandInject = false;

    /**
     * 截取webview资源
     *
     * @return the script stream with the agent script prepended, or the original stream
     */
    public static InputStream checkInputStreamResource(String url, InputStream inputStream) {
        try {
            if (MobileDispatcher.mServerConfig == null) {
                return inputStream;
            }

            if (!MobileDispatcher.mServerConfig.isOpenWebview) {
                return inputStream;
            }
            if (isHandInject) {
                return inputStream;
            }

            if (!url.endsWith(".js")) {
                return inputStream;
            }

            if (url.endsWith("Event4Android.js")) {
                return inputStream;
            }
            ByteArrayBuffer jsbuf = ConfManager.jsbuffer;
            // The capacity is only a starting size: available() may report fewer bytes than
            // remain, and the buffer grows as the loop appends.
            ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(inputStream.available() + jsbuf.length());
            byte[] reader = new byte[1024];
            int size = 0;
            // The agent bytes go first, so the agent code comes before the page's own code in the
            // combined script.
            byteArrayBuffer.append(jsbuf.toByteArray(), 0, jsbuf.length());
            while ((size = inputStream.read(reader)) > 0) {
                byteArrayBuffer.append(reader, 0, size);
            }


            inputStream.close();
            ByteArrayInputStream injectedStream = new ByteArrayInputStream(byteArrayBuffer.toByteArray());
            isHandInject = true;
            CLog.i("[IXNODOR]", "X5Utils -------------- " + "checkInputStreamResource Resource js inject success");
            return injectedStream;
        } catch (Exception e) {
            return inputStream;
        }
    }

}
