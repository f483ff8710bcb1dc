/*
 * Tests what MainActivity hands to the page. The deep-link test launches with a VIEW intent and a
 * push extra, replays page start and finish on the WebView's client, and expects handleOpenURL
 * with the link first, then the push handler. The reset test shows that ResetWebview's "reset"
 * action sends no answer, while any other action is answered with an error.
 */
package cn.com.alnevex.kaicheng;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PagePluginsTest extends AppTestBase {
    @Test
    public void deepLinkAndPushTextReachThePageWhenItHasLoaded() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("kaicheng://open?name=it's"));
        intent.putExtra(MainActivity.EXTRA_PUSH_MSG, "{\"title\":\"hello\"}");
        MainActivity activity = launch(intent).get();
        // The WebView is looked up by the view id 100.
        WebView webView = (WebView) activity.findViewById(100);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String page = "file:///android_asset/www/index.html";
        client.onPageStarted(webView, page, null);
        client.onPageFinished(webView, page);
        // The apostrophe in the link is escaped as \' so that the script's single-quoted string
        // stays intact.
        assertEquals("javascript:handleOpenURL('kaicheng://open?name=it\\'s')", lastUrl(activity));

        // The push text follows 6 s later.
        String push = "javascript:window.forksLoader.handlePushNotifications(true,{\"title\":\"hello\"})";
        // Polls up to 100 × 100 ms = 10 s, which leaves room for the 6 s delay before the push
        // text.
        for (int i = 0; i < 100 && !push.equals(lastUrl(activity)); i++) {
            Thread.sleep(100);
        }
        assertEquals(push, lastUrl(activity));
    }

    @Test
    public void resetIsHandledWithoutAnswer() throws Exception {
        PageBridge page = new PageBridge(launch(null).get());
        page.exec("ResetWebview", "reset", "ResetWebview1", "[]");
        // answered() runs the main looper and polls once without waiting, so false means no answer
        // was queued.
        assertFalse(page.answered("ResetWebview1"));
        page.exec("ResetWebview", "other", "ResetWebview2", "[]");
        // Any action other than "reset" is answered through the error callback.
        assertTrue(page.result("ResetWebview2").startsWith("F"));
    }
}
