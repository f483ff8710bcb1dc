/*
 * Drives a login through the "qq" provider inside a WebView and reports the outcome to
 * InterfacePlugin.mAllbackContext before finishing. onCreate sets up the WebView and calls
 * getQqState, which fetches an entry URL and loads it. When the page navigates to the
 * oauth2callback address, MyWebViewClient extracts code and state and calls isBind. isBind either
 * reports an unbound account or passes an authorize URL to getCacInfo, which extracts a second
 * code and state for getAccessToken. Each step is started from the previous step's network
 * callback, and the fields below carry values between them.
 */
package cn.com.alnevex.sso;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.entity.WXIDInfoEntry;
import cn.com.alnevex.kaicheng.entity.WXIsBindInfoEntity;
import cn.com.alnevex.motorcade.SPreUtil;
import cn.com.alnevex.packaging.InterfacePlugin;

import com.ixnodor.agent.app.mobile.delegate.CWWebViewClient;
import com.ixnodor.agent.app.mobile.delegate.CWWebViewUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;
import com.google.gson.Gson;

import java.io.IOException;
import java.security.SecureRandom;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class QqWebActivity extends Activity {

    /**
     * Set in onCreate and cleared by destroyWebView, so it is null once onDestroy has run.
     */
    public WebView webView;
    public ProgressBar progressBar;
    /**
     * Token pair filled only by a successful getAccessToken; refresh_token is also persisted under
     * the "refreshToken" key.
     */
    private String refresh_token;
    private String accessToken;
    /**
     * Code and state parsed from the intercepted callback URL by MyWebViewClient, then read by
     * isBind.
     */
    private String qqCode;
    private String qqState;
    /**
     * Second code and state parsed from the getCacInfo response body and passed on to
     * getAccessToken.
     */
    private String cacState;
    private String cacCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jar_wxactivity_main);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.webView);
        CWWebViewUtil.addJavascriptInterface(webView, "cn/com/alnevex/sso/QqWebActivity");
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // The custom client has to be installed before getQqState triggers loadUrl, otherwise the
        // callback URL would reach the page instead of being intercepted.
        WebViewClient webViewClient = new MyWebViewClient();
        webView.setWebViewClient(webViewClient);
        getQqState();
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
    }

    /**
     * Requests the entry URL for the "qq" provider, passing a fresh SecureRandom int rendered as a
     * string, which may be negative. An empty redirectUrl, a non-2xx status, an unparseable body
     * or a failed call all report an error and finish the activity.
     */
    private void getQqState() {
        SsoManager.getInstance().getStatusCode("qq", WXIDInfoEntry.redirect_uri,
                new SecureRandom().nextInt() + "", WXIDInfoEntry.CAC_APP_ID, new SsoCallback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            // The body is parsed before the status check, so an error response's
                            // JSON can be passed to the error callback as it arrived.
                            JSONObject json = JSONObjectInjector.JSONObjectInjector(response.body().string(), "cn/com/alnevex/sso/QqWebActivity$1", "onResponse");
                            if (response.isSuccessful()) {
                                final String redirectUrl = json.getString("redirectUrl");
                                if (!TextUtils.isEmpty(redirectUrl)) {
                                    // loadUrl is posted through runOnUiThread so the WebView is
                                    // only touched on the main thread, whichever thread runs this
                                    // callback.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MobileDispatcher.IxnodorThreadStart();
                                            webView.loadUrl(redirectUrl);
                                            MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                                        }
                                    });
                                } else {
                                    InterfacePlugin.mAllbackContext.error(json);
                                    QqWebActivity.this.finish();
                                }
                            } else {
                                InterfacePlugin.mAllbackContext.error(json);
                                QqWebActivity.this.finish();
                            }

                        } catch (Exception e) {
                            // Reached when the body is not JSON or has no redirectUrl; the caller
                            // then receives an empty error string.
                            InterfacePlugin.mAllbackContext.error("");
                            QqWebActivity.this.finish();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(Call call, IOException e) {
                        InterfacePlugin.mAllbackContext.error("");
                        QqWebActivity.this.finish();
                    }
                });
    }

    /**
     * Sends the code and state taken from the callback URL and decides between the unbound result
     * and continuing to getCacInfo. An HTTP error passes its JSON body to error(); a parse failure
     * or a failed call sends error("").
     */
    private void isBind() {
        SsoManager.getInstance().isBind("qq", qqCode, qqState, new SsoCallback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JSONObject json = JSONObjectInjector.JSONObjectInjector(response.body().string(), "cn/com/alnevex/sso/QqWebActivity$2", "onResponse");
                    if (response.isSuccessful()) {
                        // A bindUrl field means no binding exists; this is delivered through
                        // success() with status "unbind" and empty tokens, not as an error.
                        if (json.has("bindUrl")) {
                            // 未绑定
                            WXIsBindInfoEntity entity = new WXIsBindInfoEntity("unbind", "", "");
                            JSONObject wxBindInfo = JSONObjectInjector.JSONObjectInjector(new Gson().toJson(entity), "cn/com/alnevex/sso/QqWebActivity$2", "onResponse");
                            InterfacePlugin.mAllbackContext.success(wxBindInfo);
                            QqWebActivity.this.finish();

                        } else {
                            // Only a redirectUrl whose text contains "oauth2/authorize" continues
                            // the flow to getCacInfo.
                            if (json.has("redirectUrl") && (json.get("redirectUrl").toString().indexOf("oauth2/authorize") > -1)) {
                                // 已绑定,获取token
                                getCacInfo(json.get("redirectUrl").toString());
                            }
                        }
                    } else {
                        InterfacePlugin.mAllbackContext.error(json);
                        QqWebActivity.this.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    InterfacePlugin.mAllbackContext.error("");
                    QqWebActivity.this.finish();
                }
            }

            @Override
            public void onFailed(Call call, IOException e) {
                InterfacePlugin.mAllbackContext.error("");
                QqWebActivity.this.finish();
            }
        });
    }

    private void getCacInfo(String redirectUrl) {
        SsoManager.getInstance().getCacInfo(redirectUrl, new SsoCallback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        String result = response.body().string();
                        // The body is treated as a URL. For example, "…/cb?code=c1&state=s1"
                        // splits on "?" into "code=c1&state=s1", giving cacCode "c1" and cacState
                        // "s1". Code must be the first parameter and state the second. A body
                        // without "?", or with fewer than two parameters, or with a parameter
                        // lacking "=" throws, and is reported as error("").
                        String[] split = result.split("\\?");
                        String[] data = split[1].split("&");
                        cacCode = data[0].split("=")[1];
                        cacState = data[1].split("=")[1];
                        getAccessToken(cacCode, cacState);
                    } catch (Exception e) {
                        e.printStackTrace();
                        InterfacePlugin.mAllbackContext.error("");
                        QqWebActivity.this.finish();
                    }
                } else {
                    try {
                        JSONObject json = JSONObjectInjector.JSONObjectInjector(response.body().string(), "cn/com/alnevex/sso/QqWebActivity$3", "onResponse");
                        InterfacePlugin.mAllbackContext.error(json);
                        QqWebActivity.this.finish();
                    } catch (Exception e) {
                        InterfacePlugin.mAllbackContext.error("");
                        QqWebActivity.this.finish();
                    }
                }
            }

            @Override
            public void onFailed(Call call, IOException e) {
                InterfacePlugin.mAllbackContext.error("");
                QqWebActivity.this.finish();
            }
        });
    }

    /**
     * Exchanges the code for tokens using the fixed redirect URI, app id, client secret and grant
     * type from WXIDInfoEntry.
     */
    public void getAccessToken(String code, String state) {
        SsoManager.getInstance().getAccessToken(code, WXIDInfoEntry.redirect_uri,
                WXIDInfoEntry.CAC_APP_ID,
                WXIDInfoEntry.client_secret,
                WXIDInfoEntry.grant_type,
                new SsoCallback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.isSuccessful()) {
                            try {
                                String body = response.body().string();
                                JSONObject json = JSONObjectInjector.JSONObjectInjector(body, "cn/com/alnevex/sso/QqWebActivity$4", "onResponse");
                                // A missing status_code throws and ends in error(""). Any value
                                // other than "0" is still delivered through success() with the raw
                                // JSON, so receivers must check status_code themselves.
                                String statusCode = json.getString("status_code");
                                if ("0".equals(statusCode)) {
                                    Gson gson = new Gson();
                                    // The same body is read twice: as a JSONObject for
                                    // status_code, and with Gson into AccessData for the token
                                    // fields.
                                    AccessData accessData = gson.fromJson(body, AccessData.class);
                                    accessToken = accessData.getAccessToken();
                                    refresh_token = accessData.getRefresh_token();
                                    // Persisted before the result is sent, so the stored refresh
                                    // token is already in place when the caller receives the bind
                                    // result.
                                    SPreUtil.setValue(QqWebActivity.this, "refreshToken", refresh_token);
                                    WXIsBindInfoEntity entity = new WXIsBindInfoEntity("bind", accessToken, refresh_token);
                                    String bindJson = gson.toJson(entity);
                                    JSONObject jsonObject = JSONObjectInjector.JSONObjectInjector(bindJson, "cn/com/alnevex/sso/QqWebActivity$4", "onResponse");
                                    InterfacePlugin.mAllbackContext.success(jsonObject);
                                    QqWebActivity.this.finish();
                                } else {
                                    InterfacePlugin.mAllbackContext.success(json);
                                    QqWebActivity.this.finish();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                InterfacePlugin.mAllbackContext.error("");
                                QqWebActivity.this.finish();
                            }
                        } else {
                            try {
                                JSONObject json = JSONObjectInjector.JSONObjectInjector(response.body().string(), "cn/com/alnevex/sso/QqWebActivity$4", "onResponse");
                                InterfacePlugin.mAllbackContext.error(json);
                                QqWebActivity.this.finish();
                            } catch (Exception e) {
                                InterfacePlugin.mAllbackContext.error("");
                                QqWebActivity.this.finish();
                            }
                        }
                    }

                    @Override
                    public void onFailed(Call call, IOException e) {
                        InterfacePlugin.mAllbackContext.error("");
                        QqWebActivity.this.finish();
                    }
                });
    }

    /**
     * super.onDestroy runs first, then the WebView is destroyed and its reference dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyWebView();
    }

    @Override
    public void onBackPressed() {
        // Cancellation reaches the caller as an error with the message "登录取消", sent before the
        // default back handling closes the activity.
        InterfacePlugin.mAllbackContext.error("登录取消");
        super.onBackPressed();
    }

    /**
     * 拦截QQ授权回调地址，并在加载网页时显示进度条。
     */
    private class MyWebViewClient extends CWWebViewClient {
        /**
         * Returning true for the callback URL stops the WebView from loading it, so the code is
         * consumed only here. Every other URL returns false and loads normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //拦截QQ授权回调，取出code和state
            if (url.contains("cac/api/v1/oauth2callback/qq?code")) {
                // For example, "…/oauth2callback/qq?code=a1&state=b1" gives qqCode "a1" and
                // qqState "b1". Code must come first and state second.
                String[] strings = url.split("\\?");
                if (strings.length > 1) {
                    String[] data = strings[1].split("&");
                    if (data.length > 1) {
                        qqCode = data[0].split("=")[1];
                        qqState = data[1].split("=")[1];
                        isBind();

                    } else {
                        InterfacePlugin.mAllbackContext.error("");
                        QqWebActivity.this.finish();
                    }
                } else {
                    InterfacePlugin.mAllbackContext.error("");
                    QqWebActivity.this.finish();
                }
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The progress bar is shown for every page start, including redirects inside the login
            // page.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        /**
         * 连接错误时处理
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error ends the whole flow. A toast is shown, error("") is sent, and the
            // activity finishes.
            super.onReceivedError(view, errorCode, description, failingUrl);
            progressBar.setVisibility(View.GONE);
            Toast.makeText(QqWebActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
            InterfacePlugin.mAllbackContext.error("");
            QqWebActivity.this.finish();

        }
    }

    /**
     * Releases the WebView and drops the reference. It must run at most once, since a second call
     * would dereference null.
     */
    public void destroyWebView() {
        webView.destroy();
        if (webView != null) {
            webView = null;
        }
    }

    /**
     * onStart and onStop only add MobileDispatcher calls around the default behaviour.
     */
    @Override
    public void onStart() {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onStart");
        super.onStart();
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStart");
    }

    @Override
    public void onStop() {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onStop");
        super.onStop();
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStop");
    }
}
