package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

/** Stand-in for AMap's DriveRouteResult: the planned paths between two points. */
public class DriveRouteResult {
    private final List<DrivePath> paths;
    private final LatLonPoint startPos, targetPos;

    DriveRouteResult(List<DrivePath> paths, LatLonPoint startPos, LatLonPoint targetPos) {
        this.paths = paths;
        this.startPos = startPos;
        this.targetPos = targetPos;
    }

    public List<DrivePath> getPaths() {
        return paths;
    }

    public LatLonPoint getStartPos() {
        return startPos;
    }

    public LatLonPoint getTargetPos() {
        return targetPos;
    }
}
