/*
 * Shows a map on which the user draws one circular electronic fence and watches the car's marker.
 * The draw button opens a dialog whose OK button saves a positive radius under "cricleRadius" in
 * the "SP" preferences. Each map tap then rereads that radius and redraws the circle and its
 * centre marker at the tapped point, while the delete button removes them. showCarLocation parses
 * a JSON payload into a rotated car marker and is reachable through the static instance() between
 * onCreate and onDestroy. Opening and closing the screen send startCarState and stopCarState
 * scripts through MainActivity.instance().
 */
package cn.com.alnevex.kaicheng.activity;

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
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alnevex.changancv.tools.MySharedPreferences;
import cn.com.alnevex.kaicheng.MainActivity;
import cn.com.alnevex.kaicheng.R;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves both the screen's buttons and the Cancel and OK buttons inside the fence
 * dialog, so every view id those layouts register must stay distinct.
 */
public class ElectronicFenceActivity extends Activity implements View.OnClickListener {


    /**
     * Opened in onCreate before the map listeners can fire; the OK button writes the radius here
     * and every map tap reads it back.
     */
    private SharedPreferences sp;
    private LatLng lg;//车辆定位

    /**
     * Starts at the map's maximum zoom minus 5 and then follows every camera move through
     * mapChangStatus.
     */
    private float currentZoomLevel;//当前地图缩放等级
    private LinearLayout viewBack;
    private Button deletFenceNode;
    private Button drawFenceNode;
    private Dialog fenceDialog;
    private EditText editText;
    private AMap mMap;
    private MapView mMapView;
    private Double lng;
    private Double lat;
    private LatLng cricleLg;
    /**
     * Reused for each redraw and set to null by the delete button, which forces onMapClick to
     * rebuild it.
     */
    private CircleOptions criclOptions;
    /**
     * The fence radius as parsed from the dialog or reread from preferences; 0 means no fence can
     * be drawn.
     */
    private int cricleRadius;

    private Circle cricleMarker;//圆形围栏对象
    private MarkerOptions cricleCenterOption;
    private Marker cricleCenterMarker;//圆形围栏中心图标
    private MySharedPreferences shared;

    /**
     * Set at the start of onCreate and cleared in onDestroy, so instance() returns null outside
     * that window.
     */
    private static ElectronicFenceActivity sInstance = null;

    /**
     * The car marker from the last showCarLocation call, which removes it before drawing the next
     * one.
     */
    private Marker carMarker;
    private MarkerOptions carOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The MobileDispatcher enter call here is paired with the insert call at the end of
        // onCreate.
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onCreate");
        sInstance = this;

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.electronic_fence_view);

        sp = getApplicationContext().getSharedPreferences("SP", Context.MODE_PRIVATE);
        // Runs after setContentView because it looks up the MapView by id, and after sp is set
        // because the tap listener it installs reads sp.
        initMapView(savedInstanceState);
        drawFenceNode = (Button) findViewById(R.id.draw_fence);
        deletFenceNode = (Button) findViewById(R.id.delet_fence);
        viewBack= (LinearLayout) findViewById(R.id.imageViewBack);

        drawFenceNode.setOnClickListener(this);
        deletFenceNode.setOnClickListener(this);
        viewBack.setOnClickListener(this);

        // The dialog view is inflated once, and its Cancel and OK buttons are wired to this
        // activity's onClick.
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_input_fence, null);
        View linearLayout1 = dialogView.findViewById(R.id.buttonCancel);
        linearLayout1.setOnClickListener(this);
        View linearLayout2 = dialogView.findViewById(R.id.buttonOK);
        linearLayout2.setOnClickListener(this);

        // The same Dialog is shown again on each draw press and is only hidden, never rebuilt.
        fenceDialog = new Dialog(this, R.style.Translucent_NoTitle);
        fenceDialog.setContentView(dialogView);
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
    }

    private void initMapView(Bundle savedInstanceState) {
        mMapView = (MapView) findViewById(R.id.bmap_fence_view);
        // MapView needs onCreate with the saved state before getMap, and onPause, onResume and
        // onDestroy forward the rest of its lifecycle.
        mMapView.onCreate(savedInstanceState);
        mMap = mMapView.getMap();

        startBaiduLocation();
        //禁止地图旋转
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        //地图点击按压事件
        mMap.setOnMapClickListener(mapClick);
        mMap.setOnCameraChangeListener(mapChangStatus);
        // With a maximum zoom of 20, for example, this starts the level at 15 until the first
        // camera change overwrites it.
        currentZoomLevel = mMap.getMaxZoomLevel() - 5;//将地图缩放等级定为中心级别
        // Asks the main web page to start reporting car state; onDestroy sends the matching
        // stopCarState.
        MainActivity.instance().execScript("javascript:startCarState()");
    }

    //地图界面状态转变
    private AMap.OnCameraChangeListener mapChangStatus = new AMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            currentZoomLevel = cameraPosition.zoom;
        }

        @Override
        public void onCameraChangeFinish(CameraPosition cameraPosition) {
            currentZoomLevel = cameraPosition.zoom;
        }
    };

    //地图上的按压事件
    private AMap.OnMapClickListener mapClick = new AMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            // The tapped point is recorded even when no radius has been saved yet and nothing is
            // drawn.
            cricleLg = latLng;
            if (sp != null) {
                // The radius is reread on every tap, so a value saved by the OK button applies to
                // the next tap; with nothing saved the default 0 skips drawing.
                cricleRadius = sp.getInt("cricleRadius", 0);
            }
            if (cricleRadius != 0) {
                //设置图标
                BitmapDescriptor fenceCenterMarker = BitmapDescriptorFactory.fromResource(R.drawable.icon_location);
                // Both option objects are rebuilt together. Of the two, the delete button nulls
                // only criclOptions, so the next tap lands here.
                if (criclOptions == null || cricleCenterOption == null) {
                    criclOptions = new CircleOptions();
                    cricleCenterOption = new MarkerOptions();
                }
                //如果存在围栏则先删除原有围栏 在重新绘制新的围栏
                if (cricleMarker != null && cricleCenterOption != null) {
                    cricleMarker.remove();
                    cricleCenterMarker.remove();
                }
                // The option objects are reused, so only their position, centre and radius change
                // between taps.
                cricleCenterOption.position(latLng).icon(fenceCenterMarker);
                //画圆
                criclOptions.center(latLng).radius(cricleRadius).fillColor(0x55FF0000);
                // The returned Circle and Marker are kept so that the delete button or the next
                // tap can remove them.
                cricleMarker = mMap.addCircle(criclOptions);
                cricleCenterMarker = mMap.addMarker(cricleCenterOption);
                TextView textView = new TextView(getApplicationContext());

                textView.setBackgroundResource(R.drawable.info_window_icon);
                textView.setWidth(60);
                textView.setHeight(50);
                textView.setPadding(10, 5, 10, 5);
                textView.setText("半径:" + cricleRadius);
                int finalRadius = cricleRadius;
            }
        }
    };

    /**
     * The previous car marker is removed before parsing, so a payload that fails to parse leaves
     * no car shown.
     */
    public void showCarLocation(String s) {
        if (carMarker != null)
            carMarker.remove();
        try {
            JSONObject object = JSONObjectInjector.JSONObjectInjector(s, "cn/com/alnevex/kaicheng/activity/ElectronicFenceActivity" , "showCarLocation");
            //获取自己车辆的位置
            if (object.has("carLocation")) {
                // carLocation holds nested JSON as a string, so it is read with getString and
                // parsed a second time.
                JSONObject Location = JSONObjectInjector.JSONObjectInjector(object.getString("carLocation"), "cn/com/alnevex/kaicheng/activity/ElectronicFenceActivity" , "showCarLocation");
                carOptions = carLocation(object, Location);
            }
            // When the payload has no carLocation, carOptions keeps its previous value and the car
            // is redrawn at its last position.
            if (carOptions != null) {
                carMarker = mMap.addMarker(carOptions);
            }
            if (criclOptions != null)
            {

            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * Returns null after a toast when lat or lng is the text "null", and null when a
     * JSONException is thrown.
     */
    private MarkerOptions carLocation(JSONObject jobjet, JSONObject location) {
        // Stays null when lat or lng is "null" or when a field is missing, and showCarLocation
        // then adds no marker.
        MarkerOptions myCarOp = null;
        try {
            // The coordinates are compared as text, so a JSON null read through getString is
            // expected to arrive as "null".
            if (location.getString("lat").equals("null") || location.getString("lng").equals("null")) {
                Toast.makeText(ElectronicFenceActivity.this, "获取地址失败", Toast.LENGTH_SHORT).show();
            } else {
                // The parsed coordinates are also kept in the lng, lat and lg fields.
                lng = Double.parseDouble(location.getString("lng"));
                lat = Double.parseDouble(location.getString("lat"));
                String carState = null;
                if (jobjet.has("carState")) {
                    carState = jobjet.getString("carState");
                }
                float rotateAngle = 0f;
                if (location.has("heading")) {
                    // The heading is turned 90 degrees to match the icon's orientation; for
                    // example, a heading of 180 gives a rotateAngle of 90.
                    rotateAngle = (float) location.getDouble("heading") - 90f;
                }
                lg = new LatLng(lat, lng);
                BitmapDescriptor bitmap = null;
                // A carState other than "on" or "off", or none, leaves the icon null.
                if ("on".equals(carState)) {
                    bitmap = BitmapDescriptorFactory.fromResource(R.mipmap.car_running);
                } else if ("off".equals(carState)) {
                    bitmap = BitmapDescriptorFactory.fromResource(R.mipmap.car_stop);
                }
                myCarOp = new MarkerOptions();
                myCarOp.position(lg);
                myCarOp.icon(bitmap);
                myCarOp.rotateAngle(rotateAngle);
                myCarOp.title("car");
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return myCarOp;
    }

    private void startBaiduLocation() {
    }

    @Override
    protected void onStop() {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onStop");
        super.onStop();
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStop");
    }

    @Override
    public void onDestroy() {
        // Clears sInstance so that callers of instance() stop reaching a destroyed activity, then
        // tells the page to stop sending car state.
        super.onDestroy();
        mMapView.onDestroy();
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

    @Override
    public void onClick(View v) {
        // The clicked view is passed to MobileDispatcher before the switch handles it.
        List<Object> list = new ArrayList<>();
        list.add(v);
        MobileDispatcher.monitorListener(list, "cn/com/alnevex/kaicheng/activity/ElectronicFenceActivity" , "onClick", "onClick(Landroid/view/View;)V");
        switch (v.getId()) {
            case R.id.draw_fence:
                //弹出编辑栏
                fenceDialog.show();
                // The input field is looked up after show() and cleared, so each press starts with
                // an empty radius.
                editText = (EditText) fenceDialog.findViewById(R.id.et_input_content);
                editText.setText("");
                editText.requestFocus();
                //弹出软键盘
                fenceDialog
                        .getWindow()
                        .setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                break;
            case R.id.delet_fence:
                if (cricleMarker != null) {
                    cricleMarker.remove();
                    cricleCenterMarker.remove();
                    // Nulling cricleMarker makes a second delete show the "nothing drawn" toast,
                    // and nulling criclOptions makes the next tap rebuild both option objects.
                    cricleMarker = null;
                    criclOptions = null;
                } else {
                    Toast.makeText(this, "您还没有绘制过围栏", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.buttonCancel://取消弹框
                fenceDialog.hide();
                break;
            case R.id.buttonOK://确定弹框
                try {
                    // For example, "250" gives 250 and is saved; "abc" throws and becomes 0, while
                    // "-5" parses, and both fail the positive check below.
                    cricleRadius = Integer.parseInt(editText.getText().toString());//拿到输入的半径
                } catch (NumberFormatException e) {
                    cricleRadius = 0;
                }
                if (cricleRadius > 0) {
                    Toast.makeText(this, "请点击地图选择一个点", Toast.LENGTH_SHORT).show();
                    // commit() writes synchronously, so the very next map tap reads the new
                    // radius.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("cricleRadius", cricleRadius);
                    editor.commit();
                    fenceDialog.hide();
                } else {
                    Toast.makeText(this, "请输入大于0的数字", Toast.LENGTH_SHORT).show();
                    fenceDialog.hide();
                }
                break;
            case R.id.imageViewBack:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * Returns the live activity, or null before onCreate and after onDestroy.
     */
    public static ElectronicFenceActivity instance() {
        return sInstance;
    }

}
