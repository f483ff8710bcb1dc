package cn.com.alnevex.changancv.tools;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.util.InCallLog;

/** One-shot positions of the phone through AMap's location client (high accuracy). */
public class LocManager {
    private static LocManager instance;

    public static synchronized LocManager getInstance() {
        if (instance == null) {
            instance = new LocManager();
        }
        return instance;
    }

    /**
     * Asks for one fix and stops. A good fix goes to the listener; a failure is only logged, so
     * the listener hears nothing.
     */
    public void startOnce(final GaoDeOnceLocationListener listener) {
        final AMapLocationClient client = new AMapLocationClient(IMUserApplication.instance());
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        client.setLocationOption(option);
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                client.onDestroy();
                if (location.getErrorCode() == 0) {
                    listener.onOnceReceiveLocation(location);
                } else {
                    InCallLog.e("LocManager", "定位失败," + location.getErrorCode() + ": " + location.getErrorInfo());
                }
            }
        });
        client.startLocation();
    }
}
