package cn.com.alnevex.changancv;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.com.alnevex.kaicheng.AppTestBase;
import cn.com.alnevex.kaicheng.MainActivity;
import cn.com.alnevex.kaicheng.PageBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** E6: the scan-login page opens in the ThemeableBrowser and closes through its javaInterface. */
public class ScanLoginPageTest extends AppTestBase {
    @Test
    public void pageClosesThroughJavaInterface() throws Exception {
        MainActivity activity = launch(null).get();
        PageBridge page = new PageBridge(activity);
        String url = "http://127.0.0.1:8980/appserver/static/scanLogin.html?code=q1";
        String open = page.exec("ThemeableBrowser", "open", "[\"" + url + "\",\"_blank\",{}]");
        assertNull(page.answerNow(open));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        final JavaScriptMethod bridge = (JavaScriptMethod) shadowOf(web).getJavascriptInterface(JavaScriptMethod.JAVAINTERFACE);

        Thread javaBridge = new Thread(new Runnable() {
            @Override
            public void run() {
                bridge.closeWindow("0");
            }
        });
        javaBridge.start();
        javaBridge.join();
        assertEquals("{\"type\":\"exit\"}", page.answer(open).payload);
        assertFalse(dialog.isShowing());
    }
}
