/*
 * Tests that ThemeableBrowser's "open" shows a dialog holding a WebView on the given URL and sends
 * no answer yet. Calling closeWindow on the WebView's JavaScriptMethod interface from another
 * thread then answers the open call with an exit event and dismisses the dialog.
 */
package cn.com.alnevex.kaicheng;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.com.alnevex.changancv.JavaScriptMethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scan-login page opens in the ThemeableBrowser and closes through its javaInterface. */
public class ScanLoginPageTest extends AppTestBase {
    @Test
    public void pageClosesThroughJavaInterface() throws Exception {
        MainActivity activity = launch(null).get();
        PageBridge page = new PageBridge(activity);
        String url = "http://127.0.0.1:8980/appserver/static/scanLogin.html?code=q1";
        page.exec("ThemeableBrowser", "open", "T1", "[\"" + url + "\",\"_blank\",{}]");
        // The open call stays unanswered while the window is showing; its answer comes only when
        // the window closes.
        assertFalse(page.answered("T1"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The browser's WebView is taken as the first child of the dialog's content view.
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        final JavaScriptMethod bridge = (JavaScriptMethod) shadowOf(web).getJavascriptInterface(JavaScriptMethod.JAVAINTERFACE);

        // closeWindow is called from a separate thread; join() makes it finish before the answer
        // is polled.
        Thread javaBridge = new Thread(new Runnable() {
            @Override
            public void run() {
                bridge.closeWindow("0");
            }
        });
        javaBridge.start();
        javaBridge.join();
        // "S" plus {"type":"exit"} means the exit event came back through the success callback of
        // the original open call.
        assertEquals("S{\"type\":\"exit\"}", page.result("T1"));
        assertFalse(dialog.isShowing());
    }
}
