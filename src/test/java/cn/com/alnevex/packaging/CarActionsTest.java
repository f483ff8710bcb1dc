/*
 * Runs the car actions of InterfacePlugin against the local back end. Before each test a fresh
 * account is registered, signed in and given one car, and the tests reuse its token and carId. The
 * control helper sends carControl with a PIN and a command. The tests check the answers, the
 * parameters received on each back-end path, and the PIN dialog that showPinInput opens. The last
 * test points the base URL at the sign-in server, which has none of these paths, to get the error
 * answers.
 */
package cn.com.alnevex.packaging;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import cn.com.alnevex.customview.InputPinDialog;
import cn.com.alnevex.kaicheng.activity.AutoNaviRouteActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;
import stubs.backend.BackendKeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cars, devices, the PIN and remote control against the back end's stand-in, and the PIN input. */
public class CarActionsTest extends PageTestBase {
    static final String MOBILE = "13800000002";
    /**
     * Set by signInWithACar before each test and read by every test in the class.
     */
    String token;
    String carId;

    @Before
    public void signInWithACar() throws Exception {
        // The SMS code must be sent before regist so that lastCode can return it; the carId is
        // taken from carCreate's answer data.
        call("sendAuthCode", MOBILE, "regist");
        call("regist", MOBILE, "李四", "pass1234", "1", "", "", backend.accounts.lastCode(MOBILE), "null");
        token = call("login", new JSONObject().put("phone", MOBILE).put("password", "pass1234")).json()
                .getJSONObject("data").getString("token");
        carId = call("carCreate", "LS5A3CJC0JA000001", token).json().getJSONObject("data").getString("carId");
    }

    /**
     * Sends carControl as one JSON object; an empty pin means no PIN is given, and this helper
     * always sends wifiPassword empty.
     */
    JSONObject control(String pin, String command) throws Exception {
        return call("carControl", new JSONObject().put("token", token).put("pin", pin).put("carId", carId)
                .put("controlType", command).put("wifiPassword", "")).json();
    }

    @Test
    public void devicesAndCars() throws Exception {
        call("sendAuthCode", MOBILE, "addDevice");
        String code = backend.accounts.lastCode(MOBILE);
        // The tuid in addDevice's answer data is what unbind later takes.
        JSONObject device = call("addDevice", carId, "T-BOX-01", "2", code, token).json();
        String tuid = device.getJSONObject("data").getString("tuid");
        // A wrong SMS code is refused.
        assertFalse(call("addDevice", carId, "T-BOX-02", "2", "wrong", token).json().getBoolean("success"));
        assertTrue(call("unbind", tuid, carId, code, token).json().getBoolean("success"));
        // Unbinding the same device twice fails the second time.
        assertFalse(call("unbind", tuid, carId, code, token).json().getBoolean("success"));
        assertTrue(call("unbindCar", new JSONObject().put("token", token).put("carId", carId)).json().getBoolean("success"));
        // isNev is sent as "0", matching the flag startPage passed to setBaseUrl. Once the car is
        // unbound, its control status can no longer be read.
        assertEquals("0", backend.server.receivedOn("/appserver/api/user/unbindCar").get(0).param("isNev"));
        assertFalse(call("getControlStatus", carId, token).json().getBoolean("success"));
    }

    @Test
    public void controlWithoutPin() throws Exception {
        // With no PIN set, an empty pin goes straight to secretControl as a form post, and no PIN
        // verify code is requested.
        JSONObject answer = control("", "horn");
        assertTrue(answer.getBoolean("success"));
        String taskId = answer.getJSONObject("data").getString("taskId");
        StubServer.Request sent = backend.server.receivedOn("/api/car/secretControl").get(0);
        assertEquals("application/x-www-form-urlencoded", sent.headers.get("content-type"));
        assertEquals("horn", sent.param("controlType"));
        assertTrue(backend.server.receivedOn("/api/car/createPinVerifyCode").isEmpty());

        // The status shows no PIN set and records this command as the last task, which either info
        // action can then look up by task id.
        JSONObject status = call("getControlStatus", carId, token).json().getJSONObject("data");
        assertFalse(status.getBoolean("pinSet"));
        assertEquals(taskId, status.getJSONObject("lastTask").getString("taskId"));
        assertEquals("horn", call("getCarControlInfo", taskId, carId, token).json().getJSONObject("data").getString("controlType"));
        assertEquals("done", call("getControlInfoByTaskId", taskId, taskId, token).json().getJSONObject("data").getString("status"));
    }

    @Test
    public void controlWithPin() throws Exception {
        // setPin needs the account password: a wrong one fails, and the right one sets PIN 1234.
        assertFalse(call("setPin", carId, "1234", "wrong", "", token, "1").json().getBoolean("success"));
        assertTrue(call("setPin", carId, "1234", "pass1234", "", token, "1").json().getBoolean("success"));
        // Once a PIN is set, control without one is refused with the PIN prompt message.
        JSONObject refused = control("", "unlock");
        assertEquals("请输入PIN码", refused.getString("msg"));

        // With a PIN, a verify code is first requested with the token. The command then goes to
        // secretControlByPinVerifyCode with the pin encrypted under BackendKeys.PIN.
        JSONObject answer = control("1234", "unlock");
        assertTrue(answer.getBoolean("success"));
        StubServer.Request sent = backend.server.receivedOn("/api/car/secretControlByPinVerifyCode").get(0);
        assertEquals("1234", BackendKeys.decrypt(sent.param("pin"), BackendKeys.PIN));
        assertEquals(token, backend.server.receivedOn("/api/car/createPinVerifyCode").get(0).param("token"));
        assertEquals("unlock", answer.getJSONObject("data").getString("controlType"));
        // A PIN other than the one set is refused with the PIN error message.
        assertEquals("PIN码错误", control("9999", "unlock").getString("msg"));

        // a new PIN through "forgot PIN": sent encrypted with the PIN key
        assertTrue(call("confirmFindPin", new JSONObject().put("token", token).put("carId", carId).put("pin", "5678")).json().getBoolean("success"));
        // After confirmFindPin, the new PIN 5678 controls the car.
        assertTrue(control("5678", "unlock").getBoolean("success"));
        // A wifi command carries wifiPassword, and the answer reports that it was set.
        JSONObject wifi = call("carControl", new JSONObject().put("token", token).put("pin", "5678").put("carId", carId)
                .put("controlType", "wifi").put("wifiPassword", "wifi-secret")).json();
        assertTrue(wifi.getJSONObject("data").getBoolean("wifiPasswordSet"));
    }

    @Test
    public void pinInputOpensOnTheRouteScreenFromThePagesThread() throws Exception {
        // The route screen is started first, with an empty address list, because the PIN dialog is
        // expected to open on it.
        Robolectric.buildActivity(AutoNaviRouteActivity.class, new Intent(activity, AutoNaviRouteActivity.class)
                .putExtra("addressListStr", "[]").putExtra("currentId", 0)).setup();
        // showPinInput is sent from a background thread, as the page's bridge would send it. join
        // waits for the call, and idling the looper runs what it posted to the main thread.
        Thread bridge = new Thread(new Runnable() {
            public void run() {
                exec("showPinInput", "RemoteControlFunc");
            }
        });
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        // The newest dialog must be a showing InputPinDialog.
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin instanceof InputPinDialog && pin.isShowing());
    }

    @Test
    public void failedControlAnswersAnError() throws Exception {
        call("setBaseUrl", signInServer.url(), "0"); // a server without the back end's paths
        // Both without and with a PIN, a failed control answers an error with the connection
        // message, and a failed task lookup also answers an error.
        Answer answer = call("carControl", new JSONObject().put("token", token).put("pin", "").put("carId", carId));
        assertFalse(answer.ok);
        assertEquals("连接服务器失败，请检查网络状况", answer.text);
        Answer withPin = call("carControl", new JSONObject().put("token", token).put("pin", "1234").put("carId", carId));
        assertEquals("连接服务器失败，请检查网络状况", withPin.text);
        assertFalse(call("getCarControlInfo", "1", carId, token).ok);
    }
}
