package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

/**
 * Stand-in for AMap's Projection: Web Mercator with 256-pixel tiles, the camera target at the
 * centre of a view of the given size.
 */
public class Projection {
    private final double centerX, centerY, worldSize;
    private final int width, height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.worldSize = 256 * Math.pow(2, zoom);
        this.centerX = x(target.longitude) * worldSize;
        this.centerY = y(target.latitude) * worldSize;
        this.width = width;
        this.height = height;
    }

    /** Longitude as a fraction of the world's width. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height (Mercator). */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round(x(latLng.longitude) * worldSize - centerX + width / 2d),
                (int) Math.round(y(latLng.latitude) * worldSize - centerY + height / 2d));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (point.x - width / 2d + centerX) / worldSize;
        double y = (point.y - height / 2d + centerY) / worldSize;
        return new LatLng(latitude(y), longitude(x));
    }
}
