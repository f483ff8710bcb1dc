package cn.com.alnevex.sso;

import cn.com.alnevex.kaicheng.entity.WXIDInfoEntry;
import cn.com.alnevex.util.cac.CryptionUtil;
import cn.com.alnevex.util.cac.KeyUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * The sign-in ("cac") server's OAuth2 calls on WXIDInfoEntry.server. Every call is asynchronous;
 * its answer goes to the SsoCallback on OkHttp's thread.
 */
public class SsoManager {
    private static SsoManager sInstance;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized SsoManager getInstance() {
        if (sInstance == null) {
            sInstance = new SsoManager();
        }
        return sInstance;
    }

    /**
     * Starts a sign-in through a third party (type "wechat" or "qq"): the answer carries the
     * server's state for it ("otherState") and the third party's authorization page ("redirectUrl").
     */
    public void getStatusCode(String type, String redirectUri, String state, String appId, SsoCallback callback) {
        HttpUrl url = HttpUrl.parse(WXIDInfoEntry.server + "cac/api/v1/oauth2login/" + type).newBuilder()
                .addQueryParameter("redirect_uri", redirectUri)
                .addQueryParameter("state", state)
                .addQueryParameter("appid", appId)
                .build();
        enqueue(new Request.Builder().url(url).get().build(), callback);
    }

    /**
     * Has the server send a verification code by SMS to the phone number args[0].
     */
    public void getWxSms(JSONArray args, SsoCallback callback) {
        FormBody body = new FormBody.Builder()
                .add("mobile", args.optString(0))
                .add("appid", WXIDInfoEntry.CAC_APP_ID)
                .build();
        enqueue(new Request.Builder().url(WXIDInfoEntry.server + "cac/api/v1/sms/send").post(body).build(), callback);
    }

    /**
     * Binds the third-party account behind the bind token args[4] to phone args[0] (password
     * args[1], SMS code args[2]); the answer's "redirectUrl" continues the sign-in.
     */
    public void goWxBind(JSONArray args, SsoCallback callback) {
        FormBody body = new FormBody.Builder()
                .add("mobile", args.optString(0))
                .add("password", CryptionUtil.encrypt(args.optString(1), KeyUtil.publicKeyBase64ToKey(WXIDInfoEntry.PUB_KEY)))
                .add("vercode", args.optString(2))
                .add("bindToken", args.optString(4))
                .add("appid", WXIDInfoEntry.CAC_APP_ID)
                .build();
        enqueue(new Request.Builder().url(WXIDInfoEntry.server + "cac/api/v1/oauth2login/bind").post(body).build(), callback);
    }

    /**
     * Asks the server's authorization address; the answer's text is where it sends the app on,
     * "redirect_uri?code=...&state=...".
     */
    public void getCacInfo(String url, SsoCallback callback) {
        enqueue(new Request.Builder().url(url).get().build(), callback);
    }

    public void getAccessToken(String code, String redirectUri, String appId, String clientSecret, String grantType, SsoCallback callback) {
        FormBody body = new FormBody.Builder()
                .add("grant_type", grantType)
                .add("code", code)
                .add("redirect_uri", redirectUri)
                .add("client_id", appId)
                .add("client_secret", clientSecret)
                .build();
        enqueue(new Request.Builder().url(WXIDInfoEntry.server + "cac/api/v1/oauth2/token").post(body).build(), callback);
    }

    public void refreshToken(String refreshToken, SsoCallback callback) {
        FormBody body = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .add("client_id", WXIDInfoEntry.CAC_APP_ID)
                .add("client_secret", WXIDInfoEntry.client_secret)
                .build();
        enqueue(new Request.Builder().url(WXIDInfoEntry.server + "cac/api/v1/oauth2/token").post(body).build(), callback);
    }

    /**
     * Hands the third party's callback (code, state) to the server: "bindUrl" in the answer means
     * the account is not bound yet, a "redirectUrl" to oauth2/authorize that it is.
     */
    public void isBind(String type, String code, String state, SsoCallback callback) {
        HttpUrl url = HttpUrl.parse(WXIDInfoEntry.server + "cac/api/v1/oauth2callback/" + type).newBuilder()
                .addQueryParameter("code", code)
                .addQueryParameter("state", state)
                .build();
        enqueue(new Request.Builder().url(url).get().build(), callback);
    }

    private void enqueue(Request request, final SsoCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailed(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                callback.onResponse(call, response);
            }
        });
    }
}
