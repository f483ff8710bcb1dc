package org.apache.cordova.themeablebrowser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.com.alnevex.changancv.JavaScriptMethod;

/**
 * Stand-in for the ThemeableBrowser Cordova plugin: the plugin is served on npm, but the app's copy
 * gives its page the app's JavaScriptMethod, which nothing in the served one does. "open" (a0 url)
 * shows the page in a full-screen dialog whose WebView carries JavaScriptMethod as
 * "javaInterface"; "close", or closeDialog() (the page's javaInterface.closeWindow), closes it, and
 * the open call then hears {"type":"exit"}.
 */
public class ThemeableBrowser extends CordovaPlugin {
    private Dialog dialog;
    private CallbackContext openCallback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("open")) {
            final String url = args.getString(0);
            openCallback = callbackContext;
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show(url);
                }
            });
            PluginResult pending = new PluginResult(PluginResult.Status.NO_RESULT);
            pending.setKeepCallback(true);
            callbackContext.sendPluginResult(pending);
            return true;
        } else if (action.equals("close")) {
            closeDialog();
            return true;
        }
        return false;
    }

    private void show(String url) {
        if (dialog != null) {
            dialog.dismiss();
        }
        final WebView page = new WebView(cordova.getActivity());
        page.getSettings().setJavaScriptEnabled(true);
        page.addJavascriptInterface(new JavaScriptMethod(this), JavaScriptMethod.JAVAINTERFACE);
        page.setWebViewClient(new WebViewClient());
        page.loadUrl(url);
        final Dialog shown = new Dialog(cordova.getActivity(), android.R.style.Theme_NoTitleBar);
        shown.setContentView(page);
        final CallbackContext callback = openCallback;
        shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dialog == shown) {
                    dialog = null;
                }
                page.destroy();
                try {
                    callback.success(new JSONObject().put("type", "exit"));
                } catch (JSONException e) {
                    callback.error(e.getMessage());
                }
            }
        });
        dialog = shown;
        shown.show();
    }

    /** Closes the page; it may be called from any thread (the page's script calls it). */
    public void closeDialog() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }
}
