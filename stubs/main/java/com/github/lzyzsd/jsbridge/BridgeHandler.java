package com.github.lzyzsd.jsbridge;

/**
 * Stand-in for JsBridge (see BridgeWebView): a native handler the page calls by name.
 */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
