package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for AMap's AMapLocation (the SDK's location service is a device service): an Android
 * Location with the city it lies in and an error code (0 = a good fix).
 */
public class AMapLocation extends Location {
    private String city = "";
    private int errorCode;
    private String errorInfo = "success";

    AMapLocation(Location location, String city) {
        super(location);
        this.city = city;
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public String getCity() {
        return city;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
