/*
 * Shows one day's trips as pages in a ViewPager and draws the selected trip's track on a map.
 * initViews parses the "dayRoutes" JSON array and the starting "index". Once the map has loaded,
 * initDatas builds one page per trip and asks MainActivity to run the script getOneTrajectoryData
 * for that trip. The trip detail comes back through the public initRouteDatas, reached via the
 * static instance(). initRouteDatas caches the detail per page, fills the summary texts, draws the
 * polyline and event markers, and writes the event counts onto that trip's page. Turning to
 * another page reuses its cached detail or requests it again.
 */
package cn.com.alnevex.changancv;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.com.alnevex.changancv.tools.DisplayUtil;
import cn.com.alnevex.customview.OnOptiClickListener;
import cn.com.alnevex.kaicheng.MainActivity;
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.activity.ViewPagerAdapter;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.util.InCallLog;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.ixnodor.agent.app.mobile.g2.BitmapInjector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.driving_trajectory_view)
public class DrivingTrajectory extends BaseActivity{

	private static final String TAG = "DrivingTrajectory";
	
	/**
	 * Set in initViews so code without a reference to this activity, such as the script callback
	 * path, can reach initRouteDatas.
	 */
	private static DrivingTrajectory instance = null;

	private View[] views;

	private View drivingView;

	@ViewInject(R.id.driving_viewpager)
	private ViewPager viewPager;

	@ViewInject(R.id.cost_money_view)
	private TextView CostMoney;

	@ViewInject(R.id.cost_oil_view)
	private TextView CostOil;

	@ViewInject(R.id.aver_speed_view)
	private TextView AverDriving;

	@ViewInject(R.id.cost_time_view)
	private TextView CostTime;

	@ViewInject(R.id.driving_map)
	private MapView mMapView;//车辆轨迹

	private List<View> lists = new ArrayList<View>();

	private ViewPagerAdapter adapter;

	private AMap mMap;

	/**
	 * routeDatas, carDevices and pointLists are sized to the trip count in showDrivingViewpager,
	 * one slot per page, and initRouteDatas fills routeDatas and carDevices.
	 */
	private JSONObject[] routeDatas = null;
	private String [] carDevices;

	private List<LatLng>[] pointLists = null;
	/**
	 * Parsed from the "dayRoutes" extra; each element is an object read for drivingHistoryId,
	 * startTime, endTime, startAddressName and endAddressName.
	 */
	private JSONArray mRouteArrayList = null;
	private TextView speedUp;
	private TextView speedDown;
	private TextView sharpTurn;
	private TextView pageIndex;
	private TextView pageTotal;
	/**
	 * Event counters, reset at the start of each initRouteDatas call and incremented by
	 * drivingRouteLine.
	 */
	private int mJaSuCount;
	private int mJianSuCount;
	private int mJiZhuanWanCount;
	public static DrivingTrajectory instance() {
		return instance;
	}
	/**
	 * Page to show first, from the "index" extra, defaulting to 0.
	 */
	private int mIndex;
	@Override
	public void onOptiClick(View v) {
	}
	@Override
	public void initViews() {
		super.initViews();
		instance = this;
		getLeftView().setOnClickListener(new OnOptiClickListener() {
			@Override
			public void onOptiClick(View v) {
				finish();
			}
		});
		getMiddleTv().setText("行车轨迹");
		// The MapView must get onCreate before initMapView asks it for its map.
		mMapView.onCreate(savedInstanceState);
		initMapView();

		Intent intent = getIntent();
		mIndex = intent.getIntExtra("index", 0);
		String routes = intent.getStringExtra("dayRoutes");
		try {
			// If parsing fails, mRouteArrayList stays null.
			mRouteArrayList = (JSONArray) new JSONTokener(routes).nextValue();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initDatas() {
		// Building the pages and requesting the first track wait until the map has loaded, so the
		// track is drawn on a ready map.
		mMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
			@Override
			public void onMapLoaded() {
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(IMUserApplication.instance().getCurLatLng(), 12));
				showDrivingViewpager(mIndex);
				try {
					//此处index选中的页的drivingId
					String drivingId = ((JSONObject)mRouteArrayList.get(mIndex)).getString("drivingHistoryId");
					//执行JS获取行车轨迹的地址点集合 加载轨迹
					MainActivity.instance().execScript("getOneTrajectoryData('"+mIndex+"','"+escapeJs(drivingId) + "')");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}

	//转义JS单引号字符串中的特殊字符
	private static String escapeJs(String value) {
		// Backslashes are doubled before quotes are escaped, so the backslash added in front of a
		// quote is not doubled again: a'b\c becomes a\'b\\c.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	private void showDrivingViewpager(int i){
		int count = mRouteArrayList.length();
		routeDatas = new JSONObject[count];//存放该日期的所有JSON
		carDevices = new String[count];
		pointLists = new List[count];

		views = new View[count];
		for (int index = 0; index < count; index++) {

			// Each trip gets its own inflated page; pageIndex and pageTotal are reassigned on
			// every pass, so afterwards they refer to the last page's views.
			drivingView = getLayoutInflater().inflate(R.layout.driving_viewpager, null);
			TextView StartAddress = (TextView) drivingView.findViewById(R.id.start_addr);
			TextView EndAddress = (TextView) drivingView.findViewById(R.id.end_addr);
			TextView StartTime = (TextView) drivingView.findViewById(R.id.start_time);
			TextView EndTime = (TextView) drivingView.findViewById(R.id.end_time);
			pageIndex = (TextView) drivingView.findViewById(R.id.page_index_num);
			pageTotal = (TextView) drivingView.findViewById(R.id.page_total_num);

			try {
				JSONObject jsonObject = (JSONObject) mRouteArrayList.get(index);
				// Keeps characters 11 to 15, which for a "yyyy-MM-dd HH:mm:ss" timestamp is the
				// HH:mm part.
				String startTime = jsonObject.getString("startTime").substring(11, 16);
				String endTime = jsonObject.getString("endTime").substring(11, 16);
				String startName = jsonObject.getString("startAddressName");
				String endName = jsonObject.getString("endAddressName");
				StartAddress.setText(startName);
				EndAddress.setText(endName);
				StartTime.setText(startTime);
				EndTime.setText(endTime);
				// Page numbers are shown from 1, so index 0 displays "1" out of count.
				pageIndex.setText(index+1+"");
				pageTotal.setText(count+"");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			views[index] = drivingView;
			lists.add(views[index]);
		}
		adapter = new ViewPagerAdapter(lists);
		viewPager.setAdapter(adapter);
		// The first page is selected before the change listener is attached, so it does not
		// trigger onPageSelected; its track is requested from onMapLoaded instead.
		viewPager.setCurrentItem(i);
		// Keeping every page alive keeps each views[index] in place for initRouteDatas to write
		// the counts into.
		viewPager.setOffscreenPageLimit(count);
		viewPager.setPageMargin(5);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {//表示当前页
				int index = viewPager.getCurrentItem();
				try {
					// Cached detail is reused only when both the JSON and a non-empty device
					// string were stored for that page; otherwise the script is asked again.
					if (routeDatas[index] != null && !TextUtils.isEmpty(carDevices[index])) {
						initRouteDatas(routeDatas[index], index, carDevices[index]);
					} else {
						String drivingId = ((JSONObject) mRouteArrayList.get(index)).getString("drivingHistoryId");
						
						//请求行车轨迹
						MainActivity.instance().execScript("getOneTrajectoryData('" + index +"','" + escapeJs(drivingId) + "')");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	private void initMapView() {
		if (mMap == null) {
			mMap = mMapView.getMap();
		}
		mMap.getUiSettings().setRotateGesturesEnabled(false);
	}	

	/** 
	 * 获取行车轨迹信息
	 * @param routeData
	 * @param index
	 */
	public void initRouteDatas(JSONObject routeData,int index,String carDevice) {
		closeLoadingDialog();
		mJaSuCount = 0;
		mJianSuCount = 0;
		mJiZhuanWanCount = 0;
		// Caching here lets a later return to this page redraw without running the script again.
		routeDatas[index] = routeData;
		carDevices[index] = carDevice;
		try {
			// caculateTime treats spendTime as minutes.
			double timeFlag = routeData.getDouble("spendTime");
			String costTime = caculateTime(timeFlag);
			CostMoney.setText("里程：" + String.valueOf(routeData.getDouble("mileage")) + "km");
			AverDriving.setText("时速：" + String.valueOf(routeData.getDouble("avrgSpeed")) + "km/h");
			CostTime.setText("耗时：" + costTime);
			CostOil.setText("耗油：" + String.valueOf(routeData.getDouble("oil")) + "L");
			// For the device values "tbox" and "null" the fuel figure is hidden.
			if (carDevice.equals("tbox") || carDevice.equals("null")) {
				CostOil.setVisibility(View.GONE);
			} else {
				CostOil.setVisibility(View.VISIBLE);
			}
			
			// The counts go to the event text views inside this trip's own page, not the shared
			// summary row.
			speedUp = (TextView) views[index].findViewById(R.id.speed_up);
			speedDown = (TextView) views[index].findViewById(R.id.speed_down);
			sharpTurn = (TextView) views[index].findViewById(R.id.sharp_turn);
			// This must run before the three setText calls, because it is what fills the counters.
			drivingRouteLine(routeData, index);//绘制行车轨迹
			speedUp.setText(String.valueOf(mJaSuCount));
			speedDown.setText(String.valueOf(mJianSuCount));
			sharpTurn.setText(String.valueOf(mJiZhuanWanCount));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String caculateTime(double timeFlag) {
		String time = null;
		int timeValue = (int) timeFlag;
		char unit2 = 60;
		// 60 or less is shown as minutes only ("60分钟"); 135 becomes 2 hours and 15 minutes, so
		// "2小时15分".
		if (timeValue <= unit2) {
			time = timeValue + "分钟";
		} else {
			int hourValue = timeValue/60;
			int minuValue = timeValue%60;
			time = hourValue + "小时" +minuValue +"分";
		}
		return time;
	}

	private void drivingRouteLine(JSONObject routeData,int index){
		// Removes the previous trip's line and markers before drawing this one.
		mMap.clear();
		PolylineOptions polyOptions = new PolylineOptions();
		try{
			// A JSON array of points; each point is an array with longitude at 0, latitude at 1,
			// and at 6, 7 and 8 the acceleration, deceleration and sharp-turn flags, where the
			// value 1 marks an event.
			String addressPoints = routeData.getString("addressPoints");
			if (addressPoints =="null"){
			}else{
				JSONArray mRouteArrayList = (JSONArray) new JSONTokener(addressPoints).nextValue();
				JSONArray startLatLng = (JSONArray) mRouteArrayList.get(0);
				// An empty point array throws here, and the catch at the end leaves the map
				// cleared.
				JSONArray endLatLng = (JSONArray) mRouteArrayList.get(mRouteArrayList.length()-1);
				LatLng startll = new LatLng(startLatLng.getDouble(1), startLatLng.getDouble(0));//开始点
				LatLng endll = new LatLng(endLatLng.getDouble(1), endLatLng.getDouble(0));//结束点
				LatLngBounds.Builder mLatLngBounds = new LatLngBounds.Builder();
				//画折线图
				if (pointLists[index] == null) {//点集合
					// Every point goes into both the polyline and the bounds used for the camera.
					for (int i = 0; i < mRouteArrayList.length(); i++) {
						JSONArray point = (JSONArray) mRouteArrayList.get(i);

						LatLng latLng = new LatLng(point.getDouble(1), point.getDouble(0));
						polyOptions.add(latLng);
						mLatLngBounds.include(latLng);//加入地图显示范围
					}
				}
				polyOptions.color(0xff09acee);
				polyOptions.width(DisplayUtil.dip2px(DrivingTrajectory.this, 6));
				// Frames all points with 90 dp of padding before the line is added.
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mLatLngBounds.build(), DisplayUtil.dip2px(DrivingTrajectory.this, 90)));
				mMap.addPolyline(polyOptions);

				//创建点
				BitmapDescriptor bitmap1 = BitmapDescriptorFactory.fromBitmap(BitmapInjector.decodeResource(getResources(),R.drawable.q, "android.graphics.BitmapFactory", "decodeResource"));
				BitmapDescriptor bitmap2 = BitmapDescriptorFactory.fromBitmap(BitmapInjector.decodeResource(getResources(),R.drawable.z, "android.graphics.BitmapFactory", "decodeResource"));
				MarkerOptions startMarker = new MarkerOptions();
				MarkerOptions endMarker = new MarkerOptions();
				startMarker.position(startll).icon(bitmap1);
				endMarker.position(endll).icon(bitmap2);
				mMap.addMarker(startMarker);//添加开始点
				mMap.addMarker(endMarker);//添加结束点

				int size = mRouteArrayList.length();
				// Each of the three passes scans every point for one flag column, and a point can
				// get several markers if more than one flag is 1.
				for (int i = 0;i < size;i++){//循环数据集合
					JSONArray point = (JSONArray) mRouteArrayList.get(i);
					// A point counts only when its column-6 value parses to exactly 1.
					if (point.get(6).toString()== "null"||Integer.parseInt(point.get(6).toString()) != 1){
					}else{
						BitmapDescriptor bitmap3 = BitmapDescriptorFactory.fromBitmap(BitmapInjector.decodeResource(getResources(),R.drawable.jiasu, "android.graphics.BitmapFactory", "decodeResource"));
						LatLng ll1 = new LatLng(point.getDouble(1), point.getDouble(0));
						MarkerOptions point1 = new MarkerOptions();
						point1.position(ll1).icon(bitmap3);
						mMap.addMarker(point1);//添加加速点
						mJaSuCount ++ ;
					}
				}
				for(int i = 0; i < size; i++){
					JSONArray point = (JSONArray) mRouteArrayList.get(i);
					if (point.get(7).toString()=="null"||Integer.parseInt(point.get(7).toString()) != 1){
					}else{
						BitmapDescriptor bitmap4 = BitmapDescriptorFactory.fromBitmap(BitmapInjector.decodeResource(getResources(),R.drawable.jiansu, "android.graphics.BitmapFactory", "decodeResource"));
						LatLng ll2 = new LatLng(point.getDouble(1), point.getDouble(0));
						MarkerOptions point2 = new MarkerOptions();
						point2.position(ll2).icon(bitmap4);
						mMap.addMarker(point2);//添加减速点
						mJianSuCount ++ ;
					}
				}
				for(int i = 0;i < size;i++){
					JSONArray point = (JSONArray) mRouteArrayList.get(i);
					if (point.get(8).toString()=="null"||Integer.parseInt(point.get(8).toString())!= 1){

					}else{
						BitmapDescriptor bitmap5 = BitmapDescriptorFactory.fromBitmap(BitmapInjector.decodeResource(getResources(),R.drawable.zhuanwan, "android.graphics.BitmapFactory", "decodeResource"));
						LatLng ll3 = new LatLng(point.getDouble(1), point.getDouble(0));
						MarkerOptions point3= new MarkerOptions();
						point3.position(ll3).icon(bitmap5);
						mMap.addMarker(point3);//添加拐弯点
						mJiZhuanWanCount ++ ;
					}
				}
				InCallLog.i(TAG, addressPoints);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}
	/**
	 * The MapView's pause, resume and destroy follow the activity's own lifecycle calls.
	 */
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
}
