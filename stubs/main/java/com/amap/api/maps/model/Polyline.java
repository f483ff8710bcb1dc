package com.amap.api.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.amap.api.maps.Projection;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for AMap's Polyline: a line through points of the stand-in map. */
public class Polyline {
    private final MapOverlayHost host;
    private final List<LatLng> points;
    private final int color;
    private final float width;

    public Polyline(PolylineOptions options, MapOverlayHost host) {
        this.host = host;
        this.points = new ArrayList<LatLng>(options.points);
        this.color = options.color;
        this.width = options.width;
    }

    public void remove() {
        host.removeOverlay(this);
    }

    /**
     * AMap's Polyline is drawn by the SDK and has no such method; this one is drawn onto a Canvas,
     * each point projected to screen pixels and joined in order.
     */
    public void draw(Canvas canvas, Projection projection, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        Path path = new Path();
        boolean first = true;
        for (LatLng point : points) {
            Point p = projection.toScreenLocation(point);
            if (first) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
            first = false;
        }
        canvas.drawPath(path, paint);
    }
}
