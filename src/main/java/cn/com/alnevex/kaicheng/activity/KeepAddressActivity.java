/*
 * Shows a saved destination on a map and lets the user start navigation to it. initDatas reads
 * lat, lng and name from the Intent extras and labels the row with the name. When the map finishes
 * loading, onMapLoaded adds a marker at that point and centres the camera on it. Tapping the row
 * runs setAutoDistance on MainActivity's page with the coordinates and the escaped name.
 */
package cn.com.alnevex.kaicheng.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.alnevex.changancv.BaseActivity;
import cn.com.alnevex.kaicheng.MainActivity;
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.application.IMUserApplication;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.ixnodor.agent.app.mobile.g2.BitmapInjector;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import java.util.Locale;

/**
 * 收藏地址页面
 */
@ContentView(R.layout.activity_keep_address)
public class KeepAddressActivity extends BaseActivity {

    /**
     * Set in initDatas and returned by getInstance(); onDestroy does not reset it.
     */
    private static KeepAddressActivity keepAddressActivity;

    @ViewInject(R.id.keep_addr_mapView)
    private MapView mMapView;

    @ViewInject(R.id.keep_addr_llyt)
    private LinearLayout keepAddrLlyt;

    @ViewInject(R.id.keep_addr_textview)
    private TextView keepAddrTextview;

    private AMap mAMap;

    private String lat;
    private String lng;
    private String name;

    private LatLng ll;

    @Override
    public void initDatas() {
        keepAddressActivity = this;
        TextView textView = (TextView) getMiddleView();
        textView.setText("添加目的地");

        lat = getIntent().getStringExtra("lat");
        lng = getIntent().getStringExtra("lng");
        name = getIntent().getStringExtra("name");

        // The lat and lng extras must be decimal strings, because a missing extra makes
        // Double.valueOf throw instead of yielding a point.
        ll = new LatLng(Double.valueOf(lat), Double.valueOf(lng));

        if (!TextUtils.isEmpty(name)) {
            keepAddrTextview.setText(name);
        }

        // Row taps reach onOptiClick through optiClickListener.
        keepAddrLlyt.setOnClickListener(optiClickListener);

        // Passes the state to the MapView before the map is fetched in initMapView.
        mMapView.onCreate(savedInstanceState);
        initMapView();
    }

    public static KeepAddressActivity getInstance() {
        return keepAddressActivity;
    }

    private void initMapView() {
        if (mAMap == null) {
            mAMap = mMapView.getMap();
        }
        AMapOptions mapOptions = new AMapOptions();
        mAMap.getUiSettings().setRotateGesturesEnabled(false);//禁止地图旋转
        CameraPosition.Builder builder = new CameraPosition.Builder();
        CameraPosition position = builder.target(IMUserApplication.instance().getCarLatLng()).zoom(18f)
                .bearing(0).tilt(30f) .build();
        mapOptions.zoomGesturesEnabled(false);//禁止地图放大缩小手势
        mapOptions.scrollGesturesEnabled(false);//禁止地图移动手势
        mapOptions.tiltGesturesEnabled(false);//禁用地图俯仰手势
        mapOptions.camera(position);

        // Placing the marker and moving the camera wait for this load callback.
        mAMap.setOnMapLoadedListener(onMapLoadedCallBack);
    }

    private AMap.OnMapLoadedListener onMapLoadedCallBack = new AMap.OnMapLoadedListener() {
        @Override
        public void onMapLoaded() {
            // This first move to the current location is overridden by the move to ll at zoom 17
            // at the end of the callback.
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(IMUserApplication.instance().getCurLatLng(), 16));
            UiSettings uiSettings = mAMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setMyLocationButtonEnabled(false);
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(BitmapInjector.decodeResource(getResources(), R.drawable.z, "android.graphics.BitmapFactory", "decodeResource"));

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(ll );
            markerOptions.icon(icon);
            mAMap.addMarker(markerOptions);
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 17));
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onOptiClick(View v) {
        switch (v.getId()) {
            case R.id.keep_addr_llyt:
                //添加导航
                showLoadingDialog();
                //转义名称，避免破坏脚本中的字符串字面量
                String escapedName = escapeScriptString(String.valueOf(name));
                // Longitude comes before latitude in the arguments, and the escaped name sits
                // inside single quotes in the script.
                MainActivity.instance().execScript("javascript:setAutoDistance(" + ll.longitude + "," + ll.latitude + ",'" + escapedName + "')");
                break;
        }
    }

    private static String escapeScriptString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == 0x7f || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
                    || c == '\u2028' || c == '\u2029') {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
