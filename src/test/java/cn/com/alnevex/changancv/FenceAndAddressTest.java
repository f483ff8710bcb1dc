package cn.com.alnevex.changancv;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.activity.ElectronicFenceActivity;
import cn.com.alnevex.kaicheng.activity.KeepAddressActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saving an address, the fence screens and the empty navigator screen. */
public class FenceAndAddressTest extends MapTestBase {
    @Test
    public void keepAddressMarksThePlaceAndSendsItToThePage() {
        KeepAddressActivity screen = start(KeepAddressActivity.class,
                new Intent().putExtra("lat", "29.5573").putExtra("lng", "106.577").putExtra("name", "Tom's <家>"));
        assertEquals("添加目的地", screen.getMiddleTv().getText().toString());
        assertEquals("Tom's <家>", text(screen, R.id.keep_addr_textview));
        Marker destination = (Marker) overlays((MapView) field(screen, "mMapView")).get(0);
        assertEquals(new LatLng(29.5573, 106.577), destination.getPosition());

        screen.findViewById(R.id.keep_addr_llyt).performClick();
        assertEquals("javascript:setAutoDistance(106.577,29.5573,'Tom\\u0027s \\u003c家\\u003e')", js());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Dialog first = ShadowDialog.getLatestDialog();
        // A second tap before the page answers: one close still clears the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.keep_addr_llyt).performClick();
        KeepAddressActivity.getInstance().closeLoadingDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(first.isShowing());
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void fenceScreenDrawsTheTypedRadiusWhereTappedAndShowsTheCar() {
        ActivityController<ElectronicFenceActivity> controller = Robolectric.buildActivity(ElectronicFenceActivity.class).setup();
        ElectronicFenceActivity screen = controller.get();
        assertEquals("javascript:startCarState()", js());
        MapView map = field(screen, "mMapView");

        // No carState: the car still shows, with the plain marker.
        screen.showCarLocation("{\"carLocation\":\"{\\\"lat\\\":29.566,\\\"lng\\\":106.58,\\\"heading\\\":90}\"}");
        assertEquals(new LatLng(29.566, 106.58), ((Marker) field(screen, "carMarker")).getPosition());

        screen.findViewById(R.id.draw_fence).performClick();
        Dialog dialog = field(screen, "fenceDialog");
        ((EditText) dialog.findViewById(R.id.et_input_content)).setText("800");
        dialog.findViewById(R.id.buttonOK).performClick();
        assertEquals("请点击地图选择一个点", ShadowToast.getTextOfLatestToast());
        assertEquals(800, screen.getSharedPreferences("SP", Context.MODE_PRIVATE).getInt("cricleRadius", 0));

        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        Circle circle = field(screen, "cricleMarker");
        Marker centre = field(screen, "cricleCenterMarker");
        assertEquals(800.0, (Double) field(circle, "radius"), 0);
        assertTrue(overlays(map).contains(circle));
        screen.findViewById(R.id.delet_fence).performClick();
        assertFalse(overlays(map).contains(circle));
        assertFalse(overlays(map).contains(centre));
        screen.findViewById(R.id.delet_fence).performClick();
        assertEquals("您还没有绘制过围栏", ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        assertEquals("javascript:stopCarState()", js());
        assertNull(ElectronicFenceActivity.instance());
    }

    @Test
    public void legacyFenceAndNavigatorScreensOpen() {
        ActivityController<ElectronicFence> controller = Robolectric.buildActivity(ElectronicFence.class).setup();
        ElectronicFence fence = controller.get();
        assertEquals(fence, ElectronicFence.instance());
        fence.findViewById(R.id.draw_fence).performClick();
        Dialog dialog = field(fence, "fenceDialog");
        assertTrue(dialog.isShowing());
        assertEquals("", ((EditText) dialog.findViewById(R.id.editText1)).getText().toString());
        fence.findViewById(R.id.imageViewBack).performClick();
        assertTrue(fence.isFinishing());
        controller.pause().stop().destroy();
        assertEquals("javascript:stopCarState()", js());

        assertFalse(Robolectric.buildActivity(BNavigatorActivity.class).setup().get().isFinishing());
    }
}
