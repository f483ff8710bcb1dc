/*
 * Shows a map of nearby car services: it locates the user, then searches AMap POIs around that
 * point and marks the results. onCreate builds the views and the map, and setUpMap registers this
 * activity as the map's location source. The map then calls activate, which starts an
 * AMapLocationClient; the first good fix sets the city and the search centre, then stops updates.
 * The fuel, parking and car-wash buttons search 2000 m around the centre, and the search button
 * runs the typed keyword. onPoiSearched draws the results through myPoiOverlay and moves the
 * camera to the first one.
 */
package cn.com.alnevex.changancv;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.alnevex.changancv.tools.ToastUtil;
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.util.InCallLog;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.tallalix.zxing.utils.NetWorkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acting as a LocationSource lets the map's my-location layer take fixes from this activity's own
 * location client, passed through the listener that activate receives.
 */
@SuppressWarnings("deprecation")
public class SurServiceActivity extends Activity implements View.OnClickListener,LocationSource,
 AMapLocationListener,PoiSearch.OnPoiSearchListener{

	private MapView mMapView = null;
	private LinearLayout ViewBack;
	/**
	 * Centre for button searches: set by each good fix and replaced by the first POI of each drawn
	 * result; while it is null, button searches do nothing.
	 */
	private LatLonPoint point;
	/**
	 * Kept so that onPoiSearched can ignore a result whose query does not equal the newest one.
	 */
	private PoiSearch.Query query;// Poi查询条件类
	private PoiSearch poiSearch;// POI搜索
	private myPoiOverlay poiOverlay;// poi图层
	private boolean isDrag = false;
	private LatLonPoint centerPoint;
	private EditText editText;
	private ImageView searchButton,addOilStroe,stopCar,washingCar;
	/**
	 * Given by the map in activate and cleared in deactivate; onLocationChanged forwards fixes
	 * only while it is set.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	private AMapLocationClient mlocationClient;
	/**
	 * Used as the city limit for every search until a fix arrives; onLocationChanged replaces it
	 * on every successful fix.
	 */
	private String currentCity = "重庆";
	/**
	 * ARGB colours: the ring stroke has alpha 180 of 255, while the fill has alpha 10 and is
	 * nearly transparent.
	 */
	private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
	private static final int FILL_COLOR = Color.argb(10, 0, 0, 180);
	private AMap mMap;

	private AMap.OnMapLoadedListener onMapLoadedCallBack = new AMap.OnMapLoadedListener() {
		@Override
		public void onMapLoaded() {
			// Once the map loads, the camera jumps to the application's stored position at zoom
			// 18; hiding the location button here overrides the true set earlier in setUpMap,
			// which runs first.
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(IMUserApplication.instance().getCurLatLng(), 18));
			UiSettings settings = mMap.getUiSettings();
			settings.setZoomControlsEnabled(false);
			settings.setMyLocationButtonEnabled(false);
		}
	};

	private AMap.OnMapClickListener MapClickListener = new AMap.OnMapClickListener() {
		@Override
		public void onMapClick(LatLng latLng) {
			
		}
	};
	private AMap.OnMarkerClickListener markerListener = new AMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			marker.showInfoWindow();
			// Returning false means the click is not marked as consumed, so the map's own marker
			// handling still runs after the info window opens.
			return false;
		}
	};
	AMap.OnCameraChangeListener mapChange = new AMap.OnCameraChangeListener(){

		@Override
		public void onCameraChange(CameraPosition cameraPosition) {

		}

		@Override
		public void onCameraChangeFinish(CameraPosition cameraPosition) {

		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MobileDispatcher.enterActivityLifeCycleMethod(this, "onCreate");
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.sur_service_view);// 设置布局文件
		// Being offline only shows a toast; creation carries on.
		if (!NetWorkUtils.isNetworkAvailable(this)) {
			Toast.makeText(this, "请检查网络", Toast.LENGTH_LONG).show();
		}
		mMapView = (MapView) findViewById(R.id.sur_service_map);
		// The MapView is forwarded onCreate here and later onResume, onPause, onSaveInstanceState
		// and onDestroy.
		mMapView.onCreate(savedInstanceState);

		initView();
		initMapView();
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
	}

	/**
	 * 监听时间，获取点击控件
	 */
	private void initView(){
		ViewBack = (LinearLayout) findViewById(R.id.hour);
		searchButton = (ImageView) findViewById(R.id.search_button);
		editText = (EditText) findViewById(R.id.find_info);
		addOilStroe = (ImageView) findViewById(R.id.addOil_stroe);
		stopCar = (ImageView) findViewById(R.id.stop_car);
		washingCar = (ImageView) findViewById(R.id.washing_car);

		ViewBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "cn/com/alnevex/changancv/SurServiceActivity$1", "onClick",
						"onClick(Landroid/view/View;)V");
				SurServiceActivity.this.finish();
			}
		});
		searchButton.setOnClickListener(this);
		addOilStroe.setOnClickListener(this);
		stopCar.setOnClickListener(this);
		washingCar.setOnClickListener(this);

	}
	/**
	 * 初始化地图
	 */
	private void initMapView(){
		// The guard keeps the map from being fetched and set up twice.
		if (mMap == null) {
			mMap = mMapView.getMap();
			setUpMap();
		}
	}

	private void setUpMap(){
		// Setting this source and then enabling my-location makes the map call activate, which
		// starts the location client.
		mMap.setLocationSource(this);
		mMap.getUiSettings().setMyLocationButtonEnabled(true); // 设置默认定位按钮是否显示
		mMap.setMyLocationEnabled(true);// 可触发定位并显示当前位置
		// Only styles the location dot, so it needs mMap to be assigned already.
		startBaiduLocation();
		mMap.setOnCameraChangeListener(mapChange);
		mMap.setOnMapClickListener(MapClickListener);
		mMap.setOnMarkerClickListener(markerListener);
		mMap.setOnMapLoadedListener(onMapLoadedCallBack);
	}


	/**
	 *  通过sdk 在地图上搜寻 服务设施
	 * @param point
	 * @param facilityName
	 */
	private void doSearchInfo(LatLonPoint point,String facilityName) {
		//keyWord表示搜索字符串，
		//第二个参数表示POI搜索类型，
		//cityCode表示POI搜索区域，可以是城市编码也可以是城市名称
		query = new PoiSearch.Query(facilityName, "", currentCity);
		// Only page 0 of up to 20 items is ever requested, and no later page is fetched.
		query.setPageSize(20);// 设置每页最多返回多少条poiitem
		query.setPageNum(0);// 设置查第一页

		query.setCityLimit(true);  //是否限制在当前城市

		poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(this);
		// Limits the search to a 2000 m circle around the given centre; the last argument asks for
		// results sorted by distance.
		poiSearch.setBound(new PoiSearch.SearchBound(point, 2000, true));
		// 设置搜索区域为以point点为圆心，其周围2000米范围
		poiSearch.searchPOIAsyn();// 异步搜索
	}

	private void searchByKey(String keyword) {
		query = new PoiSearch.Query(keyword, "", currentCity);
		//keyWord表示搜索字符串，
		//第二个参数表示POI搜索类型，
		//cityCode表示POI搜索区域，可以是城市编码也可以是城市名称
		query.setPageSize(20);// 设置每页最多返回多少条poiitem
		query.setPageNum(0);// 设置查第一页

		query.setCityLimit(true);  //是否限制在当前城市

		poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(this);
		// point is null until the first successful fix, and the search then covers the whole city.
		// After each search it becomes the first result, so the next search is centred there.
		if (point != null) {
			poiSearch.setBound(new PoiSearch.SearchBound(point, 2000, true));
		}
		// 设置搜索区域为以point点为圆心，其周围2000米范围
		poiSearch.searchPOIAsyn();// 异步搜索
	}

	private void startBaiduLocation() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();

		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.gps_point));// 设置小蓝点的图标

		myLocationStyle.strokeColor(STROKE_COLOR);// 设置圆形的边框颜色

		myLocationStyle.strokeWidth(5.0f);// 设置圆形的边框粗细

		myLocationStyle.radiusFillColor(FILL_COLOR);// 设置圆形的填充颜色
		mMap.setMyLocationStyle(myLocationStyle);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		// The client may already be null here, because onPause calls deactivate, which destroys
		// it.
		if (mlocationClient != null) {
			mlocationClient.onDestroy();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
		// Stops location updates while the screen is paused.
		deactivate();
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	//隐藏软键盘
	private void closeKeyboard(View view){
		((InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}
	@Override
	public void onClick(View v) {
		List<Object> list = new ArrayList<>();
		list.add(v);
		MobileDispatcher.monitorListener(list, "cn/com/alnevex/changancv/SurServiceActivity", "onClick",
				"onClick(Landroid/view/View;)V");
		// Every button needs the network; when offline, only a toast is shown and even the icons
		// stay unchanged.
		if (!NetWorkUtils.isNetworkAvailable(this)) {
			Toast.makeText(this, "请检查网络", Toast.LENGTH_LONG).show();
			return;
		}
		switch (v.getId()) {
		case R.id.addOil_stroe:
			// The chosen category shows its "1" icon while the other two reset, and the same
			// pattern repeats in each case.
			addOilStroe.setImageResource(R.drawable.oil1);
			stopCar.setImageResource(R.drawable.stop);
			washingCar.setImageResource(R.drawable.wash);
			// With isDrag set, the search centres on centerPoint, otherwise on point; a null
			// centre skips the search without any message.
			if (isDrag) {
				if (centerPoint != null) {
					doSearchInfo(centerPoint,"加油站");
				}
			}else {
				if (point != null) {
					doSearchInfo(point,"加油站");
				}
			}
			break;
		case R.id.stop_car:
			addOilStroe.setImageResource(R.drawable.oil);
			stopCar.setImageResource(R.drawable.stop1);
			washingCar.setImageResource(R.drawable.wash);
			if (isDrag) {
				if (centerPoint != null) {
					doSearchInfo(centerPoint,"停车");
				}
			}else {
				if (point != null) {
					doSearchInfo(point,"停车");
				}
			}
			break;
		case R.id.washing_car:
			addOilStroe.setImageResource(R.drawable.oil);
			stopCar.setImageResource(R.drawable.stop);
			washingCar.setImageResource(R.drawable.wash1);
			if(isDrag){
				if (centerPoint != null) {
					doSearchInfo(centerPoint,"洗车");
				}
			}else {
				if (point != null) {
					doSearchInfo(point,"洗车");
				}
			}
			break;
		case R.id.search_button:
			// The typed text is used as is, then the keyboard is hidden using the button's window
			// token.
			searchByKey(editText.getText().toString());
			// 销毁虚拟键盘
			closeKeyboard(v);
			break;
		default:
			break;
		}
	}

	@Override
	public void deactivate() {
		// The listener is cleared first, so any late fix is dropped by the null check in
		// onLocationChanged.
		mListener = null;
		if (mlocationClient != null) {
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		// Set to null so that the next activate builds a fresh client.
		mlocationClient = null;
	}
	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		// A client is created only when none exists; a repeat activate while one is running only
		// replaces the listener.
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(this);
			AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
			//设置定位监听
			mlocationClient.setLocationListener(this);
			//设置为高精度定位模式
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			//设置定位参数
			mlocationClient.setLocationOption(mLocationOption);
			// 此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗，
			// 注意设置合适的定位时间的间隔（最小间隔支持为2000ms），并且在合适时间调用stopLocation()方法来取消定位请求
			// 在定位结束后，在合适的生命周期调用onDestroy()方法
			// 在单次定位情况下，定位无论成功与否，都无需调用stopLocation()方法移除请求，定位sdk内部会移除
			mlocationClient.startLocation();
		}
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Fixes are ignored after deactivate or when the location is null.
		if (mListener != null && amapLocation != null) {
			// Error code 0 means the fix succeeded; any other code goes to the log below.
			if (amapLocation != null && amapLocation.getErrorCode() == 0) {
				// The fix's city becomes the city limit for later searches.
				currentCity = amapLocation.getCity();
				mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
				point = new LatLonPoint(amapLocation.getLatitude(), amapLocation.getLongitude());
				// zoomTo keeps the current centre and changes only the zoom, to 18.
				mMap.moveCamera(CameraUpdateFactory.zoomTo(18));
				// Updates stop after the first good fix, so only a new activate moves point to a
				// fresh location.
				mlocationClient.stopLocation();
			} else {
				// On a failure the client is not stopped, so it keeps requesting fixes.
				InCallLog.e("AmapErr", "定位失败," + amapLocation.getErrorCode()+ ": " + amapLocation.getErrorInfo());
			}
		}
	}

	@Override
	public void onPoiItemSearched(PoiItem poiItem, int rcode) {
		// Logs only the result code; the single item is not used.
		Log.e("sssssssssssss", "onPoiItemSearched: "+rcode);
	}
	/**
	 * POI信息查询回调方法
	 */
	@Override
	public void onPoiSearched(PoiResult result, int rcode) {
		// Non-success codes are ignored with no toast at all.
		if(rcode == AMapException.CODE_AMAP_SUCCESS){
			if (result != null && result.getQuery() != null) {// 搜索poi的结果
				//当拿到的结果和查询条件一致时
				if (result.getQuery().equals(query)) {
					List<PoiItem> poiItems = result.getPois();// 取得第一页的poiitem数据，页数从数字0开始
					if (poiItems != null && poiItems.size() > 0) {
						if (poiOverlay != null) {
							poiOverlay.removeFromMap();
						}
						// 在这之前清除之前的搜索标记
						mMap.clear(true);
						// 先new一个popoverlay，将搜索到的popoitem集合传入
						poiOverlay = new myPoiOverlay(mMap, poiItems);
						// 添加poi图层
						poiOverlay.addToMap();
						// 视野移动到第一个搜索结果
						point = poiItems.get(0).getLatLonPoint();
						// For example, three results give zoom 14, while a single result gives the
						// closer zoom 18.
						if (poiItems.size()>1) {
							mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(point.getLatitude(), point.getLongitude()), 14));
						}else {
							mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(point.getLatitude(), point.getLongitude()), 18));
						}
					} else {

						ToastUtil.show(getApplicationContext(), R.string.no_result);
					}
				}
			} else {
				// Also shown when the result or its query is null.
				ToastUtil.show(getApplicationContext(),R.string.no_result);
			}
		}
	}
	/**
	 * 自己写POI图层类
	 * 用addmarker添加了marker
	 */
	private class myPoiOverlay {
		private AMap mamap;
		private List<PoiItem> mPois;
		private ArrayList<Marker> mPoiMarks = new ArrayList<Marker>();

		public myPoiOverlay(AMap amap, List<PoiItem> pois) {
			mamap = amap;
			mPois = pois;
		}

		/**
		 *
		 * 会做一系列对应关系，然后调用addmarker添加marker
		 */
		public void addToMap() {
			for (int i = 0; i < mPois.size(); i++) {
				Marker marker = mamap.addMarker(getMarkerOptions(i));//添加了很多的marker
				// Each marker carries its PoiItem as its attached object.
				marker.setObject(mPois.get(i));
				mPoiMarks.add(marker);
			}
		}

		public void removeFromMap() {
			for (Marker mark : mPoiMarks) {
				mark.remove();
			}
		}

		/**
		 * 移动镜头到当前的视角。
		 */
		public void zoomToSpan() {
			// Frames all POIs with 100 px padding, and returns early when the list is empty or the
			// map is null.
			if (mPois != null && mPois.size() > 0) {
				if (mamap == null)
					return;
				LatLngBounds bounds = getLatLngBounds();
				mamap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
			}
		}

		private LatLngBounds getLatLngBounds() {
			LatLngBounds.Builder b = LatLngBounds.builder();
			for (int i = 0; i < mPois.size(); i++) {
				b.include(new LatLng(mPois.get(i).getLatLonPoint().getLatitude(),
						mPois.get(i).getLatLonPoint().getLongitude()));
			}
			// build needs at least one included point, which the size check in zoomToSpan ensures.
			return b.build();
		}

		private MarkerOptions getMarkerOptions(int index) {
			return new MarkerOptions()
					.position(
							new LatLng(mPois.get(index).getLatLonPoint()
									.getLatitude(), mPois.get(index)
									.getLatLonPoint().getLongitude()))
					.title(getTitle(index)).snippet(getSnippet(index))
					.icon(getBitmapDescriptor(index));
		}

		protected String getTitle(int index) {
			return mPois.get(index).getTitle();
		}

		protected String getSnippet(int index) {
			return mPois.get(index).getSnippet();
		}

		/**
		 * 获取自定义图标，重写此方法让marker显示自定义图标。
		 * 若不重写，默认使用高德提供的默认图标。
		 *
		 */
		protected BitmapDescriptor getBitmapDescriptor(int index) {
			if (index < 10) {
				return null;
			} else {
				return null;
			}
		}
	}
	@Override
	public void onStart() {
		// MobileDispatcher is told on entry and after super.onStart, as in the other lifecycle
		// methods here.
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
