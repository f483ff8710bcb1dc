package com.amap.api.navi.model;

/** Stand-in for the AMap navigation SDK's AMapNaviTrafficFacilityInfo (a renderer's type): only named in listener methods. */
public class AMapNaviTrafficFacilityInfo {
}
