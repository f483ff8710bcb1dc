/*
 * Robolectric tests that drive SpeakActivity only through its JavaScript bridge, the same way the
 * loaded page would. open() builds a fully set-up activity from a plain intent. callFromPage then
 * invokes the bridge's call method by reflection and idles the main looper so that posted replies
 * run. It returns the WebView's last loaded URL, and that URL is where each reply to the page
 * shows up. Assertions check that URL for the caller's callback id, echoed as responseId, and for
 * the JSON payload, which is escaped a second time because it travels as a string inside the outer
 * JSON message.
 */
package com.lorleto.speaklibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import cn.com.alnevex.kaicheng.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The manual page and its bridge handlers, as AppInfo "Handbook" opens it (no extras). */
public class SpeakActivityTest extends AppTestBase {
    /**
     * Set by open(); the recreate test does not use it and builds its own controller so it can
     * call recreate().
     */
    private SpeakActivity activity;
    private WebView webView;

    private void open() {
        activity = Robolectric.buildActivity(SpeakActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SpeakActivity.class)).setup().get();
        webView = (WebView) activity.findViewById(R.id.webView);
    }

    /** Calls a handler the way the page's WebViewJavascriptBridge.callHandler does. */
    private String callFromPage(String handler, String data, String callbackId) throws Exception {
        // The bridge's concrete class is not visible to the test, so its call(handler, data,
        // callbackId) method is looked up by reflection on whatever object was registered as
        // "BridgeNative".
        Object bridge = shadowOf(webView).getJavascriptInterface("BridgeNative");
        Method call = bridge.getClass().getMethod("call", String.class, String.class, String.class);
        call.setAccessible(true);
        call.invoke(bridge, handler, data, callbackId);
        // Replies are posted to the main looper, so without idling, getLastLoadedUrl could still
        // return the earlier page rather than the reply.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void recordsSpeechAndAnswersThePage() throws Exception {
        open();
        // With no extras in the intent, the activity loads the ebook index page from assets.
        assertEquals("file:///android_asset/ebook/index.html", shadowOf(webView).getLastLoadedUrl());
        callFromPage("startRecord", "", "cb_1");
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The recognizer that startRecord created must have been started with the "vad" extra set
        // to "touch".
        assertEquals("touch", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra("vad"));
        callFromPage("stopRecord", "", "cb_2");
        Bundle results = new Bundle();
        // A single recognised phrase is fed in as the result list. The reply is expected to carry
        // cb_2 from stopRecord, not cb_1 from startRecord.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("打开空调")));
        shadowOf(recognizer).triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idle();
        String reply = shadowOf(webView).getLastLoadedUrl();
        assertTrue(reply, reply.contains("\"responseId\":\"cb_2\""));
        assertTrue(reply, reply.contains("\\\"content\\\":\\\"打开空调\\\""));
        assertTrue(reply, reply.contains("\\\"status\\\":true"));
    }

    @Test
    public void checkPermissionAnswersWhetherAllFourAreGranted() throws Exception {
        open();
        String denied = callFromPage("checkPermission", "", "cb_1");
        // The shadow application starts with none of the four permissions, so status is false. The
        // trailing comma shows that further fields follow status.
        assertTrue(denied, denied.contains("\"responseId\":\"cb_1\"") && denied.contains("{\\\"status\\\":false,"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String granted = callFromPage("checkPermission", "", "cb_2");
        assertTrue(granted, granted.contains("\"responseId\":\"cb_2\"") && granted.contains("{\\\"status\\\":true,"));
    }

    @Test
    public void recreatedScreenReleasesTheOldOneAndLeavesVolumeKeysToAndroid() {
        ActivityController<SpeakActivity> controller = Robolectric.buildActivity(SpeakActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SpeakActivity.class)).setup();
        // The recognizer and WebView are captured before recreate(), because afterwards
        // getLatestSpeechRecognizer would return the new instance.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        WebView page = (WebView) controller.get().findViewById(R.id.webView);
        controller.recreate();
        assertTrue(shadowOf(recognizer).isDestroyed());
        assertTrue(shadowOf(page).wasDestroyCalled());
        // false means the activity does not consume the volume key, so the system still handles
        // it.
        assertFalse(controller.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void asksPermissionSharesAndGoesBack() throws Exception {
        open();
        callFromPage("askPermission", "", "cb_1");
        String[] perms = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(4, perms.length);
        int[] granted = new int[4];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Calling the callback directly grants nothing at the shadow level; the test answers
        // request code 0 with all four permissions granted.
        activity.onRequestPermissionsResult(0, perms, granted);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("\"responseData\":\"{\\\"status\\\":true,\\\"code\\\":0}\""));

        // The grants are repeated on the shadow application because the onRequestPermissionsResult
        // call above does not change what checkSelfPermission reports.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        callFromPage("shareToApps", "{\"title\":\"说明书\",\"description\":\"空调\",\"url\":\"http://127.0.0.1/m\","
                + "\"image\":\"\",\"image_thumb\":\"\",\"platform\":\"wechat\"}", "cb_2");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected text is the description and the url joined by a newline, the form the share
        // stub builds from its text and url fields.
        assertEquals("空调\nhttp://127.0.0.1/m", send.getStringExtra(Intent.EXTRA_TEXT));
        String started = shadowOf(webView).getLastLoadedUrl();
        // Code 101 arrives under "data" as soon as the chooser is started, before any outcome is
        // known.
        assertTrue(started, started.contains("\"data\":\"{\\\"status\\\":true,\\\"code\\\":101}\""));
        // Delivering RESULT_OK for the chooser intent and idling leads to code 102 being sent to
        // the page.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("{\\\"status\\\":true,\\\"code\\\":102}"));

        // goBack needs no data or callback id and finishes the activity.
        callFromPage("goBack", "", "");
        assertTrue(activity.isFinishing());
    }
}
