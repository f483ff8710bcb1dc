package com.amap.api.maps;

/** Stand-in for AMap's UiSettings: the map's control switches, kept as set. */
public class UiSettings {
    boolean rotateGestures = true, zoomControls = true, myLocationButton;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }
}
