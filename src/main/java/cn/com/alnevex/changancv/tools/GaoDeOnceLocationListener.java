package cn.com.alnevex.changancv.tools;

import com.amap.api.location.AMapLocation;

/** Hears the one position that LocManager.startOnce finds. */
public interface GaoDeOnceLocationListener {
    void onOnceReceiveLocation(AMapLocation location);
}
