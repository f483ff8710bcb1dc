package com.github.lzyzsd.jsbridge;

/**
 * Stand-in for JsBridge (see BridgeWebView): the reply to the page's call.
 */
public interface CallBackFunction {
    void onCallBack(String data);
}
