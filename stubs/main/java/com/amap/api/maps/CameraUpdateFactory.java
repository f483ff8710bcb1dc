/*
 * Offers only five builders; the SDK's factory also has zoomIn, zoomOut, changeLatLng and
 * scrollBy, among others.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/** Stand-in for AMap's CameraUpdateFactory; bounds are fitted in Web Mercator like the SDK does. */
public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 3, MAX_ZOOM = 20;

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(latLng, clamp(zoom), current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(current.target, clamp(zoom), current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return newLatLngBoundsRect(bounds, padding, padding, padding, padding);
    }

    /** Fits the bounds into the view less the paddings (left, right, top, bottom in pixels). */
    public static CameraUpdate newLatLngBoundsRect(final LatLngBounds bounds, final int left, final int right,
                                                   final int top, final int bottom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
                double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
                double spanX = Math.abs(east - west) * 256, spanY = Math.abs(south - north) * 256;
                double room = Math.min(Math.max(1, width - left - right) / Math.max(spanX, 1e-9),
                        Math.max(1, height - top - bottom) / Math.max(spanY, 1e-9));
                float zoom = clamp((float) (Math.log(room) / Math.log(2)));
                double scale = 256 * Math.pow(2, zoom);
                // The bounds' centre sits at the centre of the padded rectangle, so the camera
                // target is shifted by half the difference of the opposite paddings.
                double cx = (west + east) / 2 + (right - left) / 2d / scale;
                double cy = (north + south) / 2 + (bottom - top) / 2d / scale;
                return new CameraPosition(new LatLng(Projection.latitude(cy), Projection.longitude(cx)),
                        zoom, current.tilt, current.bearing);
            }
        };
    }

    static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
