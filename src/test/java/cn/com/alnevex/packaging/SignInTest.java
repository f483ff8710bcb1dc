/*
 * Exercises QQ and WeChat sign-in through the page plugin. Robolectric answers the activities the
 * app starts, and the sign-in server started by the test base answers the HTTP calls. An unbound
 * third-party account first answers "unbind" with a bindToken. goWxSms and goWxBind then tie it to
 * MOBILE, after which the same sign-in answers "bind" with a token. The helpers below wrap each
 * flow and return the plugin's answer for its callback id. Two tests overwrite the static
 * WXIDInfoEntry.PUB_KEY so that the server rejects the seccode the app sends.
 */
package cn.com.alnevex.packaging;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import cn.com.alnevex.changancv.tools.AllKey;
import cn.com.alnevex.kaicheng.entity.WXIDInfoEntry;
import cn.com.alnevex.kaicheng.wxapi.WXEntryActivity;
import cn.com.alnevex.motorcade.SPreUtil;
import cn.com.alnevex.sso.QqWebActivity;

import com.tencent.tauth.Tencent;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** QQ and WeChat sign-in, binding, SMS code and token refresh against the sign-in stand-ins. */
public class SignInTest extends PageTestBase {
    /**
     * The phone number used for every SMS code and every bind in this class.
     */
    static final String MOBILE = "13800000003";

    /** goWxLogin "qq", with the QQ app answering resultCode and response to its sign-in request. */
    Answer qqLogin(int resultCode, String response) throws Exception {
        // exec returns the callback id without waiting for an answer. The sign-in intent the
        // plugin started is then answered through the activity shadow, and answer(id) collects the
        // result.
        String id = exec("goWxLogin", "qq");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Tencent.ACTION_LOGIN, request.getAction());
        // QQ's reply travels as a string extra under Tencent.EXTRA_RESPONSE. A null response is
        // passed as is, which the cancel case uses.
        shadowOf(activity).receiveResult(request, resultCode, new Intent().putExtra(Tencent.EXTRA_RESPONSE, response));
        return answer(id);
    }

    Answer qqLogin(String openid) throws Exception {
        // A successful QQ reply carrying the openid, a token derived from it and an expiry of
        // 7776000 seconds, which is 90 days. The server-side check later expects that same number.
        return qqLogin(Activity.RESULT_OK, new JSONObject().put("openid", openid).put("access_token", "qq-" + openid)
                .put("expires_in", "7776000").toString());
    }

    /** goWxSms then goWxBind, with the SMS code the phone got: the bind answer. */
    JSONObject bind(String bindToken) throws Exception {
        // The SMS request must succeed before a code can be read back from the sign-in server.
        assertEquals("0", call("goWxSms", MOBILE).json().getString("status_code"));
        // The code is whatever the sign-in server last sent to MOBILE, so binding only works after
        // goWxSms.
        return call("goWxBind", MOBILE, "pass1234", signIn.lastSms(MOBILE), "", bindToken).json();
    }

    /** goWxLogin "wx": WeChat grants the sign-in and answers the app's WXEntryActivity. */
    Answer wxLogin() throws Exception {
        // The WeChat flow runs partly in the background. The loop idles the main looper and polls
        // started activities up to 500 times, 10 ms apart (about 5 s), and discards any activity
        // other than WXEntryActivity.
        String id = exec("goWxLogin", "wx");
        Intent toEntry = null;
        for (int i = 0; i < 500 && toEntry == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            toEntry = shadowOf(activity).getNextStartedActivity();
            // An intent with no component, or one for another activity, is dropped and polling
            // continues.
            toEntry = toEntry == null || toEntry.getComponent() == null
                    || !toEntry.getComponent().getClassName().equals(WXEntryActivity.class.getName()) ? null : toEntry;
            Thread.sleep(10);
        }
        assertEquals(WXEntryActivity.class.getName(), toEntry.getComponent().getClassName());
        // Building the entry activity from the captured intent lets it handle WeChat's reply. It
        // finishes itself afterwards, which the next assertion checks.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, toEntry).setup().get();
        assertTrue(entry.isFinishing());
        return answer(id);
    }

    @Test
    public void qqSignInBindsThenSignsIn() throws Exception {
        JSONObject first = qqLogin("qq-openid-1").json();
        assertEquals("unbind", first.getString("isBind"));
        // Reads the first body posted to the QQ token endpoint to check the openid, app id and
        // expiry the app forwarded.
        JSONObject sent = new JSONObject(signInServer.receivedOn("/cac/api/v3/oauth2login/token/qq").get(0).bodyText());
        assertEquals("qq-openid-1", sent.getString("thirdOpenid"));
        assertEquals(WXIDInfoEntry.QQ_APP_ID, sent.getString("thirdAppid"));
        // QQ's expires_in arrives as a string but reaches the server as the number 7776000.
        assertEquals(7776000, sent.getInt("thirdExpire"));

        JSONObject bound = bind(first.getString("bindToken"));
        assertEquals("bind", bound.getString("isBind"));
        assertNotNull(bound.getString("refreshToken"));
        // Signing in again with the same openid after binding now answers "bind" with a non-empty
        // token.
        JSONObject again = qqLogin("qq-openid-1").json();
        assertEquals("bind", again.getString("isBind"));
        assertTrue(again.getString("token").length() > 0);
    }

    @Test
    public void qqCancelErrorAndUnreadableSeccodeAnswerErrors() throws Exception {
        // A cancelled result with no response answers the fixed cancel text.
        assertEquals("取消登录", qqLogin(Activity.RESULT_CANCELED, null).text);
        // A QQ error body with ret and msg is answered as a failure whose text is QQ's msg.
        Answer refused = qqLogin(Activity.RESULT_OK, "{\"ret\":100030,\"msg\":\"用户未授权\"}");
        assertFalse(refused.ok);
        assertEquals("用户未授权", refused.text);

        // With this key in place, the seccode the app encrypts cannot be read by the sign-in
        // server, which answers with the message checked below.
        WXIDInfoEntry.PUB_KEY = AllKey.instance().getPassWordKey(); // not the sign-in server's key
        Answer seccode = qqLogin("qq-openid-2");
        assertFalse(seccode.ok);
        assertEquals("seccode无效", new JSONObject(seccode.text).getString("message"));
    }

    @Test
    public void weChatSignInThroughTheEntryActivity() throws Exception {
        // Before WeChat is installed, the call never answers and only shows a toast.
        String notInstalled = exec("goWxLogin", "wx");
        assertTrue(unanswered(notInstalled));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请先安装微信"));

        // Registering a package named com.tencent.mm with the Robolectric package manager makes
        // the app treat WeChat as installed.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        JSONObject first = wxLogin().json();
        assertEquals("unbind", first.getString("isBind"));
        JSONObject sent = new JSONObject(signInServer.receivedOn("/cac/api/v3/oauth2login/token/wechat").get(0).bodyText());
        assertEquals(WXIDInfoEntry.WX_APP_ID, sent.getString("thirdAppid"));
        // The expiry forwarded for WeChat is 7200, unlike QQ's 7776000.
        assertEquals(7200, sent.getInt("thirdExpire"));
        // Before calling the token endpoint, the app exchanges WeChat's authorization code at the
        // access_token endpoint, which the grant_type parameter shows.
        assertEquals("authorization_code", signInServer.receivedOn("/sns/oauth2/access_token").get(0).param("grant_type"));

        assertEquals("bind", bind(first.getString("bindToken")).getString("isBind"));
        assertEquals("bind", wxLogin().json().getString("isBind"));
    }

    @Test
    public void weChatRefusalsAnswerErrors() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        WXIDInfoEntry.PUB_KEY = AllKey.instance().getPassWordKey(); // not the sign-in server's key
        Answer seccode = wxLogin();
        assertFalse(seccode.ok);
        assertEquals("seccode无效", new JSONObject(seccode.text).getString("message"));

        // A route that throws makes that endpoint fail. userinfo is broken first, then
        // access_token as well, and each sign-in must end with a failed answer.
        StubServer.Route down = r -> { throw new Exception("down"); };
        signInServer.route("/sns/userinfo", down);
        assertFalse(wxLogin().ok);
        signInServer.route("/sns/oauth2/access_token", down);
        assertFalse(wxLogin().ok);
    }

    @Test
    public void refreshTokenRenewsTheKeptToken() throws Exception {
        // Binds a fresh QQ account only to obtain a refresh token.
        String refreshToken = bind(qqLogin("qq-openid-3").json().getString("bindToken")).getString("refreshToken");
        JSONObject renewed = call("refreshToken", new JSONObject().put("refreshToken", refreshToken)).json();
        assertEquals("0", renewed.getString("status_code"));
        // The renewed refresh_token is kept in preferences under refreshToken.
        assertEquals(renewed.getString("refresh_token"), SPreUtil.getString(activity, "refreshToken", ""));
        // An object without refreshToken still succeeds. The original token, already used once, is
        // refused below with an empty text.
        assertEquals("0", call("refreshToken", new JSONObject()).json().getString("status_code"));
        Answer used = call("refreshToken", new JSONObject().put("refreshToken", refreshToken));
        assertFalse(used.ok);
        assertEquals("", used.text);
        // An argument that is not a JSON object fails the same way, with an empty text.
        Answer bad = call("refreshToken", "not an object");
        assertFalse(bad.ok);
        assertEquals("", bad.text);
    }

    /** QqWebActivity for a QQ user, who signs in on QQ's page: the answer the page gets. */
    JSONObject qqWebLogin(String openid) throws Exception {
        // QqWebActivity answers through InterfacePlugin's static callback context, so a fresh id
        // is set for each run before the activity starts.
        InterfacePlugin.mAllbackContext = new CallbackContext("QqWeb-" + openid, appView);
        QqWebActivity web = Robolectric.buildActivity(QqWebActivity.class).setup().get();
        String page = null;
        // Polls up to 500 times, 10 ms apart, for the URL the WebView was sent to. Its state
        // parameter is needed to finish sign-in.
        for (int i = 0; i < 500 && page == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            page = shadowOf(web.webView).getLastLoadedUrl();
            Thread.sleep(10);
        }
        String state = Uri.parse(page).getQueryParameter("state");
        // Plays the user's consent by calling the sign-in server's allow page directly with the
        // state and openid.
        String html = new OkHttpClient().newCall(new Request.Builder().url(signInServer.url()
                + "/cac/qq/authorize/allow?state=" + state + "&openid=" + openid).build()).execute().body().string();
        // The callback URL is cut from the returned HTML, from just after "url=" up to the next
        // double quote.
        String callback = html.substring(html.indexOf("url=") + 4, html.indexOf('"', html.indexOf("url=")));
        WebView view = web.webView;
        // The WebView client must claim the callback URL by returning true. Handling it is what
        // answers the callback and finishes the activity.
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, callback));
        JSONObject answer = answer("QqWeb-" + openid).json();
        assertTrue(web.isFinishing());
        return answer;
    }

    @Test
    public void qqWebSignIn() throws Exception {
        JSONObject fresh = qqWebLogin("qq-web-1");
        assertEquals("unbind", fresh.getString("isBind"));
        // An unbound web sign-in answers an empty token.
        assertEquals("", fresh.getString("token"));

        // Binding the same openid through the native QQ flow makes the web flow answer "bind" on
        // the next run.
        bind(qqLogin("qq-web-1").json().getString("bindToken"));
        JSONObject bound = qqWebLogin("qq-web-1");
        assertEquals("bind", bound.getString("isBind"));
        assertEquals(bound.getString("refreshToken"), SPreUtil.getString(activity, "refreshToken", ""));
        // The bound web flow gets its token from the v1 oauth2 token endpoint, sending the app's
        // client secret.
        assertEquals("kaicheng-client-secret", signInServer.receivedOn("/cac/api/v1/oauth2/token").get(0).param("client_secret"));

        // QQ's page fails to load.
        InterfacePlugin.mAllbackContext = new CallbackContext("QqWeb-offline", appView);
        QqWebActivity web = Robolectric.buildActivity(QqWebActivity.class).setup().get();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, which matches the error text. The activity must
        // fail the callback and finish.
        web.webView.getWebViewClient().onReceivedError(web.webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://graph.qq.com/");
        assertFalse(answer("QqWeb-offline").ok);
        assertTrue(web.isFinishing());
    }
}
