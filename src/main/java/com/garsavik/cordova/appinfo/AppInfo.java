/*
 * Bridges JavaScript calls from a Cordova WebView to native Android screens, files, local storage
 * and share dialogs. execute matches the action string and then does one of four things: it starts
 * an activity, feeds data into a screen that is already open, reads or writes files, or builds a
 * OnekeyShare dialog. An open screen is found through its static instance accessor and is usually
 * reached on its UI thread. Downloaded images and thumbnails go under the app's external Downloads
 * and thumbs directories and are recorded as Info rows through the GreenDAO session, while PDFs
 * live under the internal files/pdf directory. The screen-filling actions depend on call order:
 * the action that opens a screen must run first, otherwise they do nothing.
 */
package com.garsavik.cordova.appinfo;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import cn.com.alnevex.changancv.BaseActivity;
import cn.com.alnevex.changancv.DrivingTrajectory;
import cn.com.alnevex.changancv.FoundCarActivity;
import cn.com.alnevex.changancv.SurServiceActivity;
import cn.com.alnevex.changancv.tools.AllKey;
import cn.com.alnevex.changancv.tools.DisplayUtil;
import cn.com.alnevex.changancv.tools.IdRecoUtil;
import cn.com.alnevex.changancv.tools.ToastUtil;
import cn.com.alnevex.greendao.InfoDao;
import cn.com.alnevex.kaicheng.Download.DownloadUtil;
import cn.com.alnevex.kaicheng.Download.OnDownloadListener;
import cn.com.alnevex.kaicheng.MainActivity;
import cn.com.alnevex.kaicheng.activity.AutoNaviRouteActivity;
import cn.com.alnevex.kaicheng.activity.ElecFenceListActivity;
import cn.com.alnevex.kaicheng.activity.ElectronicFenceActivity;
import cn.com.alnevex.kaicheng.activity.KeepAddressActivity;
import cn.com.alnevex.kaicheng.activity.PDFBrowse;
import cn.com.alnevex.kaicheng.activity.PanoVideoActivity;
import cn.com.alnevex.kaicheng.activity.VideoActivity;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.kaicheng.entity.Info;
import cn.com.alnevex.motorcade.JoinTribeActivity;
import cn.com.alnevex.motorcade.LoginTribeActivity;
import cn.com.alnevex.motorcade.MapChatActivity;
import cn.com.alnevex.motorcade.Notification;
import cn.com.alnevex.motorcade.SPreUtil;
import cn.com.alnevex.motorcade.ShareActivity;
import cn.com.alnevex.motorcade.utils.MyUtils;
import cn.com.alnevex.packaging.InterfacePlugin;
import cn.com.alnevex.sso.BaseUtils;
import cn.com.alnevex.sso.RSAUtils;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.tedcoder.wkvideoplayer.dlna.util.NetUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;
import cn.com.alnevex.kaicheng.R;
import com.google.gson.Gson;
import com.lorleto.speaklibrary.SpeakActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo extends CordovaPlugin  {
    private static final String TAG = "AppInfo";
    /**
     * Set only by the LoginIM action from its imUserId and imPassword fields, and copied into
     * SPreUtil under the keys IMandmin and IMpassword; nothing in this class reads these statics
     * back.
     */
    private static String mIMpassword;
    private static String mIMandmin;

    /**
     * Starts at 0. The onCancel handlers of share, shareMyWall, createShare and shareAll set it to
     * 1, and only the resetIsShareCancel action sets it back to 0. getIsShareCancel returns it to
     * JavaScript as the text "0" or "1", so the working order is reset, share, then read.
     * commShare and shareWeChatMoments never touch it.
     */
    private int shareCancelFlag;

    /**
     * Each idRecognition call overwrites this with that call's callback before handing it to
     * IdRecoUtil.idReco, so it always refers to the most recent request.
     */
    public static CallbackContext mAllbackContext;

    /**
     * Cordova calls this for every JavaScript call into the plugin; the action name picks one
     * branch and args carries that action's JSON values in fixed positions. execute does not run
     * on the UI thread, so branches that touch views post a Runnable with runOnUiThread. Branches
     * that only start activities or read values run directly. Returning true tells Cordova the
     * action was handled, and any branch without its own return reaches the final return false.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws org.json.JSONException {
        if (action.equals("getAppInfo")) {
            getAppInfo(callbackContext);
            return true;
        } else if(action.equals("getVersion")) {
            getVersion(callbackContext);
            return true;
        } else if(action.equals("initializationSDK")){
            // Returns true only when MainActivity.instance() is set; otherwise the branch falls
            // through to the final return false without doing anything else.
            if(MainActivity.instance() != null){
                return true;
            }
        } else if(action.equals("getIdentifier")) {
            getIdentifier(callbackContext);
            return true;
        } else if(action.equals("share")) {
            share(args, callbackContext);
            return true;
        } else if(action.equals("commShare")) {
            commShare(args, callbackContext);
            return true;
        } else if(action.equals("logToFile")){
            logToFile(args, callbackContext);
            return true;
        }  else if(action.equals("shareMyWall")){
            shareMyWall(args, callbackContext);
            return true;
        } else if(action.equals("createShare")){
            createShare(args, callbackContext);
            return true;
        }  else if (action.equals("openTeamTravel")) {
            // Runs the LoginIM script in the main WebView on the UI thread. Any exception,
            // including one from a missing MainActivity instance, is caught and dropped inside the
            // runnable.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // The runnables in this class begin with MobileDispatcher.IxnodorThreadStart
                    // and end with IxnodorThreadEnd, which receives the runnable's class and
                    // method names as strings; the work sits between the two calls.
                    MobileDispatcher.IxnodorThreadStart();
                    try{
                        MainActivity.instance().execScript("javascript:LoginIM()");

                    }catch (Exception e){

                    }
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });
        } else if(action.equals("LoginIM")){
            // args[0] must be a JSON object holding imUserId and imPassword. getString throws
            // JSONException when a key is missing, so a missing imPassword leaves mIMandmin
            // already updated. The whole object also travels to LoginTribeActivity as the string
            // extra "datas".
            JSONObject jsonObject = (JSONObject) args.get(0);
            if (jsonObject != null){
                Bundle bundleTransfer = new Bundle();
                bundleTransfer.putString("datas", args.get(0).toString());

                mIMandmin = jsonObject.getString("imUserId");
                mIMpassword = jsonObject.getString("imPassword");
                SPreUtil.setValue(cordova.getActivity(), "IMandmin", mIMandmin);
                SPreUtil.setValue(cordova.getActivity(), "IMpassword", mIMpassword);

                Intent activityTransfer = new Intent(cordova.getActivity(), LoginTribeActivity.class);
                activityTransfer.putExtras(bundleTransfer);
                cordova.getActivity().startActivity(activityTransfer);
            } else {
                return false;
            }
            return true;
        } else if(action.equals("joinTeam")){
            JSONObject jsonObject = (JSONObject) args.get(0);
            if (jsonObject != null){
                // On failure, code "15" shows a fixed toast and any other code shows the
                // response's own msg field. On success, the join screen is closed if it is still
                // open and the chat map opens for the joined group.
                boolean succes=jsonObject.getBoolean("success");
                if(!succes){
                    String code=jsonObject.getString("code");
                    if(code.equals("15")){

                        Notification.showToastMsgLong(cordova.getActivity(),"你已加入过该队伍");

                    }else{
                        Notification.showToastMsgLong(cordova.getActivity(),jsonObject.getString("msg"));

                    }
                }else{
                    if (JoinTribeActivity.instance!=null) {
                        JoinTribeActivity.instance.finish();
                    }

                    // extGroupId arrives as text and is turned into a long for the TribeId extra;
                    // a non-numeric value such as "g12" makes Long.parseLong throw
                    // NumberFormatException out of execute.
                    String tribeId=jsonObject.getJSONObject("data").getString("extGroupId");

                    long longTribeId = Long.parseLong(tribeId);

                    Intent activityTransfer = new Intent(cordova.getActivity(), MapChatActivity.class);
                    Bundle bundleTransfer = new Bundle();
                    bundleTransfer.putLong("TribeId", longTribeId);
                    activityTransfer.putExtras(bundleTransfer);
                    cordova.getActivity().startActivity(activityTransfer);
                }
            }
        }
        else if(action.equals("createTeamSuccess")){

            JSONObject jsonObject = (JSONObject) args.get(0);
            // When success is false, nothing happens. Otherwise getString returns data as text
            // whether the server sent a string or a nested object, and that text is given to
            // JSONObjectInjector; the same two steps repeat for tribeInfo. tribeId and name then
            // go to ShareActivity as the extras id and name.
            boolean succes=jsonObject.getBoolean("success");
            if(succes){
                String data= jsonObject.getString("data");
                JSONObject jsonObject0= JSONObjectInjector.JSONObjectInjector(data, "com/garsavik/cordova/appinfo/AppInfo", "execute");
                JSONObject jsonObject1= JSONObjectInjector.JSONObjectInjector(jsonObject0.getString("tribeInfo"), "com/garsavik/cordova/appinfo/AppInfo", "execute");

                Intent activityTransfer = new Intent(cordova.getActivity(), ShareActivity.class);
                Bundle bundleTransfer = new Bundle();
                bundleTransfer.putLong("id",jsonObject1.getLong("tribeId"));
                bundleTransfer.putString("name",jsonObject1.getString("name"));
                activityTransfer.putExtras(bundleTransfer);
                cordova.getActivity().startActivity(activityTransfer);
            }
        }
        else if(action.equals("quitTeam")){
            JSONObject jsonObject = (JSONObject) args.get(0);

            jsonObject.getString("code").equals("0");

        }
        else if(action.equals("removeTeam")){
            JSONObject jsonObject = (JSONObject) args.get(0);

            jsonObject.getString("code").equals("0");
        } else if (action.equals("updateTeam")){
            // Returns false when success is false. Otherwise it reads data.notice, which throws
            // JSONException when either field is absent, and reports true.
            if (!args.getJSONObject(0).getBoolean("success")){
                return false;
            }

            JSONObject jsonObject = args.getJSONObject(0).getJSONObject("data");
            jsonObject.getString("notice").length();
            return true;
        }
        else if (action.equals("openSurService")){
            Intent activityTransfer = new Intent(cordova.getActivity(), SurServiceActivity.class);
            cordova.getActivity().startActivity(activityTransfer);
            return true;
        } else if(action.equals("openDrivingTrajectory")){
            // The day-route array reaches DrivingTrajectory as JSON text through String.valueOf,
            // together with the chosen index. This action must run before oneTrajectoryData, which
            // needs DrivingTrajectory.instance() to be set.
            final JSONArray date = args.getJSONArray(0);
            final int index = args.getInt(1);
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    MobileDispatcher.IxnodorThreadStart();
                    Intent activityTransfer = new Intent(cordova.getActivity(), DrivingTrajectory.class);
                    activityTransfer.putExtra("index", index);
                    activityTransfer.putExtra("dayRoutes", String.valueOf(date));
                    cordova.getActivity().startActivity(activityTransfer);
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });

        } else if (action.equals("oneTrajectoryData")){
            // Ignored unless the trajectory screen exists. Its args are the route object, the
            // index and the device string, in that order, and getInt or getString throw
            // JSONException for a missing position before anything is posted.
            if(DrivingTrajectory.instance() == null){
                return false;
            }
            final JSONObject date = args.getJSONObject(0);
            final int index = args.getInt(1);
            final String carDevice = args.getString(2);
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    MobileDispatcher.IxnodorThreadStart();
                    DrivingTrajectory.instance().initRouteDatas(date, index, carDevice);
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });
        } else if(action.equals("openCarLocationView")){
            // The status object reaches FoundCarActivity as text in controlStatus. The screen
            // opened here is the target of the later fence, location, error, loading, dialog,
            // auth-code and fence-id actions.
            final JSONObject datas = (JSONObject) args.get(0);

            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    MobileDispatcher.IxnodorThreadStart();
                    Intent activityTransfer = new Intent(cordova.getActivity(), FoundCarActivity.class);
                    activityTransfer.putExtra("controlStatus", String.valueOf(datas));
                    cordova.getActivity().startActivity(activityTransfer);
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });

        }
        else if(action.equals("getFenceDatas")){
            // The screen is checked once here, but the runnable looks up
            // FoundCarActivity.instance() again when it runs; args[0] must be a JSON object or the
            // cast throws ClassCastException.
            final FoundCarActivity carLocationActivity = FoundCarActivity.instance();
            if(carLocationActivity == null){
                return false;
            }
            final JSONObject datas = (JSONObject) args.get(0);
            carLocationActivity.runOnUiThread(new Runnable() {
                public void run() {
                    MobileDispatcher.IxnodorThreadStart();
                    FoundCarActivity.instance().showElectronicFence(datas);
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });

        }
        else if (action.equals("fenceList")) {
            ElecFenceListActivity electronicFenceActivity= ElecFenceListActivity.instance();
            if(electronicFenceActivity == null){
                return false;
            }
            // A JavaScript null arrives as JSONObject.NULL, whose toString is "null", so that case
            // goes to fenceListIsEmpty; a plain "null" string matches too. That call runs directly
            // on the bridge thread, while a real array is posted to the list screen's UI thread.
            // Any value that is neither throws ClassCastException at the cast.
            if("null".equals(args.get(0).toString())){
                ElecFenceListActivity.instance().fenceListIsEmpty();

            } else {
                final JSONArray datas = (JSONArray) args.get(0);
                electronicFenceActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        MobileDispatcher.IxnodorThreadStart();
                        ElecFenceListActivity.instance().fenceList(datas);
                        MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                    }
                });
            }
        } else if(action.equals("getAllTeamMember")){

        } else if(action.equals("openElectronicFence")){
            cordova.getActivity().startActivity(new Intent(cordova.getActivity(), ElectronicFenceActivity.class));
            return true;
        } else if(action.equals("refreshCarLocationView")){
            final FoundCarActivity foundCarActivity = FoundCarActivity.instance();
            if(foundCarActivity == null){
                return false;
            }
            final String datas = args.getString(0);
            foundCarActivity.runOnUiThread(new Runnable() {
                public void run() {
                    MobileDispatcher.IxnodorThreadStart();
                    try {
                        // showCarLocation declares JSONException, and a Runnable cannot throw
                        // checked exceptions, so the failure is printed inside the runnable and
                        // JavaScript never hears of it.
                        FoundCarActivity.instance().showCarLocation(datas);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });
        } else if(action.equals("getCarError")){
            final FoundCarActivity foundCarActivity = FoundCarActivity.instance();
            if(foundCarActivity == null){
                return false;
            }
            final String datas = args.getString(0);
            foundCarActivity.runOnUiThread(new Runnable() {
                public void run() {
                    MobileDispatcher.IxnodorThreadStart();
                    FoundCarActivity.instance().getCarError(datas);
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });
        } else if (action.equals("carLocationView")){
            /**围栏页**/
            final ElectronicFenceActivity bdElectronicFenceActivity = ElectronicFenceActivity.instance();
            // Unlike the neighbouring location actions, this one feeds ElectronicFenceActivity
            // rather than the car screen, and it does nothing unless that screen is open.
            if(bdElectronicFenceActivity == null){
                return false;
            }
            final String datas = args.getString(0);
            bdElectronicFenceActivity.runOnUiThread(new Runnable() {
                public void run() {
                    MobileDispatcher.IxnodorThreadStart();
                    ElectronicFenceActivity.instance().showCarLocation(datas);
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });

        } else if(action.equals("showCarLocationViewLoading")){
            if(FoundCarActivity.instance() == null){
                return false;
            }
            FoundCarActivity.instance().runOnUiThread(new Runnable() {
                public void run() {
                    MobileDispatcher.IxnodorThreadStart();
                    FoundCarActivity.instance().showLoadingDialog();
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });

        }  else if(action.equals("stopCarLocationViewLoading")){

            if(FoundCarActivity.instance() == null){
                return false;
            }
            FoundCarActivity.instance().runOnUiThread(new Runnable() {
                public void run() {
                    MobileDispatcher.IxnodorThreadStart();
                    FoundCarActivity.instance().closeLoadingDialog();
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });

        } else if(action.equals("showPinDialog")){
            if(FoundCarActivity.instance() != null){
                FoundCarActivity.instance().runOnUiThread(new Runnable() {
                    public void run() {
                        MobileDispatcher.IxnodorThreadStart();
                        FoundCarActivity.instance().showPinDialog();
                        MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                    }
                });

            }

        } else if(action.equals("confirmDialogClose")){
            if(FoundCarActivity.instance() == null){
                return false;
            }
            FoundCarActivity.instance().runOnUiThread(new Runnable() {
                public void run() {
                    MobileDispatcher.IxnodorThreadStart();
                    FoundCarActivity.instance().confirmDialogClose();
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });

        } else if(action.equals("sendAuthcode")) {
            // The car location screen takes the countdown whenever it exists, even in the
            // background; the route screen gets it only when the car screen is absent. When
            // neither exists, nothing runs.
            if (FoundCarActivity.instance() != null) {
                FoundCarActivity.instance().runOnUiThread(new Runnable() {
                    public void run() {
                        MobileDispatcher.IxnodorThreadStart();
                        FoundCarActivity.instance().countDownTime();
                        MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                    }
                });


            } else if (AutoNaviRouteActivity.getInstance() != null) {
                /**非地图页直接调用倒计时**/
                AutoNaviRouteActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        MobileDispatcher.IxnodorThreadStart();
                        AutoNaviRouteActivity.getInstance().countDownTime();
                        MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                    }
                });


            }
        }
        else if(action.equals("updateImageCode")) {
            // args[0] is JSON text holding imageId and imageCode. The car screen gets them only
            // while it exists and DisplayUtil.isForeground reports it in front; otherwise the
            // route screen gets them, and with neither the action returns false. Both getCode
            // calls run directly on the bridge thread.
            JSONObject jsonObject = JSONObjectInjector.JSONObjectInjector(args.getString(0), "com/garsavik/cordova/appinfo/AppInfo", "execute");
            String imageId= jsonObject.getString("imageId");
            String imageCode=jsonObject.getString("imageCode");
            if(FoundCarActivity.instance() != null && DisplayUtil.isForeground(FoundCarActivity.instance(),
                    FoundCarActivity.instance().getClass().getName()) ){
                /**地图页在前台时交给地图页**/

                FoundCarActivity.instance().getCode(imageId, imageCode);
            }else if(AutoNaviRouteActivity.getInstance() != null){
                /**否则交给导航页**/

                AutoNaviRouteActivity.getInstance().getCode(imageId, imageCode);
            }else{
                return false;
            }

        } else if(action.equals("showConfirmDilaog")){
            if(FoundCarActivity.instance() == null){
                return false;
            }

            FoundCarActivity.instance().runOnUiThread(new Runnable() {
                public void run() {
                    MobileDispatcher.IxnodorThreadStart();
                    FoundCarActivity.instance().showConfirmDialog();
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });

        } else if(action.equals("imageIsDownloaded")) {//检查指定图片是否已经存在下载列表中，如果图片已下载，则返回层级地址
            // Replies with the file's absolute path, or with an empty string in two cases: the
            // name resolves outside Downloads, or the file is missing. For example, "a.jpg"
            // present gives ".../Downloads/a.jpg", while "../x.jpg" gives an empty reply without
            // touching the disk.
            String data = args.getString(0);
            String filePath = cordova.getActivity().getExternalFilesDir("Downloads") + "/";
            // Gson fills an Info from the JSON text; getFileName is the only field this branch
            // reads.
            Info info = new Gson().fromJson(data,Info.class);


            if(!isInDirectory(filePath, info.getFileName())){
                callbackContext.success("");
                return true;
            }

            File file = new File(filePath,info.getFileName());

            if(file.exists()){
                callbackContext.success(file.getAbsolutePath());
            }else{
                callbackContext.success("");
            }
            return true;
        }  else if(action.equals("downloadImage")) {//下载指定图片
            String data = args.getString(0);
            String fileName = cordova.getActivity().getExternalFilesDir("Downloads") + "/";
            String fileName2 = cordova.getActivity().getExternalFilesDir("thumbs") + "/";
            final Info info = new Gson().fromJson(data,Info.class);

            // There are three outcomes: no Wi-Fi shows a toast, a name that resolves outside
            // either target directory shows the failure toast, and anything else starts the
            // chained downloads below. The first two send no reply to JavaScript.
            if(!NetUtil.isWifiConnected(cordova.getActivity())){
                ToastUtil.show(cordova.getActivity(),"请先连接车机wifi");
            }else if(!isInDirectory(fileName, info.getFileName()) || !isInDirectory(fileName2, info.getFileName())){
                ToastUtil.show(cordova.getActivity(),"下载失败");
            }else{
                // download2 fetches info.getFilePath into Downloads under the given name. Only
                // after that succeeds is the file inserted into the album and the thumbnail
                // fetched from info.getThumbnailPath into thumbs under the same name, so a row is
                // stored only when both files arrived.
                DownloadUtil.getInstance().download2(info.getFilePath(), fileName,info.getFileName(), new OnDownloadListener(){

                    @Override
                    public void onDownloadSuccess() {

                        DownloadUtil.insertIntoAlbum(info.getFileName(),info.getFilePath(),cordova.getActivity());
                        DownloadUtil.getInstance().download2(info.getThumbnailPath(), fileName2, info.getFileName(), new OnDownloadListener() {
                            @Override
                            public void onDownloadSuccess() {// 缩略图也下载成功
                                // The reply to JavaScript, the rewrite of info, the row insert and
                                // the toast are all posted to the activity's UI thread.
                                cordova.getActivity().runOnUiThread(new Runnable() {

                                    public void run() {
                                        MobileDispatcher.IxnodorThreadStart();

                                        File file = new File(fileName,info.getFileName());

                                        // JavaScript receives the local path of the main file
                                        // first. The two setters then replace the remote paths
                                        // with local ones; for example, the Downloads directory
                                        // plus "a.jpg" becomes the stored file path, so the
                                        // inserted row points at the local copies.
                                        callbackContext.success(file.getAbsolutePath());
                                        //更新info

                                        info.setFilePath(fileName + info.getFileName());
                                        info.setThumbnailPath(fileName2 + info.getFileName());

                                        IMUserApplication.getDaoSession().getInfoDao().insert(info);

                                        ToastUtil.show(cordova.getActivity(),  "下载完成");

                                        MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                                    }

                                });
                            }

                            @Override
                            public void onDownloading(int progress, Call call) {

                            }

                            @Override
                            public void onDownloadFailed() {
                                // When the thumbnail fails, the main file is already written and
                                // added to the album, but no row is inserted and no reply is sent;
                                // only the failure toast appears.
                                cordova.getActivity().runOnUiThread(new Runnable() {

                                    public void run() {
                                        MobileDispatcher.IxnodorThreadStart();

                                        ToastUtil.show(cordova.getActivity(),"下载失败");

                                        MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                                    }

                                });
                            }

                            @Override
                            public void onBeforeLoad(long totalBytes) {

                            }

                            @Override
                            public void onDownloadCancel() {

                            }
                        });

                    }
                    @Override
                    public void onDownloading(int progress, Call call) {

                    }

                    @Override
                    public void onDownloadFailed() {

                        // When the main file fails, a toast is shown, the thumbnail is never
                        // requested and JavaScript gets no reply.
                        cordova.getActivity().runOnUiThread(new Runnable() {

                            public void run() {
                                MobileDispatcher.IxnodorThreadStart();

                               ToastUtil.show(cordova.getActivity(),"下载失败");

                                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                            }

                        });
                    }

                    @Override
                    public void onBeforeLoad(long totalBytes) {

                    }

                    @Override
                    public void onDownloadCancel() {

                    }
                });
            }

            // This line runs on every path of the branch, right after download2 is started and
            // long before it finishes. The createTime is therefore stored under the file name even
            // when Wi-Fi was missing or the name was refused.
            SPreUtil.setValue(cordova.getActivity(), info.getFileName(), info.getCreateTime());
            return true;
        }  else if(action.equals("deleteLocalImage")) {//删除指定图片
            String data = args.getString(0);
            final Info info = new Gson().fromJson(data,Info.class);
            String fileName = cordova.getActivity().getExternalFilesDir("Downloads") + "/";
            String fileName2 = cordova.getActivity().getExternalFilesDir("thumbs") + "/";
            // A name that resolves outside Downloads ends the branch with true and no reply. If
            // the main file is not a regular file, the thumbnail, the rows and the page call are
            // all left untouched.
            if(!isInDirectory(fileName, info.getFileName())){
                return true;
            }
            File file = new File(fileName + info.getFileName());
            if(file.isFile() && file.exists()){
                file.delete();
                File thumbNail = new File(fileName2+"/",info.getFileName());
                // The thumbnail is removed only if its name stays inside thumbs and it is a
                // regular file, and the success toast appears only in that case.
                if(isInDirectory(fileName2, info.getFileName()) && thumbNail.isFile() && thumbNail.exists()){
                    thumbNail.delete();
                    ToastUtil.show(cordova.getActivity(),"删除成功");
                }

                InfoDao mInfoDao = IMUserApplication.getDaoSession().getInfoDao();
                // Every stored row of this file name goes, whether there is none, one or more.
                mInfoDao.deleteInTx(mInfoDao.queryBuilder().where(InfoDao.Properties.FileName.eq(info.getFileName())).list());


                cordova.getActivity().runOnUiThread(new Runnable() {

                    public void run() {
                        MobileDispatcher.IxnodorThreadStart();

                        // Calls the page's backFromNative function in the MainActivity WebView
                        // once the files and rows are gone; this call does not check for a missing
                        // MainActivity instance.
                        MainActivity.instance().execScript("backFromNative()");

                        MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                    }

                });



            }



            return true;
        } else if(action.equals("fecthDownloadedFilesData")){
            JSONObject jsonObject = args.getJSONObject(0);

            // pageLimit and pageIndex go straight to MyUtils.getGreenDAOList. An empty page
            // replies with the text "{}"; otherwise Gson writes a map such as
            // {"data":[{...},{...}]} for two rows, so a missing data key means no rows were
            // returned.
            int pageLimit = jsonObject.getInt("pageLimit");
            int pageIndex = jsonObject.getInt("pageIndex");
            List<Info> infos = MyUtils.getGreenDAOList(pageLimit, pageIndex);
            Gson gson = new Gson();
            if(infos.size() == 0){
                callbackContext.success("{}");
            } else {
                Map<String, List<Info>> maps = new HashMap<String, List<Info>>();
                maps.put("data", infos);
                callbackContext.success(gson.toJson(maps));
            }
            return true;

        } else if(action.equals("openWifiSetting")) {
            cordova.getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else if(action.equals("fileList")){
            String downpdfPath = cordova.getActivity().getFilesDir().getAbsolutePath()+"/pdf";
            // Whatever MyUtils.getOrDeletepdf returns for the files/pdf directory and the "pdf"
            // argument is passed to JavaScript unchanged.
            callbackContext.success(MyUtils.getOrDeletepdf(downpdfPath, "pdf"));
        } else if(action.equals("openPdf")){
            String pdfName = args.getString(0);
            // PDFBrowse receives only the bare name, not the path. The screen opens only when the
            // name resolves inside files/pdf and the file exists; for example, "manual.pdf"
            // passes, while "../x.pdf" resolves outside and shows the error toast.
            String downpdfPath = cordova.getActivity().getFilesDir().getAbsolutePath()+"/pdf/" + pdfName;

            if(isInDirectory(cordova.getActivity().getFilesDir().getAbsolutePath()+"/pdf", pdfName) && new File(downpdfPath).exists()){
                Intent pdfIntent = new Intent(cordova.getActivity(), PDFBrowse.class);
                pdfIntent.putExtra("pdfName", pdfName);
                cordova.getActivity().startActivity(pdfIntent);
            } else {
                ToastUtil.show(cordova.getActivity(), "文件出错请重新下载");
            }
        } else if(action.equals("isWifi")){
            // Replies with an error when MyUtils.getNetTypeName returns its no-network text, with
            // 1 for "WIFI", and with 0 for any other network type.
            String netType = MyUtils.getNetTypeName(cordova.getActivity());
            if(netType.equals("无网络")){
                callbackContext.error("");

            } else {
                if(netType.equals("WIFI")){
                    callbackContext.success(1);
                } else {
                    callbackContext.success(0);
                }
            }
        } else if(action.equals("getUniqueId")){
            String vinId = InterfacePlugin.deviceID(cordova.getActivity());
            callbackContext.success(vinId);
        } else if(action.equals("changePDFName")){
            // Both the temporary name and the final name must resolve inside files/pdf, and the
            // temporary file must exist, before renameTo runs; no callback is sent either way.
            JSONObject jsonobject = JSONObjectInjector.JSONObjectInjector(args.getString(0), "com/garsavik/cordova/appinfo/AppInfo", "execute");
            String tempName = jsonobject.getString("tempName");
            String fileName = jsonobject.getString("fileName");

            String downpdfPath = cordova.getActivity().getFilesDir().getAbsolutePath()+"/pdf/";

            File oldName = new File(downpdfPath+tempName);
            if(isInDirectory(downpdfPath, tempName) && isInDirectory(downpdfPath, fileName) && oldName.exists()){
                oldName.renameTo(new File(downpdfPath+fileName));
            }
        } else if(action.equals("fenceIdSuccess")){
            final String result = args.getString(0);
            // The result goes to FoundCarActivity.getAddFenceId only while that screen exists,
            // posted through the main activity's UI thread.
            if(FoundCarActivity.instance() != null){
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        MobileDispatcher.IxnodorThreadStart();
                        FoundCarActivity.instance().getAddFenceId(result);
                        MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                    }
                });
            }
        } else if(action.equals("showStatus")){
            // Any open BaseActivity loading dialog is closed first, whatever the message turns out
            // to be.
            if(BaseActivity.getInstance() != null){
                BaseActivity.getInstance().closeLoadingDialog();
            }
            String msg = args.getString(0);

            // With exactly two args, the second string becomes the message and the first is
            // ignored; for example, ["x","token not exists"] returns false.
            if (args.length()==2){
                msg = args.getString(1);
            }

            // The message is matched as a substring against fixed markers in order. The
            // fence-failure marker removes the marker on the car screen, the missing-trajectory
            // marker closes that screen's loading dialog, the empty-fence-list marker tells the
            // list screen, and the team-creation marker shows nothing. Any other message becomes a
            // toast.
            if(msg.equals("token not exists")){
                return false;
            } else if (msg.indexOf("设置围栏失败") != -1){
                // A screen is reached only while it is open; the markers go on its UI thread.
                final FoundCarActivity fenceActivity = FoundCarActivity.instance();
                if (fenceActivity != null) {
                    fenceActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            MobileDispatcher.IxnodorThreadStart();
                            fenceActivity.removeMarker();
                            MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                        }
                    });
                }
            } else if (msg.indexOf("该轨迹不存在") != -1){
                if (DrivingTrajectory.instance() != null) {
                    DrivingTrajectory.instance().closeLoadingDialog();
                }
            } else if(msg.indexOf("获取围栏列表为空") != -1){
                if (ElecFenceListActivity.instance() != null) {
                    ElecFenceListActivity.instance().fenceListIsEmpty();
                }
            } else if(msg.indexOf("创建队伍失败") != -1){

            } else {
                // msg is reassigned above, so it is not effectively final and the anonymous
                // Runnable cannot capture it; this copy is captured instead.
                final String finalMsg = msg;
                cordova.getActivity().runOnUiThread(new Runnable() {

                    public void run() {
                        MobileDispatcher.IxnodorThreadStart();

                        ToastUtil.show(cordova.getActivity(), finalMsg);

                        MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                    }

                });
            }
        } else if(action.equals("goToMain")){
            // Only closes the car location screen if it exists; no other screen is started here.
            final FoundCarActivity foundActivity = FoundCarActivity.instance();
            if(foundActivity != null){
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        MobileDispatcher.IxnodorThreadStart();
                        foundActivity.finish();
                        MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                    }
                });

            }

        } else if (action.equals("keepAddress")) {
            // lat and lng are read with getString and passed on as string extras, so numeric JSON
            // values arrive as their text form.
            Intent intent = new Intent(cordova.getActivity(), KeepAddressActivity.class);
            JSONObject jsonObject = args.getJSONObject(0);
            String lat = jsonObject.getString("lat");
            String lng = jsonObject.getString("lng");
            String name = jsonObject.getString("name");
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            intent.putExtra("name", name);//收藏地址名称
            cordova.getActivity().startActivity(intent);
            return true;
        } else if (action.equals("playBackVideo")) {
            String data = args.getString(0);
            // The Info built by Gson goes to the player as the intent extra "info", which requires
            // Info to be Parcelable or Serializable for this putExtra call to compile.
            Info info = new Gson().fromJson(data, Info.class);

            Intent mIntent = new Intent(cordova.getActivity(), VideoActivity.class);
            mIntent.putExtra("info", info);
            cordova.getActivity().startActivity(mIntent);
            return true;
        } else if (action.equals("playPanoBackVideo")) {
            String data = args.getString(0);
            Info info = new Gson().fromJson(data, Info.class);

            Intent mIntent = new Intent(cordova.getActivity(), PanoVideoActivity.class);
            mIntent.putExtra("info", info);
            cordova.getActivity().startActivity(mIntent);
            return true;
        } else if (action.equals("shareAll")) {//分享弹窗
            shareAll(args, callbackContext);
            return true;
        } else if (action.equals("popToRootView")) {
            // Starts MainActivity with no intent flags, so what happens to the screens above it
            // depends on how MainActivity is declared.
            cordova.getActivity().startActivity(new Intent(cordova.getActivity(),MainActivity.class));
            return true;
        } else if(action.equals("closeLoadingDialog")){
            // Only acts when KeepAddressActivity has an instance that is a BaseActivity: its
            // loading dialog is closed and it finishes. Otherwise the action returns false.
            if(KeepAddressActivity.getInstance() != null && KeepAddressActivity.getInstance() instanceof BaseActivity){
                BaseActivity keepAddresstActivity = KeepAddressActivity.getInstance();
                keepAddresstActivity.closeLoadingDialog();
                keepAddresstActivity.finish();
                return true;
            }
        } else if(action.equals("getFilePath")){
            getFilePath(callbackContext);
            return true;
        } else if(action.equals("getIDNumber")){

        } else if(action.equals("Handbook")){
            cordova.getActivity().startActivity(new Intent(cordova.getActivity(), SpeakActivity.class));
            return true;
        }else if(action.equals("idRecognition")){
            // The static is set before the path is checked, so even a rejected call replaces it.
            // An empty path replies with an error straight away.
            mAllbackContext = callbackContext;
            String idPath = args.getString(0);
            if(TextUtils.isEmpty(idPath)){
                mAllbackContext.error("");
            } else {
                if(idPath.contains("file://")){
                    idPath = idPath.replace("file://", "");
                }
                IdRecoUtil.idReco(idPath,mAllbackContext);
            }

            return true;
        } else if(action.equals("convert")) {
            // Encrypts the password bytes with RSAUtils using the public key from AllKey after
            // BaseUtils.decode, and replies with BaseUtils.encode of the result. Any exception
            // still replies through success, with an empty string, so JavaScript has to treat an
            // empty value as a failure.
            String password = args.getString(0);
            try {
                byte[] publicKeyBytes = BaseUtils.decode(AllKey.instance().getPassWordKey());
                byte[] passwords = RSAUtils.encryptByPublicKey(password.getBytes(), publicKeyBytes);
                callbackContext.success(BaseUtils.encode(passwords));
            } catch (Exception e) {
                callbackContext.success("");
                e.printStackTrace();
            }
        } else if(action.equals("removeSplashScreen")){
            // Runs on the UI thread and calls removeSplashScreen on MainActivity.instance()
            // without a null check.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    MobileDispatcher.IxnodorThreadStart();
                    MainActivity.instance().removeSplashScreen();
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });
        } else if(action.equals("resetIsShareCancel")){
            this.shareCancelFlag = 0;
        }else if(action.equals("getIsShareCancel")){
            callbackContext.success("" + this.shareCancelFlag);
        }else if(action.equals("shareWeChatMoments")){
            shareWeChatMoments(args,callbackContext);
            return true;
        }
        return false;
    }

    /**
     * Writes the text in args[0] to log.txt under the app's external Log directory on a new
     * thread, so the bridge call returns before the write happens. The directory is created first
     * if it is missing.
     */
    public void logToFile(final JSONArray args, final CallbackContext callbackContext){

        new Thread(new Runnable() {
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                String dir = cordova.getActivity().getExternalFilesDir("/Log/").getAbsolutePath();
                File dirFile = new File(dir);
                if(!dirFile.exists()){
                    dirFile.mkdirs();
                }
                BufferedWriter bufw = null;
                try {
                    File file = new File(dirFile, "log.txt");
                    // The stream is opened in append mode and no line separator is added, so
                    // writing "a" and then "b" leaves "ab" in the file; the caller has to supply
                    // any newlines.
                    FileOutputStream fos = new FileOutputStream(file, true);
                    bufw = new BufferedWriter(new OutputStreamWriter(fos));

                    bufw.write(args.getString(0));
                    // The reply goes out before the writer is closed in finally, and that close is
                    // what pushes the buffered text into the file.
                    callbackContext.success("write success");

                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                }finally {
                    try{
                        if(bufw != null)
                            bufw.close();
                    } catch(IOException e){
                        e.printStackTrace();
                    }

                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            }
        }).start();

    }


  /**
   * Replies with a JSON object of package name, versionName and versionCode. If the package lookup
   * throws NameNotFoundException, the defaults "unknown" and -1 are sent instead.
   */
  private void getAppInfo(CallbackContext callbackContext) {
    String identifier = cordova.getActivity().getPackageName();
    PackageManager manager = cordova.getActivity().getPackageManager();
    String appVersion = "unknown";
    int appBuild = -1;
    try {
      PackageInfo info = manager.getPackageInfo(identifier, 0);
      appVersion = info.versionName;
      appBuild = info.versionCode;
    } catch (PackageManager.NameNotFoundException e) {}

      JSONObject retval = JSONObjectInjector.JSONObjectInjector("com/garsavik/cordova/appinfo/AppInfo", "getAppInfo");
    try {
      retval.put("identifier", identifier);
      retval.put("version", appVersion);
      retval.put("build", appBuild);
    } catch (JSONException e) {
        callbackContext.error(e.getMessage());
    }

    callbackContext.success(retval);
  }

  /**
   * 获取私有文件目录
   */
  private void getFilePath(CallbackContext callbackContext) {
    // The reply is sent first, and only afterwards is the appTheme directory under that path
    // created if it is missing.
    String filePath = cordova.getActivity().getFilesDir().getAbsolutePath();
    callbackContext.success(filePath);

    File imageCacheDir = new File(filePath, "appTheme");
    if (!imageCacheDir.exists()) {
      imageCacheDir.mkdirs();
    }
  }

  /**
   * Replies with versionName, or "unknown" when the package lookup fails.
   */
  private void getVersion(CallbackContext callbackContext) {
    String identifier = cordova.getActivity().getPackageName();
    PackageManager manager = cordova.getActivity().getPackageManager();
    String appVersion = "unknown";
    try {
      PackageInfo info = manager.getPackageInfo(identifier, 0);
      appVersion = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {}

    callbackContext.success(appVersion);
  }

  private void getIdentifier(CallbackContext callbackContext) {
    String identifier = cordova.getActivity().getPackageName();
    callbackContext.success(identifier);
  }

  /**
   * Both paths are resolved to canonical form, which removes ".." segments and follows links, and
   * the target must start with the base plus a separator. For example, dir "/f/pdf" with "a.pdf"
   * gives "/f/pdf/a.pdf", so the result is true; with "../x" it gives "/f/x", so false. A null
   * name or an IOException also yields false.
   */
  private static boolean isInDirectory(String dir, String name) {
    if (name == null) {
      return false;
    }
    try {
      String base = new File(dir).getCanonicalPath();
      String target = new File(dir, name).getCanonicalPath();
      return target.startsWith(base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

    /**
     * The title URL, the page URL and the site URL are all the same share page, built from the
     * application's base URL with args[0] as destId and args[1] as myId, inserted as given. This
     * method needs MainActivity.instance() to be set, and it sends no reply; only a cancel leaves
     * a trace, through shareCancelFlag.
     */
    public void share(JSONArray args, CallbackContext callbackContext) throws JSONException{
        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();

        oks.setTitle("in Call");// 分享标题
        oks.setTitleUrl(((IMUserApplication)MainActivity.instance().getApplication()).getBaseUrl() + "/appserver/static/share.html?destId=" + args.getString(0) + "&myId=" + args.getString(1));
        // text是分享文本
        oks.setText("看看我要去哪，点击获取我的行车目的地");
        // 分享图片链接
        oks.setImageUrl("https://mmbiz.qlogo.cn/mmbiz_png/hLiat7fxiajVFqZVd2mqAibPeXb1n82OsxTKEBehYRibHuibSsDiafUoBAOR9xYNqSibXcq3GR97NAbjB813IHbfDfEqA/0?wx_fmt=png");
        oks.setUrl(((IMUserApplication)MainActivity.instance().getApplication()).getBaseUrl() + "/appserver/static/share.html?destId=" + args.getString(0) + "&myId=" + args.getString(1));
        oks.setSite(cordova.getActivity().getString(R.string.app_name));
        oks.setSiteUrl(((IMUserApplication)MainActivity.instance().getApplication()).getBaseUrl() + "/appserver/static/share.html?destId=" + args.getString(0) + "&myId=" + args.getString(1));

        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
            }

            @Override
            public void onCancel(Platform platform, int i) {
                AppInfo.this.shareCancelFlag = 1;
            }
        });

        oks.show(cordova.getActivity());
    }

    /**
     * An empty image path shows a toast on the UI thread and returns with no dialog and no reply.
     * Otherwise the panel hides QZone and WechatMoments and shares only the local image. All three
     * listener methods are empty, so this share never changes shareCancelFlag.
     */
    public void commShare(JSONArray args, CallbackContext callbackContext) throws JSONException{
        String imagePath = args.getString(0);
        if(TextUtils.isEmpty(imagePath)){
            cordova.getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    MobileDispatcher.IxnodorThreadStart();

                    ToastUtil.show(cordova.getActivity(),"分享图片不存在！");

                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }

            });
            return;
        }
        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();

        // 隐藏QQ空间和微信朋友圈
        oks.addHiddenPlatform(QZone.NAME);
        oks.addHiddenPlatform(WechatMoments.NAME);

        oks.setImagePath(imagePath);
        oks.setCallback(new PlatformActionListener() {

            @Override
            public void onError(Platform platform, int arg1, Throwable arg2) {
            }

            @Override
            public void onComplete(Platform platform, int arg1, HashMap<String, Object> arg2) {
            }

            @Override
            public void onCancel(Platform arg0, int arg1) {
            }
        });

        oks.show(cordova.getActivity());
    }
    //分享排名信息
    public void shareMyWall(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // args[0] is the link used for the title, the page and the site, and args[1] is the rank
        // placed into the share text. A cancel sets shareCancelFlag.
        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();

        oks.setTitle("in Call");// 分享标题
        oks.setTitleUrl(args.getString(0));
        // text是分享文本
        oks.setText("我在星程in Call排行第"+args.getString(1)+"名，快来看看你的车技排名吧");
        // 分享图片链接
        oks.setImageUrl("https://mmbiz.qlogo.cn/mmbiz_png/hLiat7fxiajVFqZVd2mqAibPeXb1n82OsxTKEBehYRibHuibSsDiafUoBAOR9xYNqSibXcq3GR97NAbjB813IHbfDfEqA/0?wx_fmt=png");
        oks.setUrl(args.getString(0));
        oks.setSite(cordova.getActivity().getString(R.string.app_name));
        oks.setSiteUrl(args.getString(0));

        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
            }

            @Override
            public void onCancel(Platform platform, int i) {
                AppInfo.this.shareCancelFlag = 1;
            }
        });

        oks.show(cordova.getActivity());
    }

    //分享行驶里程信息
    public void createShare(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // This follows the same layout as shareMyWall, but args[1] is the distance placed into the
        // share text.
        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();

        oks.setTitle("in Call");// 分享标题
        oks.setTitleUrl(args.getString(0));
        // text是分享文本
        oks.setText("今天我行驶了"+args.getString(1)+"公里，加入星程in Call，及时掌握行程报告");
        // 分享图片链接
        oks.setImageUrl("https://mmbiz.qlogo.cn/mmbiz_png/hLiat7fxiajVFqZVd2mqAibPeXb1n82OsxTKEBehYRibHuibSsDiafUoBAOR9xYNqSibXcq3GR97NAbjB813IHbfDfEqA/0?wx_fmt=png");
        oks.setUrl(args.getString(0));
        oks.setSite(cordova.getActivity().getString(R.string.app_name));
        oks.setSiteUrl(args.getString(0));

        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
            }

            @Override
            public void onCancel(Platform platform, int i) {
                AppInfo.this.shareCancelFlag = 1;
            }
        });

        oks.show(cordova.getActivity());
    }


  /**
   * optString returns an empty string for missing keys, so an absent Title falls back to "in
   * Call". The link fields and the image are set only when Url is non-empty, and TitleUrl falls
   * back to Url. For example, {"Text":"hi","Url":"u"} shares the title "in Call", the text "hi"
   * and the title URL "u".
   */
  public void shareAll(JSONArray args, CallbackContext callbackContext) throws JSONException{
        JSONObject object = args.getJSONObject(0);
        String title = object.optString("Title");
        String _titleUrl = object.optString("TitleUrl");
        String text = object.optString("Text");
        String url = object.optString("Url");


        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();

        if(TextUtils.isEmpty(title)){
            oks.setTitle("in Call");
        }else{
            oks.setTitle(title);
        }
        oks.setText(text);

        if(!url.isEmpty()){
            if(_titleUrl.isEmpty()){
                oks.setTitleUrl(url);
            }else{
                oks.setTitleUrl(_titleUrl);
            }
            oks.setImageUrl("https://mmbiz.qlogo.cn/mmbiz_png/hLiat7fxiajVFqZVd2mqAibPeXb1n82OsxTKEBehYRibHuibSsDiafUoBAOR9xYNqSibXcq3GR97NAbjB813IHbfDfEqA/0?wx_fmt=png");
            oks.setUrl(url);
            oks.setSite(cordova.getActivity().getString(R.string.app_name));
            oks.setSiteUrl(url);
        }

        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
            }

            @Override
            public void onCancel(Platform platform, int i) {
                AppInfo.this.shareCancelFlag = 1;
            }
        });

        oks.show(cordova.getActivity());
  }

    /**
     * This is the only share method that replies through callbackContext: success carries the
     * platform's action code, and failure or cancel send the errors "error" and "cancel".
     * setPlatform targets WechatMoments alone. args[0] is both the title and the text, args[1] is
     * the image URL, args[2] is the link, and shareCancelFlag is left unchanged.
     */
    public void shareWeChatMoments(JSONArray args, final CallbackContext callbackContext) throws JSONException{
        Log.e(TAG, "shareWeChatMoments: " );
        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setPlatform(WechatMoments.NAME);
        oks.setTitle(args.getString(0));
        oks.setText(args.getString(0));
        oks.setImageUrl(args.getString(1));
        oks.setUrl(args.getString(2));
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                callbackContext.success(i);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                callbackContext.error("error");
            }

            @Override
            public void onCancel(Platform platform, int i) {
                callbackContext.error("cancel");
            }
        });
        oks.show(cordova.getActivity());

    }
}
