package com.amap.api.maps.utils.overlay;

import android.animation.ValueAnimator;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for AMap's SmoothMoveMarker: a marker that slides along points in a given time. */
public class SmoothMoveMarker {
    private final AMap map;
    private BitmapDescriptor descriptor;
    private Marker marker;
    private boolean visible = true;
    private final List<LatLng> points = new ArrayList<LatLng>();
    private int totalSeconds = 1;
    private MoveListener listener;
    private ValueAnimator animator;

    public SmoothMoveMarker(AMap map) {
        this.map = map;
    }

    public void setDescriptor(BitmapDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (marker != null) {
            marker.setVisible(visible);
        }
    }

    public void setPoints(List<LatLng> points) {
        this.points.clear();
        this.points.addAll(points);
    }

    public void setTotalDuration(int seconds) {
        totalSeconds = seconds;
    }

    public void setMoveListener(MoveListener listener) {
        this.listener = listener;
    }

    /** Moves point to point in equal parts of the time, telling the listener the metres left. */
    public void startSmoothMove() {
        if (points.isEmpty()) {
            return;
        }
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(points.get(0)).icon(descriptor));
            marker.setVisible(visible);
        }
        // Each point gets an equal share of the time, and the marker jumps from point to point
        // because ofInt yields whole indices; the SDK's SmoothMoveMarker slides the marker along
        // each segment between points.
        animator = ValueAnimator.ofInt(0, points.size() - 1);
        animator.setDuration(totalSeconds * 1000L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                int index = (Integer) a.getAnimatedValue();
                marker.setPosition(points.get(index));
                if (listener != null) {
                    double left = 0;
                    for (int i = index; i + 1 < points.size(); i++) {
                        left += metres(points.get(i), points.get(i + 1));
                    }
                    listener.move(left);
                }
            }
        });
        animator.start();
    }

    public void destroy() {
        if (animator != null) {
            animator.cancel();
        }
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }

    private static double metres(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude), dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    public interface MoveListener {
        void move(double distance);
    }
}
