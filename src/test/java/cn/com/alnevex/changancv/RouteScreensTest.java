/*
 * Robolectric tests for the driving and walking route screens and the turn-by-turn navigation
 * screen they start. toCar() builds the extras FoundCarActivity sends, from the simulated phone
 * fix to a point dLat degrees further north. Each test starts a screen through MapTestBase.start
 * and reads the distance and time text, the map overlays or the started intent. The last test
 * builds GPSNaviActivity directly and checks the spoken intro and that exit closes it.
 */
package cn.com.alnevex.changancv;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.amap.api.navi.AMapNaviView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.activity.WalkRouteActivity;
import cn.com.alnevex.motorcade.GPSNaviActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The routes to the car (drive and walk) and the turn-by-turn screen they open. */
public class RouteScreensTest extends MapTestBase {
    /** The extras FoundCarActivity sends: from the phone to a car dLat degrees north. */
    private static Intent toCar(double dLat) {
        // One degree of latitude is about 111.3 km, so dLat 0.01 puts the car about 1.11 km away,
        // which is the distance the tests expect.
        return new Intent().putExtra("slat", PHONE_LAT).putExtra("slng", PHONE_LNG)
                .putExtra("elat", PHONE_LAT + dLat).putExtra("elng", PHONE_LNG).putExtra("address", "解放碑");
    }

    /**
     * Moves the main looper clock on one second so delayed tasks posted by the screen run.
     */
    private static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    @Test
    public void driveRouteShowsDistanceAndTimeAndOpensNavigation() {
        // At 0.01 degrees the driving route reads 1.11 km and one minute.
        CarLocationNavi screen = start(CarLocationNavi.class, toCar(0.01));
        assertEquals("导航到车", screen.getMiddleTv().getText().toString());
        assertEquals("距离您：1.11公里    1分钟", text(screen, R.id.distence_info));
        MapView map = field(screen, "mMapView");
        // One polyline for the route and two markers, one at each end, are expected.
        int lines = 0, markers = 0;
        for (Object overlay : overlays(map)) {
            lines += overlay instanceof Polyline ? 1 : 0;
            markers += overlay instanceof Marker ? 1 : 0;
        }
        assertEquals(1, lines);
        assertEquals(2, markers);

        // The dropdown icon turns on the map's traffic layer.
        screen.findViewById(R.id.dropdown_icon).performClick();
        assertTrue((Boolean) field(map.getMap(), "trafficEnabled"));
        pause();
        screen.findViewById(R.id.start_navigate).performClick();
        Intent navi = shadowOf(screen).getNextStartedActivity();
        assertEquals(GPSNaviActivity.class.getName(), navi.getComponent().getClassName());
        // The navigation intent carries the driving type and the car's latitude as its end.
        assertEquals("驾车", navi.getStringExtra("type"));
        assertEquals(PHONE_LAT + 0.01, navi.getDoubleExtra("elat", 0), 1e-9);
    }

    @Test
    public void routeDistanceAndTimeText() {
        // Drive at 0.5 degrees reads 55.6 km and 1 h 23 min. Walking at 0.005 degrees reads 555 m
        // and 7 min, and at 0.01 degrees 1.11 km and 15 min, so below 1 km the distance is in
        // metres and above it in kilometres.
        assertEquals("距离您：55.6公里    1小时23分钟", text(start(CarLocationNavi.class, toCar(0.5)), R.id.distence_info));
        assertEquals("距离您：555米    7分钟", text(start(WalkRouteActivity.class, toCar(0.005)), R.id.distence_info));
        assertEquals("距离您：1.11公里    15分钟", text(start(WalkRouteActivity.class, toCar(0.01)), R.id.distence_info));
    }

    @Test
    public void walkRouteOpensWalkingNavigationAndRefusesFarCars() {
        WalkRouteActivity screen = start(WalkRouteActivity.class, toCar(0.01));
        screen.findViewById(R.id.start_navigate).performClick();
        assertEquals("步行", shadowOf(screen).getNextStartedActivity().getStringExtra("type"));

        // At 1 degree (about 111 km) walking route planning fails: the screen toasts that the
        // points are too far apart and finishes.
        WalkRouteActivity far = start(WalkRouteActivity.class, toCar(1));
        assertEquals("路径规划失败，起点终点距离过长", ShadowToast.getTextOfLatestToast());
        assertTrue(far.isFinishing());
    }

    @Test
    public void turnByTurnSpeaksAndClosesOnExit() {
        // The intro is the same whether the type is walking or missing.
        for (String type : new String[]{"步行", null}) {
            Intent intent = toCar(0.01).putExtra("type", type).setClass(main, GPSNaviActivity.class);
            ActivityController<GPSNaviActivity> navi = Robolectric.buildActivity(GPSNaviActivity.class, intent).setup();
            idle();
            assertEquals("开始导航，全程约1.1公里",
                    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
            AMapNaviView view = (AMapNaviView) navi.get().findViewById(R.id.navi_view);
            ((ViewGroup) view).getChildAt(0).performClick();
            assertTrue(navi.get().isFinishing());
            // Each controller is taken through pause, stop and destroy before the next iteration
            // builds a new one.
            navi.pause().stop().destroy();
        }
    }
}
