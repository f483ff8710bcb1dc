/*
 * Shows a driving route between two points taken from the intent extras and lets the user hand
 * those points on to turn-by-turn navigation. initViews sets up the map, places start and end
 * markers, and starts an asynchronous driving route search. routeListener.onDriveRouteSearched
 * receives the result, draws the first path and writes its distance and time into disInfoNode.
 * onOptiClick handles the three strategy tabs, the live-traffic toggle and the start button, which
 * passes the same coordinates to GPSNaviActivity. onMapLoaded moves the camera to the
 * application's current position.
 */
package cn.com.alnevex.changancv;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.alnevex.changancv.tools.AMapUtil;
import cn.com.alnevex.changancv.tools.ToastUtil;
import cn.com.alnevex.gaode.DrivingRouteOverLay;
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.motorcade.GPSNaviActivity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.ixnodor.agent.app.mobile.g2.BitmapInjector;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 *  驾车导航界面
 */
@ContentView(R.layout.car_location_navi_view)
public class CarLocationNavi extends BaseActivity implements AMap.OnMapLoadedListener{


	@ViewInject(R.id.address_name)
	private TextView addNameNode;//目的地

	@ViewInject(R.id.distence_info)
	private TextView disInfoNode;//距离信息

	@ViewInject(R.id.naviTime)
	private TextView minTime;//时间优先

	@ViewInject(R.id.naviDistance)
	private TextView shortDistance;//距离优先

	@ViewInject(R.id.naviTafficjam)
	private TextView avoidTraffic;//躲避拥堵

	@ViewInject(R.id.carMapView)
	private MapView mMapView;//地图showView

	@ViewInject(R.id.start_navigate)
	private ImageButton carNavigate;//开始导航

	@ViewInject(R.id.dropdown_icon)
	private ImageView trafficIcon;//是否显示实时路况

	private  String addressName=null;
	private MarkerOptions carOptions=null;
	private MarkerOptions myOptions=null;
	private AMap mMap;

	private RouteSearch mSearch=null;
	private LatLonPoint sLLP,eLLP;
	private DriveRouteResult mDriveRouteResult;
	private int currentDistance=-1;
	/**
	 * One of "minTime", "minDistance" or "avoidTaffic", written by the strategy tabs in
	 * onOptiClick; it starts as "minTime".
	 */
	private String clickButton="minTime";
	private boolean useDefaultIcon=true;
	
	@Override
	public void initViews() {
		
		super.initViews();
		getMiddleTv().setText("导航到车");
		// Expects extras carrying the doubles elng, elat, slng and slat and the string address; a
		// missing double key reads as 0.0.
		Bundle bundlefromMain = this.getIntent().getExtras();
		double lng = bundlefromMain.getDouble("elng");
		double lat = bundlefromMain.getDouble("elat");
		double slng=bundlefromMain.getDouble("slng");
		double slat=bundlefromMain.getDouble("slat");
		addressName=bundlefromMain.getString("address");
		//重绘地图
		mMapView.onCreate(savedInstanceState);
			// mMap is taken from the view once and reused by the route callback, the click handler
			// and onMapLoaded.
			if (mMap == null) {
				mMap = mMapView.getMap();
			}
	
		// Turns off the on-screen zoom buttons and rotation gestures; pinch zoom is not changed
		// here.
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setRotateGesturesEnabled(false);
		// 设置地图在地图加载完成后的回调函数
		mMap.setOnMapLoadedListener(this);
		//绘制路线
		sLLP = new LatLonPoint(slat,slng);
		// LatLonPoint takes latitude first, so the lat and lng extras are swapped back into that
		// order here.
		eLLP=new LatLonPoint(lat,lng);
		// The start marker uses drawable q and the end marker uses drawable z; routeListener calls
		// mMap.clear() when a drive result arrives, which removes both markers again.
		BitmapDescriptor startIcon = BitmapDescriptorFactory.fromBitmap(BitmapInjector.decodeResource(getResources(),R.drawable.q, "android.graphics.BitmapFactory", "decodeResource"));
		BitmapDescriptor endIcon = BitmapDescriptorFactory.fromBitmap(BitmapInjector.decodeResource(getResources(),R.drawable.z, "android.graphics.BitmapFactory", "decodeResource"));
		mMap.addMarker(new MarkerOptions().position(
				AMapUtil.convertToLatLng(sLLP)).icon(startIcon));
		mMap.addMarker(new MarkerOptions().position(
				AMapUtil.convertToLatLng(eLLP)).icon(endIcon));
		mSearch=new RouteSearch(this);
		mSearch.setRouteSearchListener(routeListener);
		ArrayList<LatLng> latLng = new ArrayList<LatLng>();
		LatLng elatlng = new LatLng(lat, lng);
		latLng.add(elatlng);
		// The route runs from sLLP to eLLP; the answer comes back asynchronously through
		// routeListener.onDriveRouteSearched, which needs mMap to be set already.
		RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(sLLP,eLLP);
		RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, 0,null, null, "");// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
		mSearch.calculateDriveRouteAsyn(query);//异步路径规划驾车模式查询
	}
	//导航点监听
		private RouteSearch.OnRouteSearchListener routeListener=new RouteSearch.OnRouteSearchListener() {
			
			@Override
			public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
			}
			
			@Override
			public void onRideRouteSearched(RideRouteResult result, int errorCode) {
			}

			@Override
			public void onBusRouteSearched(BusRouteResult result, int errorCode) {
			}

			@Override
			public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {//进行了路径搜索
				// The map is cleared before the error code is checked, so a failed search also
				// leaves it without markers.
				mMap.clear();// 清理地图上的所有覆盖物
				// Any code other than success returns silently, with no toast.
				if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
					if (result != null && result.getPaths() != null) {
						// Only the first returned path is drawn and measured; an empty path list
						// shows nothing.
						if (result.getPaths().size() > 0) {
							mDriveRouteResult = result;
							DrivePath drivePath = mDriveRouteResult.getPaths()
									.get(0);
							DrivingRouteOverLay drivingRouteOverlay = new DrivingRouteOverLay(
									getApplicationContext(), mMap, drivePath,
									mDriveRouteResult.getStartPos(),
									mDriveRouteResult.getTargetPos(), null);
							drivingRouteOverlay.setNodeIconVisibility(false);// 设置节点marker是否显示
							drivingRouteOverlay.setIsColorfulline(true);// 是否用颜色展示交通拥堵情况
							drivingRouteOverlay.removeFromMap();//清空路线
							drivingRouteOverlay.addToMap();//添加路线
							drivingRouteOverlay.zoomToSpan();//缩放到地图合适大小
							// The casts truncate the distance in metres and the duration in
							// seconds to whole numbers before formatting.
							int dis = (int) drivePath.getDistance();
							int dur = (int) drivePath.getDuration();
							//更新TextView信息
							showNaviDistanceAndTime(dis, dur);
						} else if (result != null && result.getPaths() == null) {
							ToastUtil.show(CarLocationNavi.this
									.getApplication(), R.string.no_result);
						}

					} else {
						// Reached when the result or its path list is null.
						ToastUtil.show(CarLocationNavi.this.getApplication(),
								R.string.no_result);
					}
				} 
			}

		};

	
	@Override
	public void initDatas() {
		//添加页面的点击事件
		minTime.setOnClickListener(optiClickListener);
		shortDistance.setOnClickListener(optiClickListener);
		avoidTraffic.setOnClickListener(optiClickListener);
		trafficIcon.setOnClickListener(optiClickListener);
		carNavigate.setOnClickListener(optiClickListener);
		
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		//activity销毁时，调用mMapView.onDestroy()
		mMapView.onDestroy();
		// Nulling the view after destroying it means any later use of mMapView throws instead of
		// touching a destroyed map.
		mMapView = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	//计算时间
		private String computeNaviTime(int time){ 
		   // Seconds are dropped and hours are shown only when non-zero: 3725 gives h=1 and m=2,
		   // so "1小时2分钟"; 59 gives "0分钟".
		   int h = time/3600;
		   int m = (time/60) % 60;
		   String message="";
		   if(h!=0){
			   message=h+"小时";}
		   message+=m+"分钟";
		   return message;
	}
	//计算导航距离
	private String comupteNaviDistance(int dis){
		String mess="";
		// Below 1000 m the raw metres are shown, for example "850米".
		if(dis<1000){
			return dis+"米";
		}
		// Rounds to two decimals of a kilometre: 12345 gives 1234.5, which rounds to 1235, then
		// 12.35, so "12.35公里"; 2000 gives "2.0公里".
		mess=Math.round(dis/1000.0f*100)/100.0f+"公里";
		return mess;
	}
	//显示时间和距离
	private void showNaviDistanceAndTime(int dis,int dur){
		String message="距离您：";
		message+=comupteNaviDistance(dis)+"    "+computeNaviTime(dur);
		//更新信息
		disInfoNode .setText(message);
	}
	@Override
	public void onOptiClick(View view) {
		switch (view.getId()) {
			case R.id.naviTime:
				// Each tab branch records the choice in clickButton and restyles all three tabs,
				// so exactly one is highlighted with white text.
				clickButton="minTime";
				//变换背景颜色
				minTime.setBackgroundResource(R.drawable.text_left_color_shape);
				shortDistance.setBackgroundResource(R.drawable.car_location_border2);
				avoidTraffic.setBackgroundResource(R.drawable.text_right_shape);
				minTime.setTextColor(Color.WHITE);
				shortDistance.setTextColor(0xff00c3fe);
				avoidTraffic.setTextColor(0xff00c3fe);
				break;
			case R.id.naviDistance:
				clickButton="minDistance";
				//变换背景颜色
				minTime.setBackgroundResource(R.drawable.text_left_shape);
				shortDistance.setBackgroundResource(R.drawable.text_color_middle);
				avoidTraffic.setBackgroundResource(R.drawable.text_right_shape);
				minTime.setTextColor(0xff00c3fe);
				shortDistance.setTextColor(Color.WHITE);
				avoidTraffic.setTextColor(0xff00c3fe);
				break;
			case R.id.naviTafficjam:
				clickButton="avoidTaffic";
				//变换背景颜色
				minTime.setBackgroundResource(R.drawable.text_left_shape);
				shortDistance.setBackgroundResource(R.drawable.car_location_border2_2);
				avoidTraffic.setBackgroundResource(R.drawable.text_right_color_shape);
				minTime.setTextColor(0xff00c3fe);
				shortDistance.setTextColor(0xff00c3fe);
				avoidTraffic.setTextColor(Color.WHITE);
				break;
			case R.id.start_navigate:
				//启动另一个导航activity
				Intent intent=new Intent(CarLocationNavi.this, GPSNaviActivity.class);
				Bundle bundle=new Bundle();
				bundle.putDouble("slng", sLLP.getLongitude());
				bundle.putDouble("slat", sLLP.getLatitude());
				bundle.putDouble("elng", eLLP.getLongitude());
				bundle.putDouble("elat", eLLP.getLatitude());
				bundle.putString("address","地址");
				bundle.putString("type", "驾车");//是驾车
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.dropdown_icon://实时路况
				ImageView traffic=(ImageView) view;
				// The view's tag holds the toggle state; a null tag counts as off, so the first
				// tap turns live traffic on.
				if(view.getTag()!=null&&(boolean)view.getTag()==true){
					
					traffic.setImageResource(R.drawable.traffic_off);
					mMap.setTrafficEnabled(false);// 关闭实时路况图层
					view.setTag(false);
				}else{
					traffic.setImageResource(R.drawable.traffic_on);//跟换图标
					mMap.setTrafficEnabled(true);// 显示实时路况图层
					view.setTag(true);
				}
				break;
			}
		}
	@Override
	public void onMapLoaded() {
		mMap.showBuildings(false);
		// Zoom level 12 around the application's current position; if the route result arrives
		// later, zoomToSpan in the route callback reframes the map.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(IMUserApplication.instance().getCurLatLng(), 12));
		}
}
