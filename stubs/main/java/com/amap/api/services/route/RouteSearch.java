package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for AMap's RouteSearch (the SDK plans routes on AMap's servers). It plans on a grid:
 * first east or west along the start's latitude, then north or south to the end, each leg a step
 * measured on the great circle. Driving goes at 40 km/h, walking at 1.2 m/s; a walk longer than
 * 100 km is refused with 3003 like the service does, and missing points give 1901. Answers come on
 * the main looper.
 */
public class RouteSearch {
    private static final double DRIVE_SPEED = 40 / 3.6, WALK_SPEED = 1.2, WALK_LIMIT = 100000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    /**
     * The context is ignored here, unlike AMap's RouteSearch, which uses it for its requests.
     */
    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateDriveRouteAsyn(DriveRouteQuery query) {
        final LatLonPoint from = query.fromAndTo.from, to = query.fromAndTo.to;
        DriveRouteResult result = null;
        int code = AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER;
        // The route is planned on the calling thread and just the answer is posted, where AMap's
        // SDK plans off that thread.
        if (from != null && to != null) {
            List<DriveStep> steps = new ArrayList<DriveStep>();
            for (List<LatLonPoint> leg : legs(from, to)) {
                steps.add(new DriveStep(instruction(leg), leg));
            }
            double metres = length(from, to);
            result = new DriveRouteResult(Collections.singletonList(
                    new DrivePath(steps, (float) metres, Math.round(metres / DRIVE_SPEED))), from, to);
            code = AMapException.CODE_AMAP_SUCCESS;
        }
        final DriveRouteResult answer = result;
        final int rCode = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDriveRouteSearched(answer, rCode);
                }
            }
        });
    }

    public void calculateWalkRouteAsyn(WalkRouteQuery query) {
        final LatLonPoint from = query.fromAndTo.from, to = query.fromAndTo.to;
        WalkRouteResult result = null;
        int code = AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER;
        if (from != null && to != null) {
            double metres = length(from, to);
            if (metres > WALK_LIMIT) {
                code = AMapException.CODE_AMAP_OVER_DIRECTION_RANGE;
            } else {
                List<WalkStep> steps = new ArrayList<WalkStep>();
                for (List<LatLonPoint> leg : legs(from, to)) {
                    steps.add(new WalkStep(instruction(leg), leg));
                }
                result = new WalkRouteResult(Collections.singletonList(
                        new WalkPath(steps, (float) metres, Math.round(metres / WALK_SPEED))), from, to);
                code = AMapException.CODE_AMAP_SUCCESS;
            }
        }
        final WalkRouteResult answer = result;
        final int rCode = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onWalkRouteSearched(answer, rCode);
                }
            }
        });
    }

    /** The legs of the grid route, each as its two end points; a leg of no length is left out. */
    private static List<List<LatLonPoint>> legs(LatLonPoint from, LatLonPoint to) {
        LatLonPoint corner = new LatLonPoint(from.getLatitude(), to.getLongitude());
        List<List<LatLonPoint>> legs = new ArrayList<List<LatLonPoint>>();
        if (from.getLongitude() != to.getLongitude()) {
            legs.add(Arrays.asList(from, corner));
        }
        if (from.getLatitude() != to.getLatitude()) {
            legs.add(Arrays.asList(corner, to));
        }
        return legs;
    }

    private static double length(LatLonPoint from, LatLonPoint to) {
        LatLonPoint corner = new LatLonPoint(from.getLatitude(), to.getLongitude());
        return LatLonPoint.distance(from, corner) + LatLonPoint.distance(corner, to);
    }

    private static String instruction(List<LatLonPoint> leg) {
        LatLonPoint a = leg.get(0), b = leg.get(1);
        String direction = a.getLatitude() == b.getLatitude()
                ? (b.getLongitude() > a.getLongitude() ? "向东" : "向西")
                : (b.getLatitude() > a.getLatitude() ? "向北" : "向南");
        return direction + "行驶" + Math.round(LatLonPoint.distance(a, b)) + "米";
    }

    public static class FromAndTo {
        private final LatLonPoint from, to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }
    }

    public static class DriveRouteQuery {
        private final FromAndTo fromAndTo;

        /** mode, passedByPoints, avoidpolygons and avoidRoad are taken and not used by the grid planner. */
        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                               List<List<LatLonPoint>> avoidpolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
        }
    }

    public static class WalkRouteQuery {
        private final FromAndTo fromAndTo;

        /**
         * mode is taken and not used by the grid planner.
         */
        public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
        }
    }

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int rCode);

        void onDriveRouteSearched(DriveRouteResult result, int rCode);

        void onWalkRouteSearched(WalkRouteResult result, int rCode);

        void onRideRouteSearched(RideRouteResult result, int rCode);
    }
}
