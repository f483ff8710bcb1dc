/*
 * Runs the page's account actions on InterfacePlugin end to end. Each test sends an action through
 * PageTestBase's call or exec and checks the decoded answer. It also checks what the local back
 * end received or what the app saved through SPreUtil. The register helper chains sending an SMS
 * code, reading that code back from the back end's accounts, registering and signing in, and later
 * tests start from the token it returns. Other tests check the static fields on InterfacePlugin
 * and WXIDInfoEntry that setBaseUrl and updateFlag change.
 */
package cn.com.alnevex.packaging;

import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.kaicheng.entity.WXIDInfoEntry;
import cn.com.alnevex.motorcade.SPreUtil;

import org.json.JSONObject;
import org.junit.Test;

import stubs.backend.BackendKeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The page's account actions against the back end's stand-in. */
public class AccountActionsTest extends PageTestBase {
    /**
     * Every test registers this one number; PageTestBase starts a fresh back end before each test,
     * so the number is free each time.
     */
    static final String MOBILE = "13800000001";

    /** Registers MOBILE with an SMS code and signs in: the sign-in's data (token, mobile...). */
    JSONObject register(String password) throws Exception {
        // The SMS code must be requested with usage "regist" before registering. The back end's
        // accounts keep the last code for each number, and the test reads it from there.
        assertTrue(call("sendAuthCode", MOBILE, "regist").json().getBoolean("success"));
        String code = backend.accounts.lastCode(MOBILE);
        // Arguments are positional and start with phone, name and password. The code from the
        // previous step must be passed for the registration to succeed.
        assertTrue(call("regist", MOBILE, "张三", password, "1", "1990-01-01", "", code, "null").json().getBoolean("success"));
        // Sign-in takes a single JSON object with phone and password rather than positional
        // arguments, and the helper returns the data object of its answer.
        return call("login", new JSONObject().put("phone", MOBILE).put("password", password)).json().getJSONObject("data");
    }

    @Test
    public void setBaseUrlPicksTheBackEndAndTheSignInSettings() throws Exception {
        // startPage called setBaseUrl with flag "0", so the application's base URL is the back end
        // and IS_NEV is "0".
        assertEquals(backend.url(), IMUserApplication.instance().getBaseUrl());
        assertEquals("0", InterfacePlugin.IS_NEV);
        // setBaseUrl answers with empty text. Flag "1" switches the app id and client secret to
        // the test set and sets IS_NEV to "1".
        assertEquals("", call("setBaseUrl", "http://demo.vendor.example/", "1").text);
        assertEquals("kaicheng-test", WXIDInfoEntry.CAC_APP_ID);
        assertEquals("kaicheng-test-secret", WXIDInfoEntry.client_secret);
        assertEquals("1", InterfacePlugin.IS_NEV);
        // With a null flag the app id switches back, while IS_NEV keeps its earlier value "1".
        call("setBaseUrl", backend.url(), null);
        assertEquals("kaicheng", WXIDInfoEntry.CAC_APP_ID);
        assertEquals("1", InterfacePlugin.IS_NEV);
    }

    @Test
    public void registerSignInAndOut() throws Exception {
        // A code that was never sent fails the check.
        assertFalse(call("checkAuthCode", MOBILE, "1", "000000x", "regist").json().getBoolean("success"));
        call("sendAuthCode", MOBILE, "regist");
        // The usage argument reaches the back end as the usage parameter of the SMS request.
        assertEquals("regist", backend.server.receivedOn("/api/sms/sendAuthcode").get(0).param("usage"));
        assertTrue(call("checkAuthCode", MOBILE, "1", backend.accounts.lastCode(MOBILE), "regist").json().getBoolean("success"));

        JSONObject data = register("pass1234");
        assertEquals(MOBILE, data.getString("mobile"));
        assertEquals(MOBILE, SPreUtil.getString(activity, "phoneNum", ""));
        // Sign-in posts to the sercretLoginSolid path with the phone encrypted under
        // BackendKeys.PASSWORD; decrypting it gives back the number.
        stubs.StubServer.Request login = backend.server.receivedOn("/api/user/sercretLoginSolid").get(0);
        assertEquals(MOBILE, BackendKeys.decrypt(login.param("phone"), BackendKeys.PASSWORD));
        assertEquals("3.2.6", login.param("appVersion"));
        // The app keeps the password parameter as sent, already encrypted, under the key
        // "password".
        assertEquals(login.param("password"), SPreUtil.getString(activity, "password", ""));

        // without phone and password the kept ciphertexts sign in again
        assertTrue(call("login", new JSONObject().put("phone", "undefined").put("password", "")).json().getBoolean("success"));
        JSONObject wrong = call("login", new JSONObject().put("phone", MOBILE).put("password", "nope")).json();
        assertFalse(wrong.getBoolean("success"));
        assertEquals("用户名或密码错误", wrong.getString("msg"));

        // A token serves one logout only; the second call fails because that token was already
        // signed out.
        assertTrue(call("logout", data.getString("token")).json().getBoolean("success"));
        assertFalse(call("logout", data.getString("token")).json().getBoolean("success"));

        // loginFan is sent without waiting for an answer. Its encrypted phone and password are
        // already saved when the next lines read them, even for a number that was never
        // registered.
        exec("loginFan", new JSONObject().put("phone", "13900000009").put("password", "other"));
        assertEquals("13900000009", BackendKeys.decrypt(SPreUtil.getString(activity, "phone", ""), BackendKeys.PASSWORD));
        assertEquals("other", BackendKeys.decrypt(SPreUtil.getString(activity, "password", ""), BackendKeys.PASSWORD));
    }

    @Test
    public void passwordAndPhoneChanges() throws Exception {
        String token = register("pass1234").getString("token");
        call("sendAuthCode", MOBILE, "findPassword");
        assertTrue(call("findPassword", MOBILE, "found5678", backend.accounts.lastCode(MOBILE)).json().getBoolean("success"));
        // validatePassword accepts only the current password: the one set through findPassword
        // passes and the old one fails.
        assertTrue(call("validatePassword", "found5678", "", MOBILE, token).json().getBoolean("success"));
        assertFalse(call("validatePassword", "pass1234", "", MOBILE, token).json().getBoolean("success"));

        // the page sends these encrypted with encryptContent
        String oldSecret = call("encryptContent", "found5678").text;
        String newSecret = call("encryptContent", "new9012").text;
        // updatePassword takes the new ciphertext, the token and the old ciphertext. Repeating it
        // fails because the old password no longer matches.
        assertTrue(call("updatePassword", newSecret, token, oldSecret).json().getBoolean("success"));
        assertFalse(call("updatePassword", newSecret, token, oldSecret).json().getBoolean("success"));

        // Changing the phone needs a code sent to the new number with usage "updatePhone".
        // Afterwards, sign-in works with the new number and the new password.
        call("sendAuthCode", "13700000002", "updatePhone");
        JSONObject moved = call("updatePhone", new JSONObject().put("token", token).put("phone", "13700000002")
                .put("authCode", backend.accounts.lastCode("13700000002"))).json();
        assertEquals("13700000002", moved.getJSONObject("data").getString("mobile"));
        assertTrue(call("login", new JSONObject().put("phone", "13700000002").put("password", "new9012")).json().getBoolean("success"));
    }

    @Test
    public void encryptAndDecryptWithTheShippedKey() throws Exception {
        // encryptContent and decryptContent use the same key as BackendKeys.PASSWORD, so text,
        // including non-ASCII text, round-trips in either direction.
        Answer secret = call("encryptContent", "车架号 LS5A3");
        assertTrue(secret.ok);
        assertEquals("车架号 LS5A3", BackendKeys.decrypt(secret.text, BackendKeys.PASSWORD));
        Answer plain = call("decryptContent", BackendKeys.encrypt("来自后台", BackendKeys.PASSWORD));
        assertTrue(plain.ok);
        assertEquals("来自后台", plain.text);
        // Input that does not decrypt gets an error answer carrying the fixed failure message.
        Answer bad = call("decryptContent", "bm90IGEgY2lwaGVy");
        assertFalse(bad.ok);
        assertEquals("decrypt fail!!", bad.text);
    }

    @Test
    public void catchCrashInfoHandsOverTheLastCrashOnce() throws Exception {
        // catchCrashInfo reports hasNoInfo until an uncaught exception has been recorded.
        assertTrue(call("catchCrashInfo").json().getBoolean("hasNoInfo"));
        // The exception is thrown on its own thread so that it reaches the uncaught-exception
        // handler instead of failing the test thread; join waits until the thread has died.
        Thread crashing = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("boom");
            }
        });
        crashing.start();
        crashing.join();
        JSONObject crash = call("catchCrashInfo").json();
        assertTrue(crash.getString("phoneType").contains("Android"));
        assertTrue(crash.getString("errorStatck").contains("IllegalStateException: boom"));
        assertTrue(call("catchCrashInfo").json().getBoolean("hasNoInfo"));
    }

    @Test
    public void callnativeAndUpdateFlag() throws Exception {
        call("sendAuthCode", MOBILE, "regist");
        // callnative posts the object's fields to the full URL it is given and answers with the
        // response. Here it checks the code that was just sent.
        JSONObject answer = call("callnative", backend.url() + "/api/sms/checkAuthcode", new JSONObject()
                .put("contact", MOBILE).put("authcode", backend.accounts.lastCode(MOBILE))).json();
        assertTrue(answer.getBoolean("success"));
        // A path the back end does not serve gets an error answer.
        assertFalse(call("callnative", backend.url() + "/no/such/path", new JSONObject()).ok);

        // updateFlag sets the static UP_FLAG to its boolean argument, and the value is visible as
        // soon as exec returns.
        exec("updateFlag", true);
        assertTrue(InterfacePlugin.UP_FLAG);
        exec("updateFlag", false);
        assertFalse(InterfacePlugin.UP_FLAG);
    }

    @Test
    public void failedRequestsAnswerErrors() throws Exception {
        call("setBaseUrl", signInServer.url(), "0"); // a server without the back end's paths
        // Sign-in and sign-out answer the network message as plain text, while regist answers an
        // error with the connection message.
        assertEquals("网络开小差", call("login", new JSONObject().put("phone", MOBILE).put("password", "x")).text);
        assertEquals("网络开小差", call("logout", "t").text);
        Answer regist = call("regist", MOBILE, "n", "p", "1", "", "", "1", "null");
        assertFalse(regist.ok);
        assertEquals("连接服务器失败，请检查网络状况", regist.text);
    }
}
