package com.amap.api.navi;

import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviStaticInfo;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.autonavi.tbt.NaviStaticInfo;
import com.autonavi.tbt.TrafficFacilityInfo;

/** Stand-in for the AMap navigation SDK's AMapNaviListener (the old SDK's set of callbacks). */
public interface AMapNaviListener {
    void onInitNaviFailure();

    void onInitNaviSuccess();

    void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo info);

    void OnUpdateTrafficFacility(TrafficFacilityInfo info);

    void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos);

    void hideCross();

    void hideLaneInfo();

    void onArriveDestination();

    void onArriveDestination(AMapNaviStaticInfo info);

    void onArriveDestination(NaviStaticInfo info);

    void onArrivedWayPoint(int index);

    void onCalculateMultipleRoutesSuccess(int[] routeIds);

    void onCalculateRouteFailure(int errorInfo);

    void onCalculateRouteSuccess();

    void onEndEmulatorNavi();

    void onGetNavigationText(int type, String text);

    void onGpsOpenStatus(boolean enabled);

    void onLocationChange(AMapNaviLocation location);

    void onNaviInfoUpdate(NaviInfo info);

    @Deprecated
    void onNaviInfoUpdated(AMapNaviInfo info);

    void onReCalculateRouteForTrafficJam();

    void onReCalculateRouteForYaw();

    void onStartNavi(int type);

    void onTrafficStatusUpdate();

    void showCross(AMapNaviCross cross);

    void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] laneBackgroundInfo, byte[] laneRecommendedInfo);

    void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo info);

    void updateAimlessModeStatistics(AimLessModeStat stat);

    void notifyParallelRoad(int type);
}
