/*
 * Keeps only gesture and camera settings; the SDK's class also covers map type and controls.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

/** Stand-in for AMap's AMapOptions: options a map could be created with. */
public class AMapOptions {
    boolean zoomGestures = true, scrollGestures = true, tiltGestures = true;
    CameraPosition camera;

    public AMapOptions zoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
        return this;
    }

    public AMapOptions scrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
        return this;
    }

    public AMapOptions tiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
        return this;
    }

    public AMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }
}
