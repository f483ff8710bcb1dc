package com.amap.api.maps.model.animation;

import android.view.animation.Interpolator;

import com.amap.api.maps.model.LatLng;

/** Stand-in for AMap's marker Animation: a duration, an interpolator and where the marker goes. */
public abstract class Animation {
    private Interpolator interpolator;
    private long duration = 250;

    /**
     * AMap's setAnimationListener is absent, so no start or end is reported.
     */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public float interpolate(float fraction) {
        return interpolator == null ? fraction : interpolator.getInterpolation(fraction);
    }

    public abstract LatLng getTarget();
}
