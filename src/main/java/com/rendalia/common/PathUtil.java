/*
 * Builds paths under an app folder on external storage named after the config's 'name' entry, with
 * a cameraMonitor subfolder inside it. app and cameraMonitor check for their directory and try to
 * create it on each call, so callers get a path whose directory exists if creation succeeded.
 */
package com.rendalia.common;

import android.os.Environment;

import java.io.File;

public class PathUtil {

    public static String app() {
        String strPath = join(Environment.getExternalStorageDirectory().getPath(),
                GlobalConfig.instance().getString("name"));
        if (!exist(strPath)) {
            mkdir(strPath);
        }
        return strPath;
    }

    public static String asApp(String fileName) {
        return join(app(), fileName);
    }

    public static String cameraMonitor() {
        String strPath = asApp("cameraMonitor");
        if (!exist(strPath)) {
            mkdir(strPath);
        }
        return strPath;
    }

    public static String asCameraMonitor(String fileName) {
        return join(cameraMonitor(), fileName);
    }

    public static String join(String strPath, String strSub) {
        return new File(new File(strPath), strSub).getPath();
    }

    public static boolean exist(String strPath) {
        return new File(strPath).exists();
    }

    /**
     * Creates only the last path element; returns false when the parent is missing or the
     * directory already exists.
     */
    public static boolean mkdir(String strPath) {
        return new File(strPath).mkdir();
    }
}
