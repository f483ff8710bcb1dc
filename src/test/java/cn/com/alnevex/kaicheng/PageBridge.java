package cn.com.alnevex.kaicheng;

import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The page's side of Cordova's bridge, driven as cordova.js drives it: it opens the bridge
 * (gap_init), calls plugins through the PluginManager (cordova.exec) and polls the results
 * (gap_poll), which it keeps by callback id.
 */
class PageBridge {
    private static final String ORIGIN = "file:///android_asset/www/index.html";
    final CordovaWebView appView;
    private final CordovaBridge bridge;
    private final int secret;
    private final Map<String, String> results = new HashMap<String, String>();

    PageBridge(MainActivity activity) throws Exception {
        Field view = CordovaActivity.class.getDeclaredField("appView");
        view.setAccessible(true);
        appView = (CordovaWebView) view.get(activity);
        Field field = appView.getEngine().getClass().getDeclaredField("bridge");
        field.setAccessible(true);
        bridge = (CordovaBridge) field.get(appView.getEngine());
        secret = Integer.parseInt(bridge.promptOnJsPrompt(ORIGIN, "", "gap_init:0"));
    }

    void exec(String service, String action, String callbackId, String args) {
        appView.getPluginManager().exec(service, action, callbackId, args);
    }

    /**
     * The result for the callback id, waiting up to 10 s (running the main looper) when none has
     * come: "S" or "F" (success or error callback), then the payload as encoded for cordova.js
     * ("s" text, "n" number, or JSON); null if none came.
     */
    String result(String callbackId) throws InterruptedException {
        for (int i = 0; i < 200 && !results.containsKey(callbackId); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            poll();
            if (!results.containsKey(callbackId)) {
                Thread.sleep(50);
            }
        }
        return results.remove(callbackId);
    }

    /** Whether a result has come for the callback id (without waiting). */
    boolean answered(String callbackId) {
        shadowOf(Looper.getMainLooper()).idle();
        poll();
        return results.containsKey(callbackId);
    }

    private void poll() {
        String packed = bridge.promptOnJsPrompt(ORIGIN, "0", "gap_poll:" + secret);
        while (packed != null && !packed.isEmpty() && !packed.equals("*")) {
            int space = packed.indexOf(' ');
            int end = space + 1 + Integer.parseInt(packed.substring(0, space));
            String message = packed.substring(space + 1, end);
            packed = packed.substring(end);
            // "S01 <callbackId> <payload>": success/fail, keepCallback, status.
            String[] parts = message.split(" ", 3);
            results.put(parts[1], parts[0].charAt(0) + parts[2]);
        }
    }
}
