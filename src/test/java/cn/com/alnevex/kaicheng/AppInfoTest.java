/*
 * Robolectric tests that call the AppInfo plugin through PageBridge the way the web page does and
 * check its answers, toasts, stored prefs and files, and the activities it starts. Each answer is
 * a status letter, S or F, followed by s for text or n for a number, or by JSON text directly.
 * call() returns an answer that came at once, and await() one that comes later from another
 * thread. startPage() resets FileProvider's cache, launches MainActivity and drains the first-run
 * screens, so started() only sees what each test triggers. Local servers (DashCam, IdRecoServer)
 * stand up where an action reaches the network and are stopped in finally.
 */
package cn.com.alnevex.kaicheng;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.rendalia.common.GlobalConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import cn.com.alnevex.changancv.DrivingTrajectory;
import cn.com.alnevex.changancv.FoundCarActivity;
import cn.com.alnevex.changancv.SurServiceActivity;
import cn.com.alnevex.kaicheng.activity.ElecFenceListActivity;
import cn.com.alnevex.kaicheng.activity.ElectronicFenceActivity;
import cn.com.alnevex.kaicheng.activity.KeepAddressActivity;
import cn.com.alnevex.kaicheng.activity.PDFBrowse;
import cn.com.alnevex.kaicheng.activity.PanoVideoActivity;
import cn.com.alnevex.kaicheng.activity.VideoActivity;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.kaicheng.entity.Info;
import cn.com.alnevex.motorcade.LoginTribeActivity;
import cn.com.alnevex.motorcade.MapChatActivity;
import cn.com.alnevex.motorcade.SPreUtil;
import cn.com.alnevex.motorcade.ShareActivity;
import com.lorleto.speaklibrary.SpeakActivity;
import stubs.backend.BackendKeys;
import stubs.dashcam.DashCam;
import stubs.idreco.IdRecoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The AppInfo plugin as the page calls it, and the screens it starts. */
public class AppInfoTest extends AppTestBase {
    /**
     * Package name used as the installed sharing app in the share tests.
     */
    private static final String WECHAT = "com.tencent.mm";
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private PageBridge page;
    /**
     * Counts calls so each callback id (AppInfo1, AppInfo2 and so on) is unique within a test.
     */
    private int calls;

    @Before
    public void startPage() throws Exception {
        // FileProvider keeps the folders of the first test that used it; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so it is cleared through reflection before each launch.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        controller = launch(null);
        main = controller.get();
        page = new PageBridge(main);
        // Pops every queued started activity; the loop body is empty on purpose.
        while (started() != null) {
            // the first-run guide
        }
    }

    /** Runs an action; its answer if one came by now (else null). */
    private String call(String action, String args) throws Exception {
        // An action that answers only later returns null here, which is what the asserts for
        // no-answer actions check.
        String id = "AppInfo" + (++calls);
        page.exec("AppInfo", action, id, args);
        return page.answered(id) ? page.result(id) : null;
    }

    /** Runs an action whose answer comes later. */
    private String await(String action, String args) throws Exception {
        // Reads the result without checking answered first, for actions whose answer comes from
        // another thread.
        String id = "AppInfo" + (++calls);
        page.exec("AppInfo", action, id, args);
        return page.result(id);
    }

    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    private static String toast() {
        // Idles the main looper first so toasts posted through a handler are shown before they are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Sets both the active network and the Wi-Fi entry; the Wi-Fi entry is null unless type is
     * Wi-Fi, so a mobile connection never looks like Wi-Fi.
     */
    private static void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        shadowOf(cm).setActiveNetworkInfo(info);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, type == ConnectivityManager.TYPE_WIFI ? info : null);
    }

    /** A phone app that takes ACTION_SEND, e.g. WeChat. */
    private static ComponentName installSharer(String packageName) {
        // Registers an activity with an ACTION_SEND filter (default category, any MIME type) so
        // intent resolution finds it as a sharer.
        ComponentName sharer = new ComponentName(packageName, packageName + ".ShareActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(sharer, filter);
        return sharer;
    }

    /**
     * The unique id is the SIM serial followed by the device id, which is why the phone-state
     * permission and both values are set first.
     */
    @Test
    public void appAndDeviceInfo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("860000000000001");
        shadowOf(phone).setSimSerialNumber("8986");
        assertEquals("S{\"identifier\":\"cn.com.alnevex.kaicheng\",\"version\":\"3.2.6\",\"build\":69}", call("getAppInfo", "[]"));
        assertEquals("Ss3.2.6", call("getVersion", "[]"));
        assertEquals("Sscn.com.alnevex.kaicheng", call("getIdentifier", "[]"));
        assertEquals("Ss" + main.getFilesDir().getAbsolutePath(), call("getFilePath", "[]"));
        // getFilePath also creates an appTheme folder under the files dir.
        assertTrue(new File(main.getFilesDir(), "appTheme").isDirectory());
        assertEquals("Ss8986860000000000001", call("getUniqueId", "[]"));
        // initializationSDK gives no immediate answer.
        assertNull(call("initializationSDK", "[]"));
    }

    @Test
    public void sharesGoToTheChooserAndCancelIsKept() throws Exception {
        // share answers nothing at once and starts a chooser that wraps the send intent.
        assertNull(call("share", "[\"d1\",\"m1\"]"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared link is the base URL with destId and myId set from the two arguments.
        String link = IMUserApplication.instance().getBaseUrl() + "/appserver/static/share.html?destId=d1&myId=m1";
        assertEquals("in Call", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("看看我要去哪，点击获取我的行车目的地\n" + link, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(link, send.getStringExtra("titleUrl"));
        assertEquals(link, send.getStringExtra("siteUrl"));
        assertEquals(main.getString(R.string.app_name), send.getStringExtra("site"));

        // Back without picking an app: a cancel, which the page reads and resets.
        assertEquals("Ss0", call("getIsShareCancel", "[]"));
        // Pausing and resuming with no app picked is read as a cancel, so the flag reads 1 until
        // resetIsShareCancel sets it back to 0.
        controller.pause().resume();
        assertEquals("Ss1", call("getIsShareCancel", "[]"));
        call("resetIsShareCancel", "[]");
        assertEquals("Ss0", call("getIsShareCancel", "[]"));

        // An app picked in the chooser: no cancel.
        call("createShare", "[\"http://example.test/km\",\"12.5\"]");
        // createShare builds its text from the distance and appends the URL on a new line.
        chooser = started();
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("今天我行驶了12.5公里，加入星程in Call，及时掌握行程报告\nhttp://example.test/km", send.getStringExtra(Intent.EXTRA_TEXT));
        // The chooser tells the app which app was picked (Android 15 keeps the sender under this name).
        IntentSender picked = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Sending the chooser's result IntentSender with a chosen component records that an app
        // was picked, so the next pause and resume does not count as a cancel.
        picked.sendIntent(main, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, installSharer(WECHAT)), null, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        controller.pause().resume();
        assertEquals("Ss0", call("getIsShareCancel", "[]"));

        // shareMyWall puts the rank into its text and appends the URL.
        call("shareMyWall", "[\"http://example.test/wall\",\"3\"]");
        send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("我在星程in Call排行第3名，快来看看你的车技排名吧\nhttp://example.test/wall", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareFieldsFallBack() throws Exception {
        // An empty Title falls back to the app's default title, and a missing TitleUrl falls back
        // to Url for both titleUrl and siteUrl; an imageUrl extra is still added.
        call("shareAll", "[{\"Title\":\"\",\"Text\":\"t\",\"Url\":\"http://example.test/u\"}]");
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("in Call", send.getStringExtra("title"));
        assertEquals("http://example.test/u", send.getStringExtra("titleUrl"));
        assertEquals("http://example.test/u", send.getStringExtra("siteUrl"));
        assertTrue(send.hasExtra("imageUrl"));
        // When TitleUrl is given, it is used instead of Url.
        call("shareAll", "[{\"Title\":\"T\",\"TitleUrl\":\"http://example.test/t\",\"Text\":\"t\",\"Url\":\"http://example.test/u\"}]");
        assertEquals("http://example.test/t", ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra("titleUrl"));
        // With no Url at all, the send carries only the text, and none of the URL, image or site
        // extras.
        call("shareAll", "[{\"Title\":\"T\",\"Text\":\"only text\"}]");
        send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("only text", send.getStringExtra(Intent.EXTRA_TEXT));
        for (String field : new String[]{"titleUrl", "url", "imageUrl", "site", "siteUrl"}) {
            assertFalse(field, send.hasExtra(field));
        }

        // commShare: no picture is refused; a picture goes as a stream, WeChat's apps left out.
        call("commShare", "[\"\"]");
        // An empty path is refused with a toast and nothing is started.
        assertEquals("分享图片不存在！", toast());
        assertNull(started());
        ComponentName wechat = installSharer(WECHAT);
        File picture = new File(main.getFilesDir(), "wall.png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        call("commShare", "[\"" + picture + "\"]");
        Intent chooser = started();
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("cn.com.alnevex.kaicheng.fileprovider", stream.getAuthority());
        Parcelable[] excluded = chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS);
        assertEquals(Arrays.asList((Parcelable) wechat), Arrays.asList(excluded));
    }

    @Test
    public void wechatMomentsShareAnswers() throws Exception {
        // With no app for the WECHAT package installed, the action fails at once with "error".
        assertEquals("Fserror", call("shareWeChatMoments", "[\"title\",\"http://example.test/i.png\",\"http://example.test/u\"]"));
        installSharer(WECHAT);
        String id = "AppInfo" + (++calls);
        // Uses exec directly to keep the id, so the missing answer can be checked before the
        // resume.
        page.exec("AppInfo", "shareWeChatMoments", id, "[\"title\",\"http://example.test/i.png\",\"http://example.test/u\"]");
        Intent send = started();
        // The send is aimed at the WECHAT package, with the title and URL joined by a newline.
        assertEquals(WECHAT, send.getPackage());
        assertEquals("title\nhttp://example.test/u", send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(page.answered(id));
        // The answer comes only when the app resumes after the share, and then it is Sn9.
        controller.pause().resume();
        assertEquals("Sn9", page.result(id));
    }

    @Test
    public void logToFileAppends() throws Exception {
        File log = new File(main.getExternalFilesDir("/Log/"), "log.txt");
        // Each write answers success and appends, so after two writes the file holds both lines in
        // order.
        assertEquals("Sswrite success", await("logToFile", "[\"first\\n\"]"));
        awaitText(log, "first\n");
        assertEquals("Sswrite success", await("logToFile", "[\"second\\n\"]"));
        awaitText(log, "first\nsecond\n");
    }

    /** logToFile answers before it closes the file: waits for the text, failing with what is there. */
    private static void awaitText(File file, String text) throws Exception {
        // Polls every 50 ms for up to 10 s; once the deadline passes, assertEquals fails and shows
        // the text that is actually there.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            String now = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
            if (now.equals(text)) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                assertEquals(text, now);
            }
        }
    }

    @Test
    public void convertEncryptsWithThePasswordKey() throws Exception {
        // The cipher comes back as Ss text; substring(2) strips the prefix, and decrypting with
        // the PASSWORD key gives back the plain text.
        String cipher = call("convert", "[\"p@ss 123\"]");
        assertEquals("p@ss 123", BackendKeys.decrypt(cipher.substring(2), BackendKeys.PASSWORD));
        // A key that is no key: the page gets an empty text, not an error.
        GlobalConfig.instance().getJSONObject().put("passWordKey", "bm90IGEga2V5");
        // After passWordKey in the global config is replaced, the action answers an empty success
        // string instead of failing.
        assertEquals("Ss", call("convert", "[\"p@ss 123\"]"));
    }

    @Test
    public void idRecognitionReadsTheCardAndSigns() throws Exception {
        GlobalConfig config = GlobalConfig.instance();
        // Both servers share the appId and secretId, but the second holds a different secret key,
        // so it rejects the app's signature.
        IdRecoServer service = new IdRecoServer(config.getString("idReco.appId"), config.getString("idReco.secretId"),
                config.getString("idReco.secretKey")).start();
        IdRecoServer stranger = new IdRecoServer(config.getString("idReco.appId"), config.getString("idReco.secretId"),
                "another-secret").start();
        try {
            File photo = card(main.getCacheDir(), "11010519491231002X");
            config.getJSONObject().getJSONObject("idReco").put("url", service.server.url());
            // substring(1) strips the status letter so the rest parses as JSON.
            JSONObject read = new JSONObject(await("idRecognition", "[\"file://" + photo + "\"]").substring(1));
            assertEquals("11010519491231002X", read.getString("id"));
            // Birth and sex match the number: its date digits 19491231 and its even seventeenth
            // digit.
            assertEquals("1949/12/31", read.getString("birth"));
            assertEquals("女", read.getString("sex"));
            // An empty path fails with an empty text.
            assertEquals("Fs", await("idRecognition", "[\"\"]"));

            // A service that holds another key refuses the signature.
            config.getJSONObject().getJSONObject("idReco").put("url", stranger.server.url());
            // Against the second server the failure text is the server's signature mismatch
            // message.
            assertEquals("Fssignature mismatch", await("idRecognition", "[\"" + photo + "\"]"));
        } finally {
            service.stop();
            stranger.stop();
        }
    }

    /** A photo of a card that shows the number. */
    private static File card(File dir, String number) throws Exception {
        // Headless AWT lets the image be drawn without a display. The number is written in 40 pt
        // monospaced black on a white 640 by 200 image and saved as idcard.png.
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(640, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 200);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 40));
        g.drawString(number, 30, 120);
        g.dispose();
        File file = new File(dir, "idcard.png");
        ImageIO.write(image, "png", file);
        return file;
    }

    @Test
    public void teamActionsOpenTheTeamScreens() throws Exception {
        // Opening team travel fails and makes the page run its IM login script first.
        assertTrue(call("openTeamTravel", "[]").startsWith("F"));
        assertEquals("javascript:LoginIM()", lastUrl(main));

        // LoginIM stores the id and password in the prefs under IMandmin and IMpassword and starts
        // the team login screen with the whole JSON as datas.
        assertNull(call("LoginIM", "[{\"imUserId\":\"u1\",\"imPassword\":\"p1\"}]"));
        assertEquals("u1", SPreUtil.getString(main, "IMandmin", ""));
        assertEquals("p1", SPreUtil.getString(main, "IMpassword", ""));
        Intent login = started();
        assertEquals(LoginTribeActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("u1", new JSONObject(login.getStringExtra("datas")).getString("imUserId"));

        // Code 15 gets a fixed already-joined toast whatever msg says; other failure codes show
        // msg as it is.
        call("joinTeam", "[{\"success\":false,\"code\":\"15\",\"msg\":\"x\"}]");
        assertEquals("你已加入过该队伍", toast());
        call("joinTeam", "[{\"success\":false,\"code\":\"9\",\"msg\":\"队伍已满\"}]");
        assertEquals("队伍已满", toast());
        // A successful join opens the map chat, with the string extGroupId parsed into the long
        // TribeId.
        call("joinTeam", "[{\"success\":true,\"data\":{\"extGroupId\":\"123\"}}]");
        Intent chat = started();
        assertEquals(MapChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(123L, chat.getLongExtra("TribeId", 0));

        String tribe = new JSONObject().put("tribeId", 77).put("name", "周末自驾").toString();
        // createTeamSuccess takes data as a JSON string whose tribeInfo is itself a JSON string,
        // so the plugin parses three levels.
        String created = new JSONArray().put(new JSONObject().put("success", true)
                .put("data", new JSONObject().put("tribeInfo", tribe).toString())).toString();
        call("createTeamSuccess", created);
        Activity share = Robolectric.buildActivity(ShareActivity.class, started()).setup().get();
        assertEquals("77", ((TextView) share.findViewById(R.id.tribe_number_text)).getText().toString());
        assertEquals("周末自驾", ((TextView) share.findViewById(R.id.tribe_name_text)).getText().toString());

        // A successful update gives no immediate answer; a failed one, and quitTeam with code 0,
        // answer F.
        assertNull(call("updateTeam", "[{\"success\":true,\"data\":{\"notice\":\"9点出发\"}}]"));
        assertTrue(call("updateTeam", "[{\"success\":false}]").startsWith("F"));
        assertTrue(call("quitTeam", "[{\"code\":\"0\"}]").startsWith("F"));
    }

    @Test
    public void dashCamPicturesDownloadListAndDelete() throws Exception {
        // DashCam serves the added files; addFile returns the path used in the file info.
        DashCam cam = new DashCam();
        try {
            String picture = cam.addFile("p1.jpg", new byte[]{9, 8, 7});
            String thumb = cam.addFile("t1.jpg", new byte[]{5});
            String info = "{\"fileName\":\"p1.jpg\",\"filePath\":\"" + picture + "\",\"thumbnailPath\":\"" + thumb
                    + "\",\"createTime\":\"2024-05-01 12:00:00\",\"fileSize\":\"3\",\"fileType\":0}";
            // The file info is passed as a quoted JSON string inside the argument array.
            String arg = JSONObject.quote(info);
            File local = new File(main.getExternalFilesDir("Downloads"), "p1.jpg");

            network(ConnectivityManager.TYPE_MOBILE, true);
            // On a mobile connection isWifi answers 0 and downloads are refused with a toast, so
            // nothing counts as downloaded.
            assertEquals("Sn0", call("isWifi", "[]"));
            call("downloadImage", "[" + arg + "]");
            assertEquals("请先连接车机wifi", toast());
            assertEquals("Ss", call("imageIsDownloaded", "[" + arg + "]"));

            network(ConnectivityManager.TYPE_WIFI, true);
            assertEquals("Sn1", call("isWifi", "[]"));
            // A fileName with ../ fails with a toast, and nothing is written outside the download
            // folder.
            call("downloadImage", "[" + JSONObject.quote(info.replace("\"p1.jpg\"", "\"../p1.jpg\"")) + "]");
            assertEquals("下载失败", toast());
            assertEquals("Ss" + local.getAbsolutePath(), await("downloadImage", "[" + arg + "]"));
            assertEquals("下载完成", toast());
            // A download stores createTime in the prefs under the file name and is then found by
            // imageIsDownloaded and listed with its thumbnail.
            assertEquals("2024-05-01 12:00:00", SPreUtil.getString(main, "p1.jpg", ""));
            assertEquals("Ss" + local.getAbsolutePath(), call("imageIsDownloaded", "[" + arg + "]"));
            JSONObject listed = new JSONObject(call("fecthDownloadedFilesData", "[{\"pageLimit\":10,\"pageIndex\":1}]").substring(2))
                    .getJSONArray("data").getJSONObject(0);
            assertEquals(local.getParent() + "/p1.jpg", listed.getString("filePath"));
            assertTrue(new File(listed.getString("thumbnailPath")).isFile());

            // Downloaded twice, it has two rows: delete drops both.
            assertEquals("Ss" + local.getAbsolutePath(), await("downloadImage", "[" + arg + "]"));
            assertNull(call("deleteLocalImage", "[" + arg + "]"));
            assertEquals("删除成功", toast());
            assertFalse(local.exists());
            assertEquals("javascript:backFromNative()", lastUrl(main));
            assertEquals("Ss{}", call("fecthDownloadedFilesData", "[{\"pageLimit\":10,\"pageIndex\":1}]"));
            // A picture with no row (its thumbnail never came) is deleted too.
            Files.write(local.toPath(), new byte[]{1});
            assertNull(call("deleteLocalImage", "[" + arg + "]"));
            assertFalse(local.exists());

            // openWifiSetting starts the system Wi-Fi settings and answers F.
            assertTrue(call("openWifiSetting", "[]").startsWith("F"));
            assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());
            network(ConnectivityManager.TYPE_WIFI, false);
            // With Wi-Fi disconnected, isWifi fails with an empty text instead of answering 0.
            assertEquals("Fs", call("isWifi", "[]"));
        } finally {
            cam.stop();
        }
    }

    @Test
    public void manualsListRenameAndOpen() throws Exception {
        File dir = new File(main.getFilesDir(), "pdf");
        dir.mkdirs();
        Files.write(new File(dir, "a.pdf").toPath(), new byte[]{1});
        Files.write(new File(dir, "b.tmp").toPath(), new byte[]{1});
        // fileList returns only PDF names and deletes leftover .tmp files while listing.
        assertEquals("S[\"a.pdf\"]", call("fileList", "[]"));
        assertFalse(new File(dir, "b.tmp").exists());

        Files.write(new File(dir, "c.tmp").toPath(), new byte[]{1});
        // A new name with ../ is refused, so the temp file stays where it is.
        call("changePDFName", "[" + JSONObject.quote("{\"tempName\":\"c.tmp\",\"fileName\":\"../c.pdf\"}") + "]");
        assertTrue(new File(dir, "c.tmp").exists());
        call("changePDFName", "[" + JSONObject.quote("{\"tempName\":\"c.tmp\",\"fileName\":\"c.pdf\"}") + "]");
        assertTrue(new File(dir, "c.pdf").exists());

        // openPdf starts PDFBrowse with the bare file name.
        call("openPdf", "[\"c.pdf\"]");
        Intent pdf = started();
        assertEquals(PDFBrowse.class.getName(), pdf.getComponent().getClassName());
        assertEquals("c.pdf", pdf.getStringExtra("pdfName"));
        // Paths that leave the folder, missing files and the folder itself all toast the bad-file
        // message and start nothing.
        for (String bad : new String[]{"../shared_prefs/x.xml", "missing.pdf", "."}) {
            call("openPdf", "[\"" + bad + "\"]");
            assertEquals("文件出错请重新下载", toast());
            assertNull(started());
        }
    }

    @Test
    public void screenActionsStartTheirScreens() throws Exception {
        // Each row is an action, its argument array and the screen it must start; the checks below
        // add the extras some screens need.
        Object[][] screens = {
                {"openSurService", "[]", SurServiceActivity.class},
                {"keepAddress", "[{\"lat\":\"29.56\",\"lng\":\"106.57\",\"name\":\"家\"}]", KeepAddressActivity.class},
                {"playBackVideo", "[\"{\\\"fileName\\\":\\\"v.mp4\\\"}\"]", VideoActivity.class},
                {"playPanoBackVideo", "[\"{\\\"fileName\\\":\\\"p.mp4\\\"}\"]", PanoVideoActivity.class},
                {"Handbook", "[]", SpeakActivity.class},
                {"popToRootView", "[]", MainActivity.class},
                {"openDrivingTrajectory", "[[{\"day\":\"2024-05-01\"}],0]", DrivingTrajectory.class},
                {"openCarLocationView", "[{\"carState\":\"1\"}]", FoundCarActivity.class},
                {"openElectronicFence", "[]", ElectronicFenceActivity.class},
        };
        for (Object[] screen : screens) {
            call((String) screen[0], (String) screen[1]);
            Intent intent = started();
            assertEquals((String) screen[0], ((Class<?>) screen[2]).getName(), intent.getComponent().getClassName());
            if (screen[0].equals("keepAddress")) {
                assertEquals("家", intent.getStringExtra("name"));
                assertEquals("29.56", intent.getStringExtra("lat"));
            } else if (screen[0].equals("playBackVideo")) {
                assertEquals("v.mp4", ((Info) intent.getSerializableExtra("info")).getFileName());
            } else if (screen[0].equals("openDrivingTrajectory")) {
                assertEquals("[{\"day\":\"2024-05-01\"}]", intent.getStringExtra("dayRoutes"));
            } else if (screen[0].equals("openCarLocationView")) {
                assertEquals("{\"carState\":\"1\"}", intent.getStringExtra("controlStatus"));
            }
        }

        // With no such screen open, the actions that drive one report false.
        for (String action : new String[]{"oneTrajectoryData", "getFenceDatas", "fenceList", "carLocationView",
                "refreshCarLocationView", "showCarLocationViewLoading", "closeLoadingDialog"}) {
            // With none of those screens open, these actions answer F for the same generic
            // arguments.
            assertTrue(action, call(action, "[{},0,\"\"]").startsWith("F"));
        }
        // Statuses for screens that are closed find nothing to change.
        for (String status : new String[]{"设置围栏失败", "获取围栏列表为空"}) {
            // Statuses meant for the fence screens answer Invalid action when no such screen is
            // open.
            assertEquals(status, "FsInvalid action", call("showStatus", "[\"" + status + "\"]"));
        }
        // A network error status is shown as a toast.
        call("showStatus", "[\"网络异常\"]");
        assertEquals("网络异常", toast());
        // A second argument "token not exists" makes showStatus fail.
        assertTrue(call("showStatus", "[\"x\",\"token not exists\"]").startsWith("F"));

        call("removeSplashScreen", "[]");
        // splashDialog is private in MainActivity, so its state is read through reflection.
        java.lang.reflect.Field splash = MainActivity.class.getDeclaredField("splashDialog");
        splash.setAccessible(true);
        assertFalse(((android.app.Dialog) splash.get(main)).isShowing());
    }

    @Test
    public void screenActionsDriveTheOpenScreens() throws Exception {
        // FoundCarActivity needs location permission to come up, so it is granted before the
        // screen is built from the started intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        call("openCarLocationView", "[{\"carState\":\"1\"}]");
        FoundCarActivity car = Robolectric.buildActivity(FoundCarActivity.class, started()).setup().get();
        // The loading actions show and hide a dialog on the open screen, and goToMain finishes it.
        call("showCarLocationViewLoading", "[]");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        call("stopCarLocationViewLoading", "[]");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        call("showStatus", "[\"设置围栏失败\"]");
        call("goToMain", "[]");
        assertTrue(car.isFinishing());

        ElecFenceListActivity fences = Robolectric.buildActivity(ElecFenceListActivity.class).setup().get();
        // fenceList fills the open list screen's adapter with one row.
        call("fenceList", "[[{\"fenceId\":\"7\",\"fenceName\":\"家\",\"distance\":800}]]");
        assertEquals(1, ((ListView) fences.findViewById(R.id.lv_fence)).getAdapter().getCount());
        // The empty-list status clears the rows once the looper has run.
        call("showStatus", "[\"获取围栏列表为空\"]");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) fences.findViewById(R.id.lv_fence)).getAdapter().getCount());

        KeepAddressActivity keep = Robolectric.buildActivity(KeepAddressActivity.class, new Intent()
                .putExtra("lat", "29.56").putExtra("lng", "106.57").putExtra("name", "家")).setup().get();
        // closeLoadingDialog gives no answer and finishes the open address screen.
        assertNull(call("closeLoadingDialog", "[]"));
        assertTrue(keep.isFinishing());
    }
}
