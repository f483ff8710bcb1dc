package cn.com.alnevex.motorcade;

import android.os.Bundle;

import cn.com.alnevex.changancv.BaseNavActivity;
import cn.com.alnevex.kaicheng.R;

import com.amap.api.navi.AMapNaviView;

/**
 * 导航页面
 */
public class GPSNaviActivity extends BaseNavActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_basic_navi);
		// The navi view gets onCreate with the saved state before it is used, and this activity
		// listens to it.
		mAMapNaviView = (AMapNaviView) findViewById(R.id.navi_view);
		mAMapNaviView.onCreate(savedInstanceState);
		mAMapNaviView.setAMapNaviViewListener(this);

	}

	/**
	 * 导航初始化成功后计算路线
	 */
	@Override
	public void onInitNaviSuccess() {
		super.onInitNaviSuccess();
		int strategy;
		// If strategyConvert throws, the drive route uses strategy 0.
		try {
			strategy = mAMapNavi.strategyConvert(true, false, false, false,
					false);
		} catch (Exception e) {
			e.printStackTrace();
			strategy = 0;
		}
		// "步行" asks for a walking route between the two points; any other value, or none (the
		// page's startNavi sends none), asks for a driving route with the waypoints.
		if ("步行".equals(type)) {
			mAMapNavi.calculateWalkRoute(mStartLatlng, mEndLatlng);
		} else {
			mAMapNavi.calculateDriveRoute(sList, eList, mWayPointList, strategy);
		}
	}

	/**
	 * 规划路线成功后开始导航
	 */
	@Override
	public void onCalculateRouteSuccess() {
		super.onCalculateRouteSuccess();
		// GPS 导航
		mAMapNavi.startNavi(1);
	}

}
