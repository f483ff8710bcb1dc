/*
 * Runs the dash-cam video screens against a local DashCam server whose URL is put into
 * GlobalConfig before each test. The tests cover playback and download, the save and delete menu
 * for the phone copy and for the card file, download states driven by Wi-Fi and leftover .tmp
 * files, and the panorama screen. A finished download leaves the .mp4 in the external Downloads
 * folder, with a thumbnail, an InfoDao row and a preference. While it runs, the same name with
 * .tmp stands in Downloads. Downloads and dash-cam requests answer later, so the tests poll with
 * waitFor. Taps go through click so that each one is counted.
 */
package cn.com.alnevex.kaicheng.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.rendalia.common.GlobalConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.com.alnevex.greendao.InfoDao;
import cn.com.alnevex.kaicheng.AppTestBase;
import cn.com.alnevex.kaicheng.Download.OnDownloadListeners;
import cn.com.alnevex.kaicheng.MainActivity;
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.kaicheng.entity.Info;
import cn.com.alnevex.motorcade.SPreUtil;
import stubs.StubServer;
import stubs.dashcam.DashCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dash-cam video screens as AppInfo playBackVideo / playPanoBackVideo start them. */
public class VideoScreensTest extends AppTestBase {
    /**
     * The stem of this name is what the .tmp and thumbnail files are named after.
     */
    private static final String NAME = "20240501_120000.mp4";
    /**
     * A new dash-cam is made for each test and stopped in tearDown.
     */
    private DashCam cam;
    /**
     * open() builds each screen's intent from this activity, and the delete test reads its last
     * URL.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh main screen, and dashcamUrl is set to that test's dash-cam before
        // any video screen opens.
        main = launch(null).get();
        cam = new DashCam();
        GlobalConfig.instance().getJSONObject().put("dashcamUrl", cam.url());
    }

    @After
    public void tearDown() {
        cam.stop();
    }

    /**
     * fileSize is given as KB text, for example "1536KB" shows as 1.50M (1536 / 1024). url becomes
     * filePath, which both the player and the download use.
     */
    private Info info(String fileSize, String url) {
        // The page's JSON for one dash-cam file, parsed as AppInfo does.
        return new Gson().fromJson("{\"fileName\":\"" + NAME + "\",\"filePath\":\"" + url + "\",\"thumbnailPath\":\""
                + cam.url() + "/files/thumb.jpg\",\"createTime\":\"2024-05-01 12:00:00\",\"fileSize\":\""
                + fileSize + "\",\"fileType\":1}", Info.class);
    }

    private static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The state is CONNECTED, but the isConnected flag follows the argument. The tests below
        // show the video screen's Wi-Fi check going by that flag.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /**
     * Polls every 20 ms for up to 10 s. It idles the main looper on each turn so that results
     * posted from other threads reach the views. It fails with "timed out" when the time runs out.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A tap a moment after the last: the screens drop a second tap within half a second. */
    private static void click(View view) {
        // 600 ms is past the half-second window, so a tap is counted even right after the previous
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The player item holds its VideoView as its first child.
     */
    private static VideoView videoOf(View player) {
        return (VideoView) ((ViewGroup) player).getChildAt(0);
    }

    /**
     * The Info goes in as the "info" extra, the one the screens read it from.
     */
    private <T extends android.app.Activity> T open(Class<T> type, Info info) {
        return Robolectric.buildActivity(type, new Intent(main, type).putExtra("info", info)).setup().get();
    }

    @Test
    public void videoPlaysDownloadsAndDeletesTheLocalCopy() throws Exception {
        String url = cam.addFile(NAME, new byte[300000]);
        // The dash-cam holds the download back until the test lets it go.
        final CountDownLatch hold = new CountDownLatch(1);
        // This route replaces the file's answer. It blocks the server thread until the latch opens
        // (10 s at most), so the download is still running while the under-way states are checked.
        cam.server.route("/files/" + NAME, new StubServer.Route() {
            public Object answer(StubServer.Request request) throws Exception {
                hold.await(10, TimeUnit.SECONDS);
                return new byte[300000];
            }
        });
        wifi(true);
        final VideoActivity activity = open(VideoActivity.class, info("1536KB", url));
        final View root = activity.getWindow().getDecorView();
        assertEquals("文件大小  1.50M", text(root, R.id.file_size_tv));
        assertEquals("2024-05-01 12:00:00", text(root, R.id.date_tv));
        assertEquals("视屏预览", text(root, R.id.tv_middle));

        // Playing shows the player item and points its VideoView at the file's URL.
        click(root.findViewById(R.id.play_btn));
        View player = root.findViewById(R.id.video_player_item_1);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(url, shadowOf(videoOf(player)).getVideoURIString());

        click(root.findViewById(R.id.down_img));
        // While the download is held, the status reads 下载中, and a tap on the download row only
        // toasts.
        assertEquals("下载中", text(root, R.id.complete_or_underway_tv));
        click(root.findViewById(R.id.llyt_down));
        assertEquals("当前正在下载", ShadowToast.getTextOfLatestToast());
        // Releasing the latch lets the held answer send its 300000 bytes.
        hold.countDown();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "下载完成".equals(text(root, R.id.tv_down_status));
            }
        });
        File dir = activity.getExternalFilesDir("/Downloads/");
        File thumb = new File(activity.getExternalFilesDir("/thumbs/"), "20240501_120000.jpg");
        // When the download is done, the full file sits under the .mp4 name and the .tmp is gone.
        // There is also a thumbnail named after the stem, a database row pointing at the local
        // file, and the creation time saved under the file name.
        assertEquals(300000, new File(dir, NAME).length());
        assertFalse(new File(dir, NAME.replace(".mp4", ".tmp")).exists());
        assertTrue(thumb.exists());
        final InfoDao dao = IMUserApplication.getDaoSession().getInfoDao();
        Info stored = dao.queryBuilder().where(InfoDao.Properties.FileName.eq(NAME)).build().unique();
        assertEquals(new File(dir, NAME).getAbsolutePath(), stored.getFilePath());
        assertEquals("2024-05-01 12:00:00", SPreUtil.getString(activity, NAME, null));
        // The album copy.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new File(Environment.getExternalStorageDirectory(), "cvim/" + NAME).length() == 300000;
            }
        });

        // The copy is now on the phone: the menu offers no save, and delete removes the copy.
        click(root.findViewById(R.id.save_or_del_img));
        // The latest popup is the menu that was just opened.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // With a local copy present, the save row is hidden.
        assertEquals(View.GONE, menu.getContentView().findViewById(R.id.layout_save).getVisibility());
        menu.getContentView().findViewById(R.id.delet_ly).performClick();
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("将删除手机内存卡中的文件，且不可恢复，是否确定？", text(confirm.getWindow().getDecorView(), R.id.dialog_content));
        // Confirming removes the local file, thumbnail and row, and finishes the screen. The card
        // keeps its file, and the main page gets backFromNative().
        confirm.findViewById(R.id.dialog_submit).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(new File(dir, NAME).exists());
        assertFalse(thumb.exists());
        assertEquals(0, dao.queryBuilder().where(InfoDao.Properties.FileName.eq(NAME)).count());
        assertTrue(cam.hasFile(NAME));
        assertEquals("javascript:backFromNative()", lastUrl(main));
    }

    @Test
    public void dashCamSavesAndDeletesItsFile() throws Exception {
        // Here the file exists only on the dash-cam, so the menu offers save.
        final VideoActivity activity = open(VideoActivity.class, info("2048KB", cam.addFile(NAME, new byte[10])));
        View root = activity.getWindow().getDecorView();
        click(root.findViewById(R.id.save_or_del_img));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.layout_save).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "车机正在保存...".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(cam.isSaved(NAME));
        // The save request carries the file name as filename.
        assertEquals(NAME, cam.server.receivedOn("/dir/saveFile").get(0).param("filename"));

        click(root.findViewById(R.id.save_or_del_img));
        menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // After the save, the menu no longer offers save.
        assertEquals(View.GONE, menu.getContentView().findViewById(R.id.layout_save).getVisibility());
        menu.getContentView().findViewById(R.id.delet_ly).performClick();
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        // Deleting from the card uses different confirm wording from deleting the phone copy.
        assertEquals("将删除行车记录仪内存卡中的文件，且不可恢复，是否确定？", text(confirm.getWindow().getDecorView(), R.id.dialog_content));
        confirm.findViewById(R.id.dialog_submit).performClick();
        // The delete goes over HTTP, so the test waits for the screen to finish.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertFalse(cam.hasFile(NAME));
        // fileType "1" comes from the fileType in the Info JSON.
        assertEquals("1", cam.server.receivedOn("/dir/deleteFile").get(0).param("fileType"));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());

        // A second delete finds no such file on the card: the dash-cam refuses it.
        VideoActivity again = open(VideoActivity.class, info("2048KB", cam.url() + "/files/" + NAME));
        click(again.findViewById(R.id.save_or_del_img));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.delet_ly).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_submit).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "视频删除失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A refused delete only toasts and leaves the screen open.
        assertFalse(again.isFinishing());
    }

    @Test
    public void downloadStatesOnTheVideoScreen() throws Exception {
        // Off Wi-Fi nothing downloads.
        wifi(false);
        VideoActivity activity = open(VideoActivity.class, info("1024KB", cam.url() + "/files/" + NAME));
        final View root = activity.getWindow().getDecorView();
        click(root.findViewById(R.id.down_img));
        // With Wi-Fi not connected, the video screen refuses to download and only toasts.
        assertEquals("请先连接车机wifi", ShadowToast.getTextOfLatestToast());
        // A file the dash-cam no longer has fails, and its partial file goes.
        wifi(true);
        // The file was never added to the dash-cam in this test, so the request fails.
        click(root.findViewById(R.id.down_img));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "下载失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        File tmp = new File(activity.getExternalFilesDir("/Downloads/"), NAME.replace(".mp4", ".tmp"));
        assertFalse(tmp.exists());
        // After the failure, the download button is back and the cancel control is hidden.
        assertEquals(View.VISIBLE, root.findViewById(R.id.down_img).getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.clear_tv).getVisibility());

        // A download under way when the screen opens again is shown as such.
        tmp.createNewFile();
        // A .tmp already present when the screen opens is shown as under way. The screen registers
        // itself in OnDownloadListeners under the .tmp name.
        VideoActivity reopened = open(VideoActivity.class, info("1024KB", cam.url() + "/files/" + NAME));
        assertEquals("下载中", text(reopened.getWindow().getDecorView(), R.id.complete_or_underway_tv));
        assertSame(reopened, OnDownloadListeners.getMap().get(NAME.replace(".mp4", ".tmp")));
        // No download runs for that .tmp: cancel drops it.
        click(reopened.findViewById(R.id.clear_tv));
        assertEquals("取消下载成功", ShadowToast.getTextOfLatestToast());
        // Cancel deletes the .tmp even though no download was writing it.
        assertFalse(tmp.exists());

        // A downloaded file named without ".mp4" shows as downloaded, not as under way.
        Info mov = info("1024KB", cam.url() + "/files/" + NAME);
        mov.setFileName("20240501_120000.mov");
        // The .mov file is created directly in Downloads, so the screen treats it as already
        // downloaded.
        new File(activity.getExternalFilesDir("/Downloads/"), mov.getFileName()).createNewFile();
        View movRoot = open(VideoActivity.class, mov).getWindow().getDecorView();
        assertEquals("已下载", text(movRoot, R.id.tv_down_status));
        assertEquals(View.INVISIBLE, movRoot.findViewById(R.id.clear_tv).getVisibility());
    }

    @Test
    public void panoramaVideoPlaysAndDownloads() throws Exception {
        final String url = cam.addFile(NAME, new byte[2048]);
        wifi(false);
        // A .tmp that no download writes any more (the app was killed): shown under way until cancelled.
        File tmp = new File(main.getExternalFilesDir("/Downloads/"), NAME.replace(".mp4", ".tmp"));
        // The .tmp goes in the main activity's Downloads folder, the same folder the panorama
        // screen reads.
        tmp.createNewFile();
        PanoVideoActivity activity = open(PanoVideoActivity.class, info("2048KB", url));
        final View root = activity.getWindow().getDecorView();
        assertEquals("下载中", text(root, R.id.complete_or_underway_tv));
        click(root.findViewById(R.id.clear_tv));
        assertFalse(tmp.exists());
        // 2048KB / 1024 gives 2.00M.
        assertEquals("文件大小  2.00M", text(root, R.id.tv_file_size));
        // The panorama screen hides the save and delete menu.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.save_or_del_img).getVisibility());
        click(root.findViewById(R.id.btn_play));
        assertEquals(url, shadowOf(videoOf(root.findViewById(R.id.video_player_item_1))).getVideoURIString());

        // No Wi-Fi check here.
        click(root.findViewById(R.id.iv_down2));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The panorama screen's toast names the file.
                return (NAME + "下载完成").equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(2048, new File(activity.getExternalFilesDir("/Downloads/"), NAME).length());
        assertEquals(1, IMUserApplication.getDaoSession().getInfoDao().queryBuilder()
                .where(InfoDao.Properties.FileName.eq(NAME)).count());
        PanoVideoActivity reopened = open(PanoVideoActivity.class, info("2048KB", url));
        // The panorama screen shows the file as downloaded when it is opened again after the
        // download.
        assertEquals("已下载", text(reopened.getWindow().getDecorView(), R.id.tv_down_status));
    }
}
