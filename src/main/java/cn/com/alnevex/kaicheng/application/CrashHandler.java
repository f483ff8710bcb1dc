package cn.com.alnevex.kaicheng.application;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.com.alnevex.motorcade.SPreUtil;

/**
 * Keeps the last crash for the page: the phone ("phoneType") and the stack trace ("errorStatck"),
 * which InterfacePlugin's catchCrashInfo hands over at the next start. Then the crash goes on to
 * the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler sInstance;
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static synchronized CrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CrashHandler();
        }
        return sInstance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        SPreUtil.setValue(context, "phoneType", Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
        SPreUtil.setValue(context, "errorStatck", Log.getStackTraceString(ex));
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
