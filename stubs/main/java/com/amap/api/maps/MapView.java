/*
 * Only one-finger pans and taps are handled here, while the SDK's view also zooms by pinch and
 * double tap and rotates. The loaded callback fires without any tiles, since none are drawn.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

/**
 * Stand-in for AMap's MapView (the SDK draws tiles with native libraries that don't load on the
 * JVM): a plain view that draws its map's polylines, circles, markers and the phone's position on a
 * flat background, pans with a finger drag, passes taps to markers or the map, and shows a marker's
 * info window as a child view. The map counts as loaded once onCreate has run and the main looper
 * turns.
 */
public class MapView extends FrameLayout {
    private AMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View infoWindow;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(0xffe8ecdf);
    }

    public AMap getMap() {
        if (map == null) {
            map = new AMap(this);
        }
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        getMap();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                map.mapLoaded();
            }
        });
    }

    /** The SDK starts the phone's position feed again when the screen comes back. */
    public void onResume() {
        getMap().reactivateLocation();
    }

    /**
     * Does nothing here, while the SDK's view pauses its rendering.
     */
    public void onPause() {
    }

    /**
     * Only the info window is removed; the SDK's view also releases its map, while here the AMap
     * and its overlays stay usable.
     */
    public void onDestroy() {
        setInfoWindow(null);
    }

    /**
     * Saves nothing here, while the SDK stores the map's state in the bundle.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    int viewWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int viewHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    void setInfoWindow(View window) {
        if (infoWindow != null && infoWindow != window) {
            removeView(infoWindow);
        }
        if (window != null && window.getParent() != this) {
            if (window.getParent() instanceof ViewGroup) {
                ((ViewGroup) window.getParent()).removeView(window);
            }
            addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        infoWindow = window;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (infoWindow != null && map != null && map.infoWindowMarker != null && map.infoWindowMarker.getPosition() != null) {
            Point p = map.getProjection().toScreenLocation(map.infoWindowMarker.getPosition());
            int w = infoWindow.getMeasuredWidth(), h = infoWindow.getMeasuredHeight();
            int y = p.y - map.infoWindowMarker.iconHeight(getContext()) - h;
            infoWindow.layout(p.x - w / 2, y, p.x - w / 2 + w, y + h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) {
            return;
        }
        Projection projection = map.getProjection();
        for (Object overlay : map.overlays) {
            if (overlay instanceof Polyline) {
                ((Polyline) overlay).draw(canvas, projection, paint);
            } else if (overlay instanceof Circle) {
                ((Circle) overlay).draw(canvas, projection, paint);
            }
        }
        for (Object overlay : map.overlays) {
            if (overlay instanceof Marker) {
                ((Marker) overlay).draw(canvas, projection, getContext(), paint);
            }
        }
        if (map.myLocation != null) {
            Point p = projection.toScreenLocation(new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude()));
            Bitmap icon = map.myLocationStyle == null || map.myLocationStyle.getMyLocationIcon() == null
                    ? null : map.myLocationStyle.getMyLocationIcon().getBitmap(getContext());
            if (icon != null) {
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight() / 2f, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xff1e88e5);
                canvas.drawCircle(p.x, p.y, 8, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        AMap amap = getMap();
        amap.touched(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (dragging || Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    dragging = true;
                    amap.dragged(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    amap.dragEnded();
                } else {
                    amap.tapped(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }
}
