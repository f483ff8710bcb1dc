package com.amap.api.navi.model;

/** Stand-in for the AMap navigation SDK's AimLessModeStat (a renderer's type): only named in listener methods. */
public class AimLessModeStat {
}
