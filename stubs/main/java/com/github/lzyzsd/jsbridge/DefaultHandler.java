package com.github.lzyzsd.jsbridge;

/**
 * Stand-in for JsBridge (see BridgeWebView): takes what the page sends with no handler name and
 * answers it with an empty reply.
 */
public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            function.onCallBack("");
        }
    }
}
