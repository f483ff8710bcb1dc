/*
 * Base activity for navigation screens built on the AMap navigation SDK. onCreate reads start and
 * end coordinates from the intent extras and puts each into a one-element list. It then gets the
 * shared AMapNavi and TTSController instances and registers both this activity and the TTS
 * controller as navigation listeners. A subclass must assign mAMapNaviView, because onResume,
 * onPause and onDestroy forward lifecycle calls to it. Most listener callbacks are empty; a few
 * show toasts, write logs or finish the activity.
 */
package cn.com.alnevex.changancv;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import cn.com.alnevex.changancv.tools.TTSController;
import cn.com.alnevex.util.InCallLog;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviStaticInfo;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.autonavi.tbt.NaviStaticInfo;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public class BaseNavActivity extends Activity implements AMapNaviListener, AMapNaviViewListener {

	/**
	 * Initial values only: onCreate replaces both with the points from the intent.
	 */
	protected NaviLatLng mEndLatlng = new NaviLatLng(39.925846, 116.432765);
	protected NaviLatLng mStartLatlng = new NaviLatLng(39.925041, 116.437901);
	/**
	 * Each list gets exactly one point in onCreate: sList the start, eList the end.
	 */
	protected final List<NaviLatLng> sList = new ArrayList<NaviLatLng>();
	protected final List<NaviLatLng> eList = new ArrayList<NaviLatLng>();
	protected List<NaviLatLng> mWayPointList;
	protected String type;
	/**
	 * 导航对象，设置导航参数
	 */
	protected AMapNavi mAMapNavi;
	/**
	 * 导航视图AMapNaviView
	 */
	protected AMapNaviView mAMapNaviView;
	protected TTSController mTtsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MobileDispatcher.enterActivityLifeCycleMethod(this, "onCreate");
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		// getExtras returns null when the intent has no extras, and the reads below would then
		// throw; a missing coordinate key reads as 0.0.
		Bundle bundle = getIntent().getExtras();
		double elng = bundle.getDouble("elng");
		double elat = bundle.getDouble("elat");
		double slng = bundle.getDouble("slng");
		double slat = bundle.getDouble("slat");
		type = bundle.getString("type");
		bundle.getString("address");
		// NaviLatLng takes latitude first, so slat and elat go in the first argument.
		mStartLatlng = new NaviLatLng(slat, slng);
		mEndLatlng = new NaviLatLng(elat, elng);

		// 语言播报
		mTtsManager = TTSController.getInstance(getApplicationContext());
		mTtsManager.init();

		/**
		 * 获得导航实例
		 */
		mAMapNavi = AMapNavi.getInstance(getApplicationContext());
		// Registering both this activity and the TTS controller means each receives the
		// navigator's callbacks.
		mAMapNavi.addAMapNaviListener(this);
		mAMapNavi.addAMapNaviListener(mTtsManager);
		// Sets the speed used when navigation is emulated rather than driven by GPS.
		mAMapNavi.setEmulatorNaviSpeed(75);
		sList.add(mStartLatlng);
		eList.add(mEndLatlng);
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
	}

	@Override
	protected void onResume() {
		super.onResume();
		/**
		 * 恢复导航界面UI
		 */
		mAMapNaviView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		/**
		 * 暂停导航界面UI并停止语音播报
		 */
		mAMapNaviView.onPause();
		// stopSpeaking cuts off any speech in progress when the activity pauses.
		mTtsManager.stopSpeaking();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		/**
		 * 导航界面UI结束时调用，停止导航并释放资源
		 */
		mAMapNaviView.onDestroy();
		// The view is released first, then navigation is stopped and the shared navigator
		// destroyed, and the speech controller is destroyed last.
		mAMapNavi.stopNavi();
		mAMapNavi.destroy();
		mTtsManager.destroy();
	}

	@Override
	public void onInitNaviFailure() {
		Toast.makeText(this, "init navi Failed", Toast.LENGTH_SHORT).show();

	}

	/**
	 * Callbacks with empty bodies do nothing unless a subclass overrides them.
	 */
	@Override
	public void onInitNaviSuccess() {
	}

	@Override
	public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo info) {
	}

	@Override
	public void OnUpdateTrafficFacility(TrafficFacilityInfo info) {
	}

	@Override
	public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos) {
	}

	@Override
	public void hideCross() {
	}

	@Override
	public void hideLaneInfo() {
	}

	@Override
	public void onArriveDestination() {
	}

	@Override
	public void onArriveDestination(AMapNaviStaticInfo info) {
	}

	@Override
	public void onArriveDestination(NaviStaticInfo info) {
	}

	@Override
	public void onArrivedWayPoint(int index) {
	}

	@Override
	public void onCalculateMultipleRoutesSuccess(int[] routeIds) {
	}

	@Override
	public void onCalculateRouteFailure(int errorInfo) {
		// Logs the SDK's numeric error code under tag "dm" and tells the user that route
		// calculation failed, asking them to check the network or input.
		InCallLog.i("dm", "errorInfo=" + errorInfo);
		Toast.makeText(this, "路径计算失败，请检查网络或输入参数", Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onCalculateRouteSuccess() {
	}

	@Override
	public void onEndEmulatorNavi() {
	}

	@Override
	public void onGetNavigationText(int type, String text) {
	}

	@Override
	public void onGpsOpenStatus(boolean enabled) {
	}

	@Override
	public void onLocationChange(AMapNaviLocation location) {
	}

	@Override
	public void onNaviInfoUpdate(NaviInfo info) {
	}

	@Override
	@Deprecated
	public void onNaviInfoUpdated(AMapNaviInfo info) {
	}

	@Override
	public void onReCalculateRouteForTrafficJam() {
	}

	@Override
	public void onReCalculateRouteForYaw() {
	}

	@Override
	public void onStartNavi(int naviType) {
	}

	@Override
	public void onTrafficStatusUpdate() {
	}

	@Override
	public void showCross(AMapNaviCross cross) {
	}

	@Override
	public void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] laneBackgroundInfo, byte[] laneRecommendedInfo) {
	}

	@Override
	public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo info) {
	}

	@Override
	public void updateAimlessModeStatistics(AimLessModeStat stat) {
	}

	@Override
	public void onNaviCancel() {
		// Cancelling navigation from the view closes the activity.
		finish();

	}

	@Override
	public boolean onNaviBackClick() {
		return false;
	}

	@Override
	public void onNaviMapMode(int isLock) {
	}

	@Override
	public void onNaviTurnClick() {
	}

	@Override
	public void onNextRoadClick() {

	}

	@Override
	public void onScanViewButtonClick() {
	}

	@Override
	public void onLockMap(boolean isLock) {
	}

	@Override
	public void notifyParallelRoad(int i) {
		// Value 0 means the transition between main and auxiliary road, 1 means the main road and
		// 2 the auxiliary road. Each of these shows a toast and writes a log line, and any other
		// value does nothing.
		if (i == 0) {
			Toast.makeText(this, "当前在主辅路过渡", Toast.LENGTH_SHORT).show();
			InCallLog.d("wlx", "当前在主辅路过渡");
			return;
		}
		if (i == 1) {
			Toast.makeText(this, "当前在主路", Toast.LENGTH_SHORT).show();
			InCallLog.d("wlx", "当前在主路");
			return;
		}
		if (i == 2) {
			Toast.makeText(this, "当前在辅路", Toast.LENGTH_SHORT).show();
			InCallLog.d("wlx", "当前在辅路");
		}
	}

	@Override
	public void onNaviSetting() {
	}

	@Override
	public void onNaviViewLoaded() {
		// The second log line warns against calling setOnMapLoadedListener on the view's map,
		// since that would overwrite the SDK's internal route drawing.
		InCallLog.d("wlx", "导航页面加载成功");
		InCallLog.d("wlx", "请不要使用AMapNaviView.getMap().setOnMapLoadedListener();会overwrite导航SDK内部画线逻辑");
	}

	@Override
	public void onStart() {
		// Only onCreate, onStart and onStop report to MobileDispatcher; onResume, onPause and
		// onDestroy do not.
		MobileDispatcher.enterActivityLifeCycleMethod(this, "onStart");
		super.onStart();
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStart");
	}

	@Override
	public void onStop() {
		MobileDispatcher.enterActivityLifeCycleMethod(this, "onStop");
		super.onStop();
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStop");
	}
}
