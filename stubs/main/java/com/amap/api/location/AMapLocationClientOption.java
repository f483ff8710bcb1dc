/*
 * Only the mode is kept, and AMapLocationClient ignores it.
 */
package com.amap.api.location;

/** Stand-in for AMap's AMapLocationClientOption. */
public class AMapLocationClientOption {
    AMapLocationMode mode = AMapLocationMode.Hight_Accuracy;

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        this.mode = mode;
        return this;
    }

    public enum AMapLocationMode {
        Hight_Accuracy
    }
}
