/*
 * Application singleton that starts GlobalConfig and then GlobalRunner when the app is created,
 * and releases them in reverse order on termination. Its static instance gives other helpers, such
 * as AssetsUtil and HUDUtil, an application context.
 */
package com.rendalia.common;

import android.content.Context;

import cn.com.alnevex.util.InCallLog;

import junit.framework.Assert;

import org.xwalk.core.XWalkApplication;

public class DotCApplication extends XWalkApplication {
    private static DotCApplication sInstance = null;

    public DotCApplication() {
        super();
        // A second construction fails this assertion, so sInstance keeps pointing at the first
        // object.
        Assert.assertNull(sInstance);
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalConfig.instance().init();
        GlobalRunner.instance().init();
        InCallLog.v(Constants.APP_TAG, "Application onCreate");
    }

    @Override
    public void onTerminate() {
        InCallLog.v(Constants.APP_TAG, "Application onTerminate");
        GlobalRunner.instance().release();
        GlobalConfig.instance().release();
        super.onTerminate();
    }

    public static DotCApplication instance() {
        return sInstance;
    }

    /**
     * Only valid after construction, because instance() is null before it.
     */
    public static Context getGlobalContext() {
        return instance().getApplicationContext();
    }
}
