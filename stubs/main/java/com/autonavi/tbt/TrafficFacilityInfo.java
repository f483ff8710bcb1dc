package com.autonavi.tbt;

/** Stand-in for the AMap navigation engine's TrafficFacilityInfo: only named in listener methods. */
public class TrafficFacilityInfo {
}
