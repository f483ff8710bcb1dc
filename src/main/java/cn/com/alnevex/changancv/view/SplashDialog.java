/*
 * Shows a full-screen splash dialog with either a cached banner image or a fixed splash drawable,
 * plus a circular countdown that doubles as a skip button. Closing needs two flags:
 * bVueStateReady, set when outside code calls dismiss(), and bCouldClose, set when the countdown
 * ends (after a further two seconds) or skip is tapped. tryCloseDialog only closes once both are
 * true. getAvaiblePicKey picks the banner from the "banner_cache" preferences, whose values look
 * like "start-end-priority[-handler]". It removes expired entries and rotates through the current
 * ones by falling priority, using the stored last-played record. Banner taps, and banners closed
 * without a tap, are posted to the server log.
 */
package cn.com.alnevex.changancv.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.com.alnevex.changancv.cache.BannerCache;
import cn.com.alnevex.kaicheng.MainActivity;
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.motorcade.SPreUtil;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.tallalix.zxing.utils.getSchemeRegistrys;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class SplashDialog extends Dialog
{

    private Context mContext;
    private CircleProgressbar mCircleProgressbar;
    /**
     * Drawable resource id used as the background whenever no banner bitmap is shown.
     */
    private int splashscreen;

    /**
     * Set only by dismiss(), meaning the caller is ready for the splash to close.
     */
    private boolean bVueStateReady = false;
    /**
     * Set when the countdown has finished plus its delay, or when skip is tapped.
     */
    private boolean bCouldClose = false;
    /**
     * True while a banner image is on screen; cleared when the dialog actually closes.
     */
    private boolean bIsBannerShow = false;

    private LinearLayout mRootView;
    /**
     * Static, so a banner is offered only to the first dialog in the process; later dialogs get
     * the plain splashscreen.
     */
    private static boolean sHasBannerShown = false;

    /**
     * The stored value is "start-end-priority" of the last played banner; priority 0 makes the
     * next pick start again from the highest.
     */
    private static final String LAST_PLAY_PRIORITY = "current_play_priority";

    public static final String FILE_NAME = "banner_cache";

    public static final String BANNER_SPLIT_SIGN = "-";

    /**
     * Fourth dash-separated field of the chosen banner's value, sent as imageLocation in the
     * server log.
     */
    private String mBannerHandler = "";
    private boolean bHasBannerClicked = false;

    public static final String BANNER_TOKEY_KEY = "banner_token_key";

    public enum KeyState{
        EXPIRED(1),  //过期
        AWAIABLE(2), //可用
        LONG_AFTER(3);//尚未开始
        private int value;
        KeyState(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    public SplashDialog(Context context, int splashscreen)
    {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.mContext = context;
        this.splashscreen = splashscreen;
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent, so layout params are set by hand just below.
        LinearLayout mBannerContainer = (LinearLayout)inflater.inflate(R.layout.splash_banner_layout, null);
        mBannerContainer.setBackgroundColor(Color.BLACK);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);
        mBannerContainer.setLayoutParams(params);

        mCircleProgressbar = (CircleProgressbar) mBannerContainer.findViewById(R.id.tv_red_skip);
        mCircleProgressbar.setProgressListener(new CircleProgressbar.OnProgressListener() {
            @Override
            public void onProgressFinish() {
                // Waits 2000 ms after the countdown ends before allowing the close.
                mCircleProgressbar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MobileDispatcher.IxnodorThreadStart();
                            bCouldClose = true;
                            // If dismiss() has not arrived yet, the banner is swapped for the
                            // loading image while waiting for it.
                            if(!bVueStateReady) {
                                showLoading();
                            }
                            tryCloseDialog();
                        MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                    }
                }, 2000);
            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onProgressClick() {
                MobclickAgent.onEvent(mContext, "bannerJumpClick");
                bCouldClose = true;
                if(!bVueStateReady){
                    showLoading();
                }
                tryCloseDialog();
            }
        });

        if(!sHasBannerShown){
            // Besides choosing a key, this prunes expired cache entries and rewrites the last-play
            // record.
            String keyStr  = getAvaiblePicKey();
            Bitmap bitmap = null;
            if(!TextUtils.isEmpty(keyStr)){
                 bitmap = BannerCache.getInstance().get(keyStr);
            }
            // The bitmap is null when no key is available or the cache no longer holds it; the
            // plain splash is used instead.
            if(bitmap != null )
            {

               mBannerContainer.setBackground(new BitmapDrawable(mContext.getResources(), bitmap));
               // The countdown is shown only with a banner, and show() starts it only when
               // visible; without a banner, dismiss() closes the dialog directly.
               mCircleProgressbar.setVisibility(View.VISIBLE);
               sHasBannerShown = true;
               bIsBannerShow = true;
               MobclickAgent.onPageStart("bannerPage");
            }else{
                mBannerContainer.setBackgroundResource(splashscreen);
            }
        }else{
            mBannerContainer.setBackgroundResource(splashscreen);
        }

        mBannerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "cn/com/alnevex/changancv/view/SplashDialog$2", "onClick",
                        "onClick(Landroid/view/View;)V");
                // Taps count only while the banner is visible; the flag stops a later "ignore"
                // record.
                if(bIsBannerShow){
                    MobclickAgent.onEvent(mContext, "bannerImgClick");
                    bHasBannerClicked = true;
                    recordAppImgLog(mBannerHandler, "touch");
                }
            }
        });
        mRootView = mBannerContainer;
        setContentView(mBannerContainer);

    }

    /**
     * Closes only after both the countdown or skip and the outside dismiss request. It calls
     * super.dismiss() to bypass the overridden dismiss().
     */
    private void tryCloseDialog(){
        if(bVueStateReady && bCouldClose){
            if(bIsBannerShow){
                MobclickAgent.onPageEnd("bannerPage");
                // A banner closed without any tap is logged as "ignore".
                if(!bHasBannerClicked){
                    recordAppImgLog(mBannerHandler, "ignore");
                }
            }
            bIsBannerShow = false;
            super.dismiss();
        }
    }

    @Override
    public void show(){
        super.show();
        // Window attributes are stretched to full screen after super.show() has attached the
        // window.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width= WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(params);
        if(mCircleProgressbar.getVisibility() == View.VISIBLE ){
            mCircleProgressbar.start();
        }
    }
    @Override
    public void dismiss(){
        bVueStateReady = true;
        if(bIsBannerShow){
            tryCloseDialog();
        }else{
            bIsBannerShow = false;
            super.dismiss();
        }
    }

    /**
    * 获取一个适配的Key
    * */
    private String getAvaiblePicKey(){
        String lastPlayInfoStr = SPreUtil.getString(mContext,  LAST_PLAY_PRIORITY, "");
        Long lastStartTime = 0L;Long lastEndTime = 0L;int lastPriority = 0;
        // A missing or malformed record leaves lastPriority at 0, which selects the
        // highest-priority banner.
        if(!TextUtils.isEmpty(lastPlayInfoStr)) {
            String[] playInfo = lastPlayInfoStr.split(BANNER_SPLIT_SIGN);
            try{
                lastStartTime = Long.parseLong(playInfo[0]);
                lastEndTime = Long.parseLong(playInfo[1]);
                lastPriority = Integer.parseInt(playInfo[2]);
            }catch (Exception e){
                lastPriority = 0;
            }
        }
        SharedPreferences cacheBannerPrefs =  mContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Removals of expired entries are collected in this editor and committed once after the
        // loop.
        SharedPreferences.Editor editor = cacheBannerPrefs.edit();
        Map<String, ?> bannerMap  = cacheBannerPrefs.getAll();
        String priorityHighestKey = "";
        String thanLastNearKey = "";
        int highestPriority = 0;
        int nearestPriority = 0;
        int fitPriority = 0;
        for(Map.Entry<String,?> entry: bannerMap.entrySet()){
            String bannerKey = entry.getKey();
            // Assumes every value in this preferences file is a String.
            String bannerValueStr = (String)entry.getValue();
            KeyState keyState = KeyState.EXPIRED;
            Long keyStartTime = 0L; Long keyEndTime = 0L; int keyPriority = 0;
            String[] bannerValue = bannerValueStr.split(BANNER_SPLIT_SIGN);
            // Entries with fewer than three fields, or fields that fail to parse, stay EXPIRED and
            // are removed from both caches.
            if( bannerValue.length < 3) {
                keyState = KeyState.EXPIRED;
            } else{
                try{
                    keyStartTime = Long.parseLong(bannerValue[0]);
                    keyEndTime = Long.parseLong(bannerValue[1]);
                    keyPriority = Integer.parseInt(bannerValue[2]);
                    keyState = getKeyState(bannerKey, keyStartTime, keyEndTime);
                }catch (Exception e){
                }
            }
            // LONG_AFTER entries are neither removed nor chosen; they wait for their start time.
            if(keyState == KeyState.EXPIRED) {
                BannerCache.getInstance().remove(bannerKey);
                editor.remove(bannerKey);
            }else
            if(keyState == KeyState.AWAIABLE){
                // 1.find highest priority
                if(keyPriority > highestPriority){
                    highestPriority = keyPriority;
                    priorityHighestKey = bannerKey;
                }
                // 2.find key to fit last played.
                if(lastPriority > 0){
                    if(nearestPriority == 0){
                        nearestPriority = keyPriority;
                    }
                    if(keyPriority < nearestPriority){
                        nearestPriority = keyPriority;
                    }
                    if(keyPriority < lastPriority){
                        if(keyPriority > fitPriority){
                            fitPriority = keyPriority;
                            thanLastNearKey = bannerKey;
                        }
                    }
                }
            }
        }
        editor.commit();
        String lastPlayNearKey = priorityHighestKey;
        boolean isRoundStart = false;
        // Example with priorities 5, 3 and 1: last 5 picks 3; last 3 picks 1, which is also the
        // lowest, so the next priority is stored as 0; the next run then picks 5. With last 1,
        // nothing is lower, so 5 is chosen.
        if(lastPriority > 0) {
           if(!TextUtils.isEmpty(thanLastNearKey)){
               lastPlayNearKey = thanLastNearKey;
               if(fitPriority <= nearestPriority){
                   isRoundStart = true;
               }
           }
        }
        // If no key was chosen, the default "" has fewer than three fields and "" is returned.
        String lastPlayNearValue = cacheBannerPrefs.getString(lastPlayNearKey, "");
        String[] bannerValue = lastPlayNearValue.split(BANNER_SPLIT_SIGN);
        if( bannerValue.length < 3) {
            return "";
        }
        try{
            Long startTime = Long.parseLong(bannerValue[0]);
            Long endTime = Long.parseLong(bannerValue[1]);
            int newPriority = Integer.parseInt(bannerValue[2]);
            if(isRoundStart){ // 轮一遍了，重新计算优先级最高的
                newPriority = 0;
            }
            // An optional fourth field holds the handler reported to the server log.
            if(bannerValue.length >= 4){
                mBannerHandler = bannerValue[3];
            }
            // The record is rewritten without the handler field; on parse failure the old record
            // stays.
            String value = ""+ startTime + BANNER_SPLIT_SIGN + endTime  + BANNER_SPLIT_SIGN + newPriority;
            SPreUtil.setValue(mContext, LAST_PLAY_PRIORITY, value);
        }catch (Exception e){
        }
        return lastPlayNearKey;
    }

    /**
     * An entry whose bitmap is missing from BannerCache counts as expired even inside its time
     * window. Times are compared with System.currentTimeMillis(), so they are epoch milliseconds.
     */
    private KeyState getKeyState(String key, Long startTime, Long endTime){
        KeyState state = KeyState.EXPIRED;
        Bitmap bannerBM = BannerCache.getInstance().get(key);
        if(bannerBM == null){
            state = KeyState.EXPIRED;
        }else if(endTime < System.currentTimeMillis() ){
            state = KeyState.EXPIRED;
        }else if(startTime > System.currentTimeMillis()){
            state = KeyState.LONG_AFTER;
        }else{
            state = KeyState.AWAIABLE;
        }
        return state;
    }

    /**
     * Hides the countdown and replaces the background with the loading image until tryCloseDialog
     * closes the dialog.
     */
    private void showLoading(){
        mCircleProgressbar.setVisibility(View.INVISIBLE);

        mRootView.setBackground(mContext.getResources().getDrawable(R.mipmap.vue_loading));

    }

    /**
     * actionType is "touch" for a banner tap or "ignore" for a banner closed untouched; the token
     * comes from the shared preferences store.
     */
    private void recordAppImgLog(String imageLocation, String actionType){

        final String strToken = SPreUtil.getString(mContext, BANNER_TOKEY_KEY, "");

        // SyncHttpClient sends the request on the calling thread, the main thread here, so it is
        // sent from a thread of its own. Both success and failure results are ignored.
        final AsyncHttpClient client = new SyncHttpClient(getSchemeRegistrys.getSchemeRegistry());
        // The base URL comes from the application object of the running MainActivity instance.
        final String requestURL = ((IMUserApplication) MainActivity.instance().getApplication()).getBaseUrl() + "/appserver/api/appResource/recordAppWelcomeLog";
        final RequestParams params = new RequestParams();
        params.put("token"  , strToken);
        params.put("imageLocation"  , imageLocation);
        params.put("actionType"  , actionType);

        new Thread(new Runnable() { public void run() {
        client.post(requestURL, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                // 请求失败
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // 请求成功
            }
        });
        }}).start();
    }
}
