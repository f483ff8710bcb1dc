/*
 * Static hex and device helpers with no shared state: byte2hex and hex2byte convert between byte
 * arrays and two-character hexadecimal text, isRoot looks for an su binary in two system
 * directories, and recordPackageInstallResult sends the given result, plus the value of
 * InterfacePlugin.deviceID under the key "imei", as a MobclickAgent event.
 */
package cn.com.alnevex.util;

import android.content.Context;

import cn.com.alnevex.packaging.InterfacePlugin;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 蓝牙工具类
 */
public class BlueUtil {

    // 字节数组转换为字符串
    public static String byte2hex(byte[] b) {
        StringBuilder buf = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF maps a negative byte to 0–255, so (byte)0xFF gives "ff" rather
            // than a sign-extended "ffffffff"; {0x0A, (byte)0xFF} builds "0aff" and returns
            // "0AFF".
            String s = Integer.toHexString(0xFF & b[i]);
            if (s.length() == 1) {
                //1得到一位的进行补0操作
                buf.append("0");
            }
            buf.append(s);
        }
        return buf.toString().toUpperCase();
    }

    //字符串转byte
    public static byte[] hex2byte(String hex2byte) {
        if (hex2byte == null || hex2byte.length() < 2) {
            return new byte[0];
        }
        hex2byte = hex2byte.toLowerCase();
        // Integer division drops an odd trailing character: "0A1f5" yields two pairs, {0x0A,
        // 0x1F}; a pair that is not hex makes parseInt throw NumberFormatException, which is not
        // caught.
        byte[] hex2byteResult = new byte[hex2byte.length() / 2];
        for (int i = 0; i < hex2byteResult.length; ++i) {
            int offset = i * 2;
            hex2byteResult[i] = (byte) (Integer
                .parseInt(hex2byte.substring(offset, offset + 2), 16) & 0xFF);
        }
        return hex2byteResult;
    }

    /**
     * 判断设备是否ROOT，手机的ROOT是指获得了Android系统的最高权限。
     */
    public static boolean isRoot() {
        boolean isRoot = false;
        // Finding su in either /system/bin or /system/xbin gives true; any exception from the
        // checks is swallowed and the result stays false.
        try {
            if ((!new File("/system/bin/su").exists()) && (!new File("/system/xbin/su")
                .exists())) {
                isRoot = false;
            } else {
                isRoot = true;
            }
        } catch (Exception e) {
        }
        return isRoot;
    }


    //记录安装结果
    public static void recordPackageInstallResult(Context context, String result) {
        Map<String, String> appMap = new HashMap<String, String>();
        appMap.put("imei", InterfacePlugin.deviceID(context));
        appMap.put("result", result);
        MobclickAgent.onEvent(context, "packageDownload", appMap);
    }

}
