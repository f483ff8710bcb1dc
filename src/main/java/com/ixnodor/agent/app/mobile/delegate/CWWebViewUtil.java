package com.ixnodor.agent.app.mobile.delegate;

import android.webkit.WebView;

public class CWWebViewUtil {
    /** The name the monitoring script (assets/Event4Android.js) posts its events to. */
    private static final String INTERFACE_NAME = "ixnodor";

    /**
     * Lets the page's monitoring script post its click, Ajax, error and timing events to the
     * agent; className names the screen that holds the WebView.
     */
    public static void addJavascriptInterface(WebView webView, String className) {
        webView.addJavascriptInterface(new CalledByWebview(className), INTERFACE_NAME);
    }
}
