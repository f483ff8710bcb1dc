/*
 * Runs a WeChat sign-in inside an activity that receives the WeChat SDK's callbacks and reports
 * every outcome through InterfacePlugin.mAllbackContext as success or error. On an approved
 * authorization it chains three asynchronous OkHttp calls: it trades the WeChat code for a WeChat
 * access token, reads the user's openid and unionid, and then posts these with an encrypted app id
 * to the server's wechat token endpoint. That endpoint's reply names either an access token
 * ("bind") or a bind token ("unbind"). For any other response code, isBind asks SsoManager whether
 * a stored WeChat code is linked. If the reply redirects to an authorize page, it follows that
 * page to a code and state and exchanges them for tokens.
 */
package cn.com.alnevex.sso;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;

import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.kaicheng.entity.WXIDInfoEntry;
import cn.com.alnevex.kaicheng.entity.WXIsBindInfoEntity;
import cn.com.alnevex.kaicheng.wxapi.entity.WXTokenEntity;
import cn.com.alnevex.kaicheng.wxapi.entity.WXUnionIDEntity;
import cn.com.alnevex.motorcade.SPreUtil;
import cn.com.alnevex.packaging.InterfacePlugin;
import cn.com.alnevex.packaging.RequestThirdTokenDTO;
import cn.com.alnevex.packaging.ResultOfBindAccessTokenDTO;
import cn.com.alnevex.util.cac.CryptionUtil;
import cn.com.alnevex.util.cac.KeyUtil;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;
import com.ixnodor.agent.app.mobile.okhttp3.Okhttp3Injector;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CacOauth2Activity extends WechatHandlerActivity implements IWXAPIEventHandler {

    private static final String TAG = "CacOauth2Activity";
    /**
     * Static, so the handle created by the most recent instance replaces any earlier one;
     * onNewIntent depends on initWX having set it first.
     */
    public static IWXAPI api;

    /**
     * Message picked by onResp for the latest response code; fetchToken and isBind hand it on when
     * they stop early.
     */
    private String tips;

    private OkHttpClient mClient;

    /**
     * Set only in the ERR_OK branch of onResp; isBind treats an empty value as "no approved code
     * to check".
     */
    private String wxCode;
    private String wxState;

    /**
     * Both tokens are filled only by a successful getAccessToken exchange.
     */
    private String accessToken;

    private String refresh_token;

    /**
     * Code and state parsed from the redirect body in getCacInfo, then passed straight to
     * getAccessToken.
     */
    public String cacCode;
    public String cacState;

    /**
     * Creates and registers the SDK handle with the WeChat app id, then hands it the launching
     * intent so that a WeChat response delivered in that intent reaches onResp. An exception from
     * handleIntent is only printed, so onCreate still completes.
     */
    public void initWX() {
        api = WXAPIFactory.createWXAPI(this, WXIDInfoEntry.WX_APP_ID, true);
        api.registerApp(WXIDInfoEntry.WX_APP_ID);
        try {
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature only takes effect before a content view is set, so it stays at the
        // start of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //隐去标题栏

        // The client is assigned before initWX because handleIntent can deliver onResp at once,
        // and fetchToken then needs mClient.
        mClient = IMUserApplication.getHttpClient();
        initWX();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent rather than the one that
        // first started the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }


    @Override
    public void onReq(BaseReq req) {
        switch (req.getType()) {
        }
    }

    /**
     * Only the ERR_OK branch casts to SendAuth.Resp and reads code and state. Every other errCode
     * stores a message in tips and goes through isBind.
     */
    @Override
    public void onResp(BaseResp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                tips = "用户拒绝";
                isBind(tips);
                break;
            case BaseResp.ErrCode.ERR_OK:
                tips = "登录成功";
                // fetchToken only enqueues a request, so the activity finishes right after it. The
                // chained responses arrive later on OkHttp threads and report through the static
                // InterfacePlugin context.
                try {
                    wxCode = ((SendAuth.Resp) resp).code;
                    wxState = ((SendAuth.Resp) resp).state;
                    fetchToken(wxCode);
                } catch (Exception e) {
                    finish();
                }
                finish();
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                tips = "不支持错误";
                isBind(tips);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                tips = "用户取消";
                isBind(tips);
                break;
            default:
                tips = "发送取消";
                isBind(tips);
                break;
        }
    }


    /**
     * First link of the chain: WeChat code, then WeChat token (here), then user ids
     * (fetchUnionID), then the server login (tryLoginOrBind). An empty code stops the chain at
     * once.
     */
    private void fetchToken(String code) {
        if (TextUtils.isEmpty(code)) {
            loginError(tips);
            return;
        }
        // String.format fills appid, secret and code in that order. The code is inserted as
        // received, with no URL encoding.
        String url = String.format(WXIDInfoEntry.WX_API + "/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", WXIDInfoEntry.WX_APP_ID, WXIDInfoEntry.WX_APP_SECRET, code);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Okhttp3Injector.newCall(mClient, request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                loginError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Gson returns null for an empty body, which is what reaches the else branch. A
                // JSON error reply from WeChat still parses into a WXTokenEntity object and is
                // passed on to fetchUnionID.
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    WXTokenEntity token = IMUserApplication.getGson().fromJson(body, WXTokenEntity.class);
                    if (token != null) {
                        fetchUnionID(token);
                    } else {
                        loginError("fetchToken: WXTokenEntity is Null");
                    }
                } else {
                    // The body is closed before reporting, because it is never read on this path.
                    response.close();
                    loginError(response.message());
                }
            }
        });
    }

    /**
     * 获取微信用户的openid和unionid
     *
     * @param token
     */
    private void fetchUnionID(final WXTokenEntity token) {

        // Uses access_token and openid from the previous step. The unionid read from this reply
        // becomes thirdUid in the request DTO.
        String url = String.format(WXIDInfoEntry.WX_API + "/sns/userinfo?access_token=%s&openid=%s", token.access_token, token.openid);
        Request request = new Request.Builder().url(url).get().build();
        Okhttp3Injector.newCall(mClient, request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                loginError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    WXUnionIDEntity id = IMUserApplication.getGson().fromJson(body, WXUnionIDEntity.class);
                    if (id != null) {
                        // The DTO combines the CAC_APP_ID with a seccode, which is that same app
                        // id encrypted under the key decoded from the base64 PUB_KEY. It adds the
                        // WeChat access token, expiry and refresh token from fetchToken, and the
                        // openid and unionid from this reply.
                        RequestThirdTokenDTO dto = new RequestThirdTokenDTO();
                        dto.setAppid(WXIDInfoEntry.CAC_APP_ID);
                        dto.setSeccode(CryptionUtil.encrypt(WXIDInfoEntry.CAC_APP_ID, KeyUtil.publicKeyBase64ToKey(WXIDInfoEntry.PUB_KEY)));
                        dto.setThirdAccessToken(token.access_token);
                        dto.setThirdAppid(WXIDInfoEntry.WX_APP_ID);
                        dto.setThirdExpire(token.expires_in);
                        dto.setThirdOpenid(id.openid);
                        dto.setThirdUid(id.unionid);
                        dto.setThirdRefreshToken(token.refresh_token);
                        tryLoginOrBind(dto);
                    } else {
                        loginError("fetchUnionID: WXUnionIDEntity is Null");
                    }
                } else {
                    response.close();
                    loginError(response.message());
                }
            }
        });
    }

    /**
     * 尝试登录 or 绑定
     *
     * @param dto
     */
    private void tryLoginOrBind(RequestThirdTokenDTO dto) {
        String json = new GsonBuilder().disableHtmlEscaping().create().toJson(dto);
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder().post(body).url(WXIDInfoEntry.server + "cac/api/v3/oauth2login/token/wechat").build();

        Okhttp3Injector.newCall(mClient, request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                loginError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    loginError(response.message());
                    return;
                }
                String body = response.body().string();
                ResultOfBindAccessTokenDTO resultDto = IMUserApplication.getGson().fromJson(body, ResultOfBindAccessTokenDTO.class);
                // A statusCode of "0" means the server accepted the request. A non-empty
                // accessToken then wins and reports isBind "bind" with the token. Otherwise a
                // non-empty bindToken reports "unbind" with it, and both results carry
                // refreshToken. Any other status passes the raw body to error.
                if (resultDto.getStatusCode().equals("0")) {
                    if (resultDto.getAccessToken() != null && resultDto.getAccessToken().length() > 0) {
                        JSONObject obj = JSONObjectInjector.JSONObjectInjector("cn/com/alnevex/sso/CacOauth2Activity$3", "onResponse");
                        try {
                            obj.put("isBind", "bind");
                            obj.put("token", resultDto.getAccessToken());
                            obj.put("refreshToken", resultDto.getRefreshToken());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        InterfacePlugin.mAllbackContext.success(obj);
                    } else if (resultDto.getBindToken() != null && resultDto.getBindToken().length() > 0) {
                        JSONObject obj = JSONObjectInjector.JSONObjectInjector("cn/com/alnevex/sso/CacOauth2Activity$3", "onResponse");
                        try {
                            obj.put("isBind", "unbind");
                            obj.put("bindToken", resultDto.getBindToken());
                            obj.put("refreshToken", resultDto.getRefreshToken());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        InterfacePlugin.mAllbackContext.success(obj);
                    } else {
                        loginError("bindToken is Null");
                    }
                } else {
                    InterfacePlugin.mAllbackContext.error(body);
                }
            }
        });
    }

    /**
     * Without a stored WeChat code there is nothing to ask the server about, so the chain ends
     * through loginError.
     */
    private void isBind(String tips) {
        if (TextUtils.isEmpty(wxCode)) {
            loginError(tips);
            return;
        }
        SsoManager.getInstance().isBind("wechat", wxCode, wxState, new SsoCallback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is parsed before isSuccessful is checked, so error replies are also
                    // sent back as JSON. A body that is not JSON throws and ends in error("").
                    JSONObject jsonObject = JSONObjectInjector.JSONObjectInjector(response.body().string(),"cn/com/alnevex/sso/CacOauth2Activity$4", "onResponse");
                    if(response.isSuccessful()){
                        // A bindUrl in a successful reply means the WeChat account is not linked,
                        // so an "unbind" entity with empty tokens is reported. Otherwise the flow
                        // continues only when redirectUrl contains "oauth2/authorize".
                        if (jsonObject.has("bindUrl")){
                            WXIsBindInfoEntity isBindInfoEntity = new WXIsBindInfoEntity("unbind","","");
                            JSONObject fail = JSONObjectInjector.JSONObjectInjector(new Gson().toJson(isBindInfoEntity),"cn/com/alnevex/sso/CacOauth2Activity$4", "onResponse");
                            InterfacePlugin.mAllbackContext.success(fail);
                        }else{
                            if (jsonObject.has("redirectUrl") && jsonObject.get("redirectUrl").toString().indexOf("oauth2/authorize") > -1) {
                                getCacInfo(jsonObject.get("redirectUrl").toString());
                            }
                        }
                    }else{//处理错误回调
                        InterfacePlugin.mAllbackContext.error(jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    InterfacePlugin.mAllbackContext.error("");
                }

            }

            @Override
            public void onFailed(Call call, IOException e) {
                InterfacePlugin.mAllbackContext.error("");
            }
        });
    }

    /**
     * 获取cac的code
     */
    private void getCacInfo(String redirectUrl) {
        SsoManager.getInstance().getCacInfo(redirectUrl,new SsoCallback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        String resUrl = response.body().string();
                        // The body is treated as a URL and its parameters are read by position,
                        // not by name. For example, "x?code=ab&state=cd" gives "code=ab&state=cd",
                        // so params[0] yields cacCode "ab" and params[1] yields cacState "cd". A
                        // body without '?', '&' or '=' throws an index exception and is reported
                        // as error("").
                        String url = resUrl.split("\\?")[1];
                        String[] params = url.split("&");
                        cacCode = params[0].split("=")[1];
                        cacState = params[1].split("=")[1];
                        getAccessToken(cacCode, cacState);
                    } catch (Exception e) {
                        e.printStackTrace();
                        InterfacePlugin.mAllbackContext.error("");
                    }
                }else{
                    try {
                        JSONObject jsonObject = JSONObjectInjector.JSONObjectInjector(response.body().string(),"cn/com/alnevex/sso/CacOauth2Activity$5", "onResponse");
                        InterfacePlugin.mAllbackContext.error(jsonObject);
                    } catch (Exception e) {
                        InterfacePlugin.mAllbackContext.error("");
                    }
                }
            }

            @Override
            public void onFailed(Call call, IOException e) {
                InterfacePlugin.mAllbackContext.error("");
            }
        });
    }


    /**
     * 获取accessToken
     *
     * @param code
     * @param status
     */
    public void getAccessToken(String code, String status) {
        // Sends the code together with redirect_uri, CAC_APP_ID, client_secret and grant_type, all
        // read from WXIDInfoEntry.
        SsoManager.getInstance().getAccessToken(code,WXIDInfoEntry.redirect_uri,WXIDInfoEntry.CAC_APP_ID,WXIDInfoEntry.client_secret,WXIDInfoEntry.grant_type,new SsoCallback(){
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        String resUrl = response.body().string();
                        JSONObject jsonObject = JSONObjectInjector.JSONObjectInjector(resUrl,"cn/com/alnevex/sso/CacOauth2Activity$6", "onResponse");
                        // getString throws when status_code is absent, which lands in the catch as
                        // error(""). Non-"0" codes still go to success with the raw JSON, so the
                        // caller has to read status_code itself.
                        if ("0".equals(jsonObject.getString("status_code"))) {
                            Gson gson = new Gson();
                            AccessData data = gson.fromJson(resUrl, AccessData.class);
                            accessToken = data.getAccessToken();
                            refresh_token = data.getRefresh_token();
                            // The refresh token is also saved under the key "refreshToken" through
                            // SPreUtil, so it outlives this activity.
                            SPreUtil.setValue(CacOauth2Activity.this, "refreshToken", refresh_token);
                            WXIsBindInfoEntity isBindInfoEntity = new WXIsBindInfoEntity("bind", accessToken, refresh_token);
                            JSONObject success = JSONObjectInjector.JSONObjectInjector(gson.toJson(isBindInfoEntity),"cn/com/alnevex/sso/CacOauth2Activity$6", "onResponse");
                            InterfacePlugin.mAllbackContext.success(success);
                        } else {
                            InterfacePlugin.mAllbackContext.success(jsonObject);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        InterfacePlugin.mAllbackContext.error("");
                    }
                }else{
                    try {
                        JSONObject jsonObject = JSONObjectInjector.JSONObjectInjector(response.body().string(),"cn/com/alnevex/sso/CacOauth2Activity$6", "onResponse");
                        InterfacePlugin.mAllbackContext.error(jsonObject);
                    } catch (Exception e) {
                        InterfacePlugin.mAllbackContext.error("");
                    }
                }

            }

            @Override
            public void onFailed(Call call, IOException e) {
                InterfacePlugin.mAllbackContext.error("");
            }
        });
    }


    public void initFinish() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the activity, but the event still goes to the superclass and its
        // result is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            initFinish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Posts to the UI thread, so OkHttp worker callbacks can call it directly. The error it
     * reports is always the empty string.
     */
    public void loginError(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                InterfacePlugin.mAllbackContext.error("");
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

}
