package cn.com.alnevex.kaicheng;

import org.apache.cordova.Config;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.com.alnevex.kaicheng.application.IMUserApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startsTheApplicationAndLoadsThePage() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof IMUserApplication);
        assertEquals("http://127.0.0.1:8980", IMUserApplication.instance().getBaseUrl());
        MainActivity activity = launch(null).get();
        assertSame(activity, MainActivity.instance());
        assertEquals("file:///android_asset/www/index.html", lastUrl(activity));
        assertEquals("file:///android_asset/www/index.html", Config.getStartUrl());
    }

    @Test
    public void execScriptRunsBothFormsFromAnyThread() throws Exception {
        final MainActivity activity = launch(null).get();
        activity.execScript("javascript:backFromNative()");
        assertEquals("javascript:backFromNative()", lastUrl(activity));
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                activity.execScript("window.refreshAuto()");
            }
        });
        worker.start();
        worker.join();
        assertEquals("javascript:window.refreshAuto()", lastUrl(activity));
    }
}
