/*
 * Registers the signed-in user for push tags and an alias, then downloads and caches splash
 * banners, keeping one live banner per priority. initByTokenAndUserId saves the token, starts a
 * private HandlerThread and posts a delayed message whose handler asks the server for the user's
 * push tags over OkHttp. Whether that request succeeds or fails, its callback then loads the
 * banner list with a synchronous loopj client. Banner metadata lives in the "banner_cache"
 * preferences, keyed by the MD5 of the image URL, next to the images BannerCache keeps.
 */
package cn.com.alnevex.changancv.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.com.alnevex.changancv.cache.BannerCache;
import cn.com.alnevex.changancv.cache.CacheUtil;
import cn.com.alnevex.changancv.view.SplashDialog;
import cn.com.alnevex.kaicheng.MainActivity;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.motorcade.SPreUtil;
import cn.com.alnevex.packaging.InterfacePlugin;
import cn.com.alnevex.util.InCallLog;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;
import com.ixnodor.agent.app.mobile.okhttp3.Okhttp3Injector;
import com.tallalix.zxing.utils.NetWorkUtils;
import com.tallalix.zxing.utils.getSchemeRegistrys;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenManager {
    private static final String TAG = TokenManager.class.getSimpleName();
    private Activity mContext;
    /**
     * Bound to mHandlerThread's looper, so MSG_INIT is handled off the caller's thread; both are
     * created only in initByTokenAndUserId and stay null if its network check fails.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    /**
     * Assigned a SyncHttpClient, so loaderBannder's post runs on the thread that calls it, here
     * the OkHttp callback thread.
     */
    private AsyncHttpClient httpClient;

    /**
     * The only message kind the handler acts on; it carries a UserInfo and starts the push-tag
     * request.
     */
    private static final int MSG_INIT = 1;


    /**
     * Bundles token and user id so both travel in one Message.obj.
     */
    static class UserInfo{
        String token;
        String userId;
    }

    public TokenManager(Activity context){
        mContext = context;
    }

    /**
     * Runs on the HandlerThread. For MSG_INIT it reads the saved push registration id (empty
     * string if none) and strips dashes from the user id, e.g. "ab-12-cd" becomes "ab12cd"; other
     * message kinds are ignored.
     */
    private void handleTokenMessage(Message message){
        switch (message.what){
            case MSG_INIT:
                UserInfo info = (UserInfo) message.obj;
                String regId = SPreUtil.getString(mContext, "imPushId", "");
                String requestTagUrl = ((IMUserApplication)(mContext.getApplication())).getBaseUrl() + "/appserver/api/car/getJpushTags";
                setTagsForJPush(mContext, regId, info.token, requestTagUrl, info.userId.replace("-", ""));
                break;
            default:
                break;
        }
    }

    /**
     * The token is saved even when offline, but with no network the method returns before any
     * thread, client, push or banner work is set up.
     */
    public void initByTokenAndUserId(String token, String userId){
        SPreUtil.setValue(mContext, "banner_token_key", token);
        if (!NetWorkUtils.isNetworkAvailable(mContext)) {
            InCallLog.i(TAG, "network is not awaiable");
            return;
        }
        // Created before the message is sent, so loaderBannder finds it ready when the tag
        // callback fires.
        httpClient = new SyncHttpClient(getSchemeRegistrys.getSchemeRegistry());

        mHandlerThread = new HandlerThread("handler-thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()){
            @Override
            public void handleMessage(Message message) {
                handleTokenMessage(message);
            }
        };

        UserInfo info = new UserInfo();
        info.token = token;
        info.userId = userId;
        Message message = mHandler.obtainMessage(MSG_INIT, info);
        // The tag request starts 10000 ms later on the HandlerThread, while initApm runs at once
        // on the caller's thread.
        mHandler.sendMessageDelayed(message, 10000);

        initApm(userId);
    }
    
    /**
     * Reports the user to MobileDispatcher, with the saved phone number (empty string if absent)
     * under "user_id".
     */
    private void initApm(String userId){
        String phoneNum = SPreUtil.getString(mContext, "phoneNum", "");
  	  	Map<String, String> map = new HashMap<String,String>();
  	  	map.put("user_id", phoneNum);
  	  	MobileDispatcher.setCustomUserInfo(userId, map);
    }

    /**
     * Called from both OkHttp callbacks once the tag request ends. A null or empty token skips the
     * request; otherwise the token and InterfacePlugin.IS_NEV are posted to the welcome-page
     * endpoint, and because httpClient is synchronous the handler runs before post returns. The
     * empty-token branch and both response callbacks quit mHandlerThread, ending its looper.
     */
    private void loaderBannder(final String token) {
        if (TextUtils.isEmpty(token)) {
            mHandlerThread.quit();
            return;
        }

        String baseUrl = ((IMUserApplication)(MainActivity.instance().getApplication())).getBaseUrl();
        String url = baseUrl + "/appserver/api/appResource/getAppWelcomePage";
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("isNev", InterfacePlugin.IS_NEV);
        httpClient.post(url, params, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                InCallLog.i(TAG, "onFailure statusCode:" + statusCode);
                mHandlerThread.quit();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                InCallLog.i(TAG, "loaderBannder responseString:" + responseString);
                try {
                    JSONObject jsonObject = JSONObjectInjector.JSONObjectInjector(responseString,
                            "cn/com/alnevex/changancv/tools/TokenManager$2", "onSuccess");
                    // If the body or its "data" array fails to parse, the JSONException is only
                    // printed and no banner is saved or pruned.
                    parseBannerResult(token, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally{
                    mHandlerThread.quit();
                }
            }

        });
    }

    /**
     * Saves every entry first and prunes only afterwards, so new and old banners compete together
     * for each priority.
     */
    private void parseBannerResult(String token, JSONObject response) throws JSONException {
        JSONArray data = response.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.optJSONObject(i);
            processBanner(token, obj);
        }
        removeAvaibleSamePriority();//remove Available same priority resource
    }

    /**
     * Among saved entries that getKeyState reports as AWAIABLE, keeps one per priority: the one
     * with the larger updateAt. Map values hold key + "-" + value, so a dash-free key sits at
     * index 0 and updateAt at index 5. Example: A (priority 2, updateAt 100) is met first, then B
     * (priority 2, updateAt 200); 200 > 100, so B replaces A and A is removed from BannerCache and
     * preferences. On a tie, the entry met later is dropped.
     */
    private void removeAvaibleSamePriority(){
        Map<Integer, String> priorityMap = new HashMap<>();
        SharedPreferences mPrefs = mContext.getSharedPreferences("banner_cache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        for (Map.Entry<String, ?> next : mPrefs.getAll().entrySet()) {
            String key = next.getKey();
            String value = (String) next.getValue();
            
            // Entries with fewer than three fields, or whose start, end or priority fail to parse,
            // stay EXPIRED and are left alone; a bad updateAt alone keeps the state already
            // computed, with updateAt 0.
            SplashDialog.KeyState state = SplashDialog.KeyState.EXPIRED;
            int priority = 0;
            long updateAt = 0;
            //value format: validStart-validEnd-priority-wallpaperId-updateAt
            String[] values = value.split("-");
            if (values.length >= 3) {
	            try {
		            long start = Long.parseLong(values[0]);
		            long end = Long.parseLong(values[1]);
		            priority = Integer.parseInt(values[2]);
		            state = getKeyState(key, start, end);
		            if(values.length >= 5){
		                updateAt = Long.parseLong(values[4]);
		            }
	            } catch (Exception e) {
	            }
            }
    
            if (state == SplashDialog.KeyState.AWAIABLE) {
                if (!priorityMap.keySet().contains(priority)) {
                   priorityMap.put(priority, key + "-" +value);
                } else {
                    String str = priorityMap.get(priority);
                    String[] strs = str.split("-");
                    
                    String lowKey = strs[0];
                    long lowUpdateAt = 0;
                    if(strs.length >= 6) {
                    	try {
                    		lowUpdateAt = Long.parseLong(strs[5]);
                    	} catch (Exception eee) {
                    	}
                    }
                    if (updateAt > lowUpdateAt) {
                    	//use key replace lowKey
                        priorityMap.put(priority, key + "-" + value);
                        BannerCache.getInstance().remove(lowKey);
                        editor.remove(lowKey);
                    } else {
                        //same priority and not newer: drop this key
                    	BannerCache.getInstance().remove(key);
                        editor.remove(key);
                    }
                }
            }
        }
        // Removals are staged on one editor and written synchronously after the loop.
        editor.commit();
    }

    /**
     * Compares against the current time in milliseconds: a missing image or a past end gives
     * EXPIRED, and a future start gives LONG_AFTER. A start or end equal to now still counts as
     * AWAIABLE.
     */
    private SplashDialog.KeyState getKeyState(String key, Long start, Long end) {
        if (BannerCache.getInstance().get(key) == null) {
            return SplashDialog.KeyState.EXPIRED;
        }
        if (end < System.currentTimeMillis()) {
            return SplashDialog.KeyState.EXPIRED;
        }
        if (start > System.currentTimeMillis()) {
            return SplashDialog.KeyState.LONG_AFTER;
        }
        return SplashDialog.KeyState.AWAIABLE;
    }

    /**
     * The download URL embeds the token, so the same image fetched under a new token hashes to a
     * separate preference key.
     */
    private void processBanner(String token, JSONObject obj) {
    	Log.i(TAG, "processBanner");
        String validStart = obj.optString("validStart");
        String validEnd = obj.optString("validEnd");
        obj.optString("url");
        String handle = obj.optString("imageHandler");
        String wallpaperId = obj.optString("wallpaperId");
        String priority = obj.optString("priority");
        String updateAt = obj.optString("updateAt");
        
        String url = ((IMUserApplication)(MainActivity.instance().getApplication())).getBaseUrl() + "/filecloud/filedown/down" + "?token=" + token + "&dsshandle=" + handle;
        BannerCache.getInstance().downAndSavePic(url);

        String md5Key = CacheUtil.encodeMd5(url);
        // A missing start, end or priority leaves an empty field that fails parsing during
        // pruning, so the entry stays EXPIRED; a missing updateAt counts as 0.
        saveCurrentPicInfo(md5Key, validStart+ "-" + validEnd+ "-" + priority + "-" + wallpaperId + "-" + updateAt);
    }

    /**
     * commit writes the entry synchronously, so the pruning pass that reads all entries sees it.
     */
    private void saveCurrentPicInfo(String key, String value) {
        SharedPreferences mPrefs = mContext.getSharedPreferences("banner_cache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Posts the token and registration id asynchronously. On success, every tag in "data" is
     * collected and also triggers setAlias with getEnv's prefix + "_" + userId, so the alias from
     * the last tag is requested last. The tag set, which may be empty, then goes to JPush. Every
     * outcome, including parse errors and network failure, continues to loaderBannder.
     */
    private void setTagsForJPush(final Context context, String regId, final String token, String requestUrl, final String userId) {
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("token", token);
        formBuilder.add("registrationId", regId);
        FormBody body = formBuilder.build();
        Request request = new Request.Builder().url(requestUrl).post(body).build();
        Call call = Okhttp3Injector.newCall(client, request);
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String body = response.body().string();
                    if (body != null && body.length() > 0) {
                        JSONObject jo = JSONObjectInjector.JSONObjectInjector(body,
                                "cn/com/alnevex/changancv/tools/TokenManager$3", "onResponse");
                        // A JSON boolean true or the string "true" in any letter case counts as
                        // success; anything else is logged as failure.
                        boolean success = Boolean.valueOf(String.valueOf(jo.get("success")));
                        if (success) {
                            JSONArray arry = jo.getJSONArray("data");

                            Set<String> tagSet = new HashSet<>();
                            if (arry != null && arry.length() > 0) {
                                for (int i = 0; i < arry.length(); i++) {
                                    String tag = arry.optString(i);
                                    String env = getEnv(tag);
                                    tagSet.add(tag);

                                    //set new alias
                                    JPushInterface.setAlias(context, env + "_" + userId, new TagAliasCallback() {

                                        @Override
                                        public void gotResult(int code, String alias, Set<String> tags) {

                                        }
                                    });
                                }
                            }

                            JPushInterface.setTags(context, tagSet, new TagAliasCallback() {

                                @Override
                                public void gotResult(int i, String s, Set<String> set) {
                                    InCallLog.d(TAG, "i:" + i + "  s:" + s);
                                }
                            });
                        } else {
                            InCallLog.e(TAG, "push msg:" + jo.get("msg"));
                        }
                    }
                } catch (Exception e) {
                    InCallLog.e(TAG, "push exception:" + e.getMessage());
                } finally {
                    loaderBannder(token);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                loaderBannder(token);
            }
        });
    }

    /**
     * Returns the text before the first underscore, e.g. "prod_vip" gives "prod"; a blank tag or
     * one without an underscore gives "", making the alias "_" + userId.
     */
    private static String getEnv(String tag){
        String result = "";
        if(!isEmpty(tag) && tag.indexOf("_") >= 0){
            int index = tag.indexOf("_");
            result = tag.substring(0, index);
        }
        return result;
    }

    /**
     * Null and whitespace-only strings count as empty.
     */
    private static boolean isEmpty(String str){
        if(str == null || str.trim().length() <= 0){
            return true;
        }
        return false;
    }
}
