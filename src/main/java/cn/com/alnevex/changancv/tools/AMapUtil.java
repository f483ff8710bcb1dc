package cn.com.alnevex.changancv.tools;

import android.content.Context;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * Map coordinate helpers. The map draws in GCJ-02 (China's offset coordinates) while the car and
 * the back end speak GPS (WGS-84); outside China both are the same.
 */
public class AMapUtil {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    public static LatLng convertToLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    /** WGS-84 to GCJ-02. */
    public static LatLng fromGpsToGd(LatLng gps, Context context) {
        if (outOfChina(gps.latitude, gps.longitude)) {
            return gps;
        }
        double[] d = offset(gps.latitude, gps.longitude);
        return new LatLng(gps.latitude + d[0], gps.longitude + d[1]);
    }

    /** GCJ-02 to WGS-84: the forward offset is undone by a few rounds of correction (well under a metre). */
    public static LatLng fromGdToGps(LatLng gd, Context context) {
        if (outOfChina(gd.latitude, gd.longitude)) {
            return gd;
        }
        double lat = gd.latitude, lng = gd.longitude;
        for (int i = 0; i < 5; i++) {
            double[] d = offset(lat, lng);
            lat = gd.latitude - d[0];
            lng = gd.longitude - d[1];
        }
        return new LatLng(lat, lng);
    }

    private static boolean outOfChina(double lat, double lng) {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /** The GCJ-02 offset at a WGS-84 point, in degrees of latitude and longitude. */
    private static double[] offset(double lat, double lng) {
        double x = lng - 105.0, y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = Math.toRadians(lat);
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLng};
    }
}
