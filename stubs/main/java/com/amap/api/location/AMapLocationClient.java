/*
 * Any AMapLocationClientOption is ignored here: GPS and network are each asked for updates every
 * 2000 ms with no minimum distance. The SDK, by contrast, applies the option's mode, interval and
 * single-shot setting.
 */
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for AMap's AMapLocationClient (a device service): it hands on to Android's
 * LocationManager (GPS and network providers, high accuracy) and names the city through Android's
 * Geocoder. Results come on the main looper: the newest known fix first, then every new one until
 * stopLocation. Without the location permission or any enabled provider it reports the SDK's
 * error 12 or 13.
 */
public class AMapLocationClient {
    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private final List<LocationListener> running = new ArrayList<LocationListener>();

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void startLocation() {
        stopLocation();
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            deliver(new AMapLocation(12, "缺少定位权限"));
            return;
        }
        Location newest = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!manager.isProviderEnabled(provider)) {
                continue;
            }
            LocationListener each = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    deliver(fix(location));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            manager.requestLocationUpdates(provider, 2000, 0, each, Looper.getMainLooper());
            running.add(each);
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                newest = last;
            }
        }
        if (running.isEmpty()) {
            deliver(new AMapLocation(13, "定位失败，没有可用的定位方式"));
        } else if (newest != null) {
            deliver(fix(newest));
        }
    }

    public void stopLocation() {
        for (LocationListener each : running) {
            manager.removeUpdates(each);
        }
        running.clear();
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation fix(Location location) {
        String city = "";
        try {
            List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (found != null && !found.isEmpty() && found.get(0).getLocality() != null) {
                city = found.get(0).getLocality();
            }
        } catch (Exception e) {
            // No geocoder or no network: the fix comes without a city.
        }
        return new AMapLocation(location, city);
    }

    private void deliver(final AMapLocation location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }
}
