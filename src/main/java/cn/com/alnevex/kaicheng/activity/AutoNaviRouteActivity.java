/*
 * Shows a pager of saved destinations passed in as a JSON array above an AMap map, each page with
 * a name, a subscribe button and a send-to-car button. Selecting a page, first in onCreate and
 * then on each swipe, runs gainLatLng, which stores that destination in mLat, mLng and mAddrName,
 * drops a marker and starts an async drive-route search whose listener draws the route and writes
 * distance and time into that page. Subscribing opens a weekday and time dialog that posts an
 * order to the server, or cancels an existing one, and on success updates the button and that
 * route's entry in routeList. Any successful response sets netHttp, so leaving the screen runs
 * window.refreshAuto() through MainActivity. The static instance and the public dialog methods let
 * other code drive PIN and verification-code prompts that end in Notification.RemoteControlFunc.
 */
package cn.com.alnevex.kaicheng.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.com.alnevex.changancv.tools.ToastUtil;
import cn.com.alnevex.customview.InputPinDialog;
import cn.com.alnevex.gaode.DrivingRouteOverLay;
import cn.com.alnevex.kaicheng.MainActivity;
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.motorcade.Notification;
import cn.com.alnevex.motorcade.utils.MyUtils;
import cn.com.alnevex.util.InCallLog;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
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
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.BitmapInjector;
import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;
import com.rendalia.common.HUDUtil;
import com.rendalia.common.JSONWrapper;
import com.rendalia.common.LogUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("InflateParams")
public class AutoNaviRouteActivity extends Activity implements OnClickListener {
	/**
	 * Assigned in onCreate's loop after a route's orderedId is read; onSubscribeClick resets it to
	 * the current time to preset the time picker.
	 */
	private Calendar calendar;
	private int mHour, mMinute;
	/**
	 * Pages in the same order as routeList, handed to ViewPagerAdapter.
	 */
	private List<View> lists = new ArrayList<View>();
	/**
	 * Parsed from the addressListStr extra; each entry is read for name, addrName, addrId, lat,
	 * lng, orderedId, orderedTime and orderedDay, and the subscribe and cancel callbacks edit
	 * entries in place so a reopened dialog sees the latest order.
	 */
	private JSONArray routeList = null;
	/**
	 * Indexed like routeList so gainLatLng can find a page's distance_info view by position.
	 */
	private View[] views;
	private ViewPagerAdapter adapter;
	private ViewPager viewPager;
	private AMap mMap;
	private MapView mMapView;
	/**
	 * Base URL from the application object, prefixed to both order endpoints.
	 */
	String SERVER;
	/**
	 * routeId through orderID hold the request for the route whose dialog was last opened;
	 * onSubscribeClick fills them, the OK button sets time and day, and subscribes and cancleOrder
	 * read them.
	 */
	private String routeId = "";
	private String time = "";
	private String day = "";
	private String type = "cycle";
	private String addrWGS = "";
	private String name = "";
	private String orderID = "";
	private String orderTime = "";
	private String orderDay = "";
	private String token = "";
	private String carId = "";
	/**
	 * Destination of the selected page, sent in every SendToCar command; stays 0.0 until
	 * gainLatLng parses a route.
	 */
	double mLat = 0.0, mLng = 0.0;
	/**
	 * One flag per weekday button; index i is sent as day number i + 1.
	 */
	private boolean[] states = new boolean[7];
	private Button[] dayBtns = new Button[7];
	private TextView disInfo;
	/**
	 * Starts at 0 and becomes 1 after any success response from subscribes or cancleOrder; back
	 * navigation checks it.
	 */
	private int netHttp = 0;
	private DriveRouteResult mDriveRouteResult;
	private int currentDistance = -1;
	private boolean useDefaultIcon = true;
	/**
	 * Subscribe button last tapped; the response handlers relabel it and read its tag as the route
	 * index.
	 */
	private View currentButton;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to that instance, so a
	 * newer screen's reference is not wiped.
	 */
	private static AutoNaviRouteActivity sInstance;
	private IMUserApplication application;
	private EditText mAuthCodeNode;
	private EditText mImageAuthCode;
	private Dialog mAuthDialog;
	private TextView codeButton;
	private String mAddrName;
	/**
	 * Id received with the image code in getCode and sent back with the typed image code.
	 */
	private String mCodeId;
	private LayoutInflater mInflater;
	private InputPinDialog pinDialog;
	private String mPinString = "";
	private int mCurrentInputEditText = 1;
	protected String etValue = "";
	private ImageView mSentCodeImageView;
	/**
	 * First element of the args given to showPinDialog or showConfirmDialog, passed on to
	 * Notification.RemoteControlFunc.
	 */
	private String mFunctionName;

	/**
	 * Returns the most recently created, not yet destroyed screen, or null.
	 */
	public static AutoNaviRouteActivity getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The MobileDispatcher calls bracket the lifecycle body, one on entry and one after the
		// work is done.
		MobileDispatcher.enterActivityLifeCycleMethod(this, "onCreate");
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.auto_navi_route_activity);

		findViewById(R.id.auto_navi_route_aggregation_image).setOnClickListener(this);
		sInstance = this;
		mMapView = (MapView) findViewById(R.id.auto_navi_route_mapView);
		// The MapView needs its lifecycle forwarded, and onCreate must run before initMapView asks
		// it for the map.
		mMapView.onCreate(savedInstanceState);
		initMapView();
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The verification dialog is inflated once and reused; showConfirmDialog clears its fields
		// on each showing.
		View dialogView = mInflater.inflate(R.layout.dialog_input_confirm2, null);
		dialogView.findViewById(R.id.confirmButtonOK).setOnClickListener(this);
		dialogView.findViewById(R.id.confirmButtonCancel).setOnClickListener(this);
		mImageAuthCode = (EditText) dialogView.findViewById(R.id.image_authCode);
		mAuthCodeNode = (EditText) dialogView.findViewById(R.id.authCode);
		codeButton = (TextView) dialogView.findViewById(R.id.sentCodeButton);
		mSentCodeImageView = (ImageView) dialogView.findViewById(R.id.sentCodeImageView);
		mSentCodeImageView.setOnClickListener(this);
		codeButton.setOnClickListener(this);

		mAuthDialog = new Dialog(this, R.style.Translucent_NoTitle);
		mAuthDialog.setContentView(dialogView);
		// The application object is reached through MainActivity's instance, so that screen must
		// already exist.
		application = (IMUserApplication) MainActivity.instance().getApplication();
		SERVER = application.getBaseUrl();

		Intent intent = getIntent();
		token = intent.getStringExtra("token");
		carId = intent.getStringExtra("carId");
		String str = intent.getStringExtra("addressListStr");
		LogUtil.v(str);

		try {
			// The extra must hold JSON array text, since the parsed value is cast straight to
			// JSONArray.
			routeList = (JSONArray) new JSONTokener(str).nextValue();
			views = new View[routeList.length()];
			for (int i = 0; i < routeList.length(); i++) {
				// One page per route, kept in views for lookup and in lists for the adapter.
				final View view = getLayoutInflater().inflate(R.layout.viewpager_layout, null);
				views[i] = view;
				JSONObject routeObject = (JSONObject) routeList.get(i);
				String address_name = routeObject.getString("name");
				((TextView) view.findViewById(R.id.address_name)).setText(address_name);
				try {
					// getString throws if orderedId is absent, which skips wiring the subscribe
					// button for that route only.
					String pre_orderId = routeObject.getString("orderedId");
					Button subscribeBtn = (Button) view.findViewById(R.id.subscribes);

					// A non-empty orderedId means the route already has an order, so the button
					// starts out reading "已订阅".
					if (pre_orderId != null && !pre_orderId.equals("")) {
						subscribeBtn.setText("已订阅");
					}
					subscribeBtn.setTag(i);// 将当前的序号号数据传递到事件中去，方便获取到当前是那个路线信息
					calendar = Calendar.getInstance();
					subscribeBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							List<Object> list = new ArrayList<Object>();
							list.add(v);
							MobileDispatcher.monitorListener(list,
									"cn/com/alnevex/kaicheng/activity/AutoNaviRouteActivity$1", "onClick",
									"onClick(Landroid/view/View;)V");
							// Kept so the asynchronous response handler knows which button to
							// relabel.
							currentButton = v;
							int currentId = (Integer) v.getTag();
							onSubscribeClick(currentId);//订阅事件
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Sends whatever destination gainLatLng stored last, which is the page currently
				// selected.
				view.findViewById(R.id.sent_car).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						List<Object> list = new ArrayList<Object>();
						list.add(v);
						MobileDispatcher.monitorListener(list,
								"cn/com/alnevex/kaicheng/activity/AutoNaviRouteActivity$2", "onClick",
								"onClick(Landroid/view/View;)V");
						// The command carries an empty pin here, unlike the PIN dialog path.
						JSONObject obj = JSONObjectInjector
								.JSONObjectInjector("cn/com/alnevex/kaicheng/activity/AutoNaviRouteActivity$2", "onClick");
						try {
							obj.put("cmd", "SendToCar");
							obj.put("notifyTuType", 1);
							obj.put("lat", mLat);
							obj.put("lng", mLng);
							obj.put("endPoiName", mAddrName);
							obj.put("pin", "");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The JSON object's text is spliced in as the argument of a
						// RemoteControlFunc script call run by MainActivity.
						MainActivity.instance().execScript("RemoteControlFunc(" + obj + ")");
					}
				});

				lists.add(view);
			}
			adapter = new ViewPagerAdapter(lists);
			viewPager = (ViewPager) findViewById(R.id.viewPager);
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(intent.getIntExtra("currentId", 0));// 默认显示当前选择的编号路线

			findViewById(R.id.icon_back_bottom).setOnClickListener(this);
			// Places the marker and starts routing for the page chosen from the currentId extra.
			gainLatLng(viewPager.getCurrentItem(), routeList, true);
			// A swiped-to page becomes the destination shown, routed and sent to the car.
			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					gainLatLng(position, routeList, false);
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
	}

	/**
	 * Closes any showing PIN dialog first, so pinDialog tracks a single dialog, then builds one
	 * whose OK sends a SendToCar command with the typed PIN under the function name from args; its
	 * cancel button does nothing beyond the builder's default.
	 */
	public void showPinDialog(JSONArray args) {
		closePinDialog();
		try {
			mFunctionName = args.getString(0);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		InputPinDialog.Builder builder = new InputPinDialog.Builder(this);
		builder.setPositiveButton("确定", new InputPinDialog.OnButtonClickListener() {
			@Override
			public void onButtonClick(Dialog dialog, String pin) {
				// The dialog is dismissed before the command is built, so a JSON error still
				// leaves it closed.
				dialog.dismiss();
				JSONObject obj = JSONObjectInjector
						.JSONObjectInjector("cn/com/alnevex/kaicheng/activity/AutoNaviRouteActivity$4", "onButtonClick");
				try {
					obj.put("cmd", "SendToCar");
					obj.put("notifyTuType", 1);
					obj.put("lat", mLat);
					obj.put("lng", mLng);
					obj.put("endPoiName", mAddrName);
					obj.put("pin", pin);
					Notification.RemoteControlFunc(obj, mFunctionName);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		builder.setNegativeButton("取消", new InputPinDialog.OnButtonClickListener() {
			@Override
			public void onButtonClick(Dialog dialog, String pin) {
			}
		});

		pinDialog = builder.create();
		pinDialog.show();
	}

	/**
	 * Dismisses and forgets the dialog only while it is showing; a hidden one stays referenced.
	 */
	public void closePinDialog() {
		if (pinDialog != null && pinDialog.isShowing()) {
			pinDialog.dismiss();
			pinDialog = null;
		}
	}

	/**
	 * 订阅路线
	 */
	private void subscribes() {

		// Posts the order form-encoded; the id parameter is orderID, empty for a route with no
		// order and the existing id otherwise.
		AsyncHttpClient client = new AsyncHttpClient();
		String url = SERVER + "/api/destination/order";
		final RequestParams params = new RequestParams();
		params.put("routeId", routeId);
		params.put("time", time);
		params.put("token", token);
		params.put("day", day);
		params.put("type", type);
		params.put("addrWGS", addrWGS);
		params.put("name", name);
		params.put("id", orderID);
		client.post(null, url, null, params, "application/x-www-form-urlencoded", new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Set on any success response, even when code reports failure.
				netHttp = 1;
				JSONWrapper wep = new JSONWrapper(response);
				// On code 0, data holds the order id that is saved into the route.
				String orderId = wep.getString("data");
				InCallLog.i("111", "服务器返回回来的数据：" + orderId);
				int code = wep.getInt("code");// 判断是否成功

				if (code == 0) {
					HUDUtil.showStatus("订阅成功");
					((Button) currentButton).setText("已订阅");
					// The tag is the route index set in onCreate.
					int currentItem = (Integer) currentButton.getTag();
					LogUtil.v("currenttItem:" + currentItem);
					JSONObject object;
					try {
						// Writing the order back makes the next dialog for this route preselect
						// its time and days and offer the cancel-order button.
						object = (JSONObject) (routeList.get(currentItem));
						object.put("orderedId", orderId);
						object.put("orderedTime", time);
						object.put("orderedDay", day);
						LogUtil.v("object:" + object);

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					HUDUtil.showStatus("订阅失败");
				}

			}

			public void onFailure(int statusCode, Header[] headers, Throwable e,
					JSONObject responseBody) {
				HUDUtil.showStatus("订阅失败");
			}

		});

	}

	/**
	 * 订阅
	 */
	private void onSubscribeClick(int currenttItem ) {
		// Indexes outside routeList are ignored.
		if(currenttItem<0||currenttItem>=routeList.length()){
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this); // 创建AlertDialog.Builder对象

		final View view = getLayoutInflater().inflate(R.layout.time_dialog, null);

		int[] dayId = new int[] { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6,
				R.id.button7 };
		for (int i = 0; i < dayId.length; i++) {
			// dayBtns and their listeners are replaced with this dialog's buttons on each opening,
			// so onDayClick always acts on the newest dialog.
			dayBtns[i] = (Button) view.findViewById(dayId[i]);
			dayBtns[i].setTag(i);
			dayBtns[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					List<Object> list = new ArrayList<Object>();
					list.add(v);
					MobileDispatcher.monitorListener(list,
							"cn/com/alnevex/kaicheng/activity/AutoNaviRouteActivity$6", "onClick",
							"onClick(Landroid/view/View;)V");
					onDayClick((int) v.getTag());

				}

			});
		}

		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
		// The picker starts at the current time unless an earlier order overrides it below.
		calendar.setTime(new Date());
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		builder.setView(view);

		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Builds a list with a trailing comma; states true at 0, 2 and 4 give "1,3,5,".
				day = "";
				for (int i = 0; i < 7; i++) {
					if (states[i]) {
						day += (i + 1) + ",";
					}
				}

				// With no weekday chosen, a hint is shown and nothing is sent.
				if (day.equals("")) {
					HUDUtil.showStatus("请先设定星期几");
					return;
				}

				mHour = timePicker.getCurrentHour();
				mMinute = timePicker.getCurrentMinute();
				// Parts are not zero-padded, so 8:05 becomes "8:5:00".
				time = mHour + ":" + mMinute + ":" + "00";
				dialog.cancel();
				LogUtil.v("请求服务器成功");
				subscribes();

			}
		});
		JSONObject object;
		
		try {
			
			// A missing key throws, logs, and leaves the dialog unshown.
			object = (JSONObject) routeList.get(currenttItem);
			LogUtil.v("obj:" + object);
			routeId = object.getString("addrId");
			// WGS coordinates are sent as "lng,lat".
			addrWGS = object.getString("lng") + "," + object.getString("lat");
			name = object.getString("name");
			orderID = object.getString("orderedId");
			orderTime = object.getString("orderedTime");
			orderDay = object.getString("orderedDay");
			// With no existing order the negative button only closes; otherwise it cancels the
			// order on the server.
			if (orderID == null || orderID.equals("")) {
				builder.setNegativeButton("取  消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

					}
				});
			} else {
				builder.setNegativeButton("取消订单", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancleOrder();

					}
				});
			}
			final AlertDialog dialog = builder.create();
			// The layout's own cancel view closes the dialog like the negative button.
			view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					List<Object> list = new ArrayList<Object>();
					list.add(v);
					MobileDispatcher.monitorListener(list,
							"cn/com/alnevex/kaicheng/activity/AutoNaviRouteActivity$10", "onClick",
							"onClick(Landroid/view/View;)V");
					dialog.cancel();
				}
			});
			dialog.show();
		} catch (JSONException e1) {
			e1.printStackTrace();

		}

		// Clears the weekday selection on every opening before any saved order is restored.
		for (int i = 0; i < dayBtns.length; i++) {
			states[i] = false;
			dayBtns[i].setBackgroundResource(R.drawable.buttonstyle3);
		}

		// Restores the saved order: orderedTime like "8:5:00" sets hour 8 and minute 5, and
		// orderedDay "1,3," splits to ["1","3"] because split drops trailing empty strings.
		if (!orderID.equals("") || !orderTime.equals("") || !orderDay.equals("")) {
			((TextView) view.findViewById(R.id.warmning_time)).setText("时间为上次订阅时间");
			((TextView) view.findViewById(R.id.warmning_time)).setTextColor(Color.RED);

			String[] times = orderTime.split(":");
			TimePicker tp = (TimePicker) view.findViewById(R.id.time_picker);
			tp.setCurrentHour(Integer.parseInt(times[0]));
			tp.setCurrentMinute(Integer.parseInt(times[1]));

			String[] days = orderDay.split(",");
			for (int i = 0; i < days.length; i++) {
				// Day number n highlights button n - 1 and marks it selected.
				dayBtns[Integer.parseInt(days[i]) - 1].setBackgroundResource(R.drawable.buttonstyle4);
				states[Integer.parseInt(days[i]) - 1] = true;
			}

		} else {
			((TextView) view.findViewById(R.id.warmning_time)).setText("设置时间");
			((TextView) view.findViewById(R.id.warmning_time)).setTextColor(Color.BLACK);
		}
		// Cleared so only the OK button sets the values that subscribes sends.
		day = "";
		time = "";

	}

	/**
	 * Stores the selected route's coordinates and name for the send-to-car paths and points
	 * disInfo at that page, so the next route result is written there.
	 */
	private void gainLatLng(int currentPosition, JSONArray array, final boolean isInitial) {
		LatLng destLocation = null;
		try {
			JSONObject position = (JSONObject) array.get(currentPosition);
			double lat = Double.parseDouble(position.getString("lat"));
			mLat = lat;
			double lng = Double.parseDouble(position.getString("lng"));
			mAddrName = position.getString("addrName");

			mLng = lng;
			disInfo = (TextView) views[currentPosition].findViewById(R.id.distance_info);
			Map<String, String> location = IMUserApplication.instance().getLocation();
			// The results are discarded. A missing (no fix yet) or non-numeric current location
			// throws, which skips adding the marker.
			Double.parseDouble(location.get("lng"));
			Double.parseDouble(location.get("lat"));
			BitmapDescriptor bdPlane = BitmapDescriptorFactory.fromBitmap(BitmapInjector.decodeResource(getResources(),R.drawable.z,"android.graphics.BitmapFactory", "decodeResource"));
			MarkerOptions ooPlane = new MarkerOptions();
			destLocation = new LatLng(lat, lng);
			ooPlane.position(destLocation);
			ooPlane.icon(bdPlane);
			mMap.addMarker(ooPlane);
			// The drive route from the phone gives this page its distance and time.
			setUpMap();
			// Routes by car from the phone's current location to the destination, with mode 0 and
			// no waypoints or avoid areas; the result arrives in routeListener.
			mRouteSearch.calculateDriveRouteAsyn(new RouteSearch.DriveRouteQuery(new RouteSearch.FromAndTo(new LatLonPoint(
					Double.parseDouble(location.get("lat")), Double.parseDouble(location.get("lng"))), new LatLonPoint(lat, lng)), 0, null, null, ""));

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException | NullPointerException e) {
			e.printStackTrace();
		}
		// Centers on the destination at zoom 14; a successful route later rezooms to fit the whole
		// path.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(destLocation, 14));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (sInstance == this) {
			sInstance = null;
		}
		// Forwarded so the MapView can release its resources.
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
	 * Only the first call fetches the map; rotation is turned off at once and the zoom and
	 * location buttons are hidden once the map has loaded.
	 */
	private void initMapView() {
		if (mMap == null) {
			mMap = mMapView.getMap();
			UiSettings uiSettings = mMap.getUiSettings();
			uiSettings.setRotateGesturesEnabled(false);
			mMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {

				@Override
				public void onMapLoaded() {
					UiSettings uiSettings = mMap.getUiSettings();
					uiSettings.setZoomControlsEnabled(false);
					uiSettings.setMyLocationButtonEnabled(false);
				}
			});
		}
	}

	private RouteSearch mRouteSearch = null;
	/**
	 * Only drive results are handled; the other route types are ignored.
	 */
	private RouteSearch.OnRouteSearchListener routeListener = new RouteSearch.OnRouteSearchListener() {

		@Override
		public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {

		}

		@Override
		public void onRideRouteSearched(RideRouteResult result, int errorCode) {

		}

		@Override
		public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
			// Runs before the error check, so the destination marker is removed even when the
			// search fails.
			mMap.clear();// 清理地图上的所有覆盖物
			if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
				if (result != null && result.getPaths() != null) {
					if (result.getPaths().size() > 0) {
						mDriveRouteResult = result;
						// Only the first returned path is drawn and measured.
						final DrivePath drivePath = mDriveRouteResult.getPaths().get(0);
						DrivingRouteOverLay drivingRouteOverlay = new DrivingRouteOverLay(AutoNaviRouteActivity.this
								.getApplicationContext(), mMap, drivePath, mDriveRouteResult.getStartPos(),
								mDriveRouteResult.getTargetPos(), null);
						drivingRouteOverlay.setNodeIconVisibility(false);
						drivingRouteOverlay.setIsColorfulline(true);
						drivingRouteOverlay.removeFromMap();
						drivingRouteOverlay.addToMap();
						drivingRouteOverlay.zoomToSpan();

						// Distance is in meters and duration in seconds, truncated to int.
						int dis = (int) drivePath.getDistance();
						int dur = (int) drivePath.getDuration();

						showNaviDistanceAndTime(dis, dur);

					} else if (result != null && result.getPaths() == null) {
						ToastUtil.show(AutoNaviRouteActivity.this.getApplication(), R.string.no_result);
					}

				} else {
					// A null result or path list shows a no-result toast; a non-success error code
					// shows nothing.
					ToastUtil.show(AutoNaviRouteActivity.this.getApplication(), R.string.no_result);
				}
			}
		}

		@Override
		public void onBusRouteSearched(BusRouteResult result, int errorCode) {

		}
	};

	/**
	 * Builds a fresh RouteSearch on every call and attaches the shared listener.
	 */
	private void setUpMap() {
		mRouteSearch = new RouteSearch(this);
		mRouteSearch.setRouteSearchListener(routeListener);

	}

	/**
	 * Writes to the disInfo last set by gainLatLng; 2346 m and 1500 s give "距离您：2.35公里    25分钟".
	 */
	private void showNaviDistanceAndTime(int currentDistance, int duration) {
		String distance = "距离您：" + comupteNaviDistance(currentDistance) + "    " + computeNaviTime(duration);
		disInfo.setText(distance);
	}

	/**
	 * Current display height in pixels.
	 */
	public int height() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;

	}

	/**
	 * Current display width in pixels.
	 */
	public int width() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * Seconds are dropped and the hour part appears only when nonzero: 3725 gives "1小时2分钟", 59
	 * gives "0分钟".
	 */
	private String computeNaviTime(int seconds) {
		int hour = seconds / 3600;
		int minus = seconds / 60 % 60;
		String time = "";
		if (hour != 0) {
			time = hour + "" + "小时";
		}
		time += minus + "" + "分钟";

		return time;
	}

	/**
	 * Under 1000 shows whole meters; otherwise kilometers rounded to two places: 2346 gives 234.6,
	 * rounded to 235, printed as 2.35, and 3000 prints as 3.0.
	 */
	private String comupteNaviDistance(int distance) {
		if (distance < 1000) {
			return distance + "" + "米";
		} else {
			int num = Math.round(distance / 1000F * 100);
			return num / 100F + "" + "公里";
		}
	}

	/**
	 * Removes every overlay and marker from the map.
	 */
	private void showRouteLine() {
		mMap.clear();
	}

	/**
	 * Toggles one weekday; buttonstyle4 marks selected and buttonstyle3 unselected, matching the
	 * reset and restore in onSubscribeClick.
	 */
	public void onDayClick(int index) {
		if (states[index] == false) {
			dayBtns[index].setBackgroundResource(R.drawable.buttonstyle4);
		} else {
			dayBtns[index].setBackgroundResource(R.drawable.buttonstyle3);
		}
		states[index] = !states[index];
	}

	@Override
	public void onBackPressed() {
		// The screen finishes first, then the page script is refreshed if any order request
		// succeeded.
		super.onBackPressed();
		if (netHttp == 1) {
			MainActivity.instance().execScript("window.refreshAuto()");
		}

	}

	/**
	 * 取消订单
	 */
	public void cancleOrder() {

		// Cancels the order whose id onSubscribeClick read when the dialog was opened.
		String url = SERVER + "/api/destination/cancelOrderedRoute";
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("token", token);
		params.put("id", orderID);
		client.post(url, params, new JsonHttpResponseHandler() {

			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				netHttp = 1;
				JSONWrapper wep = new JSONWrapper(response);
				LogUtil.v("netData:" + wep);
				int code = wep.getInt("code");// 判断是否成功

				if (code == 0) {
					HUDUtil.showStatus("取消订阅成功");
					((Button) currentButton).setText("订阅");
					int currentItem = (Integer) currentButton.getTag();
					LogUtil.v("currenttItem:" + currentItem);
					JSONObject object;
					try {
						object = (JSONObject) (routeList.get(currentItem));
						object.put("orderedId", "");
						object.put("orderedTime", "");
						object.put("orderedDay", "");

						LogUtil.v("object:" + object);

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					HUDUtil.showStatus("取消订阅失败");
				}

			}

			public void onFailure(int statusCode, Header[] headers, Throwable e,
					JSONObject responseBody) {
				HUDUtil.showStatus("取消订阅失败");
			}
		});
	}

	/**
	 * Posted to the UI thread so callers on other threads can update the image; url is turned into
	 * a bitmap by MyUtils.stringtoBitmap.
	 */
	public void getCode(final String codeId, final String url) {
		mCodeId = codeId;
		runOnUiThread(new Runnable() {
			public void run() {
				MobileDispatcher.IxnodorThreadStart();
				mSentCodeImageView.setImageBitmap(MyUtils.stringtoBitmap(url));
				MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
			}
		});
	}

	/**
	 * Both inputs are cleared and the dialog is shown with the keyboard up before a fresh image
	 * code is requested.
	 */
	public void showConfirmDialog(JSONArray args) {
		mAuthCodeNode.setText("");
		mImageAuthCode.setText("");
		try {
			mFunctionName = args.getString(0);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		mAuthDialog.show();
		mAuthDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		Notification.getImageCode();
	}

	@Override
	public void onClick(View v) {
		List<Object> list = new ArrayList<Object>();
		list.add(v);
		MobileDispatcher.monitorListener(list, "cn/com/alnevex/kaicheng/activity/AutoNaviRouteActivity", "onClick",
				"onClick(Landroid/view/View;)V");
		switch (v.getId()) {
		case R.id.confirmButtonOK:
			String authCode = mAuthCodeNode.getText().toString();
			// The SMS code must be exactly 6 characters before the command is sent.
			if (authCode.length() != 6) {
				Toast.makeText(this, "验证码输入错误", Toast.LENGTH_SHORT).show();
			} else {
					Notification.RemoteControlFunc(mFunctionName, authCode);
				// hide keeps the dialog alive for reuse by showConfirmDialog.
				mAuthDialog.hide();
			}
			break;
		case R.id.confirmButtonCancel:
			mAuthDialog.hide();
			break;

		case R.id.sentCodeButton:
			if (mImageAuthCode.getText().toString().length() > 0) {
				// escape the typed code so it stays inside the JS string literal
				String imageCode = mImageAuthCode.getText().toString().replace("\\", "\\\\").replace("'", "\\'");
				// Passes the typed image code and the id from getCode to the page's sentCode
				// function.
				MainActivity.instance().execScript(
						"javascript:sentCode('" + imageCode + "','" + mCodeId + "')");
			} else {
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.sentCodeImageView:
			// Asks the page script for a new image code.
			MainActivity.instance().execScript("javascript:getImageCode()");
			break;
		case R.id.icon_back_bottom:
			// Same refresh rule as onBackPressed.
			finish();
			if (netHttp == 1) {
				MainActivity.instance().execScript("window.refreshAuto()");
			}
			break;
		}
	}

	/**
	 * While running, the code button is grey, unclickable and shows whole seconds left, for
	 * example 45500 ms gives "45s"; on finish it is blue and clickable again.
	 */
	class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			codeButton.setBackgroundColor(0xff00c3fe);
			codeButton.setClickable(true);
			codeButton.setText("获取验证码");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			codeButton.setBackgroundColor(0xffcdcdcd);
			codeButton.setText(millisUntilFinished / 1000 + "s");
			codeButton.setClickable(false);
		}
	}

	/**
	 * Starts a 60-second countdown that ticks once per second.
	 */
	public void countDownTime() {
		MyCountDownTimer mc = new MyCountDownTimer(60000, 1000);
		mc.start();
	}

	/**
	 * Only brackets the framework call with the MobileDispatcher entry and exit calls.
	 */
	@Override
	public void onStart() {
		MobileDispatcher.enterActivityLifeCycleMethod(this, "onStart");
		super.onStart();
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStart");
	}

	@Override
	public void onStop() {
		// Same bracketing as onStart, around the framework stop call.
		MobileDispatcher.enterActivityLifeCycleMethod(this, "onStop");
		super.onStop();
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStop");
	}

}
