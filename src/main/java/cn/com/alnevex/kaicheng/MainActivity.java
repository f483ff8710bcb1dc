package cn.com.alnevex.kaicheng;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import org.apache.cordova.CordovaActivity;

import cn.com.alnevex.changancv.view.SplashDialog;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.motorcade.SPreUtil;

/**
 * The launcher: the Cordova host of the app's page. It shows the splash until the page calls
 * removeSplashScreen, starts the guide on the first run, hands the deep link and the push text
 * that opened it to IMUserApplication, and gives the app its location source.
 */
public class MainActivity extends CordovaActivity {
    /** The Intent extra that carries a tapped push notification's JSON. */
    public static final String EXTRA_PUSH_MSG = "pushMsg";
    private static final String JAVASCRIPT = "javascript:";
    private static final int LOCATION_REQUEST = 9001;
    /** The setting that tells the guide has been shown (on the first run). */
    private static final String GUIDE_SHOWN = "guide_shown";

    public static Typeface font = Typeface.DEFAULT;
    private static MainActivity instance;
    private SplashDialog splashDialog;

    public static MainActivity instance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onCreate");
        super.onCreate(savedInstanceState);
        instance = this;
        splashDialog = new SplashDialog(this, R.drawable.screen);
        splashDialog.show();
        if (!SPreUtil.getBoolean(this, GUIDE_SHOWN, false)) {
            SPreUtil.setValue(this, GUIDE_SHOWN, true);
            startActivity(new Intent(this, GuideActivity.class));
        }
        takeIntent(getIntent());
        startLocation();
        loadUrl(launchUrl);
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
    }

    @Override
    public void onStart() {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onStart");
        super.onStart();
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStart");
    }

    @Override
    public void onStop() {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onStop");
        super.onStop();
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStop");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        takeIntent(intent);
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void takeIntent(Intent intent) {
        IMUserApplication application = (IMUserApplication) getApplication();
        if (intent.getDataString() != null) {
            application.setExternalUrl(intent.getDataString());
        }
        if (intent.getStringExtra(EXTRA_PUSH_MSG) != null) {
            application.setPushMsg(intent.getStringExtra(EXTRA_PUSH_MSG));
        }
    }

    private void startLocation() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, LOCATION_REQUEST);
                return;
            }
        }
        ((IMUserApplication) getApplication()).setLocationProvider(new GPSLocationProvider(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LOCATION_REQUEST) {
            ((IMUserApplication) getApplication()).setLocationProvider(new GPSLocationProvider(this));
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Called from the page (AppInfo removeSplashScreen) on the UI thread once it is ready. */
    public void removeSplashScreen() {
        splashDialog.dismiss();
    }

    /**
     * Runs script in the page, from any thread, with or without a leading "javascript:".
     */
    public void execScript(String script) {
        final String url = script.startsWith(JAVASCRIPT) ? script : JAVASCRIPT + script;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appView != null) {
                    appView.loadUrl(url);
                }
            }
        });
    }

    /**
     * The phone signal's level, 0 (none) to 4 (full).
     */
    public int getSignalStrength() {
        SignalStrength strength = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSignalStrength();
        return strength == null ? 0 : strength.getLevel();
    }
}
