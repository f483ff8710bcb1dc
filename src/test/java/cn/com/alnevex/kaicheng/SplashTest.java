/*
 * Tests the splash dialog and the first-start guide against a stub banner backend. Before and
 * after each test the static flag sBasBannerShown is cleared by reflection so each case acts as a
 * fresh process, and the base URL is pointed at the stub server. cache() writes a banner's entry
 * (and optionally its image) as the app expects to find it, and shown() reads back which bitmap
 * the dialog displays, treating the built-in art as none. The tests cover the first-start guide,
 * how a banner is chosen and rotated by validity and priority, and the countdown and tap or skip
 * logs.
 */
package cn.com.alnevex.kaicheng;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import cn.com.alnevex.changancv.cache.BannerCache;
import cn.com.alnevex.changancv.cache.CacheUtil;
import cn.com.alnevex.changancv.view.SplashDialog;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.motorcade.SPreUtil;
import stubs.StubServer;
import stubs.backend.BannerRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashTest extends AppTestBase {
    private static final long HOUR = 3600000L;
    private StubServer server;
    private BannerRoutes backend;

    @Before
    public void startBackend() throws Exception {
        server = new StubServer();
        backend = BannerRoutes.install(server);
        server.start();
        IMUserApplication.instance().setBaseUrl(server.url());
        // The flag is cleared after the server starts so that the first dialog in each case may
        // show a banner.
        bannerShown(false);
    }

    @After
    public void stopBackend() throws Exception {
        server.stop();
        bannerShown(false);
    }

    /** SplashDialog shows a banner once per process; each case here is a process of its own. */
    private static void bannerShown(boolean shown) throws Exception {
        Field field = SplashDialog.class.getDeclaredField("sHasBannerShown");
        field.setAccessible(true);
        field.set(null, shown);
    }

    @Test
    public void firstStartShowsSplashAndGuideLaterStartsNoGuide() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> first = launch(null);
        Dialog splash = ShadowDialog.getLatestDialog();
        // On a first start the splash dialog is showing and a GuideActivity intent has been
        // started.
        assertTrue(splash instanceof SplashDialog && splash.isShowing());
        Intent guide = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        GuideActivity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        ViewPager pager = (ViewPager) guideActivity.findViewById(R.id.guide_viewpager);
        View start = guideActivity.findViewById(R.id.guide_start);
        // The guide has 4 pages and its start button stays hidden until the last page, index 3.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.GONE, start.getVisibility());
        pager.setCurrentItem(3);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertTrue(guideActivity.isFinishing());

        // removeSplashScreen dismisses the splash, and the full pause, stop and destroy ends the
        // first activity before the second launch.
        first.get().removeSplashScreen();
        assertFalse(splash.isShowing());
        first.pause().stop().destroy();

        MainActivity second = launch(null).get();
        // On a later start no guide is started, but the splash still shows.
        assertNull(shadowOf(second).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Caches a banner as TokenManager does: its image, and its entry in "banner_cache". */
    private String cache(BannerRoutes.Banner banner, boolean download) {
        // The key is CacheUtil.encodeMd5 of the download URL, which is the key that
        // BannerCache.get is later called with.
        String url = server.url() + BannerRoutes.DOWNLOAD + "?token=t1&dsshandle=" + banner.imageHandler;
        if (download) {
            BannerCache.getInstance().downAndSavePic(url);
        }
        String key = CacheUtil.encodeMd5(url);
        // The value joins validStart, validEnd, priority, wallpaperId and updateAt with "-", so a
        // banner with priority 2 stores a value whose third field is 2.
        RuntimeEnvironment.getApplication().getSharedPreferences(SplashDialog.FILE_NAME, 0).edit()
                .putString(key, banner.validStart + "-" + banner.validEnd + "-" + banner.priority + "-"
                        + banner.wallpaperId + "-" + banner.updateAt).commit();
        return key;
    }

    private static Bitmap shown(Dialog dialog) {
        // The banner is the background of the skip view's parent; anything that is not a bitmap
        // counts as no banner.
        Drawable background = ((View) dialog.findViewById(R.id.tv_red_skip).getParent()).getBackground();
        if (!(background instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap bitmap = ((BitmapDrawable) background).getBitmap();
        int art = shadowOf(bitmap).getCreatedFromResId();
        // Bitmaps made from the screen or vue_loading resources are the built-in art, so they also
        // count as no banner.
        return art == R.drawable.screen || art == R.mipmap.vue_loading ? null : bitmap;
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs what falls due, so timed steps run
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void bannerIsChosenByValidityThenPriorityInTurn() throws Exception {
        long now = System.currentTimeMillis();
        // Going by the names and assertions, the first two arguments are the validity window and
        // the third is the priority: expired ended an hour ago, future starts in an hour, noImage
        // has no downloaded image, and low, high and middle are valid with priorities 1, 3 and 2.
        String expired = cache(backend.add(now - 2 * HOUR, now - HOUR, 5, 1, 0x000000), true);
        String future = cache(backend.add(now + HOUR, now + 2 * HOUR, 9, 1, 0x111111), true);
        String noImage = cache(backend.add(now - HOUR, now + HOUR, 8, 1, 0x222222), false);
        String low = cache(backend.add(now - HOUR, now + HOUR, 1, 1, 0x333333), true);
        String high = cache(backend.add(now - HOUR, now + HOUR, 3, 1, 0x444444), true);
        String middle = cache(backend.add(now - HOUR, now + HOUR, 2, 1, 0x555555), true);

        MainActivity activity = launch(null).get();
        Dialog splash = ShadowDialog.getLatestDialog();
        // Of the valid banners with images, high (priority 3) is shown first, even though expired,
        // future and noImage have higher priority numbers.
        assertSame(BannerCache.getInstance().get(high), shown(splash));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tv_red_skip).getVisibility());
        SharedPreferences banners = activity.getSharedPreferences(SplashDialog.FILE_NAME, 0);
        // The expired and imageless entries are removed from the preferences and the expired image
        // from BannerCache, but the future banner is kept for later.
        assertFalse(banners.contains(expired));
        assertFalse(banners.contains(noImage));
        assertNull(BannerCache.getInstance().get(expired));
        assertTrue(banners.contains(future));

        // Once per process: a second splash shows the plain art.
        Dialog again = new SplashDialog(activity, R.drawable.screen);
        again.show();
        assertNull(shown(again));

        // Later starts go down the priorities, then round again from the top.
        String[] turns = {middle, low, high, middle};
        for (String key : turns) {
            bannerShown(false);
            Dialog next = new SplashDialog(activity, R.drawable.screen);
            next.show();
            assertSame(BannerCache.getInstance().get(key), shown(next));
        }
        // The last banner shown was middle, priority 2, so the stored current_play_priority ends
        // in "-2".
        assertTrue(SPreUtil.getString(activity, "current_play_priority", "").endsWith("-2"));
    }

    @Test
    public void bannerWaitsForItsCountdownAndLogsTapOrSkip() throws Exception {
        long now = System.currentTimeMillis();
        BannerRoutes.Banner banner = backend.add(now - HOUR, now + HOUR, 1, 1, 0x666666);
        cache(banner, true);
        // The token stored here is the one the tap and skip logs are expected to carry.
        SPreUtil.setValue(RuntimeEnvironment.getApplication(), SplashDialog.BANNER_TOKEY_KEY, "t1");

        // Tapped: the page's removeSplashScreen waits for the countdown's end and 2 s more.
        MainActivity activity = launch(null).get();
        Dialog splash = ShadowDialog.getLatestDialog();
        ((View) splash.findViewById(R.id.tv_red_skip).getParent()).performClick();
        activity.removeSplashScreen();
        assertTrue(splash.isShowing());
        // After 3000 ms the splash is still up; by 5100 ms it is gone, so the removal waits for
        // the countdown plus 2 s.
        idle(3000);
        assertTrue(splash.isShowing());
        idle(2100);
        assertFalse(splash.isShowing());

        // Skipped, before the page is ready: the loading art shows until removeSplashScreen.
        bannerShown(false);
        Dialog skipped = new SplashDialog(activity, R.drawable.screen);
        skipped.show();
        // Skipping before removeSplashScreen replaces the banner with the loading art, and the
        // dialog stays until it is dismissed.
        skipped.findViewById(R.id.tv_red_skip).performClick();
        assertNull(shown(skipped));
        assertTrue(skipped.isShowing());
        skipped.dismiss();
        assertFalse(skipped.isShowing());

        // The logs arrive asynchronously, so the loop waits up to 100 × 50 ms = 5 s for both.
        for (int i = 0; i < 100 && backend.logs.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, backend.logs.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("t1", backend.logs.get(i).get("token"));
            assertEquals(banner.wallpaperId, backend.logs.get(i).get("imageLocation"));
        }
        // Each log goes out on a thread of its own, so they may arrive in either order.
        assertEquals("ignoretouch", String.join("", new java.util.TreeSet<String>(java.util.Arrays.asList(
                backend.logs.get(0).get("actionType"), backend.logs.get(1).get("actionType")))));
    }
}
