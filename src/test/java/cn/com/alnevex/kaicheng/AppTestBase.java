package cn.com.alnevex.kaicheng;

import android.content.Intent;
import android.os.StrictMode;
import android.webkit.WebView;

import com.rendalia.common.DotCApplication;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric keeps statics between tests, and DotCApplication allows one instance: each test
 * clears it afterwards so the next test's Application can be made.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @After
    public void resetApplication() throws Exception {
        Field field = DotCApplication.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, null);
        // SpeakActivity turns on StrictMode with penaltyDeath; on a phone that dies with its
        // process, here it would outlive the test and end the whole JVM at the next leak.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
    }

    /** Starts the manifest's launcher activity the way Android does. */
    protected static ActivityController<MainActivity> launch(Intent intent) {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (intent != null) {
            launcher.fillIn(intent, Intent.FILL_IN_DATA);
            launcher.putExtras(intent);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Robolectric's WebView never finishes the page, so Cordova's 20 s load timer would put up an
        // error dialog in a later test: stopLoading disarms it.
        try {
            Field appView = CordovaActivity.class.getDeclaredField("appView");
            appView.setAccessible(true);
            ((CordovaWebView) appView.get(controller.get())).stopLoading();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return controller;
    }

    /** The Cordova web view's last loaded URL (CordovaActivity gives its view the id 100). */
    protected static String lastUrl(MainActivity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
    }
}
