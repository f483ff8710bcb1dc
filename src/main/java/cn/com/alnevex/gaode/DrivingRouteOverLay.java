/*
 * Draws a driving route on an AMap map and removes it again. addToMap() adds one polyline running
 * start, each step's points in order, then end, plus markers that are kept in a list.
 * removeFromMap() removes everything in that list. zoomToSpan() fits the camera to the same start,
 * end and step points. The setters only take effect if called before addToMap().
 */
package cn.com.alnevex.gaode;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;

import java.util.ArrayList;
import java.util.List;

import cn.com.alnevex.changancv.tools.AMapUtil;
import cn.com.alnevex.changancv.tools.DisplayUtil;
import cn.com.alnevex.kaicheng.R;

/**
 * Draws a driving path on the map: a line through its steps, start (q) and end (z) markers and,
 * when asked, a marker at each step. The colourful line would colour each part by its traffic;
 * the search gives no traffic state, so the line keeps one colour either way.
 */
public class DrivingRouteOverLay {
    private final Context context;
    private final AMap map;
    private final DrivePath path;
    private final LatLonPoint start, end;
    private final List<LatLonPoint> throughPoints;
    /**
     * Read only inside addToMap(), so changing it later does not add or remove step markers that
     * are already drawn.
     */
    private boolean nodeIconVisible = true;
    private boolean colorfulLine;
    /**
     * Every marker addToMap() adds (step, start, end and through points) goes here, so that
     * removeFromMap() can take all of them off the map.
     */
    private final List<Marker> markers = new ArrayList<Marker>();
    private Polyline line;

    public DrivingRouteOverLay(Context context, AMap map, DrivePath path, LatLonPoint start, LatLonPoint end,
                               List<LatLonPoint> throughPoints) {
        this.context = context;
        this.map = map;
        this.path = path;
        this.start = start;
        this.end = end;
        this.throughPoints = throughPoints;
    }

    public void setNodeIconVisibility(boolean visible) {
        nodeIconVisible = visible;
    }

    public void setIsColorfulline(boolean colorful) {
        colorfulLine = colorful;
    }

    public void addToMap() {
        // The width is given in dp and converted to pixels, so the line looks the same thickness
        // on any screen density.
        PolylineOptions options = new PolylineOptions().color(0xff537edc).width(DisplayUtil.dip2px(context, 6));
        options.add(AMapUtil.convertToLatLng(start));
        // Steps are walked in the order the path returns them; joining their point lists in that
        // order draws a single unbroken line from start to end.
        for (DriveStep step : path.getSteps()) {
            for (LatLonPoint point : step.getPolyline()) {
                options.add(AMapUtil.convertToLatLng(point));
            }
            // The empty-list check guards the get(0) below. Each step's marker sits at that step's
            // first point and carries the step's instruction as its title.
            if (nodeIconVisible && !step.getPolyline().isEmpty()) {
                markers.add(map.addMarker(new MarkerOptions().position(AMapUtil.convertToLatLng(step.getPolyline().get(0)))
                        .title(step.getInstruction())));
            }
        }
        options.add(AMapUtil.convertToLatLng(end));
        line = map.addPolyline(options);
        // The start and end markers are added after the polyline and step markers, so they sit on
        // top of them on the map.
        markers.add(map.addMarker(new MarkerOptions().position(AMapUtil.convertToLatLng(start))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.q)).title("起点")));
        markers.add(map.addMarker(new MarkerOptions().position(AMapUtil.convertToLatLng(end))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.z)).title("终点")));
        // Through points are optional; null means none. They get plain markers, and zoomToSpan()
        // does not include them in its bounds.
        if (throughPoints != null) {
            for (LatLonPoint point : throughPoints) {
                markers.add(map.addMarker(new MarkerOptions().position(AMapUtil.convertToLatLng(point)).title("途经点")));
            }
        }
    }

    public void removeFromMap() {
        for (Marker marker : markers) {
            marker.remove();
        }
        // Clearing the list and nulling the line makes a second call a no-op; a later addToMap()
        // fills them again.
        markers.clear();
        if (line != null) {
            line.remove();
            line = null;
        }
    }

    /** Moves the camera so the whole route shows. */
    public void zoomToSpan() {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        // The bounds start from start and end, then grow to take in every step point.
        bounds.include(AMapUtil.convertToLatLng(start)).include(AMapUtil.convertToLatLng(end));
        for (DriveStep step : path.getSteps()) {
            for (LatLonPoint point : step.getPolyline()) {
                bounds.include(AMapUtil.convertToLatLng(point));
            }
        }
        // The 50 dp padding is converted to pixels and keeps the outermost points clear of the
        // view's edges.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), DisplayUtil.dip2px(context, 50)));
    }
}
