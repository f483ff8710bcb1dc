/*
 * Hosts a bridged WebView that loads a bundled e-book page and lets its JavaScript reach native
 * speech recognition, permission checks, social sharing and closing through named bridge handlers.
 * Each handler except goBack stores its CallBackFunction in mFunction, so whichever native result
 * arrives next (a final recognition result, a permission outcome or a share outcome) answers the
 * latest stored JS call. Recognizer messages reach the Handler built in onCreate and go on to
 * handleMsg, which forwards final results to JS. onCreate must run before any handler fires,
 * because it builds the Handler, recognizer and params that start and stop use.
 */
package com.lorleto.speaklibrary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.google.gson.Gson;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

import speak.control.MyRecognizer;
import speak.recognization.CommonRecogParams;
import speak.recognization.MessageStatusRecogListener;
import speak.recognization.online.InFileStream;
import speak.recognization.online.OnlineRecogParams;
import speak.util.Logger;

public class SpeakActivity extends Activity implements EasyPermissions.PermissionCallbacks {

    private static final String TAG = SpeakActivity.class.getSimpleName();
    final int version = Build.VERSION.SDK_INT;
    /**
     * The four permissions are checked and requested together; onPermissionsGranted reports
     * success only when all four come back granted in one result.
     */
    String[] permissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Created in initRecog; start, stop and cancel delegate straight to it.
     */
    private MyRecognizer myRecognizer;
    protected Handler handler;
    /**
     * Starts at 2 from initRecog and afterwards changes only in handleMsg, so it holds 2, 3, 4, 5
     * or 6.
     */
    private int status;
    protected CommonRecogParams apiParams;
    /**
     * Called once from initRecog; each call builds a fresh OnlineRecogParams bound to this
     * activity.
     */
    protected CommonRecogParams getApiParams() {
        return new OnlineRecogParams(SpeakActivity.this);
    }
    private BridgeWebView mWebView;
    /**
     * Null until the first bridge call other than goBack; every native reply, including
     * asynchronous ones, goes to whichever callback was stored last.
     */
    private CallBackFunction mFunction;
    private UMShareListener umShareListener;

    /**
     * Runs before onCreate; the listener built here only reads mWebView and mFunction once a share
     * runs, and by then onCreate and the shareToApps handler have set them.
     */
    public SpeakActivity() {
        // 微信 appid appsecret
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        // QQ和Qzone appid appkey
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");

        // Maps each share outcome to BackModel JSON: start goes out as a plain bridge message via
        // send, while result, error and cancel answer mFunction with codes 102, 103 and 104.
        umShareListener = new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
                BackModel back = new BackModel();
                back.status = true;
                back.code = BackModel.START;
                // checkPermission answers mFunction with the current permission status either way,
                // and askPermission is reached only when that status was false.
                if(!checkPermission()) askPermission();
                mWebView.send(new Gson().toJson(back));
            }

            @Override
            public void onResult(SHARE_MEDIA platform) {
                BackModel back = new BackModel();
                back.status = true;
                back.code = BackModel.SUCCEED;
                mFunction.onCallBack(new Gson().toJson(back));
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                BackModel back = new BackModel();
                back.status = false;
                back.code = BackModel.FAILED;
                back.error_message = t.getMessage();
                Log.e(TAG, "onError: " + new Gson().toJson(back));
                mFunction.onCallBack(new Gson().toJson(back));
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                Log.e(TAG, "onCancel");
                BackModel back = new BackModel();
                back.status = false;
                back.code = BackModel.CANCEL;
                mFunction.onCallBack(new Gson().toJson(back));
            }
        };
    }

    /**
     * Every reply to JS is serialized from this class with Gson; static constants are not
     * serialized, unset ints go out as 0, and unset Strings are left out.
     */
    private class BackModel {
        public boolean status;
        public String content;
        public int code;
        public String error_message;
        private static final int START = 101;
        private static final int SUCCEED = 102;
        private static final int FAILED = 103;
        private static final int CANCEL = 104;
    }

    /**
     * Filled by Gson from the shareToApps data string, so JSON keys must match these field names
     * exactly.
     */
    private class ShareModel {
        public String title;
        public String description;
        public String url;
        public String image;
        public String image_thumb;
        public String platform;
    }

    /**
     * Order matters: the Handler must exist before Logger.setHandler and initRecog, which hand it
     * to the recognizer side, and mWebView must be found before handlers are registered on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onCreate");
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_speak);
        // Obtains the share API with this activity up front; onActivityResult forwards results to
        // the same UMShareAPI.get call.
        UMShareAPI.get(this);
        setStrictMode();
        InFileStream.setContext(this);
        // Created on the main thread, so messages posted to it are handled there and passed to
        // handleMsg.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handleMsg(msg);
            }

        };
        Logger.setHandler(handler);
        initRecog();

        mWebView = (BridgeWebView) findViewById(R.id.webView);
        mWebView.setDefaultHandler(new DefaultHandler());
        // All three openFileChooser overloads funnel into the one-argument version, which does
        // nothing with uploadFile.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                openFileChooser(uploadFile);
            }

            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
                openFileChooser(uploadFile);
            }

            public void openFileChooser(ValueCallback<Uri> uploadFile) {
            }
        });
        mWebView.loadUrl("file:///android_asset/ebook/index.html");
        // Each handler stores its callback before acting, so the native reply that follows lands
        // on this JS call.
        mWebView.registerHandler("startRecord", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                mFunction = function;
                start();
            }
        });
        mWebView.registerHandler("stopRecord", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                mFunction = function;
                stop();
            }
        });
        mWebView.registerHandler("checkPermission", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                mFunction = function;
                checkPermission();
            }
        });
        mWebView.registerHandler("askPermission", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                mFunction = function;
                askPermission();
            }
        });
        // data must be a JSON object whose keys match ShareModel; its platform field picks the
        // share target.
        mWebView.registerHandler("shareToApps", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                mFunction = function;
                ShareModel shareModel = new Gson().fromJson(data, ShareModel.class);
                shareToApps(shareModel);
            }
        });
        // goBack does not store its callback, so mFunction keeps the previous call's callback and
        // this JS call gets no reply.
        mWebView.registerHandler("goBack", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                goBack();
            }
        });
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Exceptions from the WebView's resume are printed and swallowed so the activity's resume
        // still completes.
        try {
            mWebView.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            mWebView.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Needs handler to be set first, since the listener is built around it.
     */
    protected void initRecog() {
        MessageStatusRecogListener listener = new MessageStatusRecogListener(handler);
        myRecognizer = new MyRecognizer(this, listener);
        apiParams = getApiParams();
        status = 2;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also reached when the screen is made anew (e.g. on rotation) without finish.
        myRecognizer.release();
        mWebView.destroy();

    }

    protected void goBack() {
        finish();
    }

    @Override
    public void finish() {
        // finish, which goBack also reaches, releases the recognizer at once; onDestroy releases
        // it again, which does nothing more.
        myRecognizer.release();
        super.finish();
    }

    /**
     * Reads saved settings through apiParams.fetch, then puts vad as "touch", replacing any stored
     * vad value before the recognizer starts.
     */
    protected void start() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Map<String, Object> params = apiParams.fetch(sp);
        params.put("vad", "touch");
        myRecognizer.start(params);
    }

    protected void stop() {
        myRecognizer.stop();
    }

    private void cancel() {
        myRecognizer.cancel();
    }

    /**
     * Codes 2 to 5 only update status; code 6 may also reply to JS; any other code returns before
     * status changes.
     */
    protected void handleMsg(Message msg) {
         switch (msg.what) {
                case 2:
                case 3:
                case 4:
                case 5:
                    break;
                case 6:
                    // arg2 == 1 marks a final recognition result
                    if (msg.arg2 == 1) {
                        String result = msg.obj.toString();
                        // Gson keeps only keys matching BackModel fields: obj {"content":"hi"}
                        // becomes content "hi", status false, code 0, and is re-serialized as
                        // {"status":false,"content":"hi","code":0}.
                        BackModel back = new Gson().fromJson(result, BackModel.class);
                        if (!TextUtils.isEmpty(result)) {
                            recordCallback(new Gson().toJson(back));
                        }
                    }
                    break;
                default:
                    return;
            }
        // Reached only for codes 2 to 6, since every other code returned above.
        status = msg.what;
        updateBtnTextByStatus();
    }

    private void updateBtnTextByStatus() {
        switch (status) {
            case 8001:
                break;
            default:
                break;
        }
    }

    /**
     * Answers mFunction with status true or false and also returns it, so both the checkPermission
     * bridge call and the share onStart path send a reply.
     */
    protected boolean checkPermission() {
        Log.e(TAG, EasyPermissions.hasPermissions(this,permissions)+"");
        if(EasyPermissions.hasPermissions(this,permissions)){
            BackModel model = new BackModel();
            model.status = true;
            mFunction.onCallBack(new Gson().toJson(model));
            return true;
        } else {
            BackModel model = new BackModel();
            model.status = false;
            mFunction.onCallBack(new Gson().toJson(model));
            return false;
        }
    }

    /**
     * Request code 0; the outcome returns through onRequestPermissionsResult into
     * onPermissionsGranted or onPermissionsDenied, which answer mFunction.
     */
    protected void askPermission() {
        EasyPermissions.requestPermissions(this, "需要麦克风权限", 0, permissions);
    }

    /**
     * Uses the same four-permission array as askPermission; only the rationale text differs.
     */
    protected void askReadWritePermission() {
        EasyPermissions.requestPermissions(this, "需要文件读写权限", 0, permissions);
    }

    protected boolean checkReadWritePermission() {
        return EasyPermissions.hasPermissions(this,permissions);
    }

    /**
     * Thread checks only log, but the VM policy's penaltyDeath ends the process when a leaked
     * SQLite object or unclosed Closeable is detected.
     */
    private void setStrictMode() {
        // 系统默认是允许在主线程中访问磁盘的，为了防止开发者直接在主线程中进行大量IO而造成UI线程阻塞的情况，
        // 所以需要严格模式（StrictMode）来进行检测。
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build();
        StrictMode.setThreadPolicy(threadPolicy);
        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .penaltyDeath()
                .build();
        StrictMode.setVmPolicy(vmPolicy);

    }

    private void recordCallback(final String result) {
        // runOnUiThread runs the reply at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                mFunction.onCallBack(result);
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions sorts the results and calls onPermissionsGranted with the granted list
        // and onPermissionsDenied with the denied list on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // With three granted and one denied, this check fails (3 is not 4) and the reply comes
        // only from onPermissionsDenied, with status false.
        if(perms.size()==4){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MobileDispatcher.IxnodorThreadStart();
                    BackModel back = new BackModel();
                    back.status = true;
                    mFunction.onCallBack(new Gson().toJson(back));
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Any denied permission in the result sends status false.
        if(!perms.isEmpty()){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MobileDispatcher.IxnodorThreadStart();
                    BackModel back = new BackModel();
                    back.status = false;
                    mFunction.onCallBack(new Gson().toJson(back));
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press of a hold opens the dialog, and closing is left to its OK
        // button; every other key (volume and the rest) gets Activity's own handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            confirmExit();
            return false;
        } else return super.onKeyDown(keyCode, event);
    }

    /**
     * OK calls Activity's own onBackPressed through SpeakActivity.super, which reaches finish and
     * releases the recognizer; Cancel's empty listener just lets the dialog close.
     */
    public void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("友情提示");
        builder.setMessage("您确认要退出说明书吗？");
        builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SpeakActivity.super.onBackPressed();
            }
        });
        builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results from the other app's screen to the share library, which reports them to
        // umShareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * "qq" maps to QQ and "wechat" to WEIXIN; any other value, including different letter case,
     * maps to WEIXIN_CIRCLE.
     */
    private void shareToApps(ShareModel shareModel) {
        ShareAction shareAction = new ShareAction(SpeakActivity.this);
        if(shareModel.platform.equals("qq")){
            shareAction.setPlatform(SHARE_MEDIA.QQ);
        }else if(shareModel.platform.equals("wechat")){
            shareAction.setPlatform(SHARE_MEDIA.WEIXIN);
        }else {
            shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
        }
        UMWeb web = new UMWeb(shareModel.url);
        web.setTitle(shareModel.title);
        // image_thumb becomes the thumbnail; the shared item is a web link built from url, title
        // and description.
        UMImage umImage = new UMImage(this, shareModel.image_thumb);
        web.setThumb(umImage);
        web.setDescription(shareModel.description);
        shareAction.withMedia(web);
        // The listener must be set before share so start, result, error and cancel all reach it.
        shareAction.setCallback(umShareListener);
        shareAction.share();
    }

    @Override
    public void onStart() {
        // The super call is bracketed by MobileDispatcher lifecycle calls, the same pattern
        // onCreate and onStop use.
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
