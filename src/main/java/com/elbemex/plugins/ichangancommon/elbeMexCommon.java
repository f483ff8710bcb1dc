/*
 * Cordova plugin that routes JavaScript actions by name in execute: starting a DownloadDialog for
 * a URL, checking for or launching installed apps, opening route, navigation and QR-scan screens,
 * and reporting package and device details. Downloads and scans may first need a runtime
 * permission; in that case the request's inputs are kept in fields, and onRequestPermissionResult
 * resumes the work once it is granted. A scan is started for result and the plugin registers
 * itself with Cordova, so onActivityResult receives the scanned text and pushes it into the page
 * by calling window.callBackData. Unknown actions return false.
 */
package com.elbemex.plugins.ichangancommon;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.webkit.URLUtil;

import cn.com.alnevex.changancv.tools.ToastUtil;
import cn.com.alnevex.kaicheng.MainActivity;
import cn.com.alnevex.kaicheng.activity.AutoNaviRouteActivity;
import cn.com.alnevex.kaicheng.activity.CaptureActivity;
import cn.com.alnevex.motorcade.GPSNaviActivity;
import cn.com.alnevex.packaging.InterfacePlugin;
import cn.com.alnevex.util.BlueUtil;
import cn.com.alnevex.util.InCallLog;
import cn.com.alnevex.util.NetworkUtil;
import cn.com.alnevex.util.PermissionUtil;

import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class elbeMexCommon extends CordovaPlugin {
    /**
     * Request code for the scanner activity started in launchScanMode.
     */
    private static final int SCANNIN_GREQUEST_CODE = 1;
    private static final String TAG = "elbeMexCommon";
    /**
     * Kept distinct from the storage permission code so onRequestPermissionResult can tell the two
     * requests apart.
     */
    private static final int SCAN_CAMERA_PERMISSION_REQUEST = 10;

    /**
     * scanMode, murl and mdownMode carry inputs from execute to launchScanMode or
     * onRequestPermissionResult, which run later; a new request overwrites the earlier values.
     */
    private String scanMode = "";
    private String murl = "";
    private String mdownMode = "";
    /**
     * Static, so it is shared by every instance of the plugin; each scanBarCode call replaces it.
     */
    public static CallbackContext callbackContext;
    private CallbackContext mcallbackContext = null;

    /**
     * Each branch returns true once it has handled its action, even where it reports an error
     * through the callback; only an unrecognised action or a failed openApp launch returns false.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext coolCallbackContext) throws JSONException {
        //下载
        if (action.equals("download")) {
            String url = args.getString(0);
            String downMode = args.getString(1);
            //验证地址是否正确的rui地址
            if (!URLUtil.isValidUrl(url)) {
                BlueUtil.recordPackageInstallResult(cordova.getActivity(), "安装包下载失败：地址不正确");
                coolCallbackContext.error("不正确的地址");
                return true;
            }
            // When checkRequest returns false the download is deferred: the URL, mode and callback
            // are kept so the storage branch of onRequestPermissionResult can start it.
            if (PermissionUtil.checkRequest(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionUtil.REQUET_CODE_WRITE_EXTERNAL_STORAGE)) {
                DownloadDialog downloadDialog = new DownloadDialog(cordova.getActivity(), url, downMode);
                downloadDialog.start();
            } else {
                murl = url;
                mdownMode = downMode;
                mcallbackContext = coolCallbackContext;
            }

            // Success is sent at once in both cases, so it means the request was accepted, not
            // that the file was downloaded or permission granted.
            coolCallbackContext.success();
            return true;
        }

        //检测应用是否存在
        if (action.equals("appExists")) {
            String check = args.getString(0);
            String ret = appInstalledOrNot(check);
            coolCallbackContext.success(ret);
            return true;
        }

        // getDeviceId and hideLoadingImg are accepted with no work and no callback.
        if (action.equals("getDeviceId")) {
            return true;
        }

        if (action.equals("hideLoadingImg")) {
            return true;
        }

        //扫描二维码
        if (action.equals("scanBarCode")) {
            Activity activity = cordova.getActivity();
            // optString yields an empty string when no mode is given, so launchScanMode always
            // puts a non-null scan_mode extra.
            scanMode = args.optString(0);
            callbackContext = coolCallbackContext;
            int cameraPermission = PermissionChecker.checkSelfPermission(activity, Manifest.permission.CAMERA);
            if (cameraPermission == PermissionChecker.PERMISSION_GRANTED) {
                launchScanMode();
            } else {
                // The scan resumes in onRequestPermissionResult under
                // SCAN_CAMERA_PERMISSION_REQUEST; if the camera is refused the scanner is not
                // opened and this call sends no result.
                PermissionHelper.requestPermissions(this, SCAN_CAMERA_PERMISSION_REQUEST, new String[]{Manifest.permission.CAMERA});
            }
            return true;
        }

        if (action.equals("openApp")) {
            // 取得包名
            String pkgName = args.getString(0);
            // 根据包名取得主入口的Intent
            Intent intent = cordova.getActivity().getPackageManager().getLaunchIntentForPackage(pkgName);
            // getLaunchIntentForPackage gives null when the package is not installed or has no
            // launcher entry, so nothing is started.
            if (intent == null) {
                coolCallbackContext.error("no this application");
                return true;
            }
            // The second argument is required; a missing value throws JSONException out of execute
            // before any launch.
            String nomal = args.getString(1);
            try {
                // Each top-level value becomes an intent extra by its runtime type, String,
                // Integer or Boolean; other types such as Double, Long or nested objects are
                // skipped, so {"a":"x","n":3,"d":1.5} adds a and n but not d. Any exception while
                // building extras is only logged, and the app still opens with whatever extras
                // were added.
                JSONObject jo = JSONObjectInjector.JSONObjectInjector(nomal, "com/elbemex/plugins/ichangancommon/elbeMexCommon", "execute");
                Iterator<String> iterator = jo.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = jo.get(key);
                    if (jo.get(key) instanceof String) {
                        intent.putExtra(key, value.toString());
                    } else if (jo.get(key) instanceof Integer) {
                        intent.putExtra(key, (int) value);
                    } else if (jo.get(key) instanceof Boolean) {
                        intent.putExtra(key, (boolean) value);
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // Only a failure to start the activity sends an error and returns false.
            try {
                cordova.getActivity().startActivity(intent);
                coolCallbackContext.success();
                return true;
            } catch (Exception exception) {
                exception.printStackTrace();
                coolCallbackContext.error(exception.getMessage());
                return false;
            }
        }


        if (action.equals("openAutoNaviRouteView")) {
            /*高德充电
            参数：1.当前页码
            2.carId
            3.充电站的地址列表
            4.token*/

            int currentId = args.getInt(0);
            String carId = args.getString(1);
            JSONArray addressList = args.getJSONArray(2);
            String special = args.getString(3);
            // The address array is turned into its JSON text so it fits in a single string extra.
            String addressListStr = String.valueOf(addressList);
            Intent intent = new Intent(cordova.getActivity(), AutoNaviRouteActivity.class);
            intent.putExtra("currentId", currentId);
            intent.putExtra("carId", carId);
            intent.putExtra("addressListStr", addressListStr);
            // The fourth argument is stored under the extra name token.
            intent.putExtra("token", special);
            // No success or error is sent back for this action.
            cordova.getActivity().startActivity(intent);
            return true;
        }


        if (action.equals("startNavi")) {
            startNavi(args, coolCallbackContext);
            return true;
        }

        if (action.equals("getUpdateInfo")) {
            getUpdateInfo(coolCallbackContext);
            return true;
        }

        if (action.equals("getDeviceInfo")) {
            getDeviceInfo(coolCallbackContext);
            return true;
        }

        return false;
    }

    /**
     * Arguments are read in the order start latitude, start longitude, address, end latitude, end
     * longitude. Success is sent even when an argument fails to parse, in which case no activity
     * is started; the returned value is always null.
     */
    public Boolean startNavi(JSONArray args, CallbackContext callbackContext) {
        try {
            double slat = args.getDouble(0);
            double slng = args.getDouble(1);
            String address = args.getString(2);
            // A JSON null, or the literal text null, is read as the string null and becomes an
            // empty address.
            if (address.equals("null")) {
                address = "";
            }
            double elat = args.getDouble(3);
            double elng = args.getDouble(4);
            Intent intent = new Intent(cordova.getActivity(), GPSNaviActivity.class);
            Bundle bundle = new Bundle();
            bundle.putDouble("slng", slng);
            bundle.putDouble("slat", slat);
            bundle.putDouble("elng", elng);
            bundle.putDouble("elat", elat);
            bundle.putString("address", address);
            intent.putExtras(bundle);
            cordova.getActivity().startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success();
        return null;
    }

    /**
     * Returns JSON as a hand-built string, not a JSONObject, so the page receives text to parse; a
     * missing package gives {"exists":false}, an installed one gives exists true plus its
     * versionName.
     */
    private String appInstalledOrNot(String uri) {
        PackageManager pm = cordova.getActivity().getPackageManager();
        String versionName = "";
        String infor = "";
        try {
            PackageInfo pi = pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            versionName = pi.versionName;
            infor = "{\"exists\":true,\"version\":\"" + versionName + "\"}";
        } catch (PackageManager.NameNotFoundException e) {
            infor = "{\"exists\":false}";
        }
        return infor;
    }

    //扫描完成后把结果回传给页面
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned intent is handled, whatever the request or result code; the log line reads
        // result, longitude, latitude, address and city from its extras.
        if (data != null && !"".equals(data)) {
            Bundle bundle = data.getExtras();
            InCallLog.v("返回回来的数据", bundle.getString("result") + "','" + bundle.getDouble("longitude") + "','" + bundle.getDouble("latitude") + "','" + bundle.getString("address") + "','" + bundle.getString("city"));
            String result = bundle.getString("result");
            // JSONObject.quote escapes quotes and backslashes so the result is a valid JavaScript
            // string literal; a null result becomes the text null through String.valueOf.
            String url = "javascript:window.callBackData(" + JSONObject.quote(String.valueOf(result)) + ")";
            webView.loadUrl(url);
        }
    }

    /**
     * Sends the app's package name, versionCode, versionName and deviceId as one JSON object; a
     * NameNotFoundException sends an error with an empty message.
     */
    private void getUpdateInfo(CallbackContext callbackContext) {
        try {
            PackageManager pManager = cordova.getActivity().getPackageManager();
            //获取包名
            String packName = cordova.getActivity().getPackageName();
            // Flag 0 asks PackageManager for basic package info only.
            PackageInfo packInfo = pManager.getPackageInfo(packName, 0);

            Map<String, Object> mapInfo = new HashMap<>();
            mapInfo.put("packageName", packName);
            mapInfo.put("versionCode", packInfo.versionCode);
            mapInfo.put("versionName", packInfo.versionName);
            mapInfo.put("deviceId", InterfacePlugin.deviceID(cordova.getActivity()));
            // JSONObject.wrap turns a Map into a JSONObject, which is why the cast holds.
            JSONObject json = (JSONObject) JSONObject.wrap(mapInfo);
            callbackContext.success(json);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            callbackContext.error("");
        }
    }

    private void getDeviceInfo(CallbackContext callbackContext) {
        Map<String, Object> map = new HashMap<>();
        map.put("deviceId", InterfacePlugin.deviceID(cordova.getActivity()));
        map.put("systemVersion", Build.VERSION.RELEASE);
        map.put("phoneModel", Build.MODEL);
        map.put("signalType", NetworkUtil.getNetworkType(cordova.getActivity()));
        // Signal strength comes from the Wi-Fi helper when the network type string is exactly
        // WIFI, otherwise from MainActivity's current instance; the network type is queried twice,
        // once for the map and once for this choice.
        Object signalStrength = NetworkUtil.getNetworkType(cordova.getActivity()).equals("WIFI") ? NetworkUtil.getWifiSignal(cordova.getActivity()) : MainActivity.instance().getSignalStrength();
        map.put("signalStrength", signalStrength);
        JSONObject json = (JSONObject) JSONObject.wrap(map);
        callbackContext.success(json);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Only grantResults[0] is read, as each request made here asks for a single permission.
        if (requestCode == SCAN_CAMERA_PERMISSION_REQUEST) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) launchScanMode();
        } else if (requestCode == PermissionUtil.REQUET_CODE_WRITE_EXTERNAL_STORAGE) {
            // Starts the download deferred by execute, using the URL and mode saved there.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DownloadDialog downloadDialog = new DownloadDialog(cordova.getActivity(), murl, mdownMode);
                downloadDialog.start();
            } else {
                ToastUtil.show(cordova.getActivity(), "您拒绝了存储权限，无法升级!");
            }

        }
    }

    private void launchScanMode() {
        Intent intent = new Intent(cordova.getActivity(), CaptureActivity.class);
        // scan_mode passes the mode from scanBarCode on to CaptureActivity.
        intent.putExtra("scan_mode", scanMode);
        cordova.getActivity().startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
        // Registers this plugin so Cordova forwards the scanner's result to onActivityResult.
        cordova.setActivityResultCallback(this);
    }
}
