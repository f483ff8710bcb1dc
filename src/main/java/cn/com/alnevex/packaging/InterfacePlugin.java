/*
 * Bridges the web layer of a Cordova app to native account, vehicle-control and third-party login
 * services. execute maps each action name to a handler. Most handlers copy the JSONArray arguments
 * into RequestParams, POST them with the shared AsyncHttpClient to getBaseURL() plus a UrlInfo
 * path, and pass the parsed reply to the caller's CallbackContext. The QQ and WeChat flows instead
 * chain asynchronous OkHttp or SsoManager calls and answer through the static mAllbackContext.
 * Phone numbers, passwords, PINs and Wi-Fi passwords are RSA-encrypted with keys from AllKey
 * before they are sent or stored in SPreUtil. The static application and IS_NEV fields are filled
 * by setup calls and then read by many requests.
 */
package cn.com.alnevex.packaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.com.alnevex.changancv.tools.AllKey;
import cn.com.alnevex.changancv.tools.ToastUtil;
import cn.com.alnevex.changancv.tools.TokenManager;
import cn.com.alnevex.kaicheng.MainActivity;
import cn.com.alnevex.kaicheng.activity.AutoNaviRouteActivity;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.kaicheng.entity.WXIDInfoEntry;
import cn.com.alnevex.kaicheng.entity.WXIsBindInfoEntity;
import cn.com.alnevex.motorcade.SPreUtil;
import cn.com.alnevex.sso.AccessData;
import cn.com.alnevex.sso.BaseUtils;
import cn.com.alnevex.sso.SsoCallback;
import cn.com.alnevex.sso.SsoManager;
import cn.com.alnevex.util.InCallLog;
import cn.com.alnevex.util.cac.CryptionUtil;
import cn.com.alnevex.util.cac.KeyUtil;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;
import com.ixnodor.agent.app.mobile.okhttp3.Okhttp3Injector;
import com.rendalia.common.LogUtil;
import com.tallalix.zxing.utils.GetGps;
import com.tallalix.zxing.utils.RSAUtils;
import com.tallalix.zxing.utils.getSchemeRegistrys;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tencent.connect.UnionInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.http.Header;
import org.chromium.base.ThreadUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>相关接口</h1>
 * 1.登陆接口<br>
 */
public class InterfacePlugin extends CordovaPlugin {
    /**
     * Log tag for the Log.e call in the QQ login error path.
     */
    private static final String TAG = "InterfacePlugin";
    /**
     * Filled as a side effect of getBaseURL, setBaseUrl and catchCrashInfo. login, refreshToken,
     * getErrorLOG and the QQ failure toast read it without assigning it, so one of those three
     * methods must have run first.
     */
    private static IMUserApplication application;
    /**
     * Written by execute for the goWxLogin, goWxBind and goWxSms actions before the asynchronous
     * flows start, so the listeners can answer later. A newer call of any of these actions
     * replaces it, and the reply then goes to the newer caller.
     */
    public static CallbackContext mAllbackContext;
    /**
     * Set from the first argument of the updateFlag action; execute sends no callback for it.
     */
    public static Boolean UP_FLAG = false;
    /**
     * Set to true when getCarControlInfo fails, and reset to false by stop().
     */
    private boolean blCallback = false;
    private int mTimes = 0;
    private String mPhone = "";
    private String mPwd = "";
    /**
     * Cleared to zero by stop() together with mTimes.
     */
    private int mTokenFailTimes = 0;
    /**
     * Emptied both by stop() and by a failed getCarControlInfo request.
     */
    private String mToken = "";
    /**
     * Paired with mTimer; stop() cancels both and drops the references.
     */
    private TimerTask task;
    private IWXAPI api;
    /**
     * One client shared by every AsyncHttpClient request in this plugin, built on the scheme
     * registry from getSchemeRegistrys.
     */
    private AsyncHttpClient httpClient = new AsyncHttpClient(getSchemeRegistrys.getSchemeRegistry());
    private Timer mTimer;
    private JSONArray argsinfo;
    /**
     * Holds the bind token for the third-party bind step. disposeLoginByQQResponse writes it when
     * the server says the QQ account is not yet bound, and newBind overwrites it with the fifth
     * argument passed in from the web side.
     */
    private String bindToken;

    /**
     * Created on the first QQ login and reused afterwards, so later getQQToken, getOpenId and
     * getExpiresIn reads return what the login listener stored.
     */
    private Tencent mTencent;
    /**
     * Stays null until setBaseUrl receives a usable second argument. It is sent as the isNev
     * parameter by most of the account and vehicle requests.
     */
    public static String IS_NEV;

    /**
     * 页面关闭或者重新开始执行前将状态清空，并销毁定时器，保证状态和预期的一样
     */
    public void stop() {
        blCallback = false;
        // The timer is cancelled before the task, and both references are nulled, so a later start
        // cannot reuse a cancelled Timer (Timer.schedule on a cancelled timer throws).
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
        mTimes = 0;
        mTokenFailTimes = 0;
        mToken = "";
    }

    /**
     * 服务器地址动态配置
     */
    public String getBaseURL() {
        // The application is looked up again on every call rather than cached once. Each request
        // that builds its URL here therefore also refreshes the static field that login later uses
        // for the device id and the push id.
        application = (IMUserApplication) MainActivity.instance().getApplication();
        return application.getBaseUrl();
    }

    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext allbackContext) throws JSONException {
        // Every action returns true once handled. Falling through to the final false makes Cordova
        // report the action as invalid to the JavaScript caller.
        InCallLog.i(TAG, "action=" + action);

        if (action.equals("login")) {// 调用登陆接口
            login(args, allbackContext);
            return true;
        } else if (action.equals("catchCrashInfo")) {
            catchCrashInfo(args, allbackContext);
            return true;
        } else if (action.equals("updateFlag")) {
            // No callback is sent for this action; the flag only changes the static UP_FLAG.
            UP_FLAG = args.getBoolean(0);
            return true;
        } else if (action.equals("regist")) {
            regist(args, allbackContext);
            return true;
        } else if (action.equals("getControlInfoByTaskId")) {
            getControlInfoByTaskId(args, allbackContext);
            return true;
        } else if (action.equals("sendAuthCode")) {
            sendAuthCode(args, allbackContext);
            return true;
        } else if (action.equals("checkAuthCode")) {
            checkAuthCode(args, allbackContext);
            return true;
        } else if (action.equals("findPassword")) {
            findPassword(args, allbackContext);
            return true;
        } else if (action.equals("validatePassword")) {
            validatePassword(args, allbackContext);
            return true;
        } else if (action.equals("updatePassword")) {
            updatePassword(args, allbackContext);
            return true;
        } else if (action.equals("updatePhone")) {
            updatePhone(args, allbackContext);
            return true;
        } else if (action.equals("showPinInput")) {
            // The dialog must be built on the route activity's UI thread, because Cordova calls
            // execute on a background or WebView thread. The raw args are handed to the dialog
            // unchanged.
            AutoNaviRouteActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AutoNaviRouteActivity.getInstance().showPinDialog(args);
                }
            });
            return true;
        } else if (action.equals("showAuthCodeInput")) {
            AutoNaviRouteActivity.getInstance().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    //打点
                    MobileDispatcher.IxnodorThreadStart();

                    AutoNaviRouteActivity.getInstance().showConfirmDialog(args);
                    //打点收集数据
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });

            return true;
        } else if (action.equals("carCreate")) {
            carCreate(args, allbackContext);
            return true;
        } else if (action.equals("addDevice")) {
            addDevice(args, allbackContext);
            return true;
        } else if (action.equals("unbind")) {
            unbind(args, allbackContext);
            return true;
        } else if (action.equals("unbindCar")) {
            unbindCar(args, allbackContext);
            return true;
        } else if (action.equals("setPin")) {
            setPin(args, allbackContext);
            return true;
        } else if (action.equals("getControlStatus")) {
            getControlStatus(args, allbackContext);
            return true;
        } else if (action.equals("carControl")) {
            carControl(args, allbackContext);
            return true;
        } else if (action.equals("getCarControlInfo")) {
            getCarControlInfo(args, allbackContext);
            return true;
        } else if (action.equals("setBaseUrl")) {
            setBaseUrl(args, allbackContext);
            return true;
        } else if (action.equals("logout")) {
            logout(args, allbackContext);
            return true;
        } else if (action.equals("confirmFindPin")) {
            confirmFindPin(args, allbackContext);
            return true;
        } else if (action.equals("loginFan")) {
            loginFan(args, allbackContext);
            return true;
        } else if (action.equals("goWxLogin")) {
            // The context is stored before the login starts because the answer arrives later in a
            // QQ or WeChat listener, not in this call.
            mAllbackContext = allbackContext;
            try {
                // Only "qq" and "wx" are acted on. Any other value, or a missing first argument
                // (whose JSONException is caught below), leaves the stored callback unanswered.
                String thirdPartLogin = args.getString(0);
                if ("qq".equals(thirdPartLogin)) {
                    loginByQQ();
                    // 注册返回事件
                    cordova.setActivityResultCallback(this);
                } else if ("wx".equals(thirdPartLogin)) {
                    getWxState(args);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        } else if (action.equals("callnative")) {
            callnative(args, allbackContext);
            return true;
        } else if (action.equals("goWxBind")) {
            mAllbackContext = allbackContext;
            // The goWxBind action runs newBind, the JSON token-bind request. The goWxBind method
            // further down is a separate redirect-based flow.
            newBind(args, allbackContext);
            return true;
        } else if (action.equals("refreshToken")) {
            refreshToken(args, allbackContext);
            return true;
        } else if (action.equals("goWxSms")) {
            mAllbackContext = allbackContext;
            goWxSms(args);
            return true;
        } else if (action.equals("encryptContent")) {
            encryptContent(args, allbackContext);
            return true;
        } else if (action.equals("decryptContent")) {
            decryptContent(args, allbackContext);
            return true;
        } else if (action.equals("sendUserInfo")) {
            // Stores the token and the user id from the first two arguments. optString gives ""
            // for a missing slot, and no callback is sent for this action.
            TokenManager tokenManager = new TokenManager(cordova.getActivity());
            tokenManager.initByTokenAndUserId(args.optString(0), args.optString(1));
            return true;
        }

        return false;
    }

    /**
     * 新绑定接口
     *
     * @param args
     * @param allbackContext2
     */
    private void newBind(JSONArray args, CallbackContext allbackContext2) {
        // The bind endpoint is built on WXIDInfoEntry.server, not on getBaseURL, so it follows
        // whatever setBaseUrl chose through WXIDInfoEntry.getInfo.
        String localRegisterUrl = WXIDInfoEntry.server + "cac/api/v3/oauth2login/token/bind";
        String phone = "";
        String password = "";
        String authCode = "";
        try {
            // Slots 0, 1, 2 and 4 are read; slot 3 is skipped. A missing slot stops the reads
            // there: the fields already read keep their values, and the rest stay "" or, for
            // bindToken, keep the previous field value.
            phone = args.getString(0);
            password = args.getString(1);
            authCode = args.getString(2);
            bindToken = args.getString(4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpClient client = new OkHttpClient();
        RequestBindInfoDTO bindInfoDTO = new RequestBindInfoDTO();
        bindInfoDTO.setAppid(WXIDInfoEntry.CAC_APP_ID);
        bindInfoDTO.setMobile(phone);
        bindInfoDTO.setCsrfToken(bindToken);
        bindInfoDTO.setVercode(authCode);
        // The password and the app id are each RSA-encrypted with the same public key, and the
        // server receives only ciphertext for both.
        bindInfoDTO.setPassword(CryptionUtil.encrypt(password, KeyUtil.publicKeyBase64ToKey(WXIDInfoEntry.PUB_KEY)));
        bindInfoDTO.setSeccode(CryptionUtil.encrypt(WXIDInfoEntry.CAC_APP_ID, KeyUtil.publicKeyBase64ToKey(WXIDInfoEntry.PUB_KEY)));
        String json = new Gson().toJson(bindInfoDTO);
        // FormBody.create is the inherited RequestBody.create, so the body is the JSON text sent
        // as application/json, not a form.
        RequestBody body = FormBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Request request = new Request.Builder().post(body).url(localRegisterUrl).build();
        // This answers through mAllbackContext, which execute set to the same object passed in as
        // allbackContext2.
        Okhttp3Injector.newCall(client, request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mAllbackContext.error("绑定失败");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    ResultOfBindAccessTokenDTO accessData = null;

                    String res = "";
                    try {
                        res = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Gson gson = new Gson();
                    // A statusCode of "0" is the only success case. The web side then gets a JSON
                    // object built from WXIsBindInfoEntity with "bind" and the access and refresh
                    // tokens.
                    accessData = gson.fromJson(res, ResultOfBindAccessTokenDTO.class);

                    String statusCode = accessData.getStatusCode();
                    if ("0".equals(statusCode)) {
                        WXIsBindInfoEntity wxIsBindInfoEntity = new WXIsBindInfoEntity("bind",
                                accessData.getAccessToken(), accessData.getRefreshToken());
                        try {
                            String json = gson.toJson(wxIsBindInfoEntity);
                            mAllbackContext.success(JSONObjectInjector.JSONObjectInjector(json, "cn/com/alnevex/packaging/InterfacePlugin$2", "onResponse"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        final ResultOfBindAccessTokenDTO finalAccessData = accessData;
                        // OkHttp runs this callback on a background thread, and Toast needs a
                        // Looper thread, so the server message is shown on the UI thread.
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //打点
                                MobileDispatcher.IxnodorThreadStart();

                                Toast.makeText(cordova.getActivity(), finalAccessData.getMessage(), Toast.LENGTH_SHORT).show();
                                //打点收集数据
                                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                            }
                        });
                    }
                } else {
                    mAllbackContext.error("网络请求错误");
                }
            }
        });
    }

    /**
     * qq登录
     */
    private void loginByQQ() {
        if (mTencent == null) {
            // The instance is created only once, with the QQ app id and the Cordova activity, then
            // reused for later logins.
            mTencent = Tencent.createInstance(WXIDInfoEntry.QQ_APP_ID, cordova.getActivity());
        }
        // The "all" scope is requested. The outcome is delivered to loginByQQListener through
        // onActivityResult.
        mTencent.login(cordova.getActivity(), "all", loginByQQListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is passed to the Tencent SDK first, which routes a matching login
        // result to loginByQQListener.
        Tencent.onActivityResultData(requestCode, resultCode, data, loginByQQListener);
        if (requestCode == 10100) {
            if (requestCode == 11101) {
                Tencent.handleResultData(data, loginByQQListener);
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    //构造授权登录回调接口
    public IUiListener loginByQQListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            Toast.makeText(cordova.getActivity(), "授权成功", Toast.LENGTH_SHORT).show();
            // A result that is not a JSONObject only shows the toast; nothing further runs and the
            // web side gets no answer.
            if (o != null && o instanceof JSONObject) {
                JSONObject json = (JSONObject) o;
                try {
                    //登录成功，获取access_token和openid，分别调用qqToken的setAccessToken和setOpenId
                    String openId = json.getString("openid");
                    String access_token = json.getString("access_token");
                    String expires_in = json.getString("expires_in");
                    // The open id and token must be stored on mTencent before the UnionInfo is
                    // built, because getQQToken passes them to the union id request and
                    // unionIdUiListener reads them back.
                    mTencent.setOpenId(openId);
                    mTencent.setAccessToken(access_token, expires_in);
                    //登录成功，获取UnionId
                    UnionInfo unionInfo = new UnionInfo(cordova.getActivity(), mTencent.getQQToken());
                    unionInfo.getUnionId(unionIdUiListener);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(UiError uiError) {
            Log.e(TAG, String.format("ErrorCode: %d\nErrorMessage: %s\n ErrorDetail: %s", uiError.errorCode, uiError.errorMessage, uiError.errorDetail));
            Toast.makeText(cordova.getActivity(), uiError.errorMessage, Toast.LENGTH_SHORT).show();
            // Errors are reported both as a toast and to the waiting web callback.
            mAllbackContext.error(uiError.errorMessage);
        }

        @Override
        public void onCancel() {
            Toast.makeText(cordova.getActivity(), "取消登录", Toast.LENGTH_SHORT).show();
            mAllbackContext.error("取消登录");
        }
    };

    /**
     * 获取UnionId时，调用的方法
     */
    private IUiListener unionIdUiListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            if (o != null && o instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) o;
                // If "unionid" is missing, the JSONException skips building the DTO. paramsJson
                // stays "" and an empty body is still posted.
                String unionId = "";
                String paramsJson = "";
                try {
                    unionId = jsonObject.getString("unionid");

                    //将得到的openID、unionID组装成请求，请求服务器
                    RequestThirdTokenDTO requestBindInfoDTO = new RequestThirdTokenDTO();
                    requestBindInfoDTO.setAppid(WXIDInfoEntry.CAC_APP_ID);
                    // The seccode is the app id encrypted with the public key, as in newBind.
                    requestBindInfoDTO.setSeccode(CryptionUtil.encrypt(WXIDInfoEntry.CAC_APP_ID, KeyUtil.publicKeyBase64ToKey(WXIDInfoEntry.PUB_KEY)));
                    requestBindInfoDTO.setThirdAccessToken(mTencent.getQQToken().getAccessToken());
                    // QQ provides no refresh token here, so an empty string is sent.
                    requestBindInfoDTO.setThirdRefreshToken("");
                    requestBindInfoDTO.setThirdOpenid(mTencent.getOpenId());
                    requestBindInfoDTO.setThirdUid(unionId);
                    requestBindInfoDTO.setThirdAppid(mTencent.getAppId());
                    // getExpiresIn returns a long; it is narrowed to int for the DTO.
                    requestBindInfoDTO.setThirdExpire((int) mTencent.getExpiresIn());
                    paramsJson = new GsonBuilder().disableHtmlEscaping().create().toJson(requestBindInfoDTO);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                OkHttpClient client = new OkHttpClient();
                RequestBody body = FormBody.create(MediaType.parse("application/json; charset=utf-8"), paramsJson);
                Okhttp3Injector.newCall(client, new Request.Builder().post(body)
                        .url(WXIDInfoEntry.server + "cac/api/v3/oauth2login/token/qq")
                        .build())
                        .enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.e(TAG, Log.getStackTraceString(e));
                                mAllbackContext.error(e.getMessage());
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // A non-2xx status is reported with the HTTP reason phrase, and
                                // the body is not parsed.
                                if (!response.isSuccessful()) {
                                    mAllbackContext.error(response.message());
                                    return;
                                }
                                disposeLoginByQQResponse(response);
                            }
                        });
            }
        }

        @Override
        public void onError(UiError uiError) {
            mAllbackContext.error(uiError.errorMessage);
        }

        @Override
        public void onCancel() {
            Toast.makeText(cordova.getActivity(), "取消操作", Toast.LENGTH_SHORT).show();
            mAllbackContext.error("取消操作");
        }
    };

    /**
     * 处理QQ登录的回调
     * @param response 响应体
     */
    private void disposeLoginByQQResponse(Response response) {
        ResultOfBindAccessTokenDTO qqLoginResultDTO = null;
        Gson gson = new Gson();
        try {
            String res = response.body().string();
            qqLoginResultDTO = gson.fromJson(res, ResultOfBindAccessTokenDTO.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (qqLoginResultDTO.getStatusCode().equals("0")) {
            if (qqLoginResultDTO.getAccessToken() != null && qqLoginResultDTO.getAccessToken().length() > 0) {
                // The object JSONObjectInjector returns for these two names is filled with put
                // calls below and sent to the web side.
                JSONObject str = JSONObjectInjector.JSONObjectInjector("cn/com/alnevex/packaging/InterfacePlugin", "disposeLoginByQQResponse");
                try {
                    str.put("isBind", "bind");
                    str.put("token", qqLoginResultDTO.getAccessToken());
                    str.put("refreshToken",qqLoginResultDTO.getRefreshToken());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mAllbackContext.success(str);
            } else if (qqLoginResultDTO.getBindToken() != null && qqLoginResultDTO.getBindToken().length() > 0) {
                JSONObject str = JSONObjectInjector.JSONObjectInjector("cn/com/alnevex/packaging/InterfacePlugin", "disposeLoginByQQResponse");
                // The bind token is also kept in the field. The web side is expected to send it
                // back as the fifth argument of goWxBind, which newBind reads.
                bindToken = qqLoginResultDTO.getBindToken();
                try {
                    str.put("isBind", "unbind");
                    str.put("bindToken", qqLoginResultDTO.getBindToken());
                    str.put("refreshToken",qqLoginResultDTO.getRefreshToken());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mAllbackContext.success(str);
            }
        } else {
            mAllbackContext.error(gson.toJson(qqLoginResultDTO));
            final String message = qqLoginResultDTO.getMessage();
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //打点
                    MobileDispatcher.IxnodorThreadStart();

                    // The application context is used here instead of the activity; it is the
                    // static field set by an earlier getBaseURL or setBaseUrl call.
                    Toast.makeText(application, message, Toast.LENGTH_SHORT).show();
                    //打点收集数据
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });
        }
    }

    /**
     * 解密
     *
     * @param allbackContext
     */
    private void decryptContent(JSONArray jsonArray, CallbackContext allbackContext) {
        try {
            String args = jsonArray.optString(0);
            Log.i("DEBUG_TEST", "decryptContent args:" + args);
            // The key bytes come from AllKey's password key, decoded with BaseUtils. The same key
            // is used by encryptContent, login and loginFan, so text encrypted by them can be
            // decrypted here.
            byte[] privateKey = BaseUtils.decode(AllKey.instance().getPassWordKey());
            byte[] content = BaseUtils.decode(args);
            // The decrypted bytes become a String in the platform default charset, which is UTF-8
            // on Android and matches the getBytes() used by the encrypting methods.
            String cotent = new String(RSAUtils.decryptByPublicKey(content, privateKey));
            allbackContext.success(cotent);
        } catch (Exception e) {
            Log.i("DEBUG_TEST", "decryptContent exception:" + e);
            allbackContext.error("decrypt fail!!");
        }
    }

    //加密
    private void encryptContent(JSONArray jsonArray, CallbackContext allbackContext) {
        try {
            String args = jsonArray.optString(0);
            byte[] privateKey = BaseUtils.decode(AllKey.instance().getPassWordKey());
            // String.getBytes() uses the platform default charset, UTF-8 on Android. The
            // ciphertext is then encoded with BaseUtils so it can travel as text.
            byte[] dataContent = RSAUtils.encryptByPublicKey(args.getBytes(), privateKey);
            String content = BaseUtils.encode(dataContent);
            Log.i("DEBUG_TEST", "encryptContent after content:" + content);
            allbackContext.success(content);
        } catch (Exception e) {
            Log.i("DEBUG_TEST", "encryptContent exception:" + e);
            allbackContext.error("encrypt fail!!");
        }
    }

    /**
     * 获取随机生成的 otherState参数后发起微信登录
     *
     * @param args
     */
    private void getWxState(JSONArray args) {

        // The state sent is a random int as decimal text, which can be negative, such as "-42".
        // The server replies with the otherState value that is later placed into the WeChat auth
        // request.
        SsoManager.getInstance().getStatusCode("wechat", WXIDInfoEntry.redirect_uri, new Random().nextInt() + "", WXIDInfoEntry.CAC_APP_ID, new SsoCallback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is parsed before the status is checked, so an error body that is
                    // valid JSON is also returned to the web side. A body that is not JSON lands
                    // in the catch and is answered with an empty error.
                    JSONObject json = JSONObjectInjector.JSONObjectInjector(response.body().string(), "cn/com/alnevex/packaging/InterfacePlugin$6", "onResponse");
                    String res = "";
                    if (response.isSuccessful()) {
                        res = json.getString("otherState");
                        // An empty otherState means WeChat login cannot start, so the server JSON
                        // is returned as an error instead.
                        if (!TextUtils.isEmpty(res)) {
                            goWxLogin(res);
                        } else {
                            mAllbackContext.error(json);
                        }
                    } else {
                        mAllbackContext.error(json);
                    }
                } catch (Exception e) {
                    mAllbackContext.error("");
                    InCallLog.e("error",Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFailed(Call call, IOException e) {
                mAllbackContext.error("");
                InCallLog.e("error",Log.getStackTraceString(e));
            }
        });
    }

    /**
     * 获取验证码的接口
     *
     * @param args
     */
    private void goWxSms(JSONArray args) {
        // The web arguments are passed straight to SsoManager.getWxSms, which builds the SMS
        // request from them.
        SsoManager.getInstance().getWxSms(args, new SsoCallback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    JSONObject json = null;
                    try {
                        json = JSONObjectInjector.JSONObjectInjector(response.body().string(),  "cn/com/alnevex/packaging/InterfacePlugin$7",  "onResponse");
                        String status = json.getString("status_code");
                        // Both branches call success, so the web side must read status_code itself
                        // to tell a sent code from a refusal.
                        if (status.equals("0")) {
                            mAllbackContext.success(json);
                        } else {
                            mAllbackContext.success(json);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    mAllbackContext.error("");
                }
            }

            @Override
            public void onFailed(Call call, IOException e) {

                mAllbackContext.error("");
            }
        });
    }


    /**
     * 这个方法再处理第二步获取accessToken。
     *
     * @param args
     * @param singnCallback
     */
    public void goWxBind(JSONArray args, final CallbackContext singnCallback) {
        // Redirect-based WeChat bind. A status_code of "0" carries a redirectUrl, which getCacInfo
        // follows to obtain code and otherState, and getAccessToken then trades the code for
        // tokens.
        SsoManager.getInstance().goWxBind(args, new SsoCallback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    JSONObject json = null;
                    try {
                        json = JSONObjectInjector.JSONObjectInjector(response.body().string(),  "cn/com/alnevex/packaging/InterfacePlugin$8",  "onResponse");
                        String status = json.getString("status_code");
                        if (status.equals("0")) {
                            String url = json.getString("redirectUrl");
                            getCacInfo(url);
                        } else {
                            // A non-zero status_code is still passed back through success with the
                            // server JSON, so the web side decides how to show the refusal.
                            mAllbackContext.success(json);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    mAllbackContext.error("");
                }
            }

            @Override
            public void onFailed(Call call, IOException e) {
                // A transport failure shows the "登录失败!" toast and also answers the web callback
                // with an empty error.
                loginError();
                mAllbackContext.error("");
            }
        });
    }


    /**
     * 从重定向地址中解析code和otherState
     *
     * @param url
     */
    private void getCacInfo(String url) {
        SsoManager.getInstance().getCacInfo(url, new SsoCallback() {
            @Override
            public void onResponse(Call call, Response response) {
                // Only a 2xx response is parsed; any other status ends the flow here with no toast
                // and no callback.
                if (response.isSuccessful()) {
                    try {
                        String str = response.body().string();
                        // The body is split at the first "?" (escaped because split takes a
                        // regex). The first query parameter is taken as code and the second as
                        // otherState. Example: "…/cb?code=abc&otherState=xyz" gives code "abc" and
                        // otherState "xyz". A body with no "?" or with fewer than two parameters
                        // throws, which shows the login-failed toast.
                        String s = str.split("\\?")[1];
                        String code = s.split("&")[0].split("=")[1];
                        String otherState = s.split("&")[1].split("=")[1];
                        getAccessToken(code, otherState);
                    } catch (Exception e) {
                        loginError();
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(Call call, IOException e) {
                loginError();
            }
        });
    }


    /**
     * 用code换取accessToken
     *
     * @param code
     * @param otherstate
     */
    public void getAccessToken(String code, String otherstate) {
        // The code is exchanged using the fixed redirect URI, app id, client secret and grant type
        // from WXIDInfoEntry. The otherstate argument is not part of this request.
        SsoManager.getInstance().getAccessToken(code, WXIDInfoEntry.redirect_uri, WXIDInfoEntry.CAC_APP_ID, WXIDInfoEntry.client_secret, WXIDInfoEntry.grant_type, new SsoCallback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    JSONObject json = null;
                    try {
                        String body = response.body().string();
                        json = JSONObjectInjector.JSONObjectInjector(body,  "cn/com/alnevex/packaging/InterfacePlugin$10",  "onResponse");
                        String status = json.getString("status_code");
                        // On status "0", the same body is parsed again with Gson into AccessData,
                        // and only the access and refresh tokens are sent back, wrapped as a
                        // "bind" WXIsBindInfoEntity. Any other status returns the raw server JSON
                        // through success.
                        if ("0".equals(status)) {
                            Gson gson = new Gson();
                            AccessData accessData = null;
                            accessData = gson.fromJson(body, AccessData.class);
                            String token = accessData.getAccessToken();
                            String refreshToken = accessData.getRefresh_token();
                            WXIsBindInfoEntity wxIsBindInfoEntity = new WXIsBindInfoEntity("bind",
                                    token, refreshToken);
                            String jsonString = gson.toJson(wxIsBindInfoEntity);
                            JSONObject jsonObject = JSONObjectInjector.JSONObjectInjector(jsonString,  "cn/com/alnevex/packaging/InterfacePlugin$10",  "onResponse");
                            mAllbackContext.success(jsonObject);
                        } else {
                            mAllbackContext.success(json);
                        }
                    } catch (Exception e) {
                        mAllbackContext.error("");
                        loginError();
                        e.printStackTrace();
                    }
                } else {
                    mAllbackContext.error("");
                }
            }

            @Override
            public void onFailed(Call call, IOException e) {
                loginError();
            }
        });
    }

    /**
     * 登录时刷新Token
     *
     * @param args
     * @param singnCallback
     */
    private void refreshToken(JSONArray args, final CallbackContext singnCallback) {
        JSONObject jsonobject = null;
        try {
            // The first argument must be a JSON object; anything else is answered at once with an
            // empty error.
            jsonobject = args.getJSONObject(0);
        } catch (Exception e) {
            singnCallback.error("");
            return;
        }
        // jsonToMap returns null for an absent "refreshToken" key. TextUtils.isEmpty treats null
        // and "" alike, so both fall back to the refresh token saved by the last successful
        // refresh.
        String refreshToken = jsonToMap(jsonobject).get("refreshToken");
        if(TextUtils.isEmpty(refreshToken)){
            refreshToken= SPreUtil.getString(application, "refreshToken", "");
        }
        SsoManager.getInstance().refreshToken(refreshToken, new SsoCallback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json = null;
                try {
                    // The body is parsed before the status check, so a non-JSON body on any status
                    // ends in the catch with an empty error.
                    json = JSONObjectInjector.JSONObjectInjector(response.body().string(),  "cn/com/alnevex/packaging/InterfacePlugin$11",  "onResponse");
                    if (response.isSuccessful()) {
                        // The new token is read from "refresh_token" (the server's name) and saved
                        // under "refreshToken", the key that the fallback above reads on the next
                        // call.
                        SPreUtil.setValue(application, "refreshToken", json.get("refresh_token"));
                        singnCallback.success(json);
                    } else {
                        singnCallback.error("");
                    }
                } catch (Exception e) {
                    singnCallback.error("");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(Call call, IOException e) {
                singnCallback.error("");
            }
        });
    }

    /**
     * 当登陆失败后调用的方法
     */
    public void loginError() {
        // Shows a fixed login-failed toast on the UI thread, because the SSO callbacks that call
        // this run on background threads. It does not answer any web callback.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //打点
                MobileDispatcher.IxnodorThreadStart();

                ToastUtil.show(cordova.getActivity(), "登录失败!");
                //打点收集数据
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    /**
     * 代替web端向指定地址发起请求
     *
     * @param args
     * @param singnCallback
     */
    private void callnative(JSONArray args, final CallbackContext singnCallback) {
        // Posts arbitrary form data for the web page. The first argument is the target URL, and
        // the second is a JSON object whose values are flattened to strings by jsonToMap.
        RequestParams requestParams = null;
        String imgUrl = "";
        try {
            imgUrl = args.getString(0);
            HashMap<String, String> hashMap = jsonToMap(args.getJSONObject(1));
            requestParams = new RequestParams(hashMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        httpClient.post(imgUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                // The failure callback passes on the raw response text, which is null when no
                // response arrived.
                singnCallback.error(s);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$13",  "onSuccess");
                    LogUtil.v("服务器返回回来的数据：" + jsonObject.toString());
                    if (jsonObject != null) {
                        singnCallback.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 发起微信授权登录
     *
     * @param otherState 随机
     */
    private void goWxLogin(String otherState) {
        // A new WeChat API object is created and registered on each login attempt, and the api
        // field keeps the latest one.
        api = WXAPIFactory.createWXAPI(cordova.getActivity(), WXIDInfoEntry.WX_APP_ID, true);
        api.registerApp(WXIDInfoEntry.WX_APP_ID);
        String wxInstalled = isWxInstalled(cordova.getActivity());
        // The reference comparison matches because isWxInstalled returns these same string
        // literals, which Java interns. If that method ever built its strings at runtime, both
        // branches would be skipped.
        if (wxInstalled == "true") {
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // The server-issued otherState is sent as the OAuth state, so the WeChat reply can be
            // tied to this request.
            req.state = otherState;
            api.sendReq(req);
        } else if (wxInstalled == "false") {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //打点
                    MobileDispatcher.IxnodorThreadStart();

                    ToastUtil.show(cordova.getActivity(), "请先安装微信，如已安装微信请到系统设置开启访问应用列表权限");
                    //打点收集数据
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });
        }
    }


    /**
     * 判断是否安装微信
     *
     * @param context 上下文
     * @return 是否安装微信
     */
    public static String isWxInstalled(Context context) {
        // Searches the installed package list for the WeChat package name and returns the text
        // "true" or "false", not a boolean. If the system hides other packages from this app, the
        // list lacks WeChat and the answer is "false", which is why the toast also mentions the
        // permission to read the app list.
        PackageManager manager = context.getPackageManager();
        List<PackageInfo> pkgList = manager.getInstalledPackages(0);
        if (null != pkgList) {
            for (int i = 0; i < pkgList.size(); i++) {
                PackageInfo pI = pkgList.get(i);
                if (pI.packageName.equals("com.tencent.mm")) {
                    return "true";
                }
            }
        }
        return "false";
    }


    /**
     * 加密存储
     *
     * @param args
     * @param singnCallback
     */
    private void loginFan(JSONArray args, final CallbackContext singnCallback) {
        // Stores an encrypted copy of the phone number and password for later logins, and sends no
        // callback. The password is encrypted and saved before the phone, so if "phone" is missing
        // the new password is stored and the old phone stays.
        try {
            byte[] privateKey = BaseUtils.decode(AllKey.instance().getPassWordKey());
            JSONObject json = args.getJSONObject(0);
            HashMap map = jsonToMap(json);
            String dataContent = (String) map.get("password");
            byte[] content = RSAUtils.encryptByPublicKey(dataContent.getBytes(), privateKey);
            String password = BaseUtils.encode(content);
            // These are the same SPreUtil keys that login reads when the web side sends an empty
            // or "undefined" phone or password.
            SPreUtil.setValue(IMUserApplication.instance(), "password", password);
            String dataPhoneNum = (String) map.get("phone");
            byte[] PhoneNum = RSAUtils.encryptByPublicKey(dataPhoneNum.getBytes(), privateKey);
            String phone = BaseUtils.encode(PhoneNum);
            SPreUtil.setValue(IMUserApplication.instance(), "phone", phone);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 确认忘记密码的pin码
     *
     * @param args
     * @param singnCallback
     */
    private void confirmFindPin(JSONArray args, final CallbackContext singnCallback) {
        // The PIN is encrypted with AllKey's PIN key, which differs from the password key used for
        // passwords and phone numbers.
        String imgUrl = getBaseURL() + UrlInfo.ConfirmFindPinUrl;
        RequestParams requestParams = null;
        try {
            byte[] privateKey = BaseUtils.decode(AllKey.instance().getPingKey());
            JSONObject json = args.getJSONObject(0);
            HashMap map = jsonToMap(json);
            // The parameters start as a copy of every field of the first argument, including the
            // plain PIN, which is then replaced below.
            requestParams = new RequestParams(map);
            String dataContent = (String) map.get("pin");
            byte[] content = RSAUtils.encryptByPublicKey(dataContent.getBytes(), privateKey);
            String ciphertext = BaseUtils.encode(content);
            //密文重新放进去
            requestParams.remove("pin");
            requestParams.add("pin", ciphertext);

        } catch (Exception e) {
            e.printStackTrace();
        }

        httpClient.post(imgUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                singnCallback.error(s);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$15",  "onSuccess");
                    LogUtil.v("服务器返回回来的数据：" + jsonObject.toString());
                    if (jsonObject != null) {
                        singnCallback.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 服务器地址动态配置
     */
    public void setBaseUrl(JSONArray args, CallbackContext allbackContext) throws JSONException {
        // The choice depends on whether the URL equals one fixed address: that address selects
        // WXIDInfoEntry.getInfo(false) and any other selects getInfo(true). This decides the
        // server and app ids later used by the QQ and WeChat flows.
        application = (IMUserApplication) MainActivity.instance().getApplication();
        String url = args.getString(0);
        if (url.equals("http://demo.vendor.example/")) {
            WXIDInfoEntry.getInfo(false);
        } else {
            WXIDInfoEntry.getInfo(true);
        }
        application.setBaseUrl(url);
        // Success is sent before the second argument is read, so IS_NEV is updated after the web
        // side has been answered.
        allbackContext.success("");
        Object aNev = args.get(1);
        // A JSON null in slot 1 arrives as JSONObject.NULL, whose text is "null". That case, like
        // Java null, leaves IS_NEV unchanged.
        if (aNev != null && !aNev.toString().equals("null")) {
            IS_NEV = aNev.toString();
        }
    }


    /**
     * 登录接口
     * 功能描述:接受登录的相关数据。
     *
     * @param args           接受的参数 手机号  密码  推送好 gps
     * @param allbackContext 回调客户
     */
    public void login(JSONArray args, final CallbackContext allbackContext) throws JSONException {
        // getBaseURL runs first and assigns the static application field, which deviceID and
        // getPushId below need.
        String imgUrl = getBaseURL() + UrlInfo.LoginUrl2;
        RequestParams requestParams = null;
        try {
            byte[] privateKey = BaseUtils.decode(AllKey.instance().getPassWordKey());
            JSONObject json = args.getJSONObject(0);
            // The parameters start as all fields of the first argument; the phone and password put
            // calls below replace the plain values.
            HashMap map = jsonToMap(json);
            //上传设备ID和推送ID
            requestParams = new RequestParams(map);
            requestParams.put("deviceId", deviceID(application));
            requestParams.put("imPushId", application.getPushId());
            String phone = "";
            // An empty phone, or the literal "undefined" that a JavaScript undefined becomes,
            // reuses the stored ciphertext. Otherwise the new number is encrypted and also saved
            // for next time. The stored value is already encrypted, so it is sent as is.
            if (TextUtils.isEmpty((String) map.get("phone")) || ((String) map.get("phone")).equals("undefined")) {
                phone = SPreUtil.getString(application, "phone", "");
            } else {
                String dataPhoneNum = (String) map.get("phone");
                byte[] PhoneNum = RSAUtils.encryptByPublicKey(dataPhoneNum.getBytes(), privateKey);
                phone = BaseUtils.encode(PhoneNum);
                SPreUtil.setValue(application, "phone", phone);
            }
            String password = "";
            // The password follows the same rule as the phone: empty or "undefined" reuses the
            // saved ciphertext, and anything else is encrypted, saved and sent.
            if (TextUtils.isEmpty((String) map.get("password")) || ((String) map.get("password")).equals("undefined")) {
                password = SPreUtil.getString(application, "password", "");
            } else {
                String dataContent = (String) map.get("password");
                byte[] content = RSAUtils.encryptByPublicKey(dataContent.getBytes(), privateKey);
                password = BaseUtils.encode(content);
                SPreUtil.setValue(application, "password", password);
            }
            requestParams.put("phone", phone);
            requestParams.put("password", password);
            requestParams.put("gps", GetGps.GPS(application));

            requestParams.put("appVersion", getVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }

        httpClient.post(imgUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                // Network failure is the only case answered through error; the server's own
                // refusals come back through success.
                allbackContext.error("网络开小差");
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$16",  "onSuccess");
                    // A reply with success true must contain data.mobile, which is saved as
                    // "phoneNum". If it is missing, the JSONException below is only logged and the
                    // web side gets no answer.
                    if(jsonObject.getBoolean("success")){
                        JSONObject data = jsonObject.getJSONObject("data");
                        String mobile = data.getString("mobile");
                        SPreUtil.setValue(application, "phoneNum", mobile);
                        if (jsonObject != null) {
                            allbackContext.success(jsonObject);
                        }
                    }else{
                        allbackContext.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 捕获崩溃信息。
     *
     * @param allbackContext
     * @throws JSONException
     */
    public void catchCrashInfo(JSONArray args, CallbackContext allbackContext) throws JSONException {
        application = (IMUserApplication) MainActivity.instance().getApplication();
        // A non-empty stored phoneType means a crash record is waiting. It is sent once, then both
        // keys are cleared, so the next call reports hasNoInfo.
        if (!SPreUtil.getString(application, "phoneType", "").equals("")) {
            JSONObject jsonObject = JSONObjectInjector.JSONObjectInjector("cn/com/alnevex/packaging/InterfacePlugin", "catchCrashInfo");
            try {
                jsonObject.put("phoneType", SPreUtil.getString(application, "phoneType", ""));
                jsonObject.put("errorStatck", SPreUtil.getString(application, "errorStatck", ""));
                allbackContext.success(jsonObject);
                SPreUtil.setValue(application, "phoneType", "");
                SPreUtil.setValue(application, "errorStatck", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            JSONObject jsonObject = JSONObjectInjector.JSONObjectInjector("cn/com/alnevex/packaging/InterfacePlugin", "catchCrashInfo");
            jsonObject.put("hasNoInfo", true);
            allbackContext.success(jsonObject);
        }
    }

    /**
     * 登出
     *
     * @param allbackContext
     * @throws JSONException
     */
    public void logout(JSONArray args, final CallbackContext allbackContext) throws JSONException {
        String imgUrl = getBaseURL() + UrlInfo.LogoutUrl;
        RequestParams requestParams = new RequestParams();
        // The only parameter is the session token from the first argument.
        requestParams.put("token", args.getString(0));
        httpClient.post(imgUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                allbackContext.error("网络开小差");
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$17",  "onSuccess");
                    LogUtil.v("服务器返回回来的数据：" + jsonObject.toString());
                    if (jsonObject != null) {
                        allbackContext.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 注册接口
     *
     * @param args
     * @param allbackContext
     * @throws JSONException
     */
    public void regist(JSONArray args, final CallbackContext allbackContext) throws JSONException {
        String imgUrl = getBaseURL() + UrlInfo.RegistUrl;
        RequestParams requestParams = new RequestParams();
        requestParams.put("mobile", args.getString(0));
        requestParams.put("userName", args.getString(1));
        // Slots 2 and 7 (password and email) are optional. A JavaScript null reaches here as the
        // text "null", and in any case leaves the field out.
        if (!"null".equalsIgnoreCase(args.getString(2))) {
            requestParams.put("password", args.getString(2));
        }
        requestParams.put("gender", args.getString(3));
        requestParams.put("birthday", args.getString(4));
        requestParams.put("imgPath", args.getString(5));
        requestParams.put("authcode", args.getString(6));
        if (!"null".equalsIgnoreCase(args.getString(7))) {
            requestParams.put("email", args.getString(7));
        }
        // IS_NEV is sent as stored by setBaseUrl, and stays null when setBaseUrl has not supplied
        // it.
        requestParams.put("isNev", IS_NEV);
        httpClient.post(imgUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                allbackContext.error("连接服务器失败，请检查网络状况");
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$18",  "onSuccess");
                    LogUtil.v("服务器返回回来的数据：" + jsonObject.toString());
                    if (jsonObject != null) {
                        allbackContext.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 根据taskId获取控制信息
     *
     * @param args
     * @param allbackContext
     * @throws JSONException
     */
    public void getControlInfoByTaskId(JSONArray args, final CallbackContext allbackContext) throws JSONException {
        String imgUrl = getBaseURL() + UrlInfo.TaskIdUrl;
        RequestParams requestParams = new RequestParams();
        // The arguments are the record id, the task id and the token, in that order; this request
        // carries no isNev.
        requestParams.put("id", args.getString(0));
        requestParams.put("taskId", args.getString(1));
        requestParams.put("token", args.getString(2));
        httpClient.post(imgUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                allbackContext.error("连接服务器失败，请检查网络状况");
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$19",  "onSuccess");
                    LogUtil.v("服务器返回回来的数据：" + jsonObject.toString());
                    if (jsonObject != null) {
                        allbackContext.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 发送验证码
     * 描述：请求服务器#发送验证码
     *
     * @param args
     * @param allbackContext
     * @throws JSONException
     */
    public void sendAuthCode(JSONArray args, final CallbackContext allbackContext) throws JSONException {
        String imgUrl = getBaseURL() + UrlInfo.SendAuthCodeUrl;
        RequestParams requestParams = new RequestParams();
        // The arguments are the contact (phone or e-mail) and the usage of the code.
        requestParams.put("contact", args.getString(0));
        requestParams.put("usage", args.getString(1));
        requestParams.put("isNev", IS_NEV);
        httpClient.post(imgUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                allbackContext.error("连接服务器失败，请检查网络状况");
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$20",  "onSuccess");
                    LogUtil.v("服务器返回回来的数据：" + jsonObject.toString());
                    if (jsonObject != null) {
                        allbackContext.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 核对验证码
     *
     * @param args
     * @param allbackContext
     * @throws JSONException
     */
    public void checkAuthCode(JSONArray args, final CallbackContext allbackContext) throws JSONException {
        String imgUrl = getBaseURL() + UrlInfo.CheckAuthCodeUrl;
        RequestParams requestParams = new RequestParams();
        // The argument order is contact, type, code and usage, which differs from sendAuthCode;
        // keep the web caller in step.
        requestParams.put("contact", args.getString(0));
        requestParams.put("type", args.getString(1));
        requestParams.put("authcode", args.getString(2));
        requestParams.put("usage", args.getString(3));
        requestParams.put("isNev", IS_NEV);
        httpClient.post(imgUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                allbackContext.error("连接服务器失败，请检查网络状况");
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$21",  "onSuccess");
                    LogUtil.v("服务器返回回来的数据：" + jsonObject.toString());
                    if (jsonObject != null) {
                        allbackContext.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 找回密码
     *
     * @param args
     * @param allbackContext
     * @throws JSONException
     */
    public void findPassword(JSONArray args, final CallbackContext allbackContext) throws JSONException {
        String imgUrl = getBaseURL() + UrlInfo.FindPasswordUrl;
        RequestParams requestParams = new RequestParams();
        // The new password is sent as given here, not RSA-encrypted as in login.
        requestParams.put("phone", args.getString(0));
        requestParams.put("password", args.getString(1));
        requestParams.put("authCode", args.getString(2));
        requestParams.put("isNev", IS_NEV);
        httpClient.post(imgUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                allbackContext.error("连接服务器失败，请检查网络状况");
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$22",  "onSuccess");
                    LogUtil.v("服务器返回回来的数据：" + jsonObject.toString());
                    if (jsonObject != null) {
                        allbackContext.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 验证密码
     *
     * @param args
     * @param allbackContext
     * @throws JSONException
     */
    public void validatePassword(JSONArray args, final CallbackContext allbackContext) throws JSONException {
        String imgUrl = getBaseURL() + UrlInfo.ValidatePasswordUrl;
        RequestParams requestParams = new RequestParams();
        // The argument order is password, code, contact and token.
        requestParams.put("password", args.getString(0));
        requestParams.put("authCode", args.getString(1));
        requestParams.put("contact", args.getString(2));
        requestParams.put("token", args.getString(3));
        requestParams.put("isNev", IS_NEV);
        httpClient.post(imgUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                allbackContext.error("连接服务器失败，请检查网络状况");
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$23",  "onSuccess");
                    LogUtil.v("服务器返回回来的数据：" + jsonObject.toString());
                    if (jsonObject != null) {
                        allbackContext.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 修改密码
     *
     * @param args
     * @param allbackContext
     * @throws JSONException
     */
    public void updatePassword(JSONArray args, final CallbackContext allbackContext) throws JSONException {
        String imgUrl = getBaseURL() + UrlInfo.UpdatePasswordUrl;
        RequestParams requestParams = new RequestParams();
        // The argument order is new password, token and old password.
        requestParams.put("newPassword", args.getString(0));
        requestParams.put("token", args.getString(1));
        requestParams.put("password", args.getString(2));
        requestParams.put("isNev", IS_NEV);
        httpClient.post(imgUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                allbackContext.error("连接服务器失败，请检查网络状况");
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$24",  "onSuccess");
                    LogUtil.v("服务器返回回来的数据：" + jsonObject.toString());
                    if (jsonObject != null) {
                        allbackContext.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 换绑手机号
     *
     * @param args
     * @param allbackContext
     * @throws JSONException
     */
    public void updatePhone(JSONArray args, final CallbackContext allbackContext) throws JSONException {
        // All fields of the first argument are sent unchanged; unlike most requests, no isNev is
        // added.
        JSONObject json = args.optJSONObject(0);
        HashMap map = jsonToMap(json);
        String imgUrl = getBaseURL() + UrlInfo.UpdatePhoneUrl;
        RequestParams requestParams = new RequestParams(map);
        httpClient.post(imgUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                allbackContext.error("连接服务器失败，请检查网络状况");
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$25",  "onSuccess");
                    LogUtil.v("服务器返回回来的数据：" + jsonObject.toString());
                    if (jsonObject != null) {
                        allbackContext.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 添加车
     *
     * @param args
     * @param allbackContext
     * @throws JSONException
     */
    public void carCreate(JSONArray args, final CallbackContext allbackContext) throws JSONException {
        String imgUrl = getBaseURL() + UrlInfo.CarCreateUrl;
        RequestParams requestParams = new RequestParams();
        // The arguments are the VIN and the token.
        requestParams.put("vin", args.getString(0));
        requestParams.put("token", args.getString(1));
        requestParams.put("isNev", IS_NEV);
        httpClient.post(imgUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                allbackContext.error("连接服务器失败，请检查网络状况");
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$26",  "onSuccess");
                    LogUtil.v("服务器返回回来的数据：" + jsonObject.toString());
                    if (jsonObject != null) {
                        allbackContext.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 添加设备
     * 描述：请求服务器#添加设备
     *
     * @param args
     * @param allbackContext
     * @throws JSONException
     */
    public void addDevice(JSONArray args, final CallbackContext allbackContext) throws JSONException {
        String imgUrl = getBaseURL() + UrlInfo.AddDeviceUrl;
        RequestParams requestParams = new RequestParams();
        // The argument order is car id, device number, type id, code and token.
        requestParams.put("carId", args.getString(0));
        requestParams.put("deviceNumber", args.getString(1));
        requestParams.put("typeId", args.getString(2));
        requestParams.put("authCode", args.getString(3));
        requestParams.put("token", args.getString(4));
        requestParams.put("isNev", IS_NEV);
        httpClient.post(imgUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                allbackContext.error("连接服务器失败，请检查网络状况");
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$27",  "onSuccess");
                    LogUtil.v("服务器返回回来的数据：" + jsonObject.toString());
                    if (jsonObject != null) {
                        allbackContext.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 解绑该车
     *
     * @param args tuid 车id
     */
    public void unbind(JSONArray args, final CallbackContext allbackContext) throws JSONException {
        String imgUrl = getBaseURL() + UrlInfo.UnbindUrl;
        RequestParams requestParams = new RequestParams();
        // The argument order is tuid, car id, code and token.
        requestParams.put("tuid", args.getString(0));
        requestParams.put("carId", args.getString(1));
        requestParams.put("authCode", args.getString(2));
        requestParams.put("token", args.getString(3));
        requestParams.put("isNev", IS_NEV);
        httpClient.post(imgUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                allbackContext.error("连接服务器失败，请检查网络状况");
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$28",  "onSuccess");
                    LogUtil.v("服务器返回回来的数据：" + jsonObject.toString());
                    if (jsonObject != null) {
                        allbackContext.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 注销员工&注销车辆
     *
     * @param args
     * @param allbackContext
     * @throws JSONException
     */
    public void unbindCar(JSONArray args, final CallbackContext allbackContext) throws JSONException {
        String imgUrl = getBaseURL() + UrlInfo.UnbindCarUrl;
        // All fields of the first argument are sent, plus isNev.
        JSONObject json = args.getJSONObject(0);
        HashMap map = jsonToMap(json);
        RequestParams requestParams = new RequestParams(map);
        requestParams.put("isNev", IS_NEV);
        httpClient.post(imgUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                allbackContext.error("连接服务器失败，请检查网络状况");
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$29",  "onSuccess");
                    LogUtil.v("服务器返回回来的数据：" + jsonObject.toString());
                    if (jsonObject != null) {
                        allbackContext.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 设置pin码
     * 描述：请求服务器#设置pin码
     *
     * @param args
     * @param allbackContext
     * @throws JSONException
     */
    public void setPin(JSONArray args, final CallbackContext allbackContext) throws JSONException {
        String imgUrl = getBaseURL() + UrlInfo.SetPinUrl;
        // The PIN in slot 1 is sent as given here, unlike confirmFindPin and the control requests,
        // which encrypt it first.
        RequestParams requestParams = new RequestParams();
        requestParams.put("carId", args.getString(0));
        requestParams.put("pin", args.getString(1));
        requestParams.put("password", args.getString(2));
        requestParams.put("authCode", args.getString(3));
        requestParams.put("token", args.getString(4));
        requestParams.put("type", args.getString(5));
        requestParams.put("isNev", IS_NEV);
        httpClient.post(imgUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                allbackContext.error("连接服务器失败，请检查网络状况");
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$30",  "onSuccess");
                    LogUtil.v("服务器返回回来的数据：" + jsonObject.toString());
                    if (jsonObject != null) {
                        allbackContext.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取车辆控制状态(开关)
     *
     * @param args           车辆ID
     * @param allbackContext
     */
    public void getControlStatus(JSONArray args, final CallbackContext allbackContext) throws JSONException {
        String imgUrl = getBaseURL() + UrlInfo.GetControlStatusUrl;
        RequestParams requestParams = new RequestParams();
        // The arguments are the car id and the token.
        requestParams.put("carId", args.getString(0));
        requestParams.put("token", args.getString(1));
        requestParams.put("isNev", IS_NEV);
        httpClient.post(imgUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                allbackContext.error("连接服务器失败，请检查网络状况");
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$31",  "onSuccess");
                    LogUtil.v("服务器返回回来的数据：" + jsonObject.toString());
                    if (jsonObject != null) {
                        allbackContext.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 发送控制指令
     * pin为空时直接发送控制请求，否则先获取pin校验码再发送
     *
     * @param args    第一个元素为控制请求参数
     * @param context
     */
    public void carControl(JSONArray args, final CallbackContext context) throws JSONException {
        // The pin value decides the route. An empty pin goes straight to the control URL through
        // verifyPinCode. A non-empty pin first fetches a one-time verify code in
        // createPinVerifyCode and then sends the command with carControlByVerify.
        Map map = jsonToMap(args.optJSONObject(0));
         String token = (String) map.get("token");
         String pinVerifyCode = (String) map.get("pin");

        if (pinVerifyCode.isEmpty()) {
             verifyPinCode(args, map, context);
         } else {
             createPinVerifyCode(token, args, map, context);
         }
    }

    private void verifyPinCode(JSONArray args, Map<String, String> map, final CallbackContext allbackContext) {
        JSONObject json = args.optJSONObject(0);
        String imgUrl = getBaseURL() + UrlInfo.CarControlUrl;
        // The map already holds the plain pin and Wi-Fi password; the put calls below replace them
        // with ciphertext or an empty string.
        RequestParams requestParams = new RequestParams(map);
        requestParams.put("isNev", IS_NEV);
        try {
            // Reached from carControl only when the pin is empty, so the empty-pin branch is the
            // one taken on that path.
            String pin = json.optString("pin");
            String wifiPassword = json.optString("wifiPassword");

			if (!pin.isEmpty()) {
                // The PIN uses AllKey's PIN key, while the Wi-Fi password uses the password key.
                byte[] key = BaseUtils.decode(AllKey.instance().getPingKey());
                byte[] pinEncryptData = RSAUtils.encryptByPublicKey(pin.getBytes(), key);
                String ciphertext = BaseUtils.encode(pinEncryptData);
                requestParams.put("pin", ciphertext);
            } else {
                requestParams.put("pin", pin);
			}

            if (!wifiPassword.isEmpty()) {
                byte[] wifiKey = BaseUtils.decode(AllKey.instance().getPassWordKey());
                byte[] wifiPasswordData = RSAUtils.encryptByPublicKey(wifiPassword.getBytes(), wifiKey);
                String wifiPasswordCiphertext = BaseUtils.encode(wifiPasswordData);
                requestParams.put("wifiPassword", wifiPasswordCiphertext);
            } else {
                requestParams.put("wifiPassword", wifiPassword);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
         // The null context and headers leave only the URL, the parameters and an explicit
         // form-urlencoded content type.
         httpClient.post(null, imgUrl, null, requestParams, "application/x-www-form-urlencoded", new TextHttpResponseHandler() {
             @Override
             public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                 allbackContext.error("连接服务器失败，请检查网络状况");
             }

             @Override
             public void onSuccess(int i, Header[] headers, String s) {
                 JSONObject jsonObject;
                 try {
                     jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$32",  "onSuccess");
                     if (jsonObject != null) {
                         allbackContext.success(jsonObject);
                     }
                 } catch (JSONException e) {
                     e.printStackTrace();
                 }
             }
         });
    }

    /**
     * 车辆控制情况：回调接口。
     *
     * @param args
     * @param allbackContext
     * @throws JSONException
     */
    public void getCarControlInfo(JSONArray args, final CallbackContext allbackContext) throws JSONException {
        String imgUrl = getBaseURL() + UrlInfo.GetCarControlInfoUrl;
        RequestParams requestParams = new RequestParams();
        requestParams.put("id", args.getString(0));
        requestParams.put("carId", args.getString(1));
        requestParams.put("token", args.getString(2));
        requestParams.put("isNev", IS_NEV);
        httpClient.post(null, imgUrl, null, requestParams, "application/x-www-form-urlencoded", new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                // A failed status request also marks blCallback and clears mToken, the same state
                // that stop() resets.
                blCallback = true;
                mToken = "";
                allbackContext.error("连接服务器失败，请检查网络状况");
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$33",  "onSuccess");
                    LogUtil.v("服务器返回回来的数据：" + jsonObject.toString());
                    if (jsonObject != null) {
                        allbackContext.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取设备ID
     *
     * @param context 上下文
     * @return 返回设备唯一表示
     */
    public static String deviceID(Context context) {
        // The permission is checked against the main activity. If it is missing, the request
        // dialog is started and "" is returned at once, so the request that called this goes out
        // without a device id.
        int phoneStatePermission = ActivityCompat.checkSelfPermission(MainActivity.instance(), "android.permission.READ_PHONE_STATE");
        if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            // 没有权限，申请权限。
            ActivityCompat.requestPermissions(MainActivity.instance(), new String[]{"android.permission.READ_PHONE_STATE"}, 16);
        } else {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = manager.getDeviceId();
            // The SIM serial is placed before the device id. String concatenation writes a null
            // serial as the text "null", so the result then starts with "null".
            return manager.getSimSerialNumber() + deviceId;
        }
        return "";
    }

    /**
     * 获取错误日志
     */
    public void getErrorLOG() {
        // Works like catchCrashInfo but pushes the crash record into the page through the
        // JavaScript function SendLogInfo. Both keys are cleared afterwards even when nothing was
        // stored.
        if (!SPreUtil.getString(application, "phoneType", "").equals("")) {
            JSONObject obj = JSONObjectInjector.JSONObjectInjector("cn/com/alnevex/packaging/InterfacePlugin", "getErrorLOG");
            try {
                obj.put("phoneType", SPreUtil.getString(application, "phoneType", ""));
                obj.put("errorStatck", SPreUtil.getString(application, "errorStatck", ""));
                MainActivity.instance().execScript("javascript:SendLogInfo(" + obj.toString() + ")");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        SPreUtil.setValue(application, "phoneType", "");
        SPreUtil.setValue(application, "errorStatck", "");
    }

    /**
     * json对象转hashmap
     *
     * @param jo
     * @return
     */
    public HashMap<String, String> jsonToMap(JSONObject jo) {
        // Every value is read with getString, which turns numbers, booleans and nested objects
        // into their JSON text (5 becomes "5") and a JSON null into "null". A null argument fails
        // at keys().
        Iterator<String> keys = jo.keys();
        String key = null;
        String value = null;
        Map<String, String> valueMap = new HashMap<String, String>();
        while (keys.hasNext()) {
            key = keys.next();
            try {
                value = jo.getString(key);
                valueMap.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return (HashMap<String, String>) valueMap;
    }

    /**
     * 获取当前版本号
     */
    private String getVersion() {
        String packageName = cordova.getActivity().getPackageName();
        PackageManager pm = cordova.getActivity().getPackageManager();
        // The result is "unknown" if the app's own package cannot be found.
        String versionName = "unknown";
        try {
            versionName = pm.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * 使用ｐｉｎ码获取验证码后发起远程控制请求
     *
     * @param pinVerifyCode
     * @param args
     * @param map
     * @param allbackContext
     * @throws JSONException
     */
    public void carControlByVerify(String pinVerifyCode, JSONArray args, Map<String, String> map, final CallbackContext allbackContext) throws JSONException {
        JSONObject json = args.optJSONObject(0);
        // This request goes to the PIN-verified control endpoint and carries the one-time code
        // from createPinVerifyCode next to the control fields.
        String imgUrl = getBaseURL() + UrlInfo.SECRET_PIN_VERIFY_CONTROL;
        RequestParams requestParams = new RequestParams(map);
        requestParams.put("isNev", IS_NEV);
        requestParams.put("pinVerifyCode", pinVerifyCode);
        try {
            String pin = json.optString("pin");
            String wifiPassword = json.optString("wifiPassword");

            // Coming from carControl the pin is non-empty here, so it is always encrypted with the
            // PIN key before sending.
            if (!pin.isEmpty()) {
                byte[] key = BaseUtils.decode(AllKey.instance().getPingKey());
                byte[] pinEncryptData = RSAUtils.encryptByPublicKey(pin.getBytes(), key);
                String ciphertext = BaseUtils.encode(pinEncryptData);
                requestParams.put("pin", ciphertext);
            } else {
                requestParams.put("pin", pin);
            }

            if (!wifiPassword.isEmpty()) {
                byte[] wifiKey = BaseUtils.decode(AllKey.instance().getPassWordKey());
                byte[] wifiPasswordData = RSAUtils.encryptByPublicKey(wifiPassword.getBytes(), wifiKey);
                String wifiPasswordCiphertext = BaseUtils.encode(wifiPasswordData);
                requestParams.put("wifiPassword", wifiPasswordCiphertext);
            } else {
                requestParams.put("wifiPassword", wifiPassword);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        httpClient.post(null, imgUrl, null, requestParams, "application/x-www-form-urlencoded", new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                allbackContext.error("连接服务器失败，请检查网络状况");
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$34",  "onSuccess");
                    if (jsonObject != null) {
                        allbackContext.success(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 根据Pin码开启远控的时候需要先获取Code码,然后再调用远控的接口
     *
     * @param token
     * @param args
     * @param map
     * @param allbackContext
     * @throws JSONException
     */
    public void createPinVerifyCode(String token, final JSONArray args, final Map<String, String> map, final CallbackContext allbackContext) throws JSONException {
        String imgUrl = getBaseURL() + UrlInfo.CREATE_PIN_VERIFY_CODE;
        // Only the token is sent; the reply's "data" field is the verify code.
        RequestParams requestParams = new RequestParams();
        requestParams.put("token", token);

        httpClient.post(null, imgUrl, null, requestParams, "application/x-www-form-urlencoded", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObjectInjector.JSONObjectInjector(s,  "cn/com/alnevex/packaging/InterfacePlugin$35",  "onSuccess");
                    // optString gives "" if "data" is absent, and the control request is still
                    // sent with that empty code. A body that is not JSON is only logged, and the
                    // web side gets no answer.
                    String pinVerifyCode = jsonObject.optString("data");
                    carControlByVerify(pinVerifyCode, args, map, allbackContext);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                allbackContext.error("连接服务器失败，请检查网络状况");
            }
        });
    }
}
