/*
 * Shows the car's position on a map next to the user's own position, and lets the user add, edit,
 * save or delete a circular electronic fence around a chosen centre. Server work goes out through
 * MainActivity.instance().execScript as JavaScript calls, and results come back through public
 * methods such as showCarLocation, getCarError, getAddFenceId, getCode and showElectronicFence,
 * which callers reach through the static instance(). Loading the map starts a one-shot location
 * fix, and only after that fix does the screen ask the script side to refresh the car location and
 * start state updates. Fence editing shares state across handlers: curEntity holds the fence,
 * mTarget the camera centre, canDrag whether the centre follows the map, and switchViews picks
 * which bottom panel shows. The car marker's image info window, built by FullInfoWindowView, is
 * used only when the launch intent's controlStatus JSON has opendvr equal to 1.
 */
package cn.com.alnevex.changancv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alnevex.changancv.tools.AMapUtil;
import cn.com.alnevex.changancv.tools.AccountValidatorUtil;
import cn.com.alnevex.changancv.tools.CustomToast;
import cn.com.alnevex.changancv.tools.DisplayUtil;
import cn.com.alnevex.changancv.tools.GaoDeOnceLocationListener;
import cn.com.alnevex.changancv.tools.LocManager;
import cn.com.alnevex.changancv.tools.ToastUtil;
import cn.com.alnevex.changancv.view.FullInfoWindowView;
import cn.com.alnevex.customview.InputPinDialog;
import cn.com.alnevex.customview.togglebutton.ToggleButton;
import cn.com.alnevex.kaicheng.MainActivity;
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.activity.ElecFenceListActivity;
import cn.com.alnevex.kaicheng.activity.WalkRouteActivity;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.motorcade.Notification;
import cn.com.alnevex.motorcade.SPreUtil;
import cn.com.alnevex.motorcade.utils.MyUtils;
import cn.com.alnevex.util.InCallLog;

import com.amap.api.location.AMapLocation;
import com.google.gson.Gson;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.TranslateAnimation;
import com.amap.api.maps.utils.SpatialRelationUtil;
import com.amap.api.maps.utils.overlay.SmoothMoveMarker;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.BitmapInjector;
import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;
import com.tallalix.zxing.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 查找汽车ACT
 *
 */

@ContentView(R.layout.view_map)

public class FoundCarActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener, AMap.OnMarkerClickListener,
    AMap.InfoWindowAdapter
{

    public static final String TAG = "FoundCarActivity";


    /**
     * Panel modes passed to switchViews: 0 shows the car info panel only, 1 the set/delete fence
     * buttons, 2 the fence settings panel, 3 the same panel plus the finger hint for a new fence,
     * 4 the settings panel with its extra detail section.
     */
    private static final int SWITCH_FLAG_CARINFO = 0;
    private static final int SWITCH_FLAG_SETorDELETE_BTN = 1;
    private static final int SWITCH_FLAG_SET_SIMPLE = 2;
    private static final int SWITCH_FLAG_ADD_SIMPLE = 3;
    private static final int SWITCH_FLAG_SETorADD_DETAIL = 4;


    /**
     * Set in initViews and cleared in onDestroy, so instance() returns null before the screen is
     * set up and after it is destroyed.
     */
    private static FoundCarActivity instance;

    /**
     * Taken from mMapView once in initMapView; every marker, circle and camera move on this screen
     * goes through it.
     */
    private AMap mAMap;

    private AMapOptions mAMapOptions;


    @ViewInject(R.id.bmapView)
    private MapView mMapView;

    @ViewInject(R.id.addr_time)
    private TextView mCarAddrTv;
    @ViewInject(R.id.llyt_carLoc)
    private LinearLayout mCarLocLlyt;

    @ViewInject(R.id.start_fence)
    private LinearLayout mDeleteOrSetFenceLlyt;
    @ViewInject(R.id.llyt_pull)
    private LinearLayout mPullLyt;

    @ViewInject(R.id.iv_fence_del)
    private ImageView mFenceDelIv;
    @ViewInject(R.id.iv_fence_set)
    private ImageView mFenceSetIv;

    @ViewInject(R.id.llyt_fenceset)
    private LinearLayout mFenceSetLyt;
    @ViewInject(R.id.iv_elecfence)
    private ImageView mFenceIv;
    @ViewInject(R.id.cancel_fence)
    private ImageView mFenceCancelIv;
    @ViewInject(R.id.iv_elecfence_save)
    private ImageView mFenceSaveIv;

    @ViewInject(R.id.tv_fence_name)
    private TextView mFenceNameTv;
    @ViewInject(R.id.iv_traffic_together)
    private ImageView mTogether;


    @ViewInject(R.id.iv_plusRaduis)
    private ImageView mPlusRadiusIv;

    @ViewInject(R.id.iv_cutRaduis)
    private ImageView mMinuteRadiusIv;

    @ViewInject(R.id.radius_num)
    private TextView mFenceRadiusValueTv;
    @ViewInject(R.id.radius_name)
    private TextView mFenceRadiusValueUnitTv;

    @ViewInject(R.id.warn_type)
    private Spinner mFenceNotifyTypeSpinner;
    @ViewInject(R.id.tb_status)
    private ToggleButton mFenceStatusTb;
    @ViewInject(R.id.llyt_fenceset_more)
    private LinearLayout mFenceSetMoreLlyt;
    @ViewInject(R.id.tv_phone_num)
    private TextView mFencePhoneTv;

    /**
     * Hint image shown while a new fence's centre can be dragged; the map touch listener hides it
     * on the first touch during a drag.
     */
    @ViewInject(R.id.clickImage)
    private ImageView mFingerIv;

    CheckBox dottedLine;

    private ArrayAdapter<?> mSpinnerAdapter;

    /**
     * Last car address taken from the location data; handed to both navigation screens as the
     * destination label.
     */
    private String address = null;
    /**
     * Fence centre parsed from curEntity's point string whenever the fence is redrawn after
     * saving, cancelling or picking one from the list.
     */
    private LatLng fenceLL = null;
    /**
     * Travel mode picked in the navigation chooser, 0 for driving and 1 for walking; it is kept
     * between openings and becomes the preselected choice.
     */
    private int type = 0;

    /**
     * Created on the first valid car location by curAndCarOptions; later locations only move it,
     * and navigation, camera jumps and the info window all need it non-null.
     */
    private Marker mCarMarker;
    /**
     * Marker at the fence centre; it is replaced by drawFenceCircle2 and drawCenterMarker and
     * removed by deleteFence and removeMarker.
     */
    private Marker mCenterMarker;
    /**
     * Marker for the user's own position, created by the first location fix or by the my-location
     * button.
     */
    private Marker mMyMarker;
    private Circle mFenceCircle;
    /**
     * One options object reused for every circle redraw, so only its centre and radius change
     * between fences.
     */
    private CircleOptions mFenceCircleOptions = null;
    /**
     * Bounds holding the car and the user, built once on the first car location; it stays null
     * until then, which the iv_traffic_together button checks before fitting the camera.
     */
    private LatLngBounds.Builder builder;
    /**
     * The spinner listener looks the selected position up here, so this order must match the
     * spinner's resource array: index 0 is the in-fence warning, index 1 the out-fence warning.
     */
    private List<String> FenceTypes = new ArrayList<String>();

    /**
     * Current camera centre, updated on every camera change; it is the fence centre while
     * dragging, when the radius changes and when the fence is saved.
     */
    private LatLng mTarget;
    /**
     * True while editing a new fence that has no id yet; the save call then sends an empty id and
     * the centre marker is removed, and getAddFenceId sets it back to false once an id arrives.
     */
    private boolean isAddFence = false;
    private View mEmptyView;

    /**
     * Two-point track reused by startMove, holding the old position followed by the new one.
     */
    List<LatLng> points = new ArrayList<LatLng>();
    private boolean hasNet;
    /**
     * When true, touching the map pins the centre marker to the camera centre and redraws the
     * circle on release; it is switched off by saving, cancelling, deleting and any fence list
     * result.
     */
    private boolean canDrag = false;
    /**
     * Fence being shown or edited; replaced by a new entity on ADD or by the chosen entity on
     * FENCELISTCONFRIM, and written directly by the spinner, the toggle and the input dialog.
     */
    private ElecFenceEntity curEntity;
    /**
     * Status snapshot taken when the settings panel opens; it restores the toggle when editing
     * ends.
     */
    private boolean isElecFenceActive;
    /**
     * Makes the camera fit both car and user only for the first car location that produces a
     * marker.
     */
    private boolean isFirst = true;
    private String notifyPhone2;

    //alert dilaog of adding fence

    private Dialog authDialog;
    private EditText mSmsAuthCodeEt;
    private ImageView mImageAuthIv;
    private TextView mSendImageCodeTv;
    private EditText imageAuthCodeEt;
    /**
     * Value handed in by getCode and sent back together with the typed image code in the sentCode
     * script call.
     */
    private String smsCode;
    /**
     * One dialog edits both the notify phone and the fence name; isEditPhoneNum says which field
     * its confirm button writes.
     */
    private Dialog phoneNumDialog;

    private EditText mPhoneNumEt;

    /**
     * Turns touches on the fence settings panel into gestures; only flings act, through onFling.
     */
    private GestureDetector detector = new GestureDetector(this);
    private Dialog delFenceDilaog;


    /**
     * Created on the first real move in startMove and reused for later moves.
     */
    private SmoothMoveMarker smoothMarker;
    /**
     * Last car position, used as the start of the next startMove; first set when curAndCarOptions
     * creates the car marker.
     */
    private LatLng mMoveLatlng;


    /**
     * Keys read from the car location JSON for the info window's image URLs and image time, and
     * OPENDVR from the controlStatus JSON.
     */
    private static final String FULL_IMAGE_URL = "locationImgurl";
    private static final String THUMBNAIL_IMAGE_URL = "thumbnailLocationImgUrl";
    private static final String OPENDVR = "opendvr";
    private static final String LOCATION_IMG_TIME = "locationImgActionTime";

    /**
     * Set only when controlStatus has opendvr equal to 1; it turns on the FullInfoWindowView path
     * in getInfoWindow, curAndCarOptions, showCarLocation, onMarkerClick and onBackPressed.
     */
    private boolean bShouldOpenDvr = false;
    private FullInfoWindowView mFullInfoWindowView;


    @Override
    public void initViews()
    {
        super.initViews();
        MobclickAgent.onPageStart("foundCar");  //统计页面，多少个层级用一个名字记录

        // The map view gets its create call here, before initMapView reads its map.
        mMapView.onCreate(savedInstanceState);
        // Published so callers can push results into this screen through instance().
        instance = this;

        ((TextView) getMiddleView()).setText("汽车位置");

        Intent intent = getIntent();
        // JSON text of per-feature switches, parsed further down to hide buttons and enable the
        // image info window.
        String isControl = intent.getStringExtra("controlStatus");

        initMapView();

        // Blank view returned as the car marker's info window when opendvr is off.
        mEmptyView = LayoutInflater.from(this).inflate(R.layout.empty_info_window_layout, null);

        // Spinner entries come from the resource array, while selection handling maps positions
        // through FenceTypes.
        mSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.fence_warn_types, android.R.layout.simple_spinner_item);
        mSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mFenceNotifyTypeSpinner.setAdapter(mSpinnerAdapter);
        mFenceNotifyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The listener's arguments are wrapped in a list and handed to
                // MobileDispatcher.monitorListener together with the listener's class, method name
                // and signature before the real handling runs.
                List<Object> list = new ArrayList<Object>();
                list.add(parent);
                list.add(view);
                list.add(Integer.valueOf(position));
                list.add(Long.valueOf(id));
                MobileDispatcher.monitorListener(list, "cn/com/alnevex/changancv/FoundCarActivity$1", "onItemSelected",
                        "onItemSelected(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");
                ((TextView) parent.getChildAt(0)).setTextColor(0xffafafaf);
                ((TextView) parent.getChildAt(0)).setGravity(Gravity.CENTER);
                // The selected position is looked up in FenceTypes: the out-fence label stores
                // outwarn in curEntity, any other label inwarn.
                if (FenceTypes.get(position).equals("出围预警"))
                    curEntity.setNotifyType("outwarn");
                else
                    curEntity.setNotifyType("inwarn");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                List<Object> list = new ArrayList<Object>();
                list.add(parent);
                MobileDispatcher.monitorListener(list, "cn/com/alnevex/changancv/FoundCarActivity$1",
                        "onNothingSelected", "onNothingSelected(Landroid/widget/AdapterView;)V");
            }
        });

        // 解析配置中控
        try
        {
            // Reads controlStatus as a JSON object; a JSONException leaves every feature visible
            // and opendvr off.
            JSONTokener jsonTokener = new JSONTokener(isControl);
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            String fence;
            String car;
            fence = jsonObject.optString("isFence");
            car = jsonObject.optString("isFindCar");
            // An absent or empty isFence or isFindCar counts as 1 and keeps its button, so only an
            // explicit other value hides it. Example: {"isFence":"0"} hides the fence button while
            // the refresh button stays.
            if (TextUtils.isEmpty(fence))
            {
                fence = "1";
            }
            if (TextUtils.isEmpty(car))
            {
                car = "1";
            }
            if (!fence.equals("1"))
            {
                mFenceIv.setVisibility(View.GONE);

            }
            if (!car.equals("1"))
            {
                findViewById(R.id.iv_car_trace).setVisibility(View.GONE); // 位置刷新
            }

            String openDvr = jsonObject.optString(OPENDVR);
            InCallLog.i(TAG, "opendvr :" + openDvr);
            // Only the exact string 1 turns on the image info window; an empty or other value
            // leaves bShouldOpenDvr false.
            if (!TextUtils.isEmpty(openDvr) && openDvr.equals("1"))
            {
                bShouldOpenDvr = true;
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        InCallLog.i(TAG, "bShouldOpenDvr :" + bShouldOpenDvr);
        // Marker clicks and info window building both come back to this activity through
        // onMarkerClick and getInfoWindow.
        if (mAMap != null)
        {
            mAMap.setOnMarkerClickListener(this);
            mAMap.setInfoWindowAdapter(this);
        }

        if (bShouldOpenDvr)
        {
            InCallLog.i(TAG, "bShouldOpenDvr init");

            // The info window view is built only when opendvr is on; updateWindowInfoShow logs and
            // does nothing when it is missing.
            initInfoWindow();
        }

    }

    /**
     * Builds the image info window and, unless the found_window_slash preference is already true,
     * shows its intro slash window; that window's button opens the car's info window, but only
     * when the car marker exists by then.
     */
    private void initInfoWindow()
    {
        mFullInfoWindowView = new FullInfoWindowView(this);
        mFullInfoWindowView.initInfoWindoView();

        if (!SPreUtil.getBoolean(context, "found_window_slash", false))
        {
            mFullInfoWindowView.showSlashWindow();

            mFullInfoWindowView.registerSlashButtonClickListener(new FullInfoWindowView.SlashButtonClickListener()
            {
                @Override
                public void onSlashButtonClick()
                {
                    if (mCarMarker != null)
                    {
                        showInfoWindow();
                    }
                }
            });
        }

    }


    /**
     * Wires every click and touch handler; mSendImageCodeTv and mImageAuthIv are assigned while
     * initMapView builds the auth dialog, so this must run after initMapView.
     */
    @Override
    public void initDatas()
    {
        findViewById(R.id.rlyt_left).setOnClickListener(this);
        findViewById(R.id.iv_traffic_status).setOnClickListener(this);
        findViewById(R.id.iv_myloc).setOnClickListener(this);
        findViewById(R.id.iv_car_trace).setOnClickListener(this);
        findViewById(R.id.iv_carloc).setOnClickListener(this);
        findViewById(R.id.ib_navi).setOnClickListener(this);
        findViewById(R.id.rlyt_fence_name).setOnClickListener(this);

        mFenceDelIv.setOnClickListener(this);
        mFenceSetIv.setOnClickListener(this);

        mFenceIv.setOnClickListener(this);
        mFenceCancelIv.setOnClickListener(this);
        mFenceSaveIv.setOnClickListener(this);
        mTogether.setOnClickListener(this);
        mPlusRadiusIv.setOnClickListener(this);
        mMinuteRadiusIv.setOnClickListener(this);


        mFencePhoneTv.setOnClickListener(this);

        // Touches on the fence settings panel go to onTouch and the gesture detector, where a
        // vertical fling expands or collapses the panel.
        mFenceSetLyt.setOnTouchListener(this);

        mSendImageCodeTv.setOnClickListener(this);
        mImageAuthIv.setOnClickListener(this);


        // Long-clickable so the panel consumes the touch stream itself; onTouch returns the
        // detector's result, which is false for the down event, and without this the later move
        // and up events a fling needs would not arrive.
        mFenceSetLyt.setLongClickable(true);
        detector.setIsLongpressEnabled(true);
    }


    /**
     * 初始化地图
     */
    private void initMapView()
    {

        // The map is taken from the view once and then reused for the life of the screen.
        if (mAMap == null)
        {
            mAMap = mMapView.getMap();
        }
        mAMapOptions = new AMapOptions();

        // Rotation gestures are off, so the map bearing stays where the camera sets it.
        mAMap.getUiSettings().setRotateGesturesEnabled(false);

        CameraPosition cp = new CameraPosition.Builder().target(IMUserApplication.instance().getCarLatLng()).zoom(18f).bearing(0).tilt(30).build();

        mAMapOptions.zoomGesturesEnabled(false);
        mAMapOptions.scrollGesturesEnabled(false);
        mAMapOptions.tiltGesturesEnabled(false);
        mAMapOptions.camera(cp);


        // Map load starts the first location fix, and every camera change keeps mTarget current
        // for fence editing.
        mAMap.setOnMapLoadedListener(onMapLoadedCallBack);
        mAMap.setOnCameraChangeListener(mOnCameraChangeListener);
        mAMap.setOnMapTouchListener(new AMap.OnMapTouchListener()
        {
            @Override
            public void onTouch(MotionEvent motionEvent)
            {
                // While dragging, down and move hide the finger hint, pin the centre marker to the
                // screen point of mTarget and remove the circle; on release the circle is redrawn
                // at mTarget with curEntity's radius, so the centre follows the camera centre as
                // the map pans.
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        if (canDrag)
                        {
                            mFingerIv.setVisibility(View.GONE);
                            Point point = mAMap.getProjection().toScreenLocation(mTarget);
                            mCenterMarker.setPositionByPixels(point.x, point.y);
                            mFenceCircle.remove();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (canDrag)
                            drawFenceCircle(curEntity.getDistance(), mTarget);
                        break;
                }
            }
        });
        // The status toggle writes ACTIVE or INACTIVE straight into curEntity; the value is sent
        // only when the fence is saved.
        mFenceStatusTb.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(final boolean on) {
               if (on){
                   curEntity.setStatus("ACTIVE");
               }else{
                   curEntity.setStatus("INACTIVE");
               }
            }
        });


        // 动态密码对话框
        View view = getLayoutInflater().inflate(R.layout.dialog_input_confirm, null);
        // SMS code dialog: its confirm and cancel buttons go to onClick, and its code fields and
        // image view are kept for onClick, getCode and countDownTime.
        view.findViewById(R.id.btn_smsauth_confirm).setOnClickListener(this);
        view.findViewById(R.id.btn_smsauth_cancel).setOnClickListener(this);
        mSmsAuthCodeEt = ((EditText) view.findViewById(R.id.authCode));
        mSendImageCodeTv = view.findViewById(R.id.tv_send_image_code);
        mImageAuthIv = view.findViewById(R.id.sentCodeImageView);
        imageAuthCodeEt = view.findViewById(R.id.image_authCode);

        authDialog = new Dialog(this, R.style.Translucent_NoTitle);

        authDialog.setContentView(view);


        // Single input dialog shared by the notify phone and the fence name; its input field is
        // looked up each time it opens.
        View view1 = getLayoutInflater().inflate(R.layout.dialog_input_fence, null);
        view1.findViewById(R.id.btn_phonenum_confirm).setOnClickListener(this);
        view1.findViewById(R.id.btn_phonenum_cancel).setOnClickListener(this);

        phoneNumDialog = new Dialog(this, R.style.Translucent_NoTitle);

        phoneNumDialog.setContentView(view1);


        // Confirmation dialog for deleting the current fence; its confirm button makes the
        // cancelFence script call.
        View view2 = getLayoutInflater().inflate(R.layout.cancle_fence_dialog, null);
        view2.findViewById(R.id.btn_deletefence_confirm).setOnClickListener(this);
        view2.findViewById(R.id.btn_deletefence_cancel).setOnClickListener(this);

        delFenceDilaog = new Dialog(this, R.style.Translucent_NoTitle);

        delFenceDilaog.setContentView(view2);

        // Order matches the spinner positions used in onItemSelected: 0 in-fence warning, 1
        // out-fence warning.
        FenceTypes.add("入围预警");
        FenceTypes.add("出围预警");
    }

    /**
     * Moves the existing centre marker to latLng and replaces the circle with one of radius
     * distance metres; unlike drawFenceCircle2 it neither creates a marker nor moves the camera,
     * so mCenterMarker must already exist.
     */
    public void drawFenceCircle(int distance, LatLng latLng)
    {
        mCenterMarker.setPosition(latLng);
        if (mFenceCircle != null)
        {
            mFenceCircle.remove();
        }
        if (mFenceCircleOptions == null)
        {
            mFenceCircleOptions = new CircleOptions();
        }
        // The stroke width is 1 dp converted to pixels for the current screen density.
        mFenceCircleOptions.center(latLng).radius(distance).fillColor(0x330ADAFF).strokeColor(0xff0ADAFF).strokeWidth(DisplayUtil.dip2px(context, 1));
        mFenceCircle = mAMap.addCircle(mFenceCircleOptions);
    }

    /**
     * Takes both fence overlays off the map; unlike deleteFence it does not check them, so both
     * must already exist.
     */
    public void removeMarker()
    {
        mFenceCircle.remove();
        mCenterMarker.remove();
    }

    /**
     * Replaces the circle at latLng and moves the camera to a zoom chosen from the radius; with
     * isNeedMoveCamera true it also replaces the centre marker with a new one, while the radius
     * buttons pass false so the marker stays where it is.
     */
    public void drawFenceCircle2(int distance, LatLng latLng, boolean isNeedMoveCamera)
    {
        if (isNeedMoveCamera)
        {
            BitmapDescriptor mapIcon1 = BitmapDescriptorFactory.fromBitmap(BitmapInjector.decodeResource(getResources(), R.drawable.fence_center_icon, "android.graphics.BitmapFactory", "decodeResource"));
            if (mCenterMarker != null)
            {
                mCenterMarker.remove();
            }
            mCenterMarker = mAMap.addMarker(new MarkerOptions().position(latLng).icon(mapIcon1));
        }
        if (mFenceCircle != null)
        {
            mFenceCircle.remove();
        }
        if (mFenceCircleOptions == null)
        {
            mFenceCircleOptions = new CircleOptions();
        }
        mFenceCircleOptions.center(latLng).radius(distance).fillColor(0x330ADAFF).strokeColor(0xff0ADAFF).strokeWidth(DisplayUtil.dip2px(context, 1));
        // A larger radius gets a smaller zoom so the circle fits: up to 1000 m zoom 15, up to 5000
        // m 12.5, up to 10000 m 12, up to 20000 m 11, up to 30000 m 10, beyond that 9. Example:
        // the 5000 m default of a new fence lands in the 12.5 band.
        if(distance<=1000){
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }else if(distance > 1000 && distance <=5000){
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12.5f));
        }else if(distance > 5000 && distance <=10000){
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12f));
        }else if(distance > 10000 && distance <=20000){
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 11f));
        }else if(distance > 20000 && distance <=30000){
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10f));
        }else{
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 9f));
        }
        mFenceCircle = mAMap.addCircle(mFenceCircleOptions);

    }

    // 转义拼入脚本字符串中的引号和反斜杠
    private static String escapeJs(String s)
    {
        if (s == null)
            return null;
        // Backslashes are doubled first so the backslashes added in front of quotes are not
        // doubled again. Example: a'b becomes a\'b. A null input is returned as null, which string
        // concatenation then writes as the text null.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }

    /**
     * Every clickable view of the screen and of the three dialogs lands here and is dispatched by
     * view id.
     */
    @Override
    public void onClick(View v)
    {
        // The click is reported to MobileDispatcher first, in the same way as the spinner
        // listener.
        List<Object> list = new ArrayList<Object>();
        list.add(v);
        MobileDispatcher.monitorListener(list, "cn/com/alnevex/changancv/FoundCarActivity", "onClick",
                "onClick(Landroid/view/View;)V");
        switch (v.getId())
        {
            case R.id.rlyt_left:
                finish();
                break;
            case R.id.iv_traffic_status:
                // The button's tag holds the traffic layer state; a missing tag counts as off, so
                // the first tap turns traffic on and shows the on icon.
                if (v.getTag() != null && (Boolean) v.getTag())
                {
                    ((ImageView) v).setImageResource(R.drawable.traffic_off);
                    mAMap.setTrafficEnabled(false);
                    v.setTag(false);
                }
                else
                {
                    ((ImageView) v).setImageResource(R.drawable.traffic_on);
                    mAMap.setTrafficEnabled(true);
                    v.setTag(true);
                }
                break;
            case R.id.iv_myloc: // 我的位置

                // One-shot location fix; moveToLocation then creates or moves the user marker and
                // animates the camera to it.
                LocManager.getInstance().startOnce(new GaoDeOnceLocationListener()
                {
                    @Override
                    public void onOnceReceiveLocation(AMapLocation location)
                    {
                        double latitude = location.getLatitude();
                        double longitudes = location.getLongitude();
                        LatLng point = new LatLng(latitude, longitudes);
                        moveToLocation(point);
                    }
                });
                break;
            case R.id.iv_car_trace:
                // A remote location request goes to the script side only with a network; without
                // one just a toast shows.
                hasNet = NetWorkUtils.isNetworkAvailable(this);
                if (!hasNet)
                {
                    Toast.makeText(FoundCarActivity.instance, "请检查网络", Toast.LENGTH_LONG).show();
                }
                else
                    MainActivity.instance().execScript("javascript:onControlCarLocation('RemoteLocation')");
                break;
            case R.id.iv_carloc: // 查车位置
                // A refresh is requested even when no car marker exists yet; the camera only moves
                // when one does, at zoom 16 with no bearing or tilt.
                MainActivity.instance().execScript("javascript:refreshCarLocation('car')");

                if (mCarMarker == null)
                {
                    ToastUtil.show(context, "暂无车辆位置");
                    return;
                }
                CameraUpdate u = CameraUpdateFactory.newCameraPosition(new CameraPosition(mCarMarker.getPosition(), 16, 0, 0));
                mAMap.animateCamera(u);
                break;
            case R.id.ib_navi:

                // Navigation needs both the car and the user marker; either one missing shows a
                // message and stops.
                if (mCarMarker == null)
                {
                    Notification.showToastMsg(FoundCarActivity.this, "暂无车辆位置");
                    return;
                }
                if (mMyMarker == null)
                {
                    Notification.showToastMsg(FoundCarActivity.this, "暂无您的位置，请确认定位权限是否打开");
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(FoundCarActivity.this);
                builder.setTitle("请选择出行方式");

                // The pick is stored in type at once, so the next opening preselects the last
                // choice even when this dialog was cancelled.
                builder.setSingleChoiceItems(new String[]{"驾车", "步行"}, type, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        type = which;
                    }
                });

                builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Walking opens WalkRouteActivity and any other choice CarLocationNavi;
                        // both get the user as start (slng, slat), the car as end (elng, elat) and
                        // the car address.
                        if (type == 1)
                        {
                            Intent intent = new Intent(FoundCarActivity.this, WalkRouteActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putDouble("slng", mMyMarker.getPosition().longitude);
                            bundle.putDouble("slat", mMyMarker.getPosition().latitude);

                            bundle.putDouble("elng", mCarMarker.getPosition().longitude);
                            bundle.putDouble("elat", mCarMarker.getPosition().latitude);

                            bundle.putString("address", address);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                        else
                        {
                            Intent intent = new Intent(FoundCarActivity.this, CarLocationNavi.class);
                            Bundle bundle = new Bundle();
                            bundle.putDouble("slng", mMyMarker.getPosition().longitude);
                            bundle.putDouble("slat", mMyMarker.getPosition().latitude);

                            bundle.putDouble("elng", mCarMarker.getPosition().longitude);
                            bundle.putDouble("elat", mCarMarker.getPosition().latitude);

                            bundle.putString("address", address);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                    }
                }).show();

                break;

            // Checks in order: radius above 0, a notify type, a non-empty phone that passes
            // AccountValidatorUtil.isMobileOrPhone2, and a non-empty name of at most 10
            // characters; the first failure shows a message and returns. canDrag is already false
            // by then, so after a failed check the map no longer drags the centre.
            case R.id.iv_elecfence_save:
                canDrag = false;

                String phoneNum = mFencePhoneTv.getText().toString();
                if (curEntity.getDistance() <= 0)
                {
                    ToastUtil.show(this, "请正确输入围栏半径");
                    return;
                }
                if (TextUtils.isEmpty(curEntity.getNotifyType()))
                {
                    ToastUtil.show(this, "请输入预警方式");
                    return;
                }
                if (TextUtils.isEmpty(phoneNum))
                {
                    ToastUtil.show(this, "请输入预警通知电话");
                    return;
                }
                if (!AccountValidatorUtil.isMobileOrPhone2(phoneNum))
                {
                    ToastUtil.show(this, "请输入正确的预警通知电话");
                    return;
                }

                if (TextUtils.isEmpty(curEntity.getFenceName()))
                {
                    ToastUtil.show(this, "请输入围栏名称");
                    return;
                }

                if (curEntity.getFenceName().length() > 10)
                {
                    ToastUtil.show(this, "围栏名称不能超过10字符");
                    return;
                }

                // The point is stored as longitude,latitude in map coordinates, while the script
                // call gets the centre converted by AMapUtil.fromGdToGps.
                curEntity.setPoint(mTarget.longitude + "," + mTarget.latitude);
                // A new fence sends an empty id and an existing one its fenceId; the arguments are
                // name, id, radius, longitude, latitude, phone, type and status, and only the name
                // goes through escapeJs.
                if (isAddFence)
                {

                    LatLng lng = AMapUtil.fromGdToGps(mTarget, context);
                    MainActivity.instance().execScript("javascript:setElectFenceDatas('" + escapeJs(curEntity.getFenceName()) + "','" + "'," + curEntity.getDistance() + "," + lng.longitude + ", " + lng.latitude + ",'"
                            + curEntity.getNotifyPhone() + "','" + curEntity.getNotifyType() + "','" + curEntity.getStatus() + "')");
                }
                else
                {
                    LatLng lng = AMapUtil.fromGdToGps(mTarget, context);
                    MainActivity.instance().execScript("javascript:setElectFenceDatas('" + escapeJs(curEntity.getFenceName()) + "','" + curEntity.getFenceId() + "'," + curEntity.getDistance() + "," + lng.longitude + ", "
                            + lng.latitude + ",'" + curEntity.getNotifyPhone() + "','" + curEntity.getNotifyType() + "','" + curEntity.getStatus() + "')");
                }
                canDrag = false;
                // The circle is redrawn at the saved centre, the marker bounces, and the
                // set/delete buttons show before the rebuild below takes over.
                drawFenceCircle(curEntity.getDistance(), mTarget);
                startJumpAnimation();
                switchViews(SWITCH_FLAG_SETorDELETE_BTN);
                if (isAddFence)
                    mCenterMarker.remove();
                canDrag = false;
                // After saving, the view is rebuilt from curEntity: the point just written is
                // non-empty, so the camera goes to it at zoom 14, drawFenceCircle2 creates a fresh
                // marker and circle, and the panel switches to car info, replacing the switch made
                // above.
                if (curEntity != null)
                {
                    if (TextUtils.isEmpty(curEntity.getPoint()))
                    {

                        if (mCarMarker != null)
                        {
                            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCarMarker.getPosition(), 14));
                            drawFenceCircle2(curEntity.getDistance(), mCarMarker.getPosition(), true);
                        }
                    }
                    else
                    {
                        // The point string is longitude,latitude, so index 1 is the latitude.
                        // Example: 106.5,29.5 gives LatLng(29.5, 106.5).
                        String[] strs = curEntity.getPoint().split(",");
                        fenceLL = new LatLng(Double.parseDouble(strs[1]), Double.parseDouble(strs[0]));
                        mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(fenceLL, 14));
                        drawFenceCircle2(curEntity.getDistance(), fenceLL, true);
                    }
                    switchViews(SWITCH_FLAG_CARINFO);
                    // The spinner, toggle, phone text and radius text are reset from curEntity and
                    // isElecFenceActive so the hidden settings panel matches the fence.
                    if ("outwarn".equals(curEntity.getNotifyType()))
                    {
                        mFenceNotifyTypeSpinner.setSelection(1);
                    }
                    else
                    {
                        mFenceNotifyTypeSpinner.setSelection(0);
                    }
                    if (isElecFenceActive)
                    {
                        mFenceStatusTb.setToggleOn();
                    }
                    else
                    {
                        mFenceStatusTb.setToggleOff();
                    }
                    if (notifyPhone2 != null)
                    {
                        mFencePhoneTv.setText(notifyPhone2);
                    }
                    // Radii under 1000 show in metres and the rest in whole kilometres by integer
                    // division. Example: 2500 shows 2 with the kilometre unit.
                    if(curEntity.getDistance()<1000){
                        mFenceRadiusValueTv.setText(String.valueOf(curEntity.getDistance()));
                        mFenceRadiusValueUnitTv.setText("米");
                    }else{
                        mFenceRadiusValueTv.setText(String.valueOf(curEntity.getDistance()/1000));
                        mFenceRadiusValueUnitTv.setText("公里");
                    }

                }
                break;
            // Leaves fence editing: the fence button is turned off, deleteFence leaves no fence
            // overlay on the map, the car info panel shows, and the settings controls are reset
            // from curEntity.
            case R.id.cancel_fence:
                if (isAddFence)
                    mCenterMarker.remove();
                canDrag = false;
                mFenceIv.setImageResource(R.drawable.fence_off);
                mFenceIv.setTag(false);
                if (curEntity != null)
                {
                    if (TextUtils.isEmpty(curEntity.getPoint()))
                    {

                        if (mCarMarker != null)
                        {
                            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCarMarker.getPosition(), 14));
                            drawFenceCircle2(curEntity.getDistance(), mCarMarker.getPosition(), true);
                        }
                    }
                    else
                    {
                        String[] strs = curEntity.getPoint().split(",");
                        fenceLL = new LatLng(Double.parseDouble(strs[1]), Double.parseDouble(strs[0]));
                        mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(fenceLL, 14));
                        drawFenceCircle2(curEntity.getDistance(), fenceLL, true);
                    }
                    switchViews(SWITCH_FLAG_CARINFO);
                    deleteFence();
                    if ("outwarn".equals(curEntity.getNotifyType()))
                    {
                        mFenceNotifyTypeSpinner.setSelection(1);
                    }
                    else
                    {
                        mFenceNotifyTypeSpinner.setSelection(0);
                    }
                    if (isElecFenceActive)
                    {
                        mFenceStatusTb.setToggleOn();
                    }
                    else
                    {
                        mFenceStatusTb.setToggleOff();
                    }
                    if (notifyPhone2 != null)
                    {
                        mFencePhoneTv.setText(notifyPhone2);
                    }
                    if(curEntity.getDistance()<1000){
                        mFenceRadiusValueTv.setText(String.valueOf(curEntity.getDistance()));
                        mFenceRadiusValueUnitTv.setText("米");
                    }else{
                        mFenceRadiusValueTv.setText(String.valueOf(curEntity.getDistance()/1000));
                        mFenceRadiusValueUnitTv.setText("公里");
                    }

                }
                break;
            // Opens the shared input dialog in phone mode with a numeric keyboard, prefilled with
            // the current notify phone and the cursor placed at its end.
            case R.id.tv_phone_num:
                isEditPhoneNum = true;
                phoneNumDialog.show();
                mPhoneNumEt = (EditText) phoneNumDialog.findViewById(R.id.et_input_content);
                mPhoneNumEt.setInputType(InputType.TYPE_CLASS_NUMBER);
                String phoneNum1 = curEntity.getNotifyPhone();
                mPhoneNumEt.setText(phoneNum1);
                if (!TextUtils.isEmpty(phoneNum1))
                {
                    mPhoneNumEt.setSelection(phoneNum1.length());
                }
                mPhoneNumEt.setHint("请输入电话号码");
                mPhoneNumEt.requestFocus();
                phoneNumDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                break;

            // Same dialog in name mode with a text keyboard, prefilled with the fence name.
            case R.id.rlyt_fence_name:
                isEditPhoneNum = false;
                phoneNumDialog.show();
                mPhoneNumEt = (EditText) phoneNumDialog.findViewById(R.id.et_input_content);
                mPhoneNumEt.setInputType(InputType.TYPE_CLASS_TEXT);
                mPhoneNumEt.setText(curEntity.getFenceName());
                mPhoneNumEt.setHint("请输入围栏名称");
                mPhoneNumEt.requestFocus();
                phoneNumDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                break;

            // The fence button's tag records whether fence mode is on. When on, the tap works like
            // cancel_fence and turns it off; when off, it opens ElecFenceListActivity for a result
            // handled in onActivityResult and clears any fence overlay meanwhile.
            case R.id.iv_elecfence:
                if (mFenceIv.getTag() != null && (Boolean) mFenceIv.getTag())
                {
                    mFenceIv.setTag(false);
                    mFenceIv.setImageResource(R.drawable.fence_off);
                    if (isAddFence)
                        mCenterMarker.remove();
                    canDrag = false;
                    if (curEntity != null)
                    {
                        if (TextUtils.isEmpty(curEntity.getPoint()))
                        {

                            if (mCarMarker != null)
                            {
                                mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCarMarker.getPosition(), 14));
                                drawFenceCircle2(curEntity.getDistance(), mCarMarker.getPosition(), true);
                            }
                        }
                        else
                        {
                            String[] strs = curEntity.getPoint().split(",");
                            fenceLL = new LatLng(Double.parseDouble(strs[1]), Double.parseDouble(strs[0]));
                            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(fenceLL, 14));
                            drawFenceCircle2(curEntity.getDistance(), fenceLL, true);
                        }
                        switchViews(SWITCH_FLAG_CARINFO);
                        deleteFence();
                        if ("outwarn".equals(curEntity.getNotifyType()))
                        {
                            mFenceNotifyTypeSpinner.setSelection(1);
                        }
                        else
                        {
                            mFenceNotifyTypeSpinner.setSelection(0);
                        }
                        if (isElecFenceActive)
                        {
                            mFenceStatusTb.setToggleOn();
                        }
                        else
                        {
                            mFenceStatusTb.setToggleOff();
                        }
                        if (notifyPhone2 != null)
                        {
                            mFencePhoneTv.setText(notifyPhone2);
                        }
                        if(curEntity.getDistance()<1000){
                            mFenceRadiusValueTv.setText(String.valueOf(curEntity.getDistance()));
                            mFenceRadiusValueUnitTv.setText("米");
                        }else{
                            mFenceRadiusValueTv.setText(String.valueOf(curEntity.getDistance()/1000));
                            mFenceRadiusValueUnitTv.setText("公里");
                        }

                    }
                }
                else
                {

                    startActivityForResult(new Intent(this, ElecFenceListActivity.class), SELECT_ELECFENCE);
                    switchViews(SWITCH_FLAG_CARINFO);
                    deleteFence();
                }
                break;
            case R.id.tv_send_image_code:
                // Sends the typed image code with smsCode to sentCode; an empty field only shows a
                // toast.
                if (imageAuthCodeEt.getText().toString().length() > 0)
                {
                    MainActivity.instance().execScript("javascript:sentCode('" + escapeJs(imageAuthCodeEt.getText().toString()) + "','" + smsCode + "')");
                }
                else
                {
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.sentCodeImageView:
                MainActivity.instance().execScript("javascript:getImageCode()");
                break;
            case R.id.btn_smsauth_cancel:
                authDialog.hide();
                break;
            case R.id.btn_smsauth_confirm:
                String str = mSmsAuthCodeEt.getText().toString();
                // The SMS code must be exactly 6 characters; it then goes escaped to
                // controlAuthMethod and the dialog hides.
                if (str.length() != 6)
                {
                    Toast.makeText(this, "验证码输入错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                MainActivity.instance().execScript("javascript:controlAuthMethod(\"" + escapeJs(str) + "\")");

                authDialog.hide();
                break;


            // Enters edit mode for the current fence: the radius shows in kilometres from 1000 m
            // up, the toggle follows the status, and the status is saved in isElecFenceActive so
            // leaving the editor can restore it.
            case R.id.iv_fence_set: // 设置电子围栏
                canDrag = true;


                if(curEntity.getDistance()>=1000){
                    int radius = curEntity.getDistance()/1000;
                    mFenceRadiusValueTv.setText(String.valueOf(radius));
                    mFenceRadiusValueUnitTv.setText("公里");
                }else{
                    mFenceRadiusValueTv.setText(String.valueOf(curEntity.getDistance()));
                    mFenceRadiusValueUnitTv.setText("米");
                }

                if ("ACTIVE".equals(curEntity.getStatus()))
                {
                    mFenceStatusTb.setToggleOn(false);
                    isElecFenceActive = true;
                }
                else
                {
                    mFenceStatusTb.setToggleOff(false);
                    isElecFenceActive = false;
                }
                switchViews(SWITCH_FLAG_SET_SIMPLE);
                break;
            case R.id.iv_plusRaduis:
                LatLng ll3 = mTarget;

                // Steps by 100 m below 1000 m and by 1000 m otherwise; a radius of 0 takes the
                // 1000 m step. Example: 900 becomes 1000 and the next tap 2000.
                if (curEntity.getDistance() > 0 && (curEntity.getDistance() < 1000))
                {
                    curEntity.setDistance(curEntity.getDistance() + 100);
                    drawFenceCircle2(curEntity.getDistance(), ll3, false);
                }
                else
                {
                    curEntity.setDistance(curEntity.getDistance() + 1000);
                    drawFenceCircle2(curEntity.getDistance(), ll3, false);
                }
                // At 50000 m or more the value is set to 50000 and a toast shows.
                if (curEntity.getDistance() >= 50000)
                {
                    curEntity.setDistance(50000);
                    CustomToast.showToast(this, "围栏半径至多为50公里", 1000);
                }

                if(curEntity.getDistance()<1000){
                    mFenceRadiusValueTv.setText(String.valueOf(curEntity.getDistance()));
                    mFenceRadiusValueUnitTv.setText("米");
                }else{
                    mFenceRadiusValueTv.setText(String.valueOf(curEntity.getDistance()/1000));
                    mFenceRadiusValueUnitTv.setText("公里");
                }
                break;
            case R.id.iv_cutRaduis:
                LatLng ll4 = mTarget;

                // Steps down by 100 m from 600 to 1000, refuses at 500 or less with a toast, and
                // steps by 1000 m above 1000. Example: 2000 goes to 1000, then 900, and on down to
                // 500.
                if (curEntity.getDistance() > 500 && curEntity.getDistance() <= 1000)
                {
                    curEntity.setDistance(curEntity.getDistance() - 100);
                    drawFenceCircle2(curEntity.getDistance(), ll4, false);
                }
                else if (curEntity.getDistance() <= 500)
                {
                    CustomToast.showToast(this, "围栏半径至少为500米", 1000);
                }
                else
                {
                    curEntity.setDistance(curEntity.getDistance() - 1000);
                    drawFenceCircle2(curEntity.getDistance(), ll4, false);
                }

                if(curEntity.getDistance()<1000){
                    mFenceRadiusValueTv.setText(String.valueOf(curEntity.getDistance()));
                    mFenceRadiusValueUnitTv.setText("米");
                }else{
                    mFenceRadiusValueTv.setText(String.valueOf(curEntity.getDistance()/1000));
                    mFenceRadiusValueUnitTv.setText("公里");
                }
                break;
            case R.id.iv_traffic_together:

                // builder exists only after the first car location; the camera then fits car and
                // user with 100 dp padding on three sides and 200 dp on the fourth.
                if (this.builder == null)
                {
                    ToastUtil.show(context, "拉取车辆位置失败");
                    return;
                }
                mAMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(this.builder.build(), DisplayUtil.dip2px(context, 100f), DisplayUtil.dip2px(context, 100f),
                        DisplayUtil.dip2px(context, 100f), DisplayUtil.dip2px(context, 200f)));
                break;
            case R.id.btn_phonenum_confirm:
                // Phone mode requires isMobile to pass, and a bad number clears the field and
                // keeps the dialog open; name mode accepts any text, since the length is checked
                // only on save.
                if (isEditPhoneNum)
                {
                    if (!isMobile(mPhoneNumEt.getText().toString()))
                    {
                        mPhoneNumEt.setText("");
                        ToastUtil.show(context, context.getText(R.string.phone_number_format_wrong));
                        return;
                    }
                    mFencePhoneTv.setText(mPhoneNumEt.getText().toString());
                    curEntity.setNotifyPhone(mPhoneNumEt.getText().toString());

                }
                else
                {
                    mFenceNameTv.setText(mPhoneNumEt.getText().toString());
                    curEntity.setFenceName(mPhoneNumEt.getText().toString());
                }

                phoneNumDialog.hide();
                break;
            case R.id.btn_phonenum_cancel:

                phoneNumDialog.hide();
                break;
            case R.id.btn_deletefence_cancel:
                delFenceDilaog.hide();
                break;
            case R.id.btn_deletefence_confirm:
                canDrag = false;
                // Needs a fence id; it then clears the overlay, calls cancelFence with the id,
                // shows the car info panel and hides the dialog.
                if (TextUtils.isEmpty(curEntity.getFenceId()))
                {
                    ToastUtil.show(context, "围栏id为空");
                    return;
                }
                mFenceIv.setImageResource(R.drawable.fence_off);
                mFenceIv.setTag(false);
                deleteFence();

                MainActivity.instance().execScript("javascript:cancelFence('" + curEntity.getFenceId() + "')");
                switchViews(SWITCH_FLAG_CARINFO);
                delFenceDilaog.hide();
                break;
            case R.id.iv_fence_del:
                delFenceDilaog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Reached from an upward fling on the settings panel; shows the detail section.
     */
    private void pullUp(View v)
    {
        switchViews(SWITCH_FLAG_SETorADD_DETAIL);
    }

    /**
     * Reached from a downward fling; collapses the panel back to its simple form.
     */
    private void pullDown(View v)
    {
        switchViews(SWITCH_FLAG_SET_SIMPLE);
    }


    /**
     * Removes only the map overlays and checks each for null; it changes no fence data, since the
     * server side is reached only through cancelFence in the delete confirm branch.
     */
    public void deleteFence()
    {
        if (mFenceCircle != null)
        {
            mFenceCircle.remove();
        }
        if (mCenterMarker != null)
        {
            mCenterMarker.remove();
        }
    }

    /**
     * Asks for a PIN; confirm dismisses the dialog and passes the escaped PIN to
     * onConfirmCarLocation with RemoteLocation, while the cancel handler is empty.
     */
    public void showPinDialog()
    {

        InputPinDialog.Builder builder = new InputPinDialog.Builder(this);
        InputMethodManager m = (InputMethodManager) FoundCarActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);

        builder.setPositiveButton("确定", new InputPinDialog.OnButtonClickListener()
        {

            @Override
            public void onButtonClick(Dialog dialog, String content)
            {
                dialog.dismiss();
                MainActivity.instance().execScript("javascript:onConfirmCarLocation(\"" + escapeJs(content) + "\",'RemoteLocation')");
                InCallLog.e(TAG, "发送pin码");
            }
        }).setNegativeButton("取消", new InputPinDialog.OnButtonClickListener()
        {
            @Override
            public void onButtonClick(Dialog dialog, String content)
            {

            }
        });
        builder.create().show();


    }

    /**
     * 弹出发送短信对话框
     */
    public void showConfirmDialog()
    {
        mSmsAuthCodeEt.setText("");
        imageAuthCodeEt.setText("");
        authDialog.show();
        authDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        MainActivity.instance().execScript("javascript:getImageCode()");
    }

    /**
     * Keeps smsCode for the later sentCode call and sets the image that MyUtils.stringtoBitmap
     * builds from url, posted to the UI thread so the view is only touched there.
     */
    public void getCode(String smsCode, final String url)
    {
        this.smsCode = smsCode;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MobileDispatcher.IxnodorThreadStart();
                mImageAuthIv.setImageBitmap(MyUtils.stringtoBitmap(url));
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    public void confirmDialogClose()
    {
        authDialog.hide();
    }

    /**
     * Disables the send button for 60 s, showing the seconds left on each tick, then re-enables it
     * with its label. Example: 42000 ms left shows 42s.
     */
    public void countDownTime()
    {
        CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000)
        {

            @Override
            public void onTick(long millisUntilFinished)
            {
                mSendImageCodeTv.setBackgroundColor(0xffcdcdcd);
                mSendImageCodeTv.setText(millisUntilFinished / 1000 + "s");
                mSendImageCodeTv.setClickable(false);
            }

            @Override
            public void onFinish()
            {
                mSendImageCodeTv.setBackgroundColor(0xff00c3fe);
                mSendImageCodeTv.setClickable(true);
                mSendImageCodeTv.setText("获取验证码");
            }
        }.start();
    }


    /**
     * 显示定位信息
     */
    public void showCarLocation(String loc) throws JSONException
    {
        InCallLog.e(TAG, "333333333333--->位置更新：" + loc);
        JSONObject jsonObject = JSONObjectInjector.JSONObjectInjector(loc, "cn/com/alnevex/changancv/FoundCarActivity", "showCarLocation");
        JSONObject carINfo = JSONObjectInjector.JSONObjectInjector(jsonObject.getString("carLocation"), "cn/com/alnevex/changancv/FoundCarActivity", "showCarLocation");

        IMUserApplication app = (IMUserApplication) getApplication();

        // If marker creation fails, options is null and the next message tries again, since
        // mCarMarker is still null.
        if (mCarMarker == null)
        {

            MarkerOptions options = curAndCarOptions(carINfo, jsonObject);

            if (options != null)
            {
                if (isFirst)
                {
                    builder = new LatLngBounds.Builder();
                    builder.include(options.getPosition());
                    builder.include(app.getCurLatLng());
                    mAMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(builder.build(), DisplayUtil.dip2px(context, 100f), DisplayUtil.dip2px(context, 100f),
                            DisplayUtil.dip2px(context, 150f), DisplayUtil.dip2px(context, 100f)));
                    isFirst = false;
                }

                // The car position is stored on the application for other screens and for the
                // initial camera.
                app.setCarLatLng(options.getPosition());
            }

        }
        else
        {


            LatLng point = new LatLng(carINfo.getDouble("lat"), carINfo.getDouble("lng"));


            if (carINfo.optString("addr") != null)
            {
                // An empty or literal null address shows the failure text and leaves the last
                // address in place.
                if ((!carINfo.getString("addr").equals("")) && (!carINfo.getString("addr").equals("null")))
                {
                    address = carINfo.getString("addr");
                    ((TextView) findViewById(R.id.textViewCarAddress)).setText(address);
                }
                else
                {
                    ((TextView) findViewById(R.id.textViewCarAddress)).setText("解析位置失败");
                }
            }
            else
            {
                ((TextView) findViewById(R.id.textViewCarAddress)).setText("解析位置失败");
            }

            final String gpsTime = carINfo.getString("gpsTime");
            if (gpsTime.length() > 0)
            {
                // Only the first 19 characters of gpsTime are shown.
                String time = gpsTime.substring(0, 19);
                mCarAddrTv.setText("(更新时间：" + time + ")");
            }
            else
            {
                mCarAddrTv.setText("(更新时间：-  - )");
            }

            // The existing marker jumps straight to the new point.
            mCarMarker.setPosition(point);
            app.setCarLatLng(point);

            if (bShouldOpenDvr)
            {
                updateWindowInfoShow(carINfo);
            }

        }
    }

    /**
     * Passes the image time, thumbnail URL and full image URL from the car JSON to the info
     * window; optString yields an empty string for missing keys.
     */
    private void updateWindowInfoShow(JSONObject carInfo)
    {
        if (mFullInfoWindowView != null)
        {
            mFullInfoWindowView.upDateTime(carInfo.optString(LOCATION_IMG_TIME));
            mFullInfoWindowView.loadThumbImageFromHttp(carInfo.optString(THUMBNAIL_IMAGE_URL));
            mFullInfoWindowView.loadFullImageFromHttp(carInfo.optString(FULL_IMAGE_URL));
        }
        else
        {
            InCallLog.e(TAG, "updateWindowInfoShow mFullInfoWindowView has not init!!");
        }
    }

    /**
     * Only data equal to error is acted on: a toast, the failure address text and closing the
     * loading dialog; other values and parse errors leave the screen as it is.
     */
    public void getCarError(String data)
    {
        try
        {
            JSONObject jsonObject = JSONObjectInjector.JSONObjectInjector(data, "cn/com/alnevex/changancv/FoundCarActivity", "getCarError");
            if (jsonObject.getString("data").equals("error"))
            {
                CustomToast.showToast(this, "位置刷新失败", 1000);
                ((TextView) findViewById(R.id.textViewCarAddress)).setText("位置刷新失败");
                closeLoadingDialog();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds and adds the car marker from carINfo, fills the address and time text, and returns
     * the options so the caller can use its position. It returns null with a toast when lat or lng
     * is empty or the text null, and null after logging on any parse failure.
     */
    private MarkerOptions curAndCarOptions(JSONObject carINfo, JSONObject jsonObject)
    {

        try
        {
            if (carINfo.getString("lat").equals("null") || carINfo.getString("lng").equals("null") || carINfo.getString("lat").equals("") || carINfo.getString("lng").equals(""))
            {
                Toast.makeText(this, "获取地址失败", Toast.LENGTH_SHORT).show();
                return null;
            }
            else
            {

                try
                {
                    Double longtitude = carINfo.getDouble("lng");
                    Double latitude = carINfo.getDouble("lat");
                    String carState = null;
                    // carState is read from the outer object, not from carINfo; when absent it
                    // stays null.
                    if (jsonObject.has("carState"))
                        carState = jsonObject.optString("carState");

                    // The address is overwritten only when the key exists, so otherwise an earlier
                    // address stays.
                    if (carINfo.has("addr"))
                    {
                        address = carINfo.optString("addr");
                    }

                    if (address != null)
                    {
                        if ((!address.equals("")) && (!address.equals("null")))
                        {
                            ((TextView) findViewById(R.id.textViewCarAddress)).setText(address);
                        }
                        else
                        {
                            ((TextView) findViewById(R.id.textViewCarAddress)).setText("解析位置失败");
                        }
                    }
                    else
                    {
                        ((TextView) findViewById(R.id.textViewCarAddress)).setText("解析位置失败");
                    }


                    final String gpsTime = carINfo.getString("gpsTime");
                    if (gpsTime.length() > 0)
                    {
                        String time = gpsTime.substring(0, 19);
                        mCarAddrTv.setText("(更新时间：" + time + ")");

                    }
                    else
                    {
                        mCarAddrTv.setText("(更新时间：-  - )");
                    }

                    float direction = 0;

                    if (carINfo.has("heading"))
                        direction = (float) carINfo.getDouble("heading");


                    // Positive headings are negated before use as the marker's rotation, and zero
                    // or negative ones pass unchanged. Example: 90 becomes -90.
                    if (direction > 0)
                        direction = -Float.valueOf(direction);

                    // Start point for the next startMove.
                    mMoveLatlng = new LatLng(latitude, longtitude);
                    int marker = 0;
                    // No carState uses the my-location icon, on the running car and off the
                    // stopped car.
                    if (carState == null)
                    {
                        marker = R.drawable.ic_my_location;
                    }
                    else if (carState.equals("on"))
                    {
                        marker = R.mipmap.car_running;
                    }
                    else if (carState.equals("off"))
                    {
                        marker = R.mipmap.car_stop;
                    }


                    BitmapDescriptor mapIcon1 = BitmapDescriptorFactory.fromBitmap(BitmapInjector.decodeResource(getResources(), marker, "android.graphics.BitmapFactory", "decodeResource"));


                    MarkerOptions options = new MarkerOptions();
                    options.position(mMoveLatlng);
                    options.icon(mapIcon1);
                    options.rotateAngle(direction);
                    options.title("window");

                    mCarMarker = mAMap.addMarker(options);

                    // With opendvr on, the image window opens only if the slash intro has been
                    // seen already, and its images are loaded; with it off, the marker's window is
                    // the blank mEmptyView from getInfoWindow.
                    if (bShouldOpenDvr)
                    {

                        if (SPreUtil.getBoolean(context, "found_window_slash", false))
                        {
                            showInfoWindow();
                        }

                        updateWindowInfoShow(carINfo);
                    }
                    else
                    {
                        mCarMarker.showInfoWindow();
                    }

                    return options;

                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * True makes phoneNumDialog edit the notify phone, false the fence name.
     */
    private boolean isEditPhoneNum = true;

    /**
     * Handles the fence list result and the same path reached from showElectronicFence. ADD starts
     * a new fence with a 5000 m radius and out-fence warning; FENCELISTCONFRIM loads the chosen
     * fence, converts its GPS point to map coordinates and shows the set/delete buttons.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SELECT_ELECFENCE)
        {
            canDrag = false;
            if (resultCode == ADD)
            {
                curEntity = new ElecFenceEntity();
                // Default notify phone from the phoneNum preference; an empty value keeps the
                // entity's own.
                String phoneNum = SPreUtil.getString(getApplication(), "phoneNum", "");
                if (!TextUtils.isEmpty(phoneNum))
                {
                    curEntity.setNotifyPhone(phoneNum);
                }
                mFenceIv.setImageResource(R.drawable.fence_on);
                mFenceIv.setTag(true);
                isAddFence = true;
                canDrag = true;

                // Centre order for a new fence: car marker, then user marker, then the camera
                // centre.
                LatLng lt1 = null;

                if (mCarMarker != null)
                {
                    lt1 = mCarMarker.getPosition();
                }
                else if (mMyMarker != null)
                {
                    lt1 = mMyMarker.getPosition();
                }
                else
                {
                    lt1 = mTarget;
                }

                curEntity.setDistance(5000);
                drawFenceCircle2(curEntity.getDistance(), lt1, true);

                if (curEntity.getNotifyType() == null)
                {
                    curEntity.setNotifyType("outwarn");
                }
                // The text ends as 5 with the kilometre unit, matching 5000 / 1000.
                mFenceRadiusValueTv.setText(String.valueOf(curEntity.getDistance() / 1000));
                mFenceRadiusValueTv.setText("5");
                mFenceRadiusValueUnitTv.setText("公里");
                // Index 1 is the out-fence warning set just above.
                mFenceNotifyTypeSpinner.setSelection(1);
                mFencePhoneTv.setText(curEntity.getNotifyPhone());
                mFenceNameTv.setText(curEntity.getFenceName());
                if ("ACTIVE".equals(curEntity.getStatus()))
                {
                    mFenceStatusTb.toggleOn();
                }
                else
                {
                    mFenceStatusTb.toggleOff();
                }

                // drawCenterMarker replaces the marker just made by drawFenceCircle2 and sets zoom
                // 12, and the finger hint invites dragging.
                drawCenterMarker(lt1); // 画中心点坐标
                mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lt1, 12));
                mFingerIv.setVisibility(View.VISIBLE);
                switchViews(SWITCH_FLAG_ADD_SIMPLE);
            }
            else if (resultCode == FENCELISTCONFRIM)
            {
                mFenceIv.setImageResource(R.drawable.fence_on);
                mFenceIv.setTag(true);
                isAddFence = false;
                ElecFenceEntity entity = (ElecFenceEntity) data.getSerializableExtra("ElecFenceEntity");
                curEntity = entity;
                if(curEntity.getDistance()<1000){
                    mFenceRadiusValueTv.setText(String.valueOf(entity.getDistance()));
                    mFenceRadiusValueUnitTv.setText("米");
                }else{
                    mFenceRadiusValueTv.setText(String.valueOf(entity.getDistance()/1000));
                    mFenceRadiusValueUnitTv.setText("公里");
                }

                String pointstr = entity.getPoint();

                // The point is longitude,latitude in GPS coordinates and is converted for the map;
                // any failure is swallowed, leaving the overlay and camera as they were.
                try
                {
                    String[] strs = pointstr.split(",");
                    LatLng latLng = new LatLng(Double.parseDouble(strs[1]), Double.parseDouble(strs[0]));
                    fenceLL = AMapUtil.fromGpsToGd(latLng, context);
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(fenceLL, 14));
                    drawFenceCircle2(entity.getDistance(), fenceLL, true);
                }
                catch (Exception e)
                {

                }
                // Only outwarn selects index 1; any other type selects the in-fence entry.
                if (entity.getNotifyType().equals("outwarn"))
                    mFenceNotifyTypeSpinner.setSelection(1);
                else
                    mFenceNotifyTypeSpinner.setSelection(0);
                mFencePhoneTv.setText(entity.getNotifyPhone());
                mFenceNameTv.setText(entity.getFenceName());
                if ("ACTIVE".equals(entity.getStatus()))
                {
                    mFenceStatusTb.toggleOn();
                }
                else
                {
                    mFenceStatusTb.toggleOff();
                }

                switchViews(SWITCH_FLAG_SETorDELETE_BTN);
            }
        }
    }


    /**
     * Clears the static instance so instance() returns null, destroys the map view and asks the
     * script side to stop car state updates.
     */
    @Override
    public void onDestroy()
    {
        MobclickAgent.onPageEnd("foundCar");
        mAMap.setMyLocationEnabled(false);
        super.onDestroy();
        instance = null;
        mFullInfoWindowView = null;
        bShouldOpenDvr = false;
        mMapView.onDestroy();
        MainActivity.instance().execScript("javascript:stopUpdatingCarState()");

    }

    /**
     * The map view gets the activity's pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * The map view gets the activity's resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        mMapView.onResume();
    }


    /**
     * Null before initViews and after onDestroy, so callers must check it.
     */
    public static FoundCarActivity instance()
    {
        return instance;
    }

    /**
     * After the map loads, buildings are hidden, the camera centres on the stored user position at
     * zoom 12, and one fix creates or moves the user marker. Only then is the script side asked to
     * refresh the car and start state updates.
     */
    private AMap.OnMapLoadedListener onMapLoadedCallBack = new AMap.OnMapLoadedListener()
    {
        @Override
        public void onMapLoaded()
        {
            mAMap.showBuildings(false);
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(IMUserApplication.instance().getCurLatLng(), 12));
            InCallLog.e(TAG, "111111111111111--->发送定位请求");
            LocManager.getInstance().startOnce(new GaoDeOnceLocationListener()
            {
                @Override
                public void onOnceReceiveLocation(AMapLocation location)
                {
                    InCallLog.e(TAG, "22222222222--->定位回调成功，请求h5位置更新");
                    double latitude = location.getLatitude(); //纬度
                    double longitude = location.getLongitude(); //经度

                    LatLng latLng = new LatLng(latitude, longitude);
                    if (mMyMarker == null)
                    {
                        BitmapDescriptor mapIcon1 = BitmapDescriptorFactory.fromBitmap(BitmapInjector.decodeResource(getResources(), R.drawable.my_location_car, "android.graphics.BitmapFactory", "decodeResource"));

                        MarkerOptions options = new MarkerOptions();
                        options.position(latLng);
                        options.icon(mapIcon1);

                        mMyMarker = mAMap.addMarker(options);
                    }
                    else
                    {
                        mMyMarker.setPosition(latLng);
                    }
                    MainActivity.instance().execScript("javascript:refreshCarLocation('car')");
                    MainActivity.instance().execScript("javascript:startUpdatingCarState()");

                }
            });
        }
    };

    /**
     * mTarget tracks the camera centre on every change, including drags and programmatic moves.
     */
    private AMap.OnCameraChangeListener mOnCameraChangeListener = new AMap.OnCameraChangeListener()
    {

        @Override
        public void onCameraChange(CameraPosition position)
        {
            mTarget = position.target;

            InCallLog.e(TAG, "当前缩放级别：" + position.zoom);
        }

        @Override
        public void onCameraChangeFinish(CameraPosition position)
        {
            InCallLog.i(TAG, "onCameraChangeFinish");
        }
    };

    /**
     * Reports the touch to MobileDispatcher and returns whatever the gesture detector returns.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        List<Object> list = new ArrayList<Object>();
        list.add(v);
        list.add(event);
        MobileDispatcher.monitorListener(list, "cn/com/alnevex/changancv/FoundCarActivity", "onTouch",
                "onTouch(Landroid/view/View;Landroid/view/MotionEvent;)Z");
        return detector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {

    }

    /**
     * Needs more than 20 px of vertical travel and a non-zero vertical speed; upward travel
     * expands to the detail panel, downward collapses it. Example: start y 500, end y 450 gives
     * 50, so pullUp runs.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        if ((e1.getY() - e2.getY()) > 20.0F && Math.abs(velocityY) > 0)
        {
            pullUp(mPullLyt);
        }
        else if ((e2.getY() - e1.getY()) > 20.0F && Math.abs(velocityY) > 0)
        {
            pullDown(mPullLyt);
        }
        return false;
    }

    /**
     * Creates the user marker on first use or moves it, then animates the camera to the point at
     * zoom 16 with no bearing or tilt.
     */
    private void moveToLocation(LatLng ll)
    {
        if (mMyMarker == null)
        {
            BitmapDescriptor mapIcon1 = BitmapDescriptorFactory.fromBitmap(BitmapInjector.decodeResource(getResources(), R.drawable.my_location_car, "android.graphics.BitmapFactory", "decodeResource"));

            MarkerOptions options = new MarkerOptions();
            options.position(ll);
            options.icon(mapIcon1);

            mMyMarker = mAMap.addMarker(options);
        }
        else
        {
            mMyMarker.setPosition(ll);
        }

        CameraPosition cp = new CameraPosition(ll, 16, 0, 0);
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(cp);

        mAMap.animateCamera(update);
    }

    /**
     * SELECT_ELECFENCE is the request code for the fence list; ADD and FENCELISTCONFRIM are the
     * result codes expected back, the latter also passed by showElectronicFence.
     */
    private static final int SELECT_ELECFENCE = 1000;
    private static final int ADD = 1002;
    private static final int FENCELISTCONFRIM = 1001;

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The map view saves its state into the same bundle.
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * Result of saving a new fence: an empty id returns to car info, otherwise the id is stored on
     * curEntity so later saves send it instead of an empty id.
     */
    public void getAddFenceId(String id)
    {

        if (TextUtils.isEmpty(id))
        {
            switchViews(SWITCH_FLAG_CARINFO);
        }
        else
        {
            isAddFence = false;
            try
            {
                curEntity.setFenceId(id);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 绘制围栏中心点并移动视角
     *
     * @param latLng
     */
    public void drawCenterMarker(LatLng latLng)
    {
        // Any previous centre marker is removed first so only one exists. The new marker sits at
        // latLng and the camera moves there.
        if (mCenterMarker != null)
        {
            mCenterMarker.remove();
        }
        BitmapDescriptor mapIcon1 = BitmapDescriptorFactory.fromBitmap(BitmapInjector.decodeResource(getResources(), R.drawable.fence_center_icon, "android.graphics.BitmapFactory", "decodeResource"));
        MarkerOptions options = new MarkerOptions();
        options.position(latLng);
        options.icon(mapIcon1);

        mCenterMarker = mAMap.addMarker(options);
        mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
    }

    /**
     * 从上往下弹出效果
     */
    public void startJumpAnimation()
    {

        if (mCenterMarker != null)
        {
            //根据屏幕距离计算需要移动的目标点
            final LatLng latLng = mCenterMarker.getPosition();
            Point point = mAMap.getProjection().toScreenLocation(latLng);
            // Screen y grows downward, so subtracting moves the target up.
            point.y -= DisplayUtil.dip2px(this, 50);
            LatLng target = mAMap.getProjection()
                    .fromScreenLocation(point);
            //使用TranslateAnimation,填写一个需要移动的目标点
            Animation animation = new TranslateAnimation(target);
            animation.setInterpolator(new Interpolator()
            {
                @Override
                public float getInterpolation(float input)
                {
                    // 模拟重加速度的interpolator
                    if (input <= 0.5)
                    {
                        // The curve rises to 0.5 and falls back to 0, so the marker ends where it
                        // started. Trace: input 0 gives 0, 0.25 gives 0.375, 0.5 gives the peak
                        // 0.5 (half the 50 dp), 1 gives 0.
                        return (float) (0.5f - 2 * (0.5 - input) * (0.5 - input));
                    }
                    else
                    {
                        return (float) (0.5f - Math.sqrt((input - 0.5f) * (1.5f - input)));
                    }
                }
            });
            //整个移动所需要的时间
            animation.setDuration(300);
            //设置动画
            mCenterMarker.setAnimation(animation);
            //开始动画
            mCenterMarker.startAnimation();

        }
        else
        {
            InCallLog.e("ama", "screenMarker is null");
        }
    }

    /**
     * Animates the car from mMoveLatlng to moveLatlng with a SmoothMoveMarker while the real
     * marker is hidden; a zero move only rotates and shows the real marker. mMoveLatlng must be
     * set first, which happens when curAndCarOptions creates the car marker.
     */
    public void startMove(final LatLng moveLatlng, float direction)
    {

        // 没有移动，只改变方向
        if (mMoveLatlng.equals(moveLatlng))
        {
            mCarMarker.setVisible(true);

            mCarMarker.setRotateAngle(direction);
            mCarMarker.setPosition(moveLatlng);
            if (smoothMarker != null)
            {
                smoothMarker.setVisible(false);
            }
            mAMap.runOnDrawFrame();
            return;
        }

        mCarMarker.setVisible(false);
        mAMap.runOnDrawFrame();

        // 轨迹点: the track is this move alone, from the old position to the new one.

        points.clear();
        points.add(mMoveLatlng);
        points.add(moveLatlng);
        mMoveLatlng = moveLatlng;

        LatLng northeastData = points.get(0);
        LatLng southwestData = points.get(1);


        // Bounds from the old and new point; the camera fits them with 50 px padding.
        LatLngBounds bounds = new LatLngBounds(northeastData, southwestData);

        mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));


        if (smoothMarker == null)
            smoothMarker = new SmoothMoveMarker(mAMap);

        // 设置滑动的图标
        smoothMarker.setDescriptor(BitmapDescriptorFactory.fromBitmap(BitmapInjector.decodeResource(getResources(), R.mipmap.car_running, "android.graphics.BitmapFactory", "decodeResource")));
        smoothMarker.setVisible(true);

        LatLng drivePoint = points.get(0);
        // drivePoint is the first point itself, so the nearest index is 0 and the slide path is
        // both points.
        Pair<Integer, LatLng> pair = SpatialRelationUtil.calShortestDistancePoint(points, drivePoint);
        points.set(pair.first, drivePoint);
        // The slide path runs from the nearest point to the end of points.
        List<LatLng> subList = points.subList(pair.first, points.size());

        // 设置滑动的轨迹坐标点
        smoothMarker.setPoints(subList);
        // 设置滑动的总时间
        smoothMarker.setTotalDuration(30);
        // 设置滑动的监听
        smoothMarker.setMoveListener(new SmoothMoveMarker.MoveListener()
        {
            @Override
            public void move(final double distance)
            {
                FoundCarActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MobileDispatcher.IxnodorThreadStart();
                        // Once the remaining distance drops below 100 the sliding marker is
                        // destroyed and a frame is redrawn.
                        if (distance < 100)
                        {

                            smoothMarker.destroy();
                            mAMap.runOnDrawFrame();
                        }
                        MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                    }
                });
            }

        });
        // 开始滑动
        smoothMarker.startSmoothMove();

    }


    /**
     * Formats metres: 0 gives 0 kilometres, 1000 and up whole kilometres, anything else metres.
     * Example: 2500 gives 2 with the kilometre unit, 800 gives 800 metres.
     */
    public static String getDistance(int distance)
    {
        return distance == 0 ? distance / 1000 + "公里" : distance >= 1000 ? distance / 1000 + "公里" : distance + "米";
    }

    /**
     * Each mode sets all five panels, so no earlier state leaks into the next; an unknown flag
     * changes nothing.
     */
    private void switchViews(int flag)
    {
        switch (flag)
        {
            case SWITCH_FLAG_CARINFO:
                mCarLocLlyt.setVisibility(View.VISIBLE);
                mDeleteOrSetFenceLlyt.setVisibility(View.GONE);
                mFenceSetLyt.setVisibility(View.GONE);
                mFingerIv.setVisibility(View.GONE);
                mFenceSetMoreLlyt.setVisibility(View.GONE);
                break;
            case SWITCH_FLAG_SETorDELETE_BTN:
                mCarLocLlyt.setVisibility(View.GONE);
                mDeleteOrSetFenceLlyt.setVisibility(View.VISIBLE);
                mFenceSetLyt.setVisibility(View.GONE);
                mFingerIv.setVisibility(View.GONE);
                mFenceSetMoreLlyt.setVisibility(View.GONE);
                break;
            case SWITCH_FLAG_SET_SIMPLE:
                mCarLocLlyt.setVisibility(View.GONE);
                mDeleteOrSetFenceLlyt.setVisibility(View.GONE);
                mFenceSetLyt.setVisibility(View.VISIBLE);
                mFingerIv.setVisibility(View.GONE);
                mFenceSetMoreLlyt.setVisibility(View.GONE);
                break;
            case SWITCH_FLAG_ADD_SIMPLE:
                mCarLocLlyt.setVisibility(View.GONE);
                mDeleteOrSetFenceLlyt.setVisibility(View.GONE);
                mFenceSetLyt.setVisibility(View.VISIBLE);
                mFingerIv.setVisibility(View.VISIBLE);
                mFenceSetMoreLlyt.setVisibility(View.GONE);
                break;
            case SWITCH_FLAG_SETorADD_DETAIL:
                mCarLocLlyt.setVisibility(View.GONE);
                mDeleteOrSetFenceLlyt.setVisibility(View.GONE);
                mFenceSetLyt.setVisibility(View.VISIBLE);
                mFingerIv.setVisibility(View.GONE);
                mFenceSetMoreLlyt.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Converts the JSON to ElecFenceEntity with Gson and reuses the FENCELISTCONFRIM path as if
     * the fence had been picked in the list.
     */
    public void showElectronicFence(JSONObject result)
    {
        onActivityResult(SELECT_ELECFENCE, FENCELISTCONFRIM, new Intent().putExtra("ElecFenceEntity", new Gson().fromJson(result.toString(), ElecFenceEntity.class)));
    }

    /**
     * Requires 11 characters matching the pattern, a 1 followed by one listed character and nine
     * digits. Example: 13800000000 matches and 12800000000 does not.
     */
    public boolean isMobile(String str)
    {

        if (str.length() < 11)
        {
            return false;
        }
        Pattern p = Pattern.compile("^[1][3,4,5,6,7,8,9][0-9]{9}$"); // 验证手机号

        Matcher m = p.matcher(str);

        return m.matches();

    }

    /**
     * Whether getInfoWindow returns the full view; car marker clicks flip it and showInfoWindow
     * sets it.
     */
    private boolean bInfoWindowShow = false;

    /**
     * Returns false so the map still does its default click handling.
     */
    @Override
    public boolean onMarkerClick(Marker marker)
    {
        InCallLog.i(TAG, "onMarkerClick!");

        if (bShouldOpenDvr && marker.equals(mCarMarker))
        {
            bInfoWindowShow = !bInfoWindowShow;
        }

        return false;
    }

    /**
     * Back first closes the full image window if it is open and stops there; a visible slash
     * window is hidden and back then goes ahead.
     */
    @Override
    public void onBackPressed()
    {
        InCallLog.i(TAG, "onBackPressed");

        if (bShouldOpenDvr && mFullInfoWindowView != null)
        {
            if (mFullInfoWindowView.isFullWindowShow())
            {
                mFullInfoWindowView.hideFullWindow();

                return;
            }

            if (mFullInfoWindowView.isSlashlWindowShow())
            {
                mFullInfoWindowView.hideSlashWindow();

            }
        }
        super.onBackPressed();
    }

    /**
     * Acts only when the window is not shown yet; mCarMarker must exist.
     */
    private void showInfoWindow()
    {
        if (!bInfoWindowShow)
        {
            bInfoWindowShow = true;

            mCarMarker.showInfoWindow();
        }
    }

    /**
     * Three cases: opendvr off gives mEmptyView, on but not toggled gives the window view's empty
     * view, otherwise the full info view.
     */
    @Override
    public View getInfoWindow(Marker marker)
    {
        if (!bShouldOpenDvr)
        {
            return mEmptyView;
        }

        if (!bInfoWindowShow)
        {
            return mFullInfoWindowView.getEmptyWindowView();
        }

        return mFullInfoWindowView.getInfoWindowView();
    }

    @Override
    public View getInfoContents(Marker marker)
    {
        return null;
    }

    @Override
    public void onOptiClick(View v)
    {

    }
}
