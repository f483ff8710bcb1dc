/*
 * Turns navigation prompts into speech. getInstance keeps one controller on the application
 * context, init creates the TextToSpeech engine, and onGetNavigationText queues each prompt behind
 * the ones before it. Of the AMapNaviListener callbacks, only that one does any work. Call init
 * before the navigation starts sending text, because prompts that arrive while tts is null are
 * dropped. destroy shuts the engine down and forgets the instance, so the next getInstance builds
 * a fresh controller that needs init again.
 */
package cn.com.alnevex.changancv.tools;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviStaticInfo;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.autonavi.tbt.NaviStaticInfo;
import com.autonavi.tbt.TrafficFacilityInfo;

import java.util.Locale;

/**
 * Speaks the navigation's texts through Android's TextToSpeech. It listens to the navigation like
 * the screen does and reads each onGetNavigationText aloud, in order.
 */
public class TTSController implements AMapNaviListener {
    private static TTSController instance;
    private final Context context;
    private TextToSpeech tts;
    private int utterance;

    private TTSController(Context context) {
        // Uses the application context, so the shared instance does not hold on to the screen it
        // was first made from.
        this.context = context.getApplicationContext();
    }

    public static synchronized TTSController getInstance(Context context) {
        if (instance == null) {
            instance = new TTSController(context);
        }
        return instance;
    }

    public void init() {
        // A second init keeps the engine that already exists.
        if (tts != null) {
            return;
        }
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // tts may already be null if destroy ran before the engine finished starting. The
                // language is set only after a good start.
                if (status == TextToSpeech.SUCCESS && tts != null) {
                    tts.setLanguage(Locale.CHINA);
                }
            }
        });
    }

    public void stopSpeaking() {
        if (tts != null) {
            // stop also drops any prompts still in the queue.
            tts.stop();
        }
    }

    public void destroy() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        synchronized (TTSController.class) {
            // Cleared under the same class lock that getInstance takes.
            instance = null;
        }
    }

    @Override
    public void onGetNavigationText(int type, String text) {
        if (tts != null && text != null) {
            // QUEUE_ADD makes a new prompt wait for the current one instead of cutting it off.
            // Each prompt gets its own id: navi1, navi2 and so on.
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, "navi" + (++utterance));
        }
    }

    /**
     * The remaining callbacks are required by the interface and do nothing here.
     */
    @Override
    public void onInitNaviFailure() {
    }

    @Override
    public void onInitNaviSuccess() {
    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo info) {
    }

    @Override
    public void OnUpdateTrafficFacility(TrafficFacilityInfo info) {
    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos) {
    }

    @Override
    public void hideCross() {
    }

    @Override
    public void hideLaneInfo() {
    }

    @Override
    public void onArriveDestination() {
    }

    @Override
    public void onArriveDestination(AMapNaviStaticInfo info) {
    }

    @Override
    public void onArriveDestination(NaviStaticInfo info) {
    }

    @Override
    public void onArrivedWayPoint(int index) {
    }

    @Override
    public void onCalculateMultipleRoutesSuccess(int[] routeIds) {
    }

    @Override
    public void onCalculateRouteFailure(int errorInfo) {
    }

    @Override
    public void onCalculateRouteSuccess() {
    }

    @Override
    public void onEndEmulatorNavi() {
    }

    @Override
    public void onGpsOpenStatus(boolean enabled) {
    }

    @Override
    public void onLocationChange(AMapNaviLocation location) {
    }

    @Override
    public void onNaviInfoUpdate(NaviInfo info) {
    }

    @Override
    @Deprecated
    public void onNaviInfoUpdated(AMapNaviInfo info) {
    }

    @Override
    public void onReCalculateRouteForTrafficJam() {
    }

    @Override
    public void onReCalculateRouteForYaw() {
    }

    @Override
    public void onStartNavi(int type) {
    }

    @Override
    public void onTrafficStatusUpdate() {
    }

    @Override
    public void showCross(AMapNaviCross cross) {
    }

    @Override
    public void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] laneBackgroundInfo, byte[] laneRecommendedInfo) {
    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo info) {
    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat stat) {
    }

    @Override
    public void notifyParallelRoad(int type) {
    }
}
