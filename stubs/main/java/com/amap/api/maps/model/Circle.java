package com.amap.api.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.amap.api.maps.Projection;

/** Stand-in for AMap's Circle: a circle of a radius in metres around a point of the stand-in map. */
public class Circle {
    private final MapOverlayHost host;
    private final LatLng center;
    private final double radius;
    private final int fillColor, strokeColor;
    private final float strokeWidth;

    public Circle(CircleOptions options, MapOverlayHost host) {
        this.host = host;
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
        this.strokeColor = options.strokeColor;
        this.strokeWidth = options.strokeWidth;
    }

    public void remove() {
        host.removeOverlay(this);
    }

    public void draw(Canvas canvas, Projection projection, Paint paint) {
        Point c = projection.toScreenLocation(center);
        // One degree of latitude is about 111.32 km, so the radius in pixels is the screen distance
        // to a point that many metres north.
        Point north = projection.toScreenLocation(new LatLng(center.latitude + radius / 111320d, center.longitude));
        float r = Math.abs(c.y - north.y);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawCircle(c.x, c.y, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        canvas.drawCircle(c.x, c.y, r, paint);
    }
}
