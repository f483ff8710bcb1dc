package cn.com.alnevex.kaicheng.application;

import android.location.Location;

import com.google.gson.Gson;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.amap.api.maps.model.LatLng;
import com.rendalia.common.DotCApplication;
import com.rendalia.common.GlobalConfig;

import java.util.HashMap;
import java.util.Map;

import cn.com.alnevex.greendao.DaoMaster;
import cn.com.alnevex.greendao.DaoSession;
import cn.com.alnevex.kaicheng.GPSLocationProvider;
import cn.com.alnevex.motorcade.SPreUtil;
import cn.jpush.android.api.JPushInterface;
import okhttp3.OkHttpClient;

import org.xutils.x;

/**
 * The app's Application: the back end's address (assets/config.json "baseUrl", replaced by the
 * page through setBaseUrl), the push id from JPush, the deep link and push text that opened the app, and the phone's
 * position from the GPSLocationProvider that MainActivity hands in.
 */
public class IMUserApplication extends DotCApplication {
    private static final OkHttpClient httpClient = new OkHttpClient();
    private static final Gson gson = new Gson();
    private String baseUrl;
    private String pushId;
    private String externalUrl;
    private String pushMsg;
    private GPSLocationProvider locationProvider;
    private DaoSession daoSession;
    private LatLng carLatLng;
    /** Where the maps look before the phone has a fix: the map SDK's own starting centre (Beijing). */
    private static final LatLng NO_FIX = new LatLng(39.90923, 116.397428);

    public static IMUserApplication instance() {
        return (IMUserApplication) DotCApplication.instance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        baseUrl = GlobalConfig.instance().getString("baseUrl");
        MobileDispatcher.start(this);
        x.Ext.init(this);
        // The push id goes to sign-in (getPushId) and to the push tag request ("imPushId").
        JPushInterface.init(this);
        setPushId(JPushInterface.getRegistrationID(this));
        SPreUtil.setValue(this, "imPushId", pushId);
        CrashHandler.getInstance().init(this);
    }

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    public static Gson getGson() {
        return gson;
    }

    /**
     * The greenDAO session over the app's database of downloaded dash-cam files; opened on first use.
     */
    public static DaoSession getDaoSession() {
        IMUserApplication application = instance();
        if (application.daoSession == null) {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(application, "kaicheng-db");
            application.daoSession = new DaoMaster(helper.getWritableDb()).newSession();
        }
        return application.daoSession;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    /**
     * The deep link that opened the app; it is handed to the page once, so it clears on read.
     */
    public String getExternalUrl() {
        String url = externalUrl;
        externalUrl = null;
        return url;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    /**
     * The JSON text of the push that opened the app; it clears on read like getExternalUrl.
     */
    public String getPushMsg() {
        String msg = pushMsg;
        pushMsg = null;
        return msg;
    }

    public void setPushMsg(String pushMsg) {
        this.pushMsg = pushMsg;
    }

    public void setLocationProvider(GPSLocationProvider locationProvider) {
        this.locationProvider = locationProvider;
    }

    /**
     * The phone's best known position as "lat" and "lng" text; empty while there is no fix.
     */
    public Map<String, String> getLocation() {
        Map<String, String> location = new HashMap<String, String>();
        Location best = locationProvider == null ? null : locationProvider.getBestLocation();
        if (best != null) {
            location.put("lat", String.valueOf(best.getLatitude()));
            location.put("lng", String.valueOf(best.getLongitude()));
        }
        return location;
    }

    /** The phone's best known position; before any fix, the map's starting centre. Never null. */
    public LatLng getCurLatLng() {
        Location best = locationProvider == null ? null : locationProvider.getBestLocation();
        return best == null ? NO_FIX : new LatLng(best.getLatitude(), best.getLongitude());
    }

    /** The car's last shown position; the phone's position until the car has one. Never null. */
    public LatLng getCarLatLng() {
        return carLatLng == null ? getCurLatLng() : carLatLng;
    }

    public void setCarLatLng(LatLng carLatLng) {
        this.carLatLng = carLatLng;
    }
}
