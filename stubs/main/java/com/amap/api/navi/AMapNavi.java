package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap navigation SDK's AMapNavi (a renderer and route engine): a plain one that
 * calls its listeners back on the main looper. It reports init success once after getInstance,
 * a calculated route for every calculate call, and on startNavi the start of navigation with a
 * first spoken line giving the route's straight-line length.
 */
public class AMapNavi {
    private static AMapNavi instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new ArrayList<AMapNaviListener>();
    private double routeMetres;

    private AMapNavi() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener listener : new ArrayList<AMapNaviListener>(listeners)) {
                    listener.onInitNaviSuccess();
                }
            }
        });
    }

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi();
        }
        return instance;
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setEmulatorNaviSpeed(int speed) {
    }

    /**
     * The SDK's route strategy from its five wishes; the stand-in keeps them as bits (avoid
     * congestion 1, avoid highways 2, avoid tolls 4, prefer highways 8, several routes 16).
     */
    public int strategyConvert(boolean congestion, boolean avoidHighway, boolean avoidCost,
                               boolean prioritiseHighway, boolean multipleRoute) {
        return (congestion ? 1 : 0) | (avoidHighway ? 2 : 0) | (avoidCost ? 4 : 0)
                | (prioritiseHighway ? 8 : 0) | (multipleRoute ? 16 : 0);
    }

    public boolean calculateWalkRoute(NaviLatLng from, NaviLatLng to) {
        routeMetres = metres(from, to);
        return routeCalculated();
    }

    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
        List<NaviLatLng> points = new ArrayList<NaviLatLng>(from);
        if (wayPoints != null) {
            points.addAll(wayPoints);
        }
        points.addAll(to);
        routeMetres = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            routeMetres += metres(points.get(i), points.get(i + 1));
        }
        return routeCalculated();
    }

    private boolean routeCalculated() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener listener : new ArrayList<AMapNaviListener>(listeners)) {
                    listener.onCalculateRouteSuccess();
                }
            }
        });
        return true;
    }

    public boolean startNavi(final int naviType) {
        final String text = "开始导航，全程约" + Math.round(routeMetres / 100) / 10.0 + "公里";
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener listener : new ArrayList<AMapNaviListener>(listeners)) {
                    listener.onStartNavi(naviType);
                    listener.onGetNavigationText(naviType, text);
                }
            }
        });
        return true;
    }

    public void stopNavi() {
    }

    public void destroy() {
        listeners.clear();
        synchronized (AMapNavi.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private static double metres(NaviLatLng a, NaviLatLng b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude()), dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(b.getLatitude())) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
