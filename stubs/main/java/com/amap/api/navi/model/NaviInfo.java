package com.amap.api.navi.model;

/** Stand-in for the AMap navigation SDK's NaviInfo (a renderer's type): only named in listener methods. */
public class NaviInfo {
}
