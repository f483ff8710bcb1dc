package com.autonavi.tbt;

/** Stand-in for the AMap navigation engine's NaviStaticInfo: only named in listener methods. */
public class NaviStaticInfo {
}
