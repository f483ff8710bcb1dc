package com.amap.api.services.route;

/** Stand-in for AMap's RideRouteResult; the route stand-in plans drive and walk routes only. */
public class RideRouteResult {
}
