package cn.com.alnevex.kaicheng;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the page's side of the Cordova bridge: runs a plugin action as the page's cordova.exec
 * does, and reads what the page was answered (the bridge's queue, in the NoOp mode a page that
 * polls uses).
 */
public class PageBridge {
    /** One answer: the PluginResult status and its payload (strings and numbers without their type mark). */
    public static class Answer {
        public final int status;
        public final String payload;

        Answer(int status, String payload) {
            this.status = status;
            this.payload = payload;
        }

        public boolean ok() {
            return status == PluginResult.Status.OK.ordinal();
        }

        @Override
        public String toString() {
            return status + " " + payload;
        }
    }

    public final CordovaWebView appView;
    private final NativeToJsMessageQueue queue;
    private final Map<String, Answer> answers = new HashMap<String, Answer>();
    private int next;

    public PageBridge(CordovaActivity activity) throws Exception {
        Field view = CordovaActivity.class.getDeclaredField("appView");
        view.setAccessible(true);
        appView = (CordovaWebView) view.get(activity);
        Field field = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
        field.setAccessible(true);
        queue = (NativeToJsMessageQueue) field.get(appView);
        queue.setBridgeMode(0);
    }

    /** Runs service.action with the JSON args; returns the callback id the answer comes to. */
    public String exec(String service, String action, String args) {
        String callbackId = service + (++next);
        appView.getPluginManager().exec(service, action, callbackId, args);
        return callbackId;
    }

    /** The answer to callbackId, waiting up to 20 s for one sent later; null if none came. */
    public Answer answer(String callbackId) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            drain();
            if (answers.containsKey(callbackId) || System.currentTimeMillis() > deadline) {
                return answers.remove(callbackId);
            }
            Thread.sleep(20);
        }
    }

    /** The answer to callbackId if one was sent by now (no waiting). */
    public Answer answerNow(String callbackId) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        drain();
        return answers.remove(callbackId);
    }

    private void drain() {
        for (String packed; (packed = queue.popAndEncode(false)) != null; ) {
            int at = 0;
            while (at < packed.length() && packed.charAt(at) != '*') {
                int space = packed.indexOf(' ', at);
                int length = Integer.parseInt(packed.substring(at, space));
                String message = packed.substring(space + 1, space + 1 + length);
                at = space + 1 + length;
                if (message.charAt(0) != 'S' && message.charAt(0) != 'F') {
                    continue;
                }
                int first = message.indexOf(' ');
                int second = message.indexOf(' ', first + 1);
                String payload = message.substring(second + 1);
                if (payload.startsWith("s") || payload.startsWith("n")) {
                    payload = payload.substring(1);
                }
                answers.put(message.substring(first + 1, second),
                        new Answer(Integer.parseInt(message.substring(2, first)), payload));
            }
        }
    }
}
