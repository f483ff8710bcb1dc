package com.amap.api.maps.model;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.amap.api.maps.Projection;
import com.amap.api.maps.model.animation.Animation;

/**
 * Stand-in for AMap's Marker: a point on the stand-in map with an icon, drawn with its bottom centre
 * on the position (the SDK's default anchor).
 */
public class Marker {
    private final MapOverlayHost host;
    private LatLng position;
    private final BitmapDescriptor icon;
    private float rotateAngle;
    private final String title;
    private final String snippet;
    private boolean visible = true;
    private Object object;
    private Animation animation;

    public Marker(MarkerOptions options, MapOverlayHost host) {
        this.host = host;
        this.position = options.position;
        this.icon = options.icon;
        this.rotateAngle = options.rotateAngle;
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        host.invalidateOverlays();
    }

    /** Puts the marker at that screen pixel of the map's current view. */
    public void setPositionByPixels(int x, int y) {
        setPosition(host.getProjection().fromScreenLocation(new Point(x, y)));
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
        host.invalidateOverlays();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        host.invalidateOverlays();
    }

    /**
     * The object is only stored, since this stub has no getObject, unlike the SDK's Marker, which
     * gives it back.
     */
    public void setObject(Object object) {
        this.object = object;
    }

    public void remove() {
        host.removeOverlay(this);
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    /** Runs the set animation: the marker moves toward its target as the interpolator says. */
    public boolean startAnimation() {
        if (animation == null || position == null) {
            return false;
        }
        final LatLng from = position;
        final LatLng to = animation.getTarget();
        final Animation running = animation;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(running.getDuration());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                float f = running.interpolate(a.getAnimatedFraction());
                setPosition(new LatLng(from.latitude + (to.latitude - from.latitude) * f,
                        from.longitude + (to.longitude - from.longitude) * f));
            }
        });
        animator.start();
        return true;
    }

    /** Draws the icon, or a plain pin when it has none. */
    public void draw(Canvas canvas, Projection projection, Context context, Paint paint) {
        if (!visible || position == null) {
            return;
        }
        Point p = projection.toScreenLocation(position);
        Bitmap bitmap = icon == null ? null : icon.getBitmap(context);
        canvas.save();
        canvas.rotate(-rotateAngle, p.x, p.y);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(), paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffe53935);
            canvas.drawCircle(p.x, p.y - 12, 10, paint);
        }
        canvas.restore();
    }

    /** Whether a tap at (x, y) lands on the marker's icon. */
    public boolean hit(Projection projection, Context context, float x, float y) {
        if (!visible || position == null) {
            return false;
        }
        Point p = projection.toScreenLocation(position);
        Bitmap bitmap = icon == null ? null : icon.getBitmap(context);
        int w = bitmap == null ? 24 : bitmap.getWidth();
        int h = bitmap == null ? 24 : bitmap.getHeight();
        return x >= p.x - w / 2f - 8 && x <= p.x + w / 2f + 8 && y >= p.y - h - 8 && y <= p.y + 8;
    }

    /** The icon's height in pixels (an info window sits above it). */
    public int iconHeight(Context context) {
        Bitmap bitmap = icon == null ? null : icon.getBitmap(context);
        return bitmap == null ? 24 : bitmap.getHeight();
    }
}
