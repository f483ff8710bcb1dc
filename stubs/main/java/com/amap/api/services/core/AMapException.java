package com.amap.api.services.core;

/** Stand-in for AMap's search AMapException: the result codes the search stand-ins give. */
public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;
    /** Missing or invalid search input. */
    public static final int CODE_AMAP_CLIENT_INVALID_PARAMETER = 1901;
    /** A walking route between points too far apart. */
    public static final int CODE_AMAP_OVER_DIRECTION_RANGE = 3003;
}
