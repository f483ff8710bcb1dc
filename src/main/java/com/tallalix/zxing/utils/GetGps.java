package com.tallalix.zxing.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The phone's last known position as "longitude,latitude", the newest fix of the enabled
 * providers; empty when there is none or location may not be read.
 */
public class GetGps {

    public static String GPS(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return "";
        }
        return best == null ? "" : best.getLongitude() + "," + best.getLatitude();
    }
}
