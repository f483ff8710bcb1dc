package com.amap.api.maps.utils;

import android.util.Pair;

import com.amap.api.maps.model.LatLng;

import java.util.List;

/** Stand-in for AMap's SpatialRelationUtil. */
public class SpatialRelationUtil {
    /**
     * The point of the line through points nearest to point, and the index of the segment's first
     * point (distances measured on a flat longitude/latitude plane).
     */
    public static Pair<Integer, LatLng> calShortestDistancePoint(List<LatLng> points, LatLng point) {
        if (points == null || points.isEmpty()) {
            return null;
        }
        int bestIndex = 0;
        LatLng best = points.get(0);
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            LatLng a = points.get(i);
            LatLng b = i + 1 < points.size() ? points.get(i + 1) : a;
            double dx = b.longitude - a.longitude, dy = b.latitude - a.latitude;
            double length = dx * dx + dy * dy;
            double t = length == 0 ? 0 : ((point.longitude - a.longitude) * dx + (point.latitude - a.latitude) * dy) / length;
            t = Math.max(0, Math.min(1, t));
            LatLng near = new LatLng(a.latitude + t * dy, a.longitude + t * dx);
            double distance = Math.hypot(near.longitude - point.longitude, near.latitude - point.latitude);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = i;
                best = near;
            }
        }
        return new Pair<Integer, LatLng>(bestIndex, best);
    }
}
