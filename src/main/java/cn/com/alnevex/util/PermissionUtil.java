/*
 * Asks for Android runtime permissions, either directly through an Activity with ActivityCompat or
 * through a Cordova plugin with PermissionHelper. Each request method checks which permissions are
 * missing, asks only for those, and returns at once; the user's answer arrives later in the
 * caller's permission-result callback under the request code used, where isUserAccept can find the
 * first denied entry. Below API 23 the request methods skip all checks and either do nothing or
 * return true, as runtime permission requests start at that version. No state is shared between
 * calls.
 */
package cn.com.alnevex.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;

public class PermissionUtil {
    /** 用户允许全部权限 **/
    public static final int USER_ACCEPT = -1 ;

    /**
     * Callers pick a request code and get it back in the result callback; checkRequest(Activity,
     * String) and the two-argument requestPermissionArray use a fixed 16 instead.
     */
    public static final int REQUET_CODE_PERMISSIONS = 1200 ;

    public static final int REQUET_CODE_ACCESS_FINE_LOCATION = 1000 ;
    public static final int REQUET_CODE_READ_PHONE_STATE = 1002 ;
    public static final int REQUET_CODE_WRITE_EXTERNAL_STORAGE = 1004 ;
    public static final int REQUET_CODE_CAMERA = 1006 ;
    public static final int REQUET_CODE_READ_CONTACTS = 1008 ;
    public static final int REQUET_CODE_RECORD_AUDIO = 1010 ;
    public static final int REQUET_CODE_BODY_SENSORS = 1012 ;

    /**
     * Walks seven permissions in a fixed order and, at the first one not granted, asks once for
     * every missing one from getPermissionArray and returns, so one call makes at most one system
     * request and nothing is requested when all seven are granted. Exceptions are printed and
     * swallowed, so the caller gets no sign of failure.
     */
    public static void requestPermissions(Activity context, int requestCode){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // 如果定位位置权限未被授权，则请求权限
                    ActivityCompat.requestPermissions(context, PermissionUtil.getPermissionArray(context), requestCode);
                    return ;
                }
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // 如果读取电话状态权限未被授权，则请求权限
                    ActivityCompat.requestPermissions(context, PermissionUtil.getPermissionArray(context), requestCode);
                    return ;
                }
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // 如果读取文件系统状态权限未被授权，则请求权限
                    ActivityCompat.requestPermissions(context, PermissionUtil.getPermissionArray(context), requestCode);
                    return ;
                }
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // 如果相机权限
                    ActivityCompat.requestPermissions(context, PermissionUtil.getPermissionArray(context), requestCode);
                    return ;
                }
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    // 如果通讯录权限
                    ActivityCompat.requestPermissions(context, PermissionUtil.getPermissionArray(context), requestCode);
                    return ;
                }
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // 如果录音权限
                    ActivityCompat.requestPermissions(context, PermissionUtil.getPermissionArray(context), requestCode);
                    return ;
                }
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
                    // 如果身体传感器权限
                    ActivityCompat.requestPermissions(context, PermissionUtil.getPermissionArray(context), requestCode);
                    return ;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the not-yet-granted permissions in the same order requestPermissions checks them; with
     * all granted it returns an empty array. Example: with only CAMERA and RECORD_AUDIO missing,
     * the result is {CAMERA, RECORD_AUDIO}. It does not check the SDK version itself.
     */
    public static String[] getPermissionArray(Activity context){
        List<String> permissions = new ArrayList<String>();

        // 定位位置权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // 电话状态权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.READ_PHONE_STATE);

        // 读取文件权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // 相机权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.CAMERA);

        // 通信录权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.READ_CONTACTS);

        // 录音权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.RECORD_AUDIO);

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.BODY_SENSORS);

        return permissions.toArray(new String[permissions.size()]) ;
    }

    /**
     * Returns true when the permission is already held or the device is below API 23; otherwise it
     * starts a request with code 16 and returns false, so the caller should wait for the result
     * callback instead of going on.
     */
    public static boolean checkRequest(Activity context, String permission){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context, new String[]{permission}, 16);
                return false ;
            }
        }
        return true ;
    }

    /**
     * Same contract as the Activity version, but the check and request go through PermissionHelper
     * with the caller's requestCode, so the answer comes back under that code.
     */
    public static boolean checkRequest(CordovaPlugin plugin, String permission, int requestCode){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionHelper.hasPermission(plugin, permission)) {
                PermissionHelper.requestPermissions(plugin, requestCode, new String[]{permission});
                return false ;
            }
        }
        return true ;
    }

    public static boolean checkRequest(CordovaPlugin plugin, String[] permission, int requestCode){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the first two entries are checked and holding either one is enough, so the
            // array needs at least two elements or this line throws
            // ArrayIndexOutOfBoundsException; when neither is held, the whole array is requested.
            boolean requestPermission = PermissionHelper.hasPermission(plugin, permission[0]) || PermissionHelper.hasPermission(plugin, permission[1]) ;
            if (!requestPermission) {
                PermissionHelper.requestPermissions(plugin, requestCode, permission);
                return false ;
            }
        }
        return true ;
    }

    /**
     * Checks each permission, requests only the missing ones under code 16, and returns true only
     * if none was missing; null or empty input and devices below API 23 return true with no
     * request. Example: {CAMERA, RECORD_AUDIO} with CAMERA granted requests {RECORD_AUDIO} and
     * returns false.
     */
    public static final boolean requestPermissionArray(Activity activity, String[] permissions) {
        if (permissions != null && permissions.length != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean allGranted = true;

                ArrayList mpermissionsList = new ArrayList();
                for (int index = 0; index < permissions.length; ++index) {


                    String value = permissions[index];
                    int result = ActivityCompat.checkSelfPermission(activity, value);
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        mpermissionsList.add(value);
                    }
                }
                // Skipping the call when nothing is missing avoids starting a request with an
                // empty permission list.
                if (mpermissionsList.size() > 0) {
                    ActivityCompat.requestPermissions(activity, (String[]) mpermissionsList.toArray(new String[mpermissionsList.size()]), 16);
                }

                return allGranted;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Same as the two-argument version except the caller's requestCode replaces 16, letting the
     * result callback tell this request apart from others.
     */
    public static final boolean requestPermissionArray(Activity activity, String[] permissions, int requestCode) {
        if (permissions != null && permissions.length != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean allGranted = true;

                ArrayList mpermissionsList = new ArrayList();
                for (int index = 0; index < permissions.length; ++index) {


                    String value = permissions[index];
                    int result = ActivityCompat.checkSelfPermission(activity, value);
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        mpermissionsList.add(value);
                    }
                }
                if (mpermissionsList.size() > 0) {
                    ActivityCompat.requestPermissions(activity, (String[]) mpermissionsList.toArray(new String[mpermissionsList.size()]), requestCode);
                }

                return allGranted;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Cordova counterpart of the Activity versions: hasPermission replaces checkSelfPermission,
     * and the missing subset is requested through the plugin with the given requestCode; the
     * return value follows the same rules.
     */
    public static final boolean requestPermissionArray(CordovaPlugin plugin,String[] permissions,int requestCode) {
        if (permissions != null && permissions.length != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean allGranted = true;

                ArrayList mpermissionsList = new ArrayList();
                for (int index = 0; index < permissions.length; ++index) {


                    String value = permissions[index];
                    if (!PermissionHelper.hasPermission(plugin, value)) {
                        allGranted = false;
                        mpermissionsList.add(value);
                    }
                }
                if (mpermissionsList.size() > 0) {
                    PermissionHelper.requestPermissions(plugin, requestCode, (String[]) mpermissionsList.toArray(new String[mpermissionsList.size()]));
                }

                return allGranted;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * 用户是否允许全部权限
     * @param permissions
     * @param grantResults
     * @return 第一个未授权权限的下标，全部允许时返回 -1
     */
    public static int isUserAccept(String[] permissions, int[] grantResults){
        for (int i = 0; i < grantResults.length; i++) {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
                return i ;
        }
        return -1 ;
    }
}
