package com.amap.api.maps.model;

/** Stand-in for AMap's MyLocationStyle: how the phone's own position is drawn. */
public class MyLocationStyle {
    BitmapDescriptor icon;
    int strokeColor = 0xff0391ff;
    float strokeWidth = 1;
    int radiusFillColor = 0x100000b4;

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        this.radiusFillColor = color;
        return this;
    }

    /**
     * Unlike AMap's, only the icon has a getter here; stroke and fill settings do not.
     */
    public BitmapDescriptor getMyLocationIcon() {
        return icon;
    }
}
