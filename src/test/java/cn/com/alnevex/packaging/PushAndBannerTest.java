/*
 * Drives sign-up, login and car creation through the page plugin, seeds three banners on the
 * backend, then runs sendUserInfo and checks what it leaves behind. Some results appear at once:
 * the banner token in preferences and the agent's user id. The rest appear only after the delayed
 * tag request on TokenManager's worker thread has run: the push registration id, alias, tags and
 * banner entries. A relaunch then checks that the splash dialog draws the newer banner and prunes
 * the expired one. The static SplashDialog flag that records a shown banner is cleared by
 * reflection in a finally block, so later launches start fresh.
 */
package cn.com.alnevex.packaging;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import cn.com.alnevex.changancv.cache.BannerCache;
import cn.com.alnevex.changancv.cache.CacheUtil;
import cn.com.alnevex.changancv.view.SplashDialog;
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.motorcade.SPreUtil;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;

import stubs.backend.CarRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** sendUserInfo hands the signed-in user to TokenManager: push alias and tags, splash banners. */
public class PushAndBannerTest extends PageTestBase {
    /**
     * One hour in milliseconds, used to place each banner's start and end around the current time.
     */
    static final long HOUR = 3600000L;

    @Test
    public void sendUserInfoRegistersPushAndCachesTheBannerForTheNextStart() throws Exception {
        String mobile = "13800000004";
        call("sendAuthCode", mobile, "regist");
        call("regist", mobile, "王五", "pass1234", "1", "", "", backend.accounts.lastCode(mobile), "null");
        JSONObject user = call("login", new JSONObject().put("phone", mobile).put("password", "pass1234")).json().getJSONObject("data");
        String token = user.getString("token");
        String userId = user.getString("userId");
        String carId = call("carCreate", "LS5A3CJC0JA000004", token).json().getJSONObject("data").getString("carId");
        long now = System.currentTimeMillis();
        // Both live banners share the same window and the same third argument. The one added with
        // 200 is the one the cached entry below is expected to describe.
        backend.banners.add(now - HOUR, now + HOUR, 2, 100, 0x336699);
        backend.banners.add(now - HOUR, now + HOUR, 2, 200, 0x993366);
        // This banner ended an hour ago. It is expected to stay in the preferences after
        // sendUserInfo and to be removed only at the next start.
        backend.banners.add(now - 2 * HOUR, now - HOUR, 3, 300, 0x000000);

        exec("sendUserInfo", token, userId);
        assertEquals(token, SPreUtil.getString(activity, "banner_token_key", ""));
        assertEquals(userId, MobileDispatcher.uid);
        // Right after sendUserInfo no tag request has reached the backend. It is sent only once
        // the worker looper is advanced below.
        assertTrue(backend.server.receivedOn("/appserver/api/car/getJpushTags").isEmpty());

        // the tag request waits 10 s on TokenManager's own thread, which ends when the banners are in
        HandlerThread worker = null;
        // Finds the worker by name among all live threads. If none matches, worker stays null and
        // the getLooper call below throws.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().equals("handler-thread") && thread.isAlive()) {
                worker = (HandlerThread) thread;
            }
        }
        // The Robolectric looper shadow moves the worker's clock on by 10 seconds, so the delayed
        // request runs without a real wait. join then waits up to 10 s of real time for the thread
        // to end, and idling the main looper runs whatever it posted back.
        shadowOf(worker.getLooper()).idleFor(Duration.ofSeconds(10));
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences push = activity.getSharedPreferences("jpush", 0);
        SharedPreferences banners = activity.getSharedPreferences(SplashDialog.FILE_NAME, 0);
        // The backend stores the push registration id under the user id, so this checks that the
        // id JPush reports on the device is the one that was sent.
        assertEquals(JPushInterface.getRegistrationID(activity), backend.cars.pushIds.get(userId));
        // The alias is the environment prefix plus the user id with every hyphen removed.
        assertEquals(CarRoutes.ENV + "_" + userId.replace("-", ""), push.getString("alias", null));
        Set<String> tags = push.getStringSet("tags", null);
        assertTrue(tags.contains(CarRoutes.ENV + "_user") && tags.contains(CarRoutes.ENV + "_car_" + carId));

        // Each banner's preference key is the MD5 of this download URL with the banner's image
        // handler appended, so the test rebuilds the keys the app uses.
        String url = backend.url() + "/filecloud/filedown/down?token=" + token + "&dsshandle=";
        String older = CacheUtil.encodeMd5(url + backend.banners.banners.get(0).imageHandler);
        String newer = CacheUtil.encodeMd5(url + backend.banners.banners.get(1).imageHandler);
        String expired = CacheUtil.encodeMd5(url + backend.banners.banners.get(2).imageHandler);
        // Only the later of the two live banners is kept. Its value joins the start time, end
        // time, 2, 2 and 200 with hyphens.
        assertEquals(now - HOUR + "-" + (now + HOUR) + "-2-2-200", banners.getString(newer, null));
        assertFalse(banners.contains(older));
        assertNull(BannerCache.getInstance().get(older));
        // The expired banner is still listed at this point. It is pruned at the next start, which
        // is asserted after launch.
        assertTrue(banners.contains(expired));

        // the next start shows the newer banner
        Field shown = SplashDialog.class.getDeclaredField("sHasBannerShown");
        // sHasBannerShown is private and static, so reflection is needed to reset it after the
        // launch.
        shown.setAccessible(true);
        try {
            launch(null);
            Dialog splash = ShadowDialog.getLatestDialog();
            View skip = splash.findViewById(R.id.tv_red_skip);
            assertNotNull(skip);
            // The skip button's parent carries the banner as its BitmapDrawable background.
            // assertSame requires the very bitmap that BannerCache holds under the newer key.
            assertSame(BannerCache.getInstance().get(newer), ((BitmapDrawable) ((View) skip.getParent()).getBackground()).getBitmap());
            assertFalse(banners.contains(expired));
        } finally {
            // Reset even when an assertion fails. The flag is static and would otherwise hold its
            // value into later launches in the same JVM.
            shown.set(null, false);
        }
    }
}
