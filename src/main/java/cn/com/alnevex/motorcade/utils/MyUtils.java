package cn.com.alnevex.motorcade.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONArray;

import java.io.File;
import java.util.List;

import cn.com.alnevex.greendao.InfoDao;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.kaicheng.entity.Info;
import cn.com.alnevex.util.NetworkUtil;

/** Helpers for the motorcade and map screens. */
public class MyUtils {
    /**
     * The picture in a Base64 text from the page (a "data:image/...;base64," prefix is allowed);
     * null when the text is no picture.
     */
    public static Bitmap stringtoBitmap(String string) {
        if (string == null) {
            return null;
        }
        String data = string.startsWith("data:") ? string.substring(string.indexOf(',') + 1) : string;
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * One page of the dash-cam pictures downloaded to the phone, newest picture first; pageIndex
     * starts at 1.
     */
    public static List<Info> getGreenDAOList(int pageLimit, int pageIndex) {
        return IMUserApplication.getDaoSession().getInfoDao().queryBuilder()
                .orderDesc(InfoDao.Properties.CreateTime)
                .offset((pageIndex - 1) * pageLimit).limit(pageLimit).list();
    }

    /**
     * The names of the finished files (ending ".ext") in dir; anything else there is a download
     * left unfinished (it is renamed to its ".ext" name when it completes) and is deleted.
     */
    public static JSONArray getOrDeletepdf(String dir, String ext) {
        JSONArray names = new JSONArray();
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return names;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith("." + ext)) {
                names.put(file.getName());
            } else if (file.isFile()) {
                file.delete();
            }
        }
        return names;
    }

    /** "WIFI", the mobile network's generation ("4G"...), or "无网络" when the phone is offline. */
    public static String getNetTypeName(Context context) {
        String type = NetworkUtil.getNetworkType(context);
        return "NONE".equals(type) ? "无网络" : type;
    }
}
