/*
 * Robolectric tests for the find-the-car map screen, FoundCarActivity. Each test starts it through
 * open(), then feeds it the callbacks the page would send (showCarLocation, getCarError,
 * showElectronicFence, getAddFenceId) or clicks its views. Private state is read with
 * MapTestBase.field, and the last script sent to the page is read with js(). car() builds the
 * location payload. The tests cover the car marker and address text, the route-mode dialog, the
 * smooth-move points, making, sizing, saving and deleting fences, and the dash-cam photo window.
 */
package cn.com.alnevex.changancv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.MapView;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import cn.com.alnevex.changancv.tools.AMapUtil;
import cn.com.alnevex.changancv.view.FullInfoWindowView;
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.activity.ElecFenceListActivity;
import cn.com.alnevex.kaicheng.activity.WalkRouteActivity;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.motorcade.SPreUtil;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inherits the simulated phone fix (PHONE_LAT, PHONE_LNG), the running MainActivity page and the
 * helpers start, idle, waitFor, js, text, field and overlays.
 */
public class FoundCarActivityTest extends MapTestBase {
    /**
     * A fixed car position 0.006 degrees north and 0.01 degrees east of the phone fix, so car and
     * phone markers never coincide.
     */
    private static final LatLng CAR = new LatLng(29.5660, 106.5800);

    /**
     * The asserts here are the precondition every test relies on: the my-location marker stands at
     * the simulated fix and the screen has already asked the page for the car state, so a later
     * js() reads what the test itself triggered.
     */
    private FoundCarActivity open(String controlStatus) {
        FoundCarActivity screen = start(FoundCarActivity.class, new Intent().putExtra("controlStatus", controlStatus));
        // The map loaded, the one-shot fix placed the user and the page was asked for the car.
        assertEquals(new LatLng(PHONE_LAT, PHONE_LNG), ((Marker) field(screen, "mMyMarker")).getPosition());
        assertEquals("javascript:startUpdatingCarState()", js());
        return screen;
    }

    /** The payload AppInfo's refreshCarLocationView hands on: the car location as JSON text. */
    private static String car(String state, LatLng at, String addr, String gpsTime) throws Exception {
        // Heading is fixed at 90; the other fields come from the caller, and empty addr or gpsTime
        // strings exercise the screen's fallbacks.
        JSONObject location = new JSONObject().put("lat", at.latitude).put("lng", at.longitude)
                .put("addr", addr).put("gpsTime", gpsTime).put("heading", 90);
        // carLocation is put in as a JSON string, not a nested object, so the screen has to parse
        // the payload twice, once for the outer object and once for the location.
        return new JSONObject().put("carState", state).put("carLocation", location.toString()).toString();
    }

    @Test
    public void showsTheCarAndOpensTheChosenRoute() throws Exception {
        // controlStatus is itself a JSON string. This one carries isFence "1" and isFindCar "0",
        // under which the car-trace button must be hidden.
        FoundCarActivity screen = open("{\"isFence\":\"1\",\"isFindCar\":\"0\"}");
        assertEquals("汽车位置", screen.getMiddleTv().getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.iv_car_trace).getVisibility());

        // The gpsTime ends in ".0", and the shown time drops that suffix and wraps the rest in
        // parentheses after the update label.
        screen.showCarLocation(car("on", CAR, "重庆市渝中区解放碑", "2024-05-01 10:20:30.0"));
        assertEquals("重庆市渝中区解放碑", text(screen, R.id.textViewCarAddress));
        assertEquals("(更新时间：2024-05-01 10:20:30)", text(screen, R.id.addr_time));
        Marker carMarker = field(screen, "mCarMarker");
        assertEquals(CAR, carMarker.getPosition());
        // The same update is also stored on the application singleton, which other screens read
        // the car position from.
        assertEquals(CAR, IMUserApplication.instance().getCarLatLng());

        LatLng moved = new LatLng(29.5670, 106.5810);
        // A second update with empty address and time: the marker kept in carMarker moves, which
        // shows it is updated in place, while the address falls back to a failure message and the
        // time to dashes.
        screen.showCarLocation(car("off", moved, "", ""));
        assertEquals(moved, carMarker.getPosition());
        assertEquals("解析位置失败", text(screen, R.id.textViewCarAddress));
        assertEquals("(更新时间：-  - )", text(screen, R.id.addr_time));

        // An error from the page replaces the address text, but the marker keeps its last
        // position.
        screen.getCarError("{\"data\":\"error\"}");
        assertEquals("位置刷新失败", text(screen, R.id.textViewCarAddress));

        // Mode 1 of the dialog opens the walking route. Its end is the latest car position (moved,
        // not CAR) and its start is the phone fix.
        Intent walk = chooseMode(screen, 1);
        assertEquals(WalkRouteActivity.class.getName(), walk.getComponent().getClassName());
        assertEquals(moved.latitude, walk.getDoubleExtra("elat", 0), 1e-9);
        assertEquals(PHONE_LNG, walk.getDoubleExtra("slng", 0), 1e-9);
        // Mode 0 opens the driving route screen instead.
        assertEquals(CarLocationNavi.class.getName(), chooseMode(screen, 0).getComponent().getClassName());

        // Each move slides the car from where it was to where it is.
        LatLng further = new LatLng(29.5680, 106.5820);
        // With duration 0 the smooth marker gets the two points it slides between. The first move
        // starts at CAR, the position from the first update, even though showCarLocation has
        // already moved the marker.
        screen.startMove(moved, 0);
        assertEquals(java.util.Arrays.asList(CAR, moved), field(field(screen, "smoothMarker"), "points"));
        // The second move starts where the first ended (moved), so each call chains on from the
        // one before it.
        screen.startMove(further, 0);
        assertEquals(java.util.Arrays.asList(moved, further), field(field(screen, "smoothMarker"), "points"));
    }

    /**
     * The order matters: the item has to be chosen before the positive button is pressed, and
     * idle() lets the dialog's handler run so that the started activity is recorded before it is
     * read.
     */
    private static Intent chooseMode(FoundCarActivity screen, int mode) {
        screen.findViewById(R.id.ib_navi).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(mode);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Creates a fence around the car, names it, checks the phone validation and the save script,
     * then records the id the page returns.
     */
    @Test
    public void addsAFenceAroundTheCarAndSavesItInGps() throws Exception {
        FoundCarActivity screen = open("{}");
        // A car location is given first, because the new fence is centred on the car.
        screen.showCarLocation(car("on", CAR, "解放碑", ""));
        screen.findViewById(R.id.iv_elecfence).performClick();
        ShadowActivity.IntentForResult list = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ElecFenceListActivity.class.getName(), list.intent.getComponent().getClassName());
        // Answering the fence list with result code 1002 and no data makes the screen start a new
        // fence around the car.
        shadowOf(screen).receiveResult(list.intent, 1002, null);

        // The new fence's circle and centre show at once around the car.
        Circle circle = field(screen, "mFenceCircle");
        // The new fence defaults to a 5000 m circle centred exactly on CAR, in map coordinates.
        assertEquals(5000.0, (Double) field(circle, "radius"), 0);
        assertEquals(CAR, field(circle, "center"));
        assertEquals(CAR, ((Marker) field(screen, "mCenterMarker")).getPosition());
        // Distances from 1000 m up are shown in whole kilometres, so 5000 reads as 5 km.
        assertEquals("5公里", text(screen, R.id.radius_num) + text(screen, R.id.radius_name));

        // The name row and the phone row both open the same phoneNumDialog, so one reference to it
        // serves both inputs.
        Dialog input = field(screen, "phoneNumDialog");
        screen.findViewById(R.id.rlyt_fence_name).performClick();
        ((EditText) input.findViewById(R.id.et_input_content)).setText("公司");
        input.findViewById(R.id.btn_phonenum_confirm).performClick();
        // Saving with a name but no phone is refused with a toast, and nothing is sent to the
        // page.
        screen.findViewById(R.id.iv_elecfence_save).performClick();
        assertEquals("请输入预警通知电话", ShadowToast.getTextOfLatestToast());

        // A number starting 128 is rejected as a bad format and leaves the phone field unchanged;
        // the 138 number that follows is accepted.
        screen.findViewById(R.id.tv_phone_num).performClick();
        ((EditText) input.findViewById(R.id.et_input_content)).setText("12800138000");
        input.findViewById(R.id.btn_phonenum_confirm).performClick();
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        ((EditText) input.findViewById(R.id.et_input_content)).setText("13800138000");
        input.findViewById(R.id.btn_phonenum_confirm).performClick();
        assertEquals("13800138000", text(screen, R.id.tv_phone_num));

        // The save script takes the arguments in this order: name, id (empty for a new fence),
        // radius, longitude, latitude, phone, warn type and status. The centre is converted from
        // map coordinates back to GPS with AMapUtil.fromGdToGps before it is sent.
        screen.findViewById(R.id.iv_elecfence_save).performClick();
        LatLng gps = AMapUtil.fromGdToGps(CAR, screen);
        assertEquals("javascript:setElectFenceDatas('公司','',5000," + gps.longitude + ", " + gps.latitude
                + ",'13800138000','outwarn','INACTIVE')", js());
        // The id the page returns for the new fence is stored on curEntity, so later saves update
        // that fence instead of adding another.
        screen.getAddFenceId("88");
        assertEquals("88", ((ElecFenceEntity) field(screen, "curEntity")).getFenceId());
    }

    /**
     * Each row of steps is a button, a starting distance and the expected distance after one
     * click. Below 1000 m a click changes the radius by 100 m; from 1000 m it changes by 1000 m;
     * plus stops at 50000.
     */
    @Test
    public void fenceRadiusStepsAndLimits() {
        FoundCarActivity screen = open("{}");
        screen.findViewById(R.id.iv_elecfence).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 1002, null);
        ElecFenceEntity fence = field(screen, "curEntity");
        int[][] steps = {{R.id.iv_plusRaduis, 900, 1000}, {R.id.iv_plusRaduis, 1000, 2000}, {R.id.iv_plusRaduis, 49500, 50000},
                {R.id.iv_cutRaduis, 2000, 1000}, {R.id.iv_cutRaduis, 1000, 900}, {R.id.iv_cutRaduis, 600, 500}};
        for (int[] step : steps) {
            fence.setDistance(step[1]);
            screen.findViewById(step[0]).performClick();
            assertEquals(step[2], fence.getDistance());
            // The circle must follow every step. For the capped 50000 case the circle's radius is
            // allowed to be up to 1000 away.
            assertEquals(step[2], (Double) field(field(screen, "mFenceCircle"), "radius"), step[2] == 50000 ? 1000 : 0);
        }
        // Cutting from 1000 gives 900, shown in metres because it is below 1000.
        assertEquals("900米", cut(screen, fence, 1000));
        // At 500 a cut changes nothing and the minimum-radius toast is shown.
        assertEquals("500米", cut(screen, fence, 500));
        assertEquals("围栏半径至少为500米", ShadowToast.getTextOfLatestToast());
        // A plus from 49500 is capped at 50000, shows the maximum-radius toast and labels the
        // fence 50 km.
        fence.setDistance(49500);
        screen.findViewById(R.id.iv_plusRaduis).performClick();
        assertEquals("围栏半径至多为50公里", ShadowToast.getTextOfLatestToast());
        assertEquals("50公里", text(screen, R.id.radius_num) + text(screen, R.id.radius_name));
    }

    /**
     * Sets the fence distance, clicks minus once and returns the radius label as number plus unit.
     */
    private static String cut(FoundCarActivity screen, ElecFenceEntity fence, int from) {
        fence.setDistance(from);
        screen.findViewById(R.id.iv_cutRaduis).performClick();
        return text(screen, R.id.radius_num) + text(screen, R.id.radius_name);
    }

    /**
     * A fence from the page arrives in GPS coordinates: it is shown converted to map coordinates
     * and converted back to GPS when saved.
     */
    @Test
    public void fenceFromThePageIsShownFromGpsAndSavedBackInGps() throws Exception {
        FoundCarActivity screen = open("{}");
        JSONObject fence = new JSONObject("{\"fenceId\":\"7\",\"fenceName\":\"家\",\"distance\":800,"
                + "\"point\":\"106.5700,29.5600\",\"notifyPhone\":\"13800138000\",\"notifyType\":\"inwarn\",\"status\":\"ACTIVE\"}");
        screen.showElectronicFence(fence);
        Circle circle = field(screen, "mFenceCircle");
        LatLng centre = field(circle, "center");
        // The shift is turned into metres with about 111320 m per degree of latitude and about
        // 96800 m per degree of longitude at this latitude. A shift between 100 m and 1000 m shows
        // the centre was converted rather than drawn as given.
        double offsetMetres = Math.hypot((centre.latitude - 29.56) * 111320, (centre.longitude - 106.57) * 96800);
        assertTrue("GCJ-02 offset " + offsetMetres, offsetMetres > 100 && offsetMetres < 1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.start_fence).getVisibility());
        assertEquals("800米", text(screen, R.id.radius_num) + text(screen, R.id.radius_name));

        // Opening the existing fence's settings and saving sends it with id '7'. Splitting the
        // script on commas gives name and id in [0] and [1], longitude in [3], latitude in [4]
        // (after ", ", so it is trimmed) and status in [7].
        screen.findViewById(R.id.iv_fence_set).performClick();
        screen.findViewById(R.id.iv_elecfence_save).performClick();
        String[] sent = js().split(",");
        assertEquals("javascript:setElectFenceDatas('家','7'", sent[0] + "," + sent[1]);
        // The round trip GPS to map and back must land within 1e-6 degrees of the original centre.
        assertEquals(106.57, Double.parseDouble(sent[3]), 1e-6);
        assertEquals(29.56, Double.parseDouble(sent[4].trim()), 1e-6);
        assertEquals("'ACTIVE')", sent[7]);

        // Deleting asks for confirmation in delFenceDilaog. Once confirmed, the page is told to
        // cancel fence 7 and no circle is left on the map.
        screen.findViewById(R.id.iv_fence_del).performClick();
        ((Dialog) field(screen, "delFenceDilaog")).findViewById(R.id.btn_deletefence_confirm).performClick();
        assertEquals("javascript:cancelFence('7')", js());
        assertNull(overlaysOfType(screen, Circle.class));
    }

    /**
     * The photo bytes are a real PNG, so the screen can decode and save it.
     */
    @Test
    public void dashCamPhotoShowsInTheCarWindowAndDownloads() throws Exception {
        final byte[] photo = png();
        // A local StubServer answers the full-size photo path with those bytes; every request it
        // gets is kept in received.
        StubServer dashCam = new StubServer().route("/dvr/full.jpg", new StubServer.Route() {
            @Override
            public Object answer(StubServer.Request request) {
                return photo;
            }
        }).start();
        try {
            // opendvr "1" turns on the photo info window. On a first visit the slash overlay
            // shows, and its button stores found_window_slash in the prefs so the overlay is not
            // shown again.
            FoundCarActivity screen = open("{\"opendvr\":\"1\"}");
            FullInfoWindowView window = field(screen, "mFullInfoWindowView");
            assertTrue(window.isSlashlWindowShow());
            ((View) field(window, "mSlashView")).findViewById(R.id.slash_button).performClick();
            assertTrue(SPreUtil.getBoolean(screen, "found_window_slash", false));

            // The thumbnail URL is empty and only the full image points at the server.
            JSONObject location = new JSONObject().put("lat", CAR.latitude).put("lng", CAR.longitude).put("addr", "解放碑")
                    .put("gpsTime", "").put("locationImgActionTime", "2024-05-01 10:00:00").put("thumbnailLocationImgUrl", "")
                    .put("locationImgurl", dashCam.url() + "/dvr/full.jpg");
            screen.showCarLocation(new JSONObject().put("carState", "off").put("carLocation", location.toString()).toString());
            MapView map = field(screen, "mMapView");
            // The info window is attached to the map view itself.
            assertEquals(map, window.getInfoWindowView().getParent());
            // Two simulated seconds let the empty thumbnail URL fail, after which the window
            // offers a tap to retry.
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            assertEquals("加载失败，点击重试", ((TextView) window.getInfoWindowView().findViewById(R.id.tv_info_title)).getText().toString());

            View full = field(window, "mFullWindowView");
            // The full window's title is locationImgActionTime, not gpsTime.
            assertEquals("2024-05-01 10:00:00", ((TextView) full.findViewById(R.id.full_title)).getText().toString());
            full.findViewById(R.id.down_image).performClick();
            // The download answer comes on another thread, so waitFor keeps idling the main looper
            // until the saved-to-album toast appears or its tries run out.
            waitFor(() -> "图片已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
            assertEquals("/dvr/full.jpg", dashCam.received.get(dashCam.received.size() - 1).path);
        } finally {
            // Stopping the server in finally frees it even when an assertion fails.
            dashCam.stop();
        }
    }

    /**
     * Encodes an 8 by 8 ARGB bitmap as PNG at quality 100.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Returns the first overlay on the map that is an instance of type, or null if there is none;
     * the delete test relies on the null.
     */
    private static Object overlaysOfType(FoundCarActivity screen, Class<?> type) {
        for (Object overlay : overlays(field(screen, "mMapView"))) {
            if (type.isInstance(overlay)) {
                return overlay;
            }
        }
        return null;
    }
}
