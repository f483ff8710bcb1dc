package cn.com.alnevex.packaging;

import android.os.Looper;

import cn.com.alnevex.kaicheng.AppTestBase;
import cn.com.alnevex.kaicheng.MainActivity;
import cn.com.alnevex.kaicheng.entity.WXIDInfoEntry;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.StubServer;
import stubs.backend.Backend;
import stubs.signin.SignInRoutes;
import stubs.signin.WeChatRoutes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs InterfacePlugin the way the page does: the app started, the back end and the sign-in
 * servers' stand-ins on this machine, the page's setBaseUrl pointing at the back end, and each
 * action sent through Cordova's PluginManager.exec. The answers are read from Cordova's
 * native-to-JS queue, as cordova.js reads them.
 */
public abstract class PageTestBase extends AppTestBase {
    protected Backend backend;
    protected StubServer signInServer;
    protected SignInRoutes signIn;
    protected MainActivity activity;
    protected CordovaWebView appView;
    private NativeToJsMessageQueue queue;
    private final Map<String, Answer> answers = new ConcurrentHashMap<String, Answer>();
    private int calls;

    /** One answer to the page: success or error, and what it carried. */
    protected static class Answer {
        final boolean ok;
        final String text;

        Answer(boolean ok, String text) {
            this.ok = ok;
            this.text = text;
        }

        JSONObject json() throws Exception {
            return new JSONObject(text);
        }
    }

    @Before
    public void startPage() throws Exception {
        backend = Backend.start();
        signInServer = new StubServer();
        signIn = SignInRoutes.install(signInServer);
        WeChatRoutes.install(signInServer, "wechat-user");
        signInServer.start();
        activity = launch(null).get();
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(activity);
        field = appView.getClass().getDeclaredField("nativeToJsMessageQueue");
        field.setAccessible(true);
        queue = (NativeToJsMessageQueue) field.get(appView);
        queue.setBridgeMode(0);
        assertEquals("", call("setBaseUrl", backend.url(), "0").text);
        WXIDInfoEntry.server = signInServer.url() + "/";
        WXIDInfoEntry.WX_API = signInServer.url();
    }

    @After
    public void stopServers() {
        backend.stop();
        signInServer.stop();
    }

    /** Sends an action as the page's cordova.exec("InterfacePlugin", action, args) does. */
    protected String exec(String action, Object... args) {
        String callbackId = "InterfacePlugin" + (++calls);
        appView.getPluginManager().exec("InterfacePlugin", action, callbackId, new JSONArray(java.util.Arrays.asList(args)).toString());
        return callbackId;
    }

    protected Answer call(String action, Object... args) throws Exception {
        return answer(exec(action, args));
    }

    /** Waits for the answer to one call, running the main thread meanwhile. */
    protected Answer answer(String callbackId) throws Exception {
        for (int i = 0; i < 1000 && !answers.containsKey(callbackId); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            read();
            Thread.sleep(10);
        }
        if (!answers.containsKey(callbackId)) {
            throw new AssertionError("the page got no answer to " + callbackId);
        }
        return answers.remove(callbackId);
    }

    /** True if the page got no answer to the call within a second. */
    protected boolean unanswered(String callbackId) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            read();
            Thread.sleep(10);
        }
        return !answers.containsKey(callbackId);
    }

    /** Decodes what cordova.js would fetch: "<length> <S|F><keep><status> <callbackId> <payload>"... */
    private void read() {
        for (String packed = queue.popAndEncode(false); packed != null; packed = queue.popAndEncode(false)) {
            int at = 0;
            while (at < packed.length()) {
                int space = packed.indexOf(' ', at);
                int end = space + 1 + Integer.parseInt(packed.substring(at, space));
                String message = packed.substring(space + 1, end);
                String[] parts = message.split(" ", 3);
                String payload = parts[2];
                answers.put(parts[1], new Answer(message.charAt(0) == 'S', payload.startsWith("s") ? payload.substring(1) : payload));
                at = end;
            }
        }
    }
}
