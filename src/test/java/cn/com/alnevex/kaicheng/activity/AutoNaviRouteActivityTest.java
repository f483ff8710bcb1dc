/*
 * Builds the route screen from intent extras, first against a local StubServer with
 * destination-route handlers installed, and then with no server at all. The first test checks the
 * distance text on each ViewPager page, the send-to-car script, the subscribe and cancel dialogs
 * with the requests they post, and the script run on back. The second test checks that the PIN and
 * image-code dialogs answer the page with the expected javascript: calls. Each action is followed
 * by idle() before views are read. Private fields such as views and mAuthDialog are read by name
 * through field().
 */
package cn.com.alnevex.kaicheng.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import cn.com.alnevex.changancv.MapTestBase;
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import stubs.StubServer;
import stubs.backend.DestinationRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AutoNaviRouteActivityTest extends MapTestBase {
    /**
     * Two saved places: index 0 is the company and index 1 is home (addrId r2). The ordered fields
     * are empty, so the first subscribe dialog for r2 starts with no weekday chosen.
     */
    private static final String PLACES = "[{\"name\":\"公司\",\"orderedId\":\"\",\"orderedTime\":\"\",\"orderedDay\":\"\",\"addrId\":\"r1\","
            + "\"lat\":\"29.57\",\"lng\":\"106.57\",\"addrName\":\"公司大楼\"},{\"name\":\"家\",\"orderedId\":\"\",\"orderedTime\":\"\","
            + "\"orderedDay\":\"\",\"addrId\":\"r2\",\"lat\":\"29.58\",\"lng\":\"106.57\",\"addrName\":\"小区\"}]";
    /**
     * Left open on purpose: each check appends the PIN string and the closing brace. The PIN is an
     * empty string when the page button sends it and the typed PIN when it comes through the PIN
     * dialog.
     */
    private static final String TO_HOME = "{\"cmd\":\"SendToCar\",\"notifyTuType\":1,\"lat\":29.58,\"lng\":106.57,\"endPoiName\":\"小区\",\"pin\":";

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Returns the newest AlertDialog, so it only gives the right dialog when the tap just before
     * it opened one.
     */
    private static AlertDialog subscribeDialog(View page) {
        page.findViewById(R.id.subscribes).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles after the click so the button's work has run before the caller checks toasts or views.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void pagesRouteSubscribeAndSendToCar() throws Exception {
        StubServer server = new StubServer();
        DestinationRoutes backend = DestinationRoutes.install(server);
        server.start();
        try {
            // Points the app at the local server for the whole test; the finally block stops the
            // server even when an assertion fails.
            IMUserApplication.instance().setBaseUrl(server.url());
            Intent intent = new Intent(main, AutoNaviRouteActivity.class).putExtra("token", "tk").putExtra("carId", "c1")
                    .putExtra("addressListStr", PLACES).putExtra("currentId", 0);
            ActivityController<AutoNaviRouteActivity> controller = Robolectric.buildActivity(AutoNaviRouteActivity.class, intent).setup();
            AutoNaviRouteActivity screen = controller.get();
            idle();
            // The screen keeps one inflated page per place, and pages[i] matches pager item i.
            View[] pages = field(screen, "views");
            assertEquals("距离您：1.11公里    1分钟", text(pages[0], R.id.distance_info));
            ((ViewPager) screen.findViewById(R.id.viewPager)).setCurrentItem(1);
            idle();
            // Page 1 is read only after the pager has moved to item 1 and idled.
            assertEquals("距离您：2.22公里    3分钟", text(pages[1], R.id.distance_info));
            pages[1].findViewById(R.id.sent_car).performClick();
            // Sent straight from the page, the call carries an empty PIN, so TO_HOME ends with ""
            // and the closing brace.
            assertEquals("javascript:RemoteControlFunc(" + TO_HOME + "\"\"})", js());

            // Confirming with no weekday set is refused with a toast. The later get(0) shows that
            // no order was posted for this attempt.
            press(subscribeDialog(pages[1]), DialogInterface.BUTTON_POSITIVE);
            assertEquals("请先设定星期几", ShadowToast.getTextOfLatestToast());
            AlertDialog times = subscribeDialog(pages[1]);
            // button1 and button3 pick the two weekdays that are later posted as day "1,3,".
            times.findViewById(R.id.button1).performClick();
            times.findViewById(R.id.button3).performClick();
            ((TimePicker) times.findViewById(R.id.time_picker)).setHour(8);
            ((TimePicker) times.findViewById(R.id.time_picker)).setMinute(5);
            // Hour 8 and minute 5 go out unpadded, as time "8:5:00".
            press(times, DialogInterface.BUTTON_POSITIVE);
            // The order goes over HTTP, so the test waits for the success toast instead of
            // checking at once.
            waitFor(() -> "订阅成功".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("已订阅", text(pages[1], R.id.subscribes));
            Map<String, String> sent = server.receivedOn("/api/destination/order").get(0).params;
            // The posted order holds routeId r2, the time, the days with a trailing comma, type
            // cycle, the place as lng,lat (106.57,29.58, longitude first) and the token from the
            // intent.
            assertEquals("r2 8:5:00 1,3, cycle 106.57,29.58 tk", sent.get("routeId") + " " + sent.get("time") + " "
                    + sent.get("day") + " " + sent.get("type") + " " + sent.get("addrWGS") + " " + sent.get("token"));
            // The server keeps the order under id "1", and the cancel below removes it.
            assertEquals("8:5:00", backend.orders.get("1").get("time"));

            AlertDialog again = subscribeDialog(pages[1]);
            // Once a place is subscribed, the dialog shows the last time and its negative button
            // becomes the cancel action.
            assertEquals("时间为上次订阅时间", ((TextView) again.findViewById(R.id.warmning_time)).getText().toString());
            assertEquals("取消订单", again.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            press(again, DialogInterface.BUTTON_NEGATIVE);
            waitFor(() -> "取消订阅成功".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("订阅", ((Button) pages[1].findViewById(R.id.subscribes)).getText().toString());
            // Cancelling both resets the button text and empties the server's order map.
            assertTrue(backend.orders.isEmpty());

            screen.onBackPressed();
            assertEquals("javascript:window.refreshAuto()", js());
            controller.pause().stop().destroy();
            // After destroy, the static getInstance() reference is cleared.
            assertNull(AutoNaviRouteActivity.getInstance());
        } finally {
            server.stop();
        }
    }

    @Test
    public void pinAndCodeDialogsAnswerThePage() throws Exception {
        IMUserApplication.instance().setLocationProvider(null); // the phone has no fix yet
        Intent intent = new Intent(main, AutoNaviRouteActivity.class).putExtra("addressListStr", PLACES).putExtra("currentId", 1);
        AutoNaviRouteActivity screen = Robolectric.buildActivity(AutoNaviRouteActivity.class, intent).setup().get();
        idle();
        // The array's first item names the page function that the PIN is passed to.
        screen.showPinDialog(new JSONArray("[\"RemoteControlFunc\"]"));
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.et_pin)).setText("123456");
        pin.findViewById(R.id.btn_pin_confirm).performClick();
        idle();
        // currentId 1 again selects home, so the PIN dialog yields the same SendToCar call as the
        // page button, now with "123456".
        assertEquals("javascript:RemoteControlFunc(" + TO_HOME + "\"123456\"})", js());
        assertFalse(pin.isShowing());

        screen.showConfirmDialog(new JSONArray("[\"controlAuthMethod\"]"));
        idle();
        // Confirming the auth method first asks the page for an image code.
        assertEquals("javascript:getImageCode()", js());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 60x20 PNG in Base64 is enough for the dialog to decode and show an image. id9 is
        // the code id that is sent back with the typed text.
        Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        screen.getCode("id9", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        idle();
        Dialog codes = field(screen, "mAuthDialog");
        assertNotNull(((ImageView) codes.findViewById(R.id.sentCodeImageView)).getDrawable());
        ((EditText) codes.findViewById(R.id.image_authCode)).setText("ab'c");
        codes.findViewById(R.id.sentCodeButton).performClick();
        // The single quote in ab'c is escaped as \' inside the single-quoted JavaScript string.
        assertEquals("javascript:sentCode('ab\\'c','id9')", js());
        screen.countDownTime();
        idle();
        // Once the countdown starts, the send-code button is no longer clickable.
        assertFalse(codes.findViewById(R.id.sentCodeButton).isClickable());
        ((EditText) codes.findViewById(R.id.authCode)).setText("012345");
        codes.findViewById(R.id.confirmButtonOK).performClick();
        idle();
        // Unlike the image code, the typed confirmation code is passed as a double-quoted string.
        assertEquals("javascript:controlAuthMethod(\"012345\")", js());
    }
}
