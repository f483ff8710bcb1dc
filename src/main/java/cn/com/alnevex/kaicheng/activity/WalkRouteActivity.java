/*
 * Shows a walking route between two points taken from the launching intent on an AMap map, and
 * lets the user pass the same points on to GPSNaviActivity. initViews reads the coordinates, sets
 * up the map and route search, places start and end markers, then starts an asynchronous walk
 * search. onWalkRouteSearched later draws the first path and fills the distance-and-time line. The
 * three option labels only change their highlight and the clickButton field, while the navigate
 * button forwards start, end, address and a walking type.
 */
package cn.com.alnevex.kaicheng.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.alnevex.changancv.BaseActivity;
import cn.com.alnevex.changancv.Overlay.WalkRouteOverlay;
import cn.com.alnevex.changancv.tools.AMapUtil;
import cn.com.alnevex.changancv.tools.ToastUtil;
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.motorcade.GPSNaviActivity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.walk_route_activity)
public class WalkRouteActivity extends BaseActivity
		implements AMap.OnMapLoadedListener,
		RouteSearch.OnRouteSearchListener {
		 
	@ViewInject(R.id.MapView)
	private MapView mMapView;
	@ViewInject(R.id.address_name)
	private TextView addNameNode;
	@ViewInject(R.id.distence_info)
	private TextView disInfoNode;
	@ViewInject(R.id.start_navigate)
	private ImageButton carNavigate;
	@ViewInject(R.id.naviDistance)
	private TextView shortDistance;
	@ViewInject(R.id.naviTafficjam)
	private TextView avoidTraffic;
	@ViewInject(R.id.naviTime)
	private TextView minTime;
	
	private String addressName = null;
	private RouteSearch mRouteSearch;
	private AMap  mMap; 
	private WalkRouteResult mWalkRouteResult;
	private final int ROUTE_TYPE_WALK = 3;
	private LatLonPoint sLLP;
	private LatLonPoint eLLP;
	
	private String clickButton = "minTime";
	
	@Override
	public void initViews(){
		super.initViews();
		getMiddleTv().setText("导航到车");
		// Extras are expected to hold slng, slat, elng, elat and address; a missing double reads
		// as 0.
		Bundle bundle = getIntent().getExtras();
		double elng = bundle.getDouble("elng");
		double elat = bundle.getDouble("elat");
		double slng = bundle.getDouble("slng");
		double slat = bundle.getDouble("slat");
		addressName = bundle.getString("address");
		mMapView.onCreate(savedInstanceState);
		// LatLonPoint takes latitude first, so each longitude/latitude pair from the extras is
		// passed in that order here.
		sLLP = new LatLonPoint(slat, slng);
		eLLP = new LatLonPoint(elat, elng);
		// mapInit has to run before the markers and the search, because both use mMap and
		// mRouteSearch, which it creates.
		mapInit();
		mMap.addMarker(new MarkerOptions()
				   .position(AMapUtil.convertToLatLng(sLLP))
				   .icon(BitmapDescriptorFactory.fromResource(R.drawable.q)));
		mMap.addMarker(new MarkerOptions()
					 .position(AMapUtil.convertToLatLng(eLLP))
					 .icon(BitmapDescriptorFactory.fromResource(R.drawable.z)));
		// The result does not come back here; it arrives later through onWalkRouteSearched.
		searchRouteResult(ROUTE_TYPE_WALK, 0);
	}


	private void mapInit(){
		// A map already held is kept, so calling this again reuses the same instance.
		if (mMap == null) {
			mMap = mMapView.getMap();
		}
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setRotateGesturesEnabled(false);
		registerListener();
		// This activity is the listener, so all four route callbacks land here, but only the
		// walking one does any work.
		mRouteSearch = new RouteSearch(this);
		mRouteSearch.setRouteSearchListener(this);
	}
	
	private void registerListener(){
		mMap.setOnMapLoadedListener(this);
	}

	/**
	 * 开始搜索路径规划方案
	 */
	public void searchRouteResult(int routeType, int mode) {
		// Without a start point no query is sent, and the user is asked to try again.
		if (sLLP == null) {
			ToastUtil.show(this, "定位中，稍后再试...");
			return;
		}
		if (eLLP == null) {
			ToastUtil.show(this, "终点未设置");
		}
		RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(sLLP, eLLP);
		// Only ROUTE_TYPE_WALK (3) issues a query; any other type does nothing.
		if (routeType == ROUTE_TYPE_WALK) {// 步行路径规划
			RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, mode);
			mRouteSearch.calculateWalkRouteAsyn(query);// 异步路径规划步行模式查询
		}
	}
	
	@Override
	public void initDatas(){
		minTime.setOnClickListener(optiClickListener);
		shortDistance.setOnClickListener(optiClickListener);
		avoidTraffic.setOnClickListener(optiClickListener);
		carNavigate.setOnClickListener(optiClickListener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The MapView must receive the activity's lifecycle calls; onCreate is forwarded in
		// initViews, and these methods forward destroy, pause and resume after the superclass
		// call.
		mMapView.onDestroy();
	}
	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	/**
	 * Converts seconds to text: hours appear only when nonzero, minutes always, and leftover
	 * seconds are dropped. For example, 3725 gives "1小时2分钟" and 45 gives "0分钟".
	 */
	private String computeNaviTime(int time) {
		int hours = time / 3600;
		String timeString = "";
		if(hours != 0) {
			timeString = hours + "小时";
		}
		timeString = timeString + ((time / 60) % 60) + "分钟";
		return timeString;
	}

	/**
	 * Below 1000 the value is shown in whole meters; otherwise it is shown in kilometers rounded
	 * to two decimals. For example, 1234 gives 123.4, rounded to 123, divided by 100f to 1.23, so
	 * "1.23公里"; 2000 gives "2.0公里".
	 */
	private String comupteNaviDistance(int distence) {
		String distenceDis = "";
		if(distence < 1000) {
			distenceDis = distence + "米";
		} else {
			distenceDis = Math.round(distence / 1000f * 100) / 100f + "公里";
		}
		return distenceDis;
	}

	private void showNaviDistanceAndTime(int distence, int time) {
		// The info line is the prefix, then the distance, four spaces, then the time.
		String s = "距离您：" + comupteNaviDistance(distence) + "    " + computeNaviTime(time);
		disInfoNode.setText(s);
	}
	
	@Override
	public void onOptiClick(View v) {
		Intent intent;
		Bundle bundle;
		switch (v.getId()) {
			case R.id.naviTime:
				// Each of the three option cases stores its choice in clickButton, swaps all three
				// backgrounds, and colours the chosen label's text white and the other two
				// 0xff00c3fe.
				clickButton = "minTime";
				minTime.setBackgroundResource(R.drawable.text_left_color_shape);
				shortDistance.setBackgroundResource(R.drawable.car_location_border2);
				avoidTraffic.setBackgroundResource(R.drawable.text_right_shape);
				minTime.setTextColor(Color.WHITE);
				shortDistance.setTextColor(0xff00c3fe);
				avoidTraffic.setTextColor(0xff00c3fe);
				break;
			case R.id.naviDistance:
				clickButton = "minDistance";
				minTime.setBackgroundResource(R.drawable.text_left_shape);
				shortDistance.setBackgroundResource(R.drawable.text_color_middle);
				avoidTraffic.setBackgroundResource(R.drawable.text_right_shape);
				minTime.setTextColor(0xff00c3fe);
				shortDistance.setTextColor(Color.WHITE);
				avoidTraffic.setTextColor(0xff00c3fe);
				break;
			case R.id.naviTafficjam:
				clickButton = "avoidTaffic";
				minTime.setBackgroundResource(R.drawable.text_left_shape);
				shortDistance.setBackgroundResource(R.drawable.car_location_border2_2);
				avoidTraffic.setBackgroundResource(R.drawable.text_right_color_shape);
				minTime.setTextColor(0xff00c3fe);
				shortDistance.setTextColor(0xff00c3fe);
				avoidTraffic.setTextColor(Color.WHITE);
				break;
			case R.id.start_navigate:
				// The same keys this activity reads, plus type "步行", are passed to
				// GPSNaviActivity.
				intent = new Intent(this, GPSNaviActivity.class);
				bundle = new Bundle();
				bundle.putDouble("slng", sLLP.getLongitude());
				bundle.putDouble("slat", sLLP.getLatitude());
				bundle.putDouble("elng", eLLP.getLongitude());
				bundle.putDouble("elat", eLLP.getLatitude());
				bundle.putString("address", addressName);
				bundle.putString("type", "步行");
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	@Override
	public void onBusRouteSearched(BusRouteResult result, int rCode) {
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
	}

	@Override
	public void onMapLoaded() {
		// The camera starts on the application's current location at zoom 12, not on the route
		// points.
		mMap.showBuildings(false);
		mMap.moveCamera(CameraUpdateFactory
				   .newLatLngZoom(IMUserApplication.instance().getCurLatLng(), 12f));
	}

	@Override
	public void onRideRouteSearched(RideRouteResult result, int rCode) {
		
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
		// Clearing happens before the result is checked, so the start and end markers from
		// initViews are removed whatever the outcome.
		mMap.clear();
		if (rCode == AMapException.CODE_AMAP_SUCCESS) {
			if (result != null && result.getPaths() != null) {
				if (result.getPaths().size() > 0) {
					mWalkRouteResult = result;
					// Only the first path is drawn and measured.
					WalkPath walkPath = mWalkRouteResult.getPaths()	.get(0);
					WalkRouteOverlay walkRouteOverlay = new WalkRouteOverlay(this,
							mMap, walkPath,
							mWalkRouteResult.getStartPos(),
							mWalkRouteResult.getTargetPos());
					walkRouteOverlay.removeFromMap();
					walkRouteOverlay.addToMap();
					walkRouteOverlay.zoomToSpan();
					walkRouteOverlay.setNodeIconVisibility(false);
					// Distance and duration are truncated to int before formatting, so 1234.9
					// meters shows as 1234.
					showNaviDistanceAndTime((int)walkPath.getDistance(), (int)walkPath.getDuration());
				} else {
					// An empty result only shows a toast and keeps the activity open, while the
					// error codes below also close it.
					ToastUtil.show(context, R.string.no_result);
				}
			} else {
				ToastUtil.show(context, R.string.no_result);
			}
		}  else if(rCode == AMapException.CODE_AMAP_OVER_DIRECTION_RANGE) {
			ToastUtil.show(context, "路径规划失败，起点终点距离过长");
			finish();
		} else {
			ToastUtil.show(context, "路径规划失败");
			finish();
		}
	}
	
}
