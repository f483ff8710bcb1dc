/*
 * Shows an AMap map screen for an electronic fence, tied to the car-state scripts of MainActivity.
 * onCreate fixes portrait orientation, opens the private "SP" preferences and sets up the map.
 * Setup turns off rotation and listens for taps and camera moves, then asks MainActivity to run
 * startCarState(). onDestroy runs stopCarState(). A map tap stores the tapped point as the fence
 * centre and reads the saved radius. The draw button shows a reusable input dialog. carLocation
 * turns car JSON into a marker.
 */
package cn.com.alnevex.changancv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.alnevex.changancv.tools.MySharedPreferences;
import cn.com.alnevex.kaicheng.MainActivity;
import cn.com.alnevex.kaicheng.R;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ElectronicFence extends Activity implements View.OnClickListener {
	/**
	 * Assigned at the start of onCreate and set to null in onDestroy, so instance() returns null
	 * whenever no fence screen is alive.
	 */
	private static ElectronicFence sInstance;
	private MapView mMapView;
	private AMap mMap;
	/**
	 * Reloaded from the "cricleRadius" preference on each map tap; it is 0 when that key has never
	 * been saved.
	 */
	private int cricleRadius;
	/**
	 * lg is the car position built by carLocation; cricleLg is the last point tapped on the map.
	 */
	private LatLng lg,cricleLg;
	private LinearLayout viewBack;
	private Double lng ,lat;
	private Button drawFenceNode,deletFenceNode;
	private MarkerOptions carOptions,cricleCenterOption;
	private CircleOptions criclOptions;
	private MySharedPreferences shared;
	private SharedPreferences sp;
	private EditText editText;
	private Dialog fenceDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// MobileDispatcher is told on entry here and again after the body, so the whole of
		// onCreate falls between the two calls.
		MobileDispatcher.enterActivityLifeCycleMethod(this, "onCreate");
		// Set before super.onCreate, so instance() already returns this activity during creation.
		sInstance = this;
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.electronic_fence_view);
		// The same preferences file that mapClick reads the fence radius from.
		sp = getApplicationContext().getSharedPreferences("SP", Context.MODE_PRIVATE);
		//获取地图控件引用
		initMapView(savedInstanceState);
		drawFenceNode = (Button) findViewById(R.id.draw_fence);
		deletFenceNode = (Button) findViewById(R.id.delet_fence);
		viewBack = (LinearLayout) findViewById(R.id.imageViewBack);
		drawFenceNode.setOnClickListener(this);
		deletFenceNode.setOnClickListener(this);
		viewBack.setOnClickListener(this);
		
		//设置对话框弹出
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and built into a dialog once; each press of the draw button
		// shows this same dialog again.
		View view = inflater.inflate(R.layout.dialog_input_fence, null);
		fenceDialog = new Dialog(this,R.style.Translucent_NoTitle);
		fenceDialog.setContentView(view);
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
	}
	/**
	 * 初始化地图
	 */
	private void initMapView(Bundle savedInstanceState){
		mMapView = (MapView) findViewById(R.id.bmap_fence_view);
		// The MapView must receive the activity lifecycle: onCreate here, then onResume, onPause
		// and onDestroy below.
		mMapView.onCreate(savedInstanceState);
		mMap = mMapView.getMap();
		startBaiduLocation();
		UiSettings settings = mMap.getUiSettings();  
		// With rotate gestures off, users cannot rotate the map with gestures.
		settings.setRotateGesturesEnabled(false);
		mMap.setOnMapClickListener(mapClick);
		mMap.setOnCameraChangeListener(mapChangStatus);	
		// Starting value before any camera change, for example a maximum zoom of 19 gives 14;
		// mapChangStatus overwrites it on every move.
		current_zoom_level = mMap.getMaxZoomLevel() - 5;
		
		// Paired with stopCarState() in onDestroy, so the script state follows this screen's
		// lifetime.
		MainActivity.instance().execScript("javascript:startCarState()");
	}
	/**
	 * 车辆当前位置
	 */
	private MarkerOptions carLocation(JSONObject dataJson,JSONObject result){
		try {
			// A failure is reported only when both fields hold the text "null"; otherwise both are
			// parsed as doubles.
			if (result.getString("lat").equals("null") && result.getString("lng").equals("null")) {
				Toast.makeText(ElectronicFence.this, "获取地址失败", Toast.LENGTH_SHORT).show();
				return null;
			} else {
				lng = Double.parseDouble(result.getString("lng"));
				lat = Double.parseDouble(result.getString("lat"));
				String stateCarFlag = null;	
				float carDirectionf = 0;
				if (dataJson.has("carState")) {
					stateCarFlag = dataJson.getString("carState");
				}
				if (result.has("heading")) {
					// The heading is shifted by -90 degrees for the marker rotation, for example
					// heading 90 gives 0 and heading 0 gives -90.
					carDirectionf = (float) result.getDouble("heading") - 90;
				}
				lg=new LatLng(lat,lng);
				BitmapDescriptor bitmapdesciriber = null;
				// carState "on" picks the running icon and "off" picks the stopped icon; any other
				// or missing value leaves the icon null.
				if ("on".equals(stateCarFlag)) {
					bitmapdesciriber = BitmapDescriptorFactory.fromResource(R.mipmap.car_running);
				} else	if ("off".equals(stateCarFlag)) {
					bitmapdesciriber = BitmapDescriptorFactory.fromResource(R.mipmap.car_stop);
				}
				MarkerOptions options = new MarkerOptions();
				options.position(lg);
				options.icon(bitmapdesciriber);
				options.rotateAngle(carDirectionf);
				options.title("car");
				return options;
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void showCarLocation(String carLocationInfo){
		
	}
	@Override
	public void onStart() {
		MobileDispatcher.enterActivityLifeCycleMethod(this, "onStart");
		super.onStart();
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStart");
	}
	@Override
	protected void onStop() {
		MobileDispatcher.enterActivityLifeCycleMethod(this, "onStop");
		super.onStop();
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStop");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		// Cleared so that instance() stops handing out a destroyed activity.
		sInstance = null;
		MainActivity.instance().execScript("javascript:stopCarState()");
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
	
    private AMap.OnCameraChangeListener mapChangStatus = new AMap.OnCameraChangeListener() {
		@Override
		public void onCameraChangeFinish(CameraPosition position) {
			// Both callbacks record the zoom, so the field follows the camera during a move as
			// well as after it.
			current_zoom_level = position.zoom;
		}
		@Override
		public void onCameraChange(CameraPosition position) {	
			current_zoom_level = position.zoom;
		}
	};
	private float current_zoom_level;
	
	/**
	 * 地图单击事件 
	 */
	private AMap.OnMapClickListener mapClick = new AMap.OnMapClickListener() {
		@Override
		public void onMapClick(LatLng position) {
			// The tap only records the centre; the radius is read fresh from preferences, so a
			// value saved elsewhere takes effect on the next tap.
			cricleLg = position;
			if (sp != null) {
				cricleRadius = sp.getInt("cricleRadius", 0);
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		List<Object> list = new ArrayList<>();
		list.add(v);
		// The click is reported with its view and method signature before the switch handles it.
		MobileDispatcher.monitorListener(list, "cn/com/alnevex/changancv/ElectronicFence", "onClick",
				"onClick(Landroid/view/View;)V");
		switch (v.getId()) {
		case R.id.draw_fence:
			fenceDialog.show();
			// The field is looked up after show(); the text is cleared, focused, and the keyboard
			// is forced visible through the dialog window.
			editText = (EditText) fenceDialog.findViewById(R.id.editText1);
			editText.setText("");
			editText.requestFocus();
			fenceDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			break;
		case R.id.delet_fence:
			
			break;
		case R.id.imageViewBack:
			// Finishing leads to onDestroy, which tears down the map and runs stopCarState().
			ElectronicFence.this.finish();
			break;
		default:
			break;
		}
	}
	
	public static ElectronicFence instance() {
		return sInstance;
	}
	private void startBaiduLocation() {

	}
}
