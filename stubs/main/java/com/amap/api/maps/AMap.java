/*
 * The camera moves only by a finger drag or a CameraUpdate. There is no pinch zoom, rotation or
 * tilt gesture, which the SDK's map handles itself. Tilt and bearing are carried in the camera but
 * never change what is drawn, since the Projection takes only target, zoom and view size.
 */
package com.amap.api.maps;

import android.graphics.Point;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MapOverlayHost;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AMap's map controller (the SDK renders through Android-only native libraries that
 * don't load on the JVM). It keeps the camera, markers, circles and polylines that its MapView
 * draws, and calls the listeners the screens wait for: map loaded, camera change, touch, map click,
 * marker click and the info-window adapter.
 */
public class AMap implements MapOverlayHost {
    /** The SDK's starting camera: central Beijing at zoom 10. */
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    final List<Object> overlays = new ArrayList<Object>();
    private OnMapLoadedListener mapLoadedListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapTouchListener mapTouchListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    boolean trafficEnabled, buildingsShown = true, myLocationEnabled;
    LocationSource locationSource;
    MyLocationStyle myLocationStyle;
    Location myLocation;
    Marker infoWindowMarker;
    private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            view.invalidate();
        }
    };

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        mapTouchListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    @Override
    public Projection getProjection() {
        return new Projection(camera.target, camera.zoom, view.viewWidth(), view.viewHeight());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        overlays.add(marker);
        view.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, this);
        overlays.add(circle);
        view.invalidate();
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, this);
        overlays.add(polyline);
        view.invalidate();
        return polyline;
    }

    /** Moves at once; the camera listener hears the change and its end. */
    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view.viewWidth(), view.viewHeight());
        view.requestLayout();
        view.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
            cameraChangeListener.onCameraChangeFinish(camera);
        }
    }

    /** The stand-in draws no animation: the camera moves like moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Only the flag is kept and nothing reads it when drawing, so no traffic layer appears, unlike
     * the SDK, which colours the roads by live traffic.
     */
    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
        view.invalidate();
    }

    /**
     * The flag is kept but drawing ignores it, so this stub shows no buildings either way, while
     * the SDK shows or hides them.
     */
    public void showBuildings(boolean shown) {
        buildingsShown = shown;
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    /**
     * Only the style's icon is drawn here, or a plain dot without one; the SDK also draws an
     * accuracy circle around the position.
     */
    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    /** Turning it on asks the location source to start feeding positions; off stops it. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (locationSource != null) {
            if (enabled) {
                locationSource.activate(locationListener);
            } else {
                locationSource.deactivate();
            }
        }
    }

    void reactivateLocation() {
        if (myLocationEnabled && locationSource != null) {
            locationSource.activate(locationListener);
        }
    }

    public float getMaxZoomLevel() {
        return CameraUpdateFactory.MAX_ZOOM;
    }

    public void runOnDrawFrame() {
        view.invalidate();
    }

    /** Removes every marker, circle and polyline, and the phone's own position. */
    public void clear() {
        clear(false);
    }

    public void clear(boolean keepMyLocation) {
        overlays.clear();
        hideInfoWindow();
        if (!keepMyLocation) {
            myLocation = null;
        }
        view.invalidate();
    }

    @Override
    public void removeOverlay(Object overlay) {
        overlays.remove(overlay);
        if (overlay == infoWindowMarker) {
            hideInfoWindow();
        }
        view.invalidate();
    }

    /** Shows the adapter's view above the marker (a TextView with its title when there is no adapter). */
    @Override
    public void showInfoWindow(Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        } else if (marker.getTitle() != null) {
            TextView text = new TextView(view.getContext());
            text.setBackgroundColor(0xffffffff);
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        infoWindowMarker = window == null ? null : marker;
        view.setInfoWindow(window);
    }

    private void hideInfoWindow() {
        infoWindowMarker = null;
        view.setInfoWindow(null);
    }

    @Override
    public void invalidateOverlays() {
        view.requestLayout();
        view.invalidate();
    }

    void mapLoaded() {
        if (mapLoadedListener != null) {
            mapLoadedListener.onMapLoaded();
        }
    }

    void touched(MotionEvent event) {
        if (mapTouchListener != null) {
            mapTouchListener.onTouch(event);
        }
    }

    /** A drag moves the map: the camera target follows the finger. */
    void dragged(float dx, float dy) {
        Point centre = new Point(view.viewWidth() / 2 - Math.round(dx), view.viewHeight() / 2 - Math.round(dy));
        camera = new CameraPosition(getProjection().fromScreenLocation(centre), camera.zoom, camera.tilt, camera.bearing);
        view.requestLayout();
        view.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    void dragEnded() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChangeFinish(camera);
        }
    }

    /** A tap goes to the topmost marker under it (its info window opens unless the listener takes it), else to the map. */
    void tapped(float x, float y) {
        Projection projection = getProjection();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Object overlay = overlays.get(i);
            if (overlay instanceof Marker && ((Marker) overlay).hit(projection, view.getContext(), x, y)) {
                Marker marker = (Marker) overlay;
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    showInfoWindow(marker);
                }
                return;
            }
        }
        hideInfoWindow();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
