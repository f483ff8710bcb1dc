/*
 * Builds a walking route's layer on the given AMap from a WalkPath and its two end points.
 * addToMap puts one polyline and the markers on the map and keeps handles to them, removeFromMap
 * takes them all off again, and zoomToSpan moves the camera to frame the whole route. The markers
 * list and the line are the state these methods share. Call removeFromMap before a second
 * addToMap, since line keeps only the newest polyline.
 */
package cn.com.alnevex.changancv.Overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

import java.util.ArrayList;
import java.util.List;

import cn.com.alnevex.changancv.tools.AMapUtil;
import cn.com.alnevex.changancv.tools.DisplayUtil;
import cn.com.alnevex.kaicheng.R;

/** Draws a walking path: a line through its steps, start (q) and end (z) markers, and step markers when shown. */
public class WalkRouteOverlay {
    private final Context context;
    private final AMap map;
    private final WalkPath path;
    private final LatLonPoint start, end;
    private boolean nodeIconVisible = true;
    /**
     * Order matters here: index 0 is the start marker, 1 is the end marker, and from 2 on come the
     * step markers, which is what setNodeIconVisibility counts on.
     */
    private final List<Marker> markers = new ArrayList<Marker>();
    private Polyline line;

    public WalkRouteOverlay(Context context, AMap map, WalkPath path, LatLonPoint start, LatLonPoint end) {
        this.context = context;
        this.map = map;
        this.path = path;
        this.start = start;
        this.end = end;
    }

    /** Shows or hides the step markers, on the map already or when next added. */
    public void setNodeIconVisibility(boolean visible) {
        nodeIconVisible = visible;
        // Starts at 2 to skip the start and end markers, which always stay visible.
        for (int i = 2; i < markers.size(); i++) {
            markers.get(i).setVisible(visible);
        }
    }

    public void addToMap() {
        // The width is 5 dp in pixels; at density 3 that is (int)(15 + 0.5) = 15 px.
        PolylineOptions options = new PolylineOptions().color(0xff6db74d).width(DisplayUtil.dip2px(context, 5));
        options.add(AMapUtil.convertToLatLng(start));
        for (WalkStep step : path.getSteps()) {
            for (LatLonPoint point : step.getPolyline()) {
                options.add(AMapUtil.convertToLatLng(point));
            }
        }
        // The line runs from start through every step's points in order and then to end, so it
        // touches the given end points even where the steps begin or stop short of them.
        options.add(AMapUtil.convertToLatLng(end));
        line = map.addPolyline(options);
        markers.add(map.addMarker(new MarkerOptions().position(AMapUtil.convertToLatLng(start))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.q)).title("起点")));
        markers.add(map.addMarker(new MarkerOptions().position(AMapUtil.convertToLatLng(end))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.z)).title("终点")));
        for (WalkStep step : path.getSteps()) {
            // Steps with no points get no marker. Each other step gets one at its first point,
            // titled with the step's instruction and shown or hidden by the current
            // nodeIconVisible.
            if (!step.getPolyline().isEmpty()) {
                Marker node = map.addMarker(new MarkerOptions().position(AMapUtil.convertToLatLng(step.getPolyline().get(0)))
                        .title(step.getInstruction()));
                node.setVisible(nodeIconVisible);
                markers.add(node);
            }
        }
    }

    public void removeFromMap() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        // The null check lets removeFromMap run before addToMap, or twice in a row.
        if (line != null) {
            line.remove();
            line = null;
        }
    }

    public void zoomToSpan() {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        bounds.include(AMapUtil.convertToLatLng(start)).include(AMapUtil.convertToLatLng(end));
        for (WalkStep step : path.getSteps()) {
            for (LatLonPoint point : step.getPolyline()) {
                bounds.include(AMapUtil.convertToLatLng(point));
            }
        }
        // The bounds cover start, end and every step point, with 50 dp of padding round the edge.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), DisplayUtil.dip2px(context, 50)));
    }
}
