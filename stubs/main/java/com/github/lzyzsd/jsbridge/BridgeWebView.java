package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for JsBridge's BridgeWebView (com.github.lzyzsd:jsbridge is not served): a WebView
 * that lets the page call native handlers by name and answers through their callbacks.
 * <p>
 * The page side: once a page has loaded, the view defines window.WebViewJavascriptBridge with
 * callHandler(name, data, callback), send(data, callback) (to the default handler) and
 * init(handler) (receives what native code sends), then fires the document event
 * "WebViewJavascriptBridgeReady". Calls reach native code through the JavaScript interface
 * "BridgeNative" (call(handlerName, data, callbackId)); replies and messages go back as
 * WebViewJavascriptBridge._handleMessageFromNative({responseId, responseData} or {data}).
 */
public class BridgeWebView extends WebView {
    static final String INTERFACE_NAME = "BridgeNative";
    private static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge){return;}"
            + "var callbacks={},seq=0,receive=null;"
            + "function call(name,data,cb){var id='';if(cb){id='cb_'+(++seq);callbacks[id]=cb;}"
            + "BridgeNative.call(name,data==null?'':String(data),id);}"
            + "window.WebViewJavascriptBridge={"
            + "callHandler:function(n,d,cb){call(n,d,cb);},"
            + "send:function(d,cb){call('',d,cb);},"
            + "init:function(h){receive=h;},"
            + "_handleMessageFromNative:function(m){if(m.responseId){var cb=callbacks[m.responseId];"
            + "delete callbacks[m.responseId];if(cb){cb(m.responseData);}}else if(receive){receive(m.data,function(){});}}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');document.dispatchEvent(e);})();";

    private final Map<String, BridgeHandler> messageHandlers = new HashMap<String, BridgeHandler>();
    private BridgeHandler defaultHandler = new DefaultHandler();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void call(final String handlerName, final String data, final String callbackId) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatch(handlerName, data, callbackId);
                    }
                });
            }
        }, INTERFACE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadUrl("javascript:" + BRIDGE_JS);
            }
        });
    }

    private void dispatch(String handlerName, String data, final String callbackId) {
        BridgeHandler handler = handlerName == null || handlerName.isEmpty()
                ? defaultHandler : messageHandlers.get(handlerName);
        if (handler == null) {
            return;
        }
        handler.handler(data, new CallBackFunction() {
            @Override
            public void onCallBack(String responseData) {
                if (callbackId == null || callbackId.isEmpty()) {
                    return;
                }
                deliver("responseId", callbackId, "responseData", responseData);
            }
        });
    }

    private void deliver(String... keysAndValues) {
        final JSONObject message = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                message.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:WebViewJavascriptBridge._handleMessageFromNative(" + message + ");");
            }
        });
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            messageHandlers.put(handlerName, handler);
        }
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    /** Sends data to the handler the page gave init(). */
    public void send(String data) {
        deliver("data", data);
    }
}
