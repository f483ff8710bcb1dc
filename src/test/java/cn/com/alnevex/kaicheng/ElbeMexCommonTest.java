/*
 * Tests the elbeMexCommon Cordova plugin by calling it through PageBridge the way the web page
 * does, then checking the encoded reply and the screens, dialogs, toasts and permission requests
 * that follow. Setup grants phone and location permissions, simulates a GPS fix, launches
 * MainActivity and drains the first-run screens, so started() in a test sees only what that test's
 * calls started. Permission dialogs are answered by hand with answerPermission. Work that finishes
 * on other threads is awaited with waitFor, which keeps running the main looper.
 */
package cn.com.alnevex.kaicheng;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import cn.com.alnevex.kaicheng.activity.AutoNaviRouteActivity;
import cn.com.alnevex.kaicheng.activity.CaptureActivity;
import cn.com.alnevex.motorcade.GPSNaviActivity;
import stubs.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The elbeMexCommon plugin as the page calls it, and the screens it starts. */
public class ElbeMexCommonTest extends AppTestBase {
    /**
     * The activity under test, launched fresh for each test by startPage.
     */
    private MainActivity main;
    private PageBridge page;
    /**
     * Numbers the callback ids. JUnit makes a new test object per test, so the first call in each
     * test gets "elbeMexCommon1".
     */
    private int calls;

    @Before
    public void startPage() throws Exception {
        // Granted up front, so plugin actions that read the device id or the location don't stop
        // to ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This fix at 29.56, 106.57 is the position the scanner later reports in its result.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(29.56);
        fix.setLongitude(106.57);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // FileProvider keeps the folders of the first test that used it; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // A null intent launches the plain launcher activity with no extra data.
        main = launch(null).get();
        page = new PageBridge(main);
        // Each getter pops one recorded start, so the loop ends only when both the plain and the
        // for-result queues are empty.
        while (started() != null || shadowOf(main).getNextStartedActivityForResult() != null) {
            // the first-run guide
        }
    }

    /**
     * Returns the reply only if the plugin has answered by the time exec returns. Null means it is
     * still waiting, for example on a permission dialog or a started screen.
     */
    private String call(String action, String args) throws Exception {
        String id = "elbeMexCommon" + (++calls);
        page.exec("elbeMexCommon", action, id, args);
        return page.answered(id) ? page.result(id) : null;
    }

    /** The next screen started, past the system's permission dialogs. */
    private Intent started() {
        // Permission dialogs are recorded as started activities with the
        // ACTION_REQUEST_PERMISSIONS action. They are skipped so callers get the real next screen
        // or null.
        Intent next = shadowOf(main).getNextStartedActivity();
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        return next;
    }

    /**
     * Polls at most 500 times with 10 ms sleeps, about 5 s, running the main looper each round so
     * results posted from worker threads are delivered. It does not fail on timeout; the
     * assertions after it do.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The user answers the permission dialog the plugin asked for (which then closes). */
    private String[] answerPermission(boolean grant) throws Exception {
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Calling onRequestPermissionsResult directly bypasses the framework path that clears this
        // Activity flag. Without the reset, a later request in the same test would find one still
        // pending.
        Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
        pending.setAccessible(true);
        pending.setBoolean(main, false);
        // A single result is sent, which matches the one permission each plugin action asks for in
        // these tests.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return asked.requestedPermissions;
    }

    @Test
    public void downloadFetchesTheUpdateForTheInstaller() throws Exception {
        // The body the stub server serves; it is compared byte for byte with the saved file at the
        // end.
        final byte[] apk = "PK-update-3.2.7".getBytes("UTF-8");
        StubServer server = new StubServer().route("/app/kaicheng-3.2.7.apk", request -> apk).start();
        try {
            // A malformed address is rejected at once with an "Fs" reply, before any permission is
            // asked.
            assertEquals("Fs不正确的地址", call("download", "[\"not an address\",\"0\"]"));
            String url = server.url() + "/app/kaicheng-3.2.7.apk";
            // The "SsOK" reply comes before the storage permission is requested, so the later
            // refusal only shows a toast.
            assertEquals("SsOK", call("download", "[\"" + url + "\",\"0\"]"));
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, answerPermission(false));
            assertEquals("您拒绝了存储权限，无法升级!", ShadowToast.getTextOfLatestToast());

            call("download", "[\"" + url + "\",\"0\"]");
            answerPermission(true);
            // A "0" second argument gives a progress dialog the user can cancel.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            assertTrue(shadowOf(progress).isCancelable());
            // The dialog closes when the download ends, so its closing marks the point to look for
            // the installer.
            waitFor(() -> !progress.isShowing());
            Intent install = started();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            Uri data = install.getData();
            assertEquals("cn.com.alnevex.kaicheng.fileprovider", data.getAuthority());
            assertTrue(data.getPath().endsWith("/kaicheng-3.2.7.apk"));
            // The package is saved under the app's external Downloads folder and shared through
            // the app's FileProvider authority.
            File saved = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "kaicheng-3.2.7.apk");
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

            // A forced update can't be cancelled; a package the server doesn't have fails.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // A "1" flag marks a forced update, whose dialog can't be cancelled. The path is not
            // routed on the stub server, so the download fails.
            call("download", "[\"" + server.url() + "/app/missing.apk\",\"1\"]");
            Dialog forced = ShadowDialog.getLatestDialog();
            assertFalse(shadowOf(forced).isCancelable());
            waitFor(() -> !forced.isShowing());
            assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
            assertNull(started());
        } finally {
            // Stopped in finally so the server is released even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void appExistsAndOpenApp() throws Exception {
        // The app's own package is reported with its version name.
        assertEquals("Ss{\"exists\":true,\"version\":\"3.2.6\"}", call("appExists", "[\"cn.com.alnevex.kaicheng\"]"));
        assertEquals("Ss{\"exists\":false}", call("appExists", "[\"com.example.carapp\"]"));
        assertEquals("Fsno this application", call("openApp", "[\"com.example.carapp\",\"{}\"]"));

        // A fake installed package with a MAIN/LAUNCHER activity, so the package manager can
        // resolve a launch intent for it.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.carapp";
        installed.versionName = "2.1.0";
        shadowOf(main.getPackageManager()).installPackage(installed);
        ComponentName launcher = new ComponentName("com.example.carapp", "com.example.carapp.Main");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        assertEquals("Ss{\"exists\":true,\"version\":\"2.1.0\"}", call("appExists", "[\"com.example.carapp\"]"));

        // The second argument is a JSON object as a string. Its string, int and boolean members
        // become extras, and the double temp does not, as the asserts below show.
        assertEquals("SsOK", call("openApp", "[\"com.example.carapp\",\"{\\\"vin\\\":\\\"V1\\\",\\\"seat\\\":2,\\\"warm\\\":true,\\\"temp\\\":21.5}\"]"));
        Intent opened = started();
        assertEquals(launcher, opened.getComponent());
        assertEquals("V1", opened.getStringExtra("vin"));
        assertEquals(2, opened.getIntExtra("seat", 0));
        assertTrue(opened.getBooleanExtra("warm", false));
        assertFalse(opened.hasExtra("temp"));
    }

    @Test
    public void scanBarCodeReadsACodeAndHandsItToThePage() throws Exception {
        // The camera refused: no scanner opens.
        assertNull(call("scanBarCode", "[\"QR_CODE_MODE\"]"));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, answerPermission(false));
        // The only thing started was the permission dialog; after the refusal no scanner follows.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        call("scanBarCode", "[\"QR_CODE_MODE\"]");
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("QR_CODE_MODE", scan.intent.getStringExtra("scan_mode"));

        // Robolectric only records the scan intent, so the scanner is built from that intent by
        // hand.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.capture_preview);
        // The fake holder never creates a surface on its own, so its callbacks are invoked here;
        // after this the camera is previewing.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Field field = CaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An all-zero frame of NV21 size (width × height × 3 / 2) holds no code, so the scanner
        // stays open.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertFalse(scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame("https://example.test/scanLogin?code=q1", size.width, size.height));
        // The scanner finishes once it has decoded the code; decoding may end off the main thread,
        // hence the polling.
        waitFor(scanner::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Bundle read = shadowOf(scanner).getResultIntent().getExtras();
        assertEquals("https://example.test/scanLogin?code=q1", read.getString("result"));
        // The position comes from the fix simulated in startPage.
        assertEquals(29.56, read.getDouble("latitude"), 1e-9);
        assertEquals(106.57, read.getDouble("longitude"), 1e-9);
        // No address service here: the position comes back without an address.
        assertEquals("", read.getString("address"));
        assertEquals("", read.getString("city"));
        // Hands the scanner's result back to MainActivity, which passes it to the page through a
        // javascript: URL with the slashes escaped as \/.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("javascript:window.callBackData(\"https:\\/\\/example.test\\/scanLogin?code=q1\")", lastUrl(main));
    }

    /** An NV21 preview frame showing the QR code of text on white. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        byte[] frame = new byte[width * height * 3 / 2];
        // Only the first width × height bytes, the luma plane, are drawn on. The chroma half stays
        // at 255.
        Arrays.fill(frame, (byte) 255);
        // Three quarters of the shorter edge; a 640 × 480 preview gives a 360-pixel code.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    // Centres the code and paints dark modules black. For 640 × 480 and side 360
                    // the offsets are 60 rows and 140 columns, so module (x, y) lands at index (60
                    // + y) × 640 + 140 + x.
                    frame[((height - side) / 2 + y) * width + (width - side) / 2 + x] = 0;
                }
            }
        }
        return frame;
    }

    @Test
    public void updateAndDeviceInfo() throws Exception {
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("860000000000001");
        shadowOf(phone).setSimSerialNumber("8986");
        // This reply has a one-character prefix before the JSON object, which substring(1) drops.
        JSONObject update = new JSONObject(call("getUpdateInfo", "[]").substring(1));
        assertEquals("cn.com.alnevex.kaicheng", update.getString("packageName"));
        assertEquals(69, update.getInt("versionCode"));
        assertEquals("3.2.6", update.getString("versionName"));
        // The reported id is the SIM serial followed by the device id: "8986" + "860000000000001".
        assertEquals("8986860000000000001", update.getString("deviceId"));

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setRssi(-60);
        shadowOf(wifi).setConnectionInfo(connection);
        JSONObject device = new JSONObject(call("getDeviceInfo", "[]").substring(1));
        assertEquals("WIFI", device.getString("signalType"));
        // On Wi-Fi the strength is the RSSI mapped to a level from 0 to 4; -60 dBm goes through
        // calculateSignalLevel with 5 levels.
        assertEquals(WifiManager.calculateSignalLevel(-60, 5), device.getInt("signalStrength"));
        assertEquals(android.os.Build.MODEL, device.getString("phoneModel"));
        assertEquals(android.os.Build.VERSION.RELEASE, device.getString("systemVersion"));

        // An LTE mobile network is reported as "4G", with the strength taken from MainActivity.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        device = new JSONObject(call("getDeviceInfo", "[]").substring(1));
        assertEquals("4G", device.getString("signalType"));
        assertEquals(main.getSignalStrength(), device.getInt("signalStrength"));

        // Neither action replies synchronously.
        assertNull(call("getDeviceId", "[]"));
        assertNull(call("hideLoadingImg", "[]"));
    }

    @Test
    public void routeAndNavigationScreens() throws Exception {
        // The arguments are current id, car id, address list and token. The list reaches the route
        // screen as JSON text, and no synchronous reply is given.
        assertNull(call("openAutoNaviRouteView", "[2,\"car9\",[{\"name\":\"解放碑充电站\"}],\"tok\"]"));
        Intent route = started();
        assertEquals(AutoNaviRouteActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(2, route.getIntExtra("currentId", 0));
        assertEquals("car9", route.getStringExtra("carId"));
        assertEquals("[{\"name\":\"解放碑充电站\"}]", route.getStringExtra("addressListStr"));
        assertEquals("tok", route.getStringExtra("token"));

        // The arguments are start latitude and longitude, an address, then end latitude and
        // longitude. The string "null" as address arrives as an empty address extra.
        assertEquals("SsOK", call("startNavi", "[29.56,106.57,\"null\",29.6,106.6]"));
        Intent navi = started();
        assertEquals(GPSNaviActivity.class.getName(), navi.getComponent().getClassName());
        assertEquals(29.56, navi.getDoubleExtra("slat", 0), 1e-9);
        assertEquals(106.6, navi.getDoubleExtra("elng", 0), 1e-9);
        assertEquals("", navi.getStringExtra("address"));
    }
}
