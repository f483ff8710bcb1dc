package com.amap.api.maps.model;

import com.amap.api.maps.Projection;

/**
 * Part of the AMap map stand-in (no such type in the SDK): what markers, circles and polylines need
 * from the map that holds them.
 */
public interface MapOverlayHost {
    Projection getProjection();

    void removeOverlay(Object overlay);

    void showInfoWindow(Marker marker);

    void invalidateOverlays();
}
