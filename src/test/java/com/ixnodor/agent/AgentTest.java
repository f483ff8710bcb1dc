/*
 * Tests the monitoring agent end to end under Robolectric. Each test starts a Collector HTTP
 * server and opens the agent's event store. startAgent then points the agent's config at the
 * collector and idles the main looper, which starts the agent's own thread. Instrumented entry
 * points write rows into the SQLite store: the OkHttp wrapper, the WebView clients and their
 * JavaScript bridge, lifecycle, click and thread hooks, and the local curl and live sockets. The
 * agent uploads those rows to the collector in gzip batches and deletes them. Because this work
 * runs on other threads, the tests poll with await until the collector or the store shows the
 * expected state. Much agent state lives in static fields of ConfManager and MobileDispatcher,
 * which tests change directly.
 */
package com.ixnodor.agent;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.conf.MServerConfig;
import com.ixnodor.agent.app.mobile.db.EventsDatasource;
import com.ixnodor.agent.app.mobile.db.IxnodorSharedPreferences;
import com.ixnodor.agent.app.mobile.delegate.CWWebViewClient;
import com.ixnodor.agent.app.mobile.delegate.CWWebViewUtil;
import com.ixnodor.agent.app.mobile.delegate.CalledByWebview;
import com.ixnodor.agent.app.mobile.delegate.x5.CWX5WebViewClient;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.BitmapInjector;
import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;
import com.ixnodor.agent.app.mobile.g2.SQLiteDatabaseInjector;
import com.ixnodor.agent.app.mobile.okhttp3.Okhttp3Injector;
import com.ixnodor.agent.app.socket.SocketClient;
import com.rendalia.common.DotCActivity;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import cn.com.alnevex.kaicheng.AppTestBase;
import cn.com.alnevex.kaicheng.MainActivity;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubs.StubServer;
import stubs.collector.Collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The monitoring agent as IMUserApplication starts it, against the collector stand-in.
 */
public class AgentTest extends AppTestBase {
    /**
     * The collector's settings are applied by the agent as its server config. events, batches,
     * users and live hold what the agent posted.
     */
    private Collector collector;
    private Context app;
    private EventsDatasource store;

    /** A screen on the agent's activity base. */
    public static class Screen extends DotCActivity {
    }

    @Before
    public void startCollector() throws Exception {
        app = RuntimeEnvironment.getApplication();
        collector = new Collector().start();
        // A one-second submit interval makes uploads happen well within the 15-second waits. The
        // first test sees this value replace the XML's 60.
        collector.settings.put("submitInterval", "1");
        // A separate handle on the agent's event store, used to count and read rows directly.
        store = new EventsDatasource(app);
        store.open();
    }

    @After
    public void stopCollector() {
        store.close();
        collector.stop();
    }

    /** Points the agent at the collector, then lets the main thread run: the agent's thread starts. */
    private void startAgent() {
        collector.pointAgentHere();
        // Tests that seed rows call this only after counting them, so nothing is uploaded before
        // the count is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void await(String what, Callable<Boolean> done) throws Exception {
        // Polls every 50 ms for up to 15 s of wall time. The condition is checked before the
        // deadline, so one that turns true late still passes. A condition that throws fails the
        // test at once.
        for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
        }
    }

    private JsonObject awaitEvent(final String type, final String key, final String value) throws Exception {
        // The match is kept in an AtomicReference because the anonymous Callable can only capture
        // final locals.
        final AtomicReference<JsonObject> found = new AtomicReference<JsonObject>();
        await(type + " " + key + "=" + value, new Callable<Boolean>() {
            public Boolean call() {
                // Rescans every event of the type on each poll. If several match, the last one in
                // the collector's list is returned.
                for (JsonObject event : collector.events(type)) {
                    if (event.has(key) && event.get(key).getAsString().equals(value)) {
                        found.set(event);
                    }
                }
                return found.get() != null;
            }
        });
        return found.get();
    }

    private void awaitStoreCount(final int count) throws Exception {
        await(count + " rows in the store", new Callable<Boolean>() {
            public Boolean call() {
                // Waits for an exact count, so a store that passes through the count between two
                // polls keeps waiting until the deadline.
                return store.getEventsCount() == count;
            }
        });
    }

    @Test
    public void startsWithTheAppFromItsXmlAndScriptThenTakesTheCollectorsSwitches() throws Exception {
        // These values come from the app's XML and bundled script before any collector answer
        // arrives.
        assertEquals("kaicheng-android", ConfManager.mappInfo.getAppKey());
        assertEquals("http://127.0.0.1:8990/mobile_rum/agentApi", ConfManager.mappInfo.dataURL);
        assertEquals("http://127.0.0.1:8990/broadCast", ConfManager.mappInfo.liveDataUrl);
        assertEquals("http://127.0.0.1:8990/api/v1/getMobileSetting", ConfManager.mappInfo.configUrl);
        assertEquals(600, ConfManager.mgeneral.getSaveIntervalSeconds());
        assertFalse(ConfManager.mrecord.isRecord);
        // jsbuffer holds the monitoring script that the WebView clients add to pages.
        assertTrue(new String(ConfManager.jsbuffer.toByteArray()).contains("w.ixnodorStartPageMonitor = function"));
        // the defaults while the config URL has not answered: the XML's interval, pages recorded
        assertEquals(60, MobileDispatcher.mServerConfig.submitInterval.get());
        assertTrue(MobileDispatcher.mServerConfig.isOpenWebview);
        assertFalse(MobileDispatcher.mServerConfig.isOpenCurl);

        collector.settings.put("isAddHttpHeader", "true");
        collector.settings.put("httpDomain", "127.0.0.1 api.example");
        startAgent();
        // Waiting for isAddHttpHeader waits until the collector's config answer has been applied.
        await("the collector's switches", new Callable<Boolean>() {
            public Boolean call() {
                return MobileDispatcher.mServerConfig.isAddHttpHeader;
            }
        });
        // The collector's interval of 1 has replaced the XML's 60.
        assertEquals(1, MobileDispatcher.mServerConfig.submitInterval.get());
        assertEquals("kaicheng-android", collector.server.receivedOn(Collector.CONFIG).get(0).param("appKey"));
        // httpDomain is split on spaces, and each domain becomes a key of httpDomainMap.
        assertTrue(MobileDispatcher.mServerConfig.httpDomainMap.containsKey("api.example"));
        assertTrue(MobileDispatcher.mServerConfig.isOpenWebview);

        // a config URL that doesn't answer leaves the switches as they are
        MServerConfig current = MobileDispatcher.mServerConfig;
        ConfManager.mappInfo.configUrl = "http://127.0.0.1:1/none";
        // Port 1 on loopback refuses connections, and loadServerConfig then hands back the very
        // config object it was given.
        assertSame(current, ConfManager.loadServerConfig(current));
    }

    @Test
    public void appOkHttpCallsBecomeRequestRowsInTheUpload() throws Exception {
        final List<String> ids = Collections.synchronizedList(new ArrayList<String>());
        // The backend records the ixnodor_request_info header of each login, so the uploaded
        // request_id can be matched to it.
        StubServer backend = new StubServer().route("/api/login", new StubServer.Route() {
            public Object answer(StubServer.Request request) {
                ids.add(request.headers.get("ixnodor_request_info"));
                return "{\"success\":true,\"user\":\"" + request.param("user") + "\"}";
            }
        }).start();
        collector.settings.put("isAddHttpHeader", "true");
        // Header tagging is switched on for the loopback host the backend listens on.
        collector.settings.put("httpDomain", "127.0.0.1");
        startAgent();
        await("the switches", new Callable<Boolean>() {
            public Boolean call() {
                return MobileDispatcher.mServerConfig.isAddHttpHeader;
            }
        });
        OkHttpClient client = new OkHttpClient();
        RequestBody form = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "user=ann");
        // Okhttp3Injector.newCall wraps client.newCall. The call it returns must behave like the
        // plain one, here handing back the backend's body unchanged.
        Response response = Okhttp3Injector.newCall(client, new Request.Builder()
                .url(backend.url() + "/api/login").post(form).build()).execute();
        assertEquals("{\"success\":true,\"user\":\"ann\"}", response.body().string());

        final AtomicReference<String> answer = new AtomicReference<String>();
        // The asynchronous path is recorded too. /api/gone has no route, so the backend answers
        // 404 and the callback still gets that answer.
        Okhttp3Injector.newCall(client, new Request.Builder().url(backend.url() + "/api/gone").build())
                .enqueue(new Callback() {
                    public void onFailure(Call call, IOException e) {
                        answer.set("failed " + e);
                    }

                    public void onResponse(Call call, Response response) throws IOException {
                        answer.set(response.code() + " " + response.body().string());
                    }
                });
        try {
            // Port 1 refuses the connection, and the wrapped call must still throw the IOException
            // a plain call would.
            Okhttp3Injector.newCall(client, new Request.Builder().url("http://127.0.0.1:1/down").build()).execute();
            fail("a refused call throws as before");
        } catch (IOException expected) {
        }

        JsonObject login = awaitEvent("requests", "url", backend.url() + "/api/login");
        assertEquals(ids.get(0), login.get("request_id").getAsString());
        // send is the length of the form body "user=ann" (8 bytes) and receive is the length of
        // the backend's JSON answer (29 bytes).
        assertEquals(8, login.get("send").getAsInt());
        assertEquals(29, login.get("receive").getAsInt());
        assertEquals(200, login.get("status_code").getAsInt());
        assertEquals("POST", login.get("httpMethod").getAsString());
        assertEquals(0, login.get("is_error").getAsInt());
        JsonObject gone = awaitEvent("requests", "url", backend.url() + "/api/gone");
        assertEquals("404 {\"success\":false,\"msg\":\"no such path\"}", answer.get());
        // An answer outside 2xx is recorded as an http error, with the status as its code and the
        // body kept.
        assertEquals("http", gone.get("error_type").getAsString());
        assertEquals("404", gone.get("error_code").getAsString());
        assertEquals("{\"success\":false,\"msg\":\"no such path\"}", gone.get("response_body").getAsString());
        assertTrue(gone.get("execute_time").getAsLong() > 0);
        JsonObject down = awaitEvent("requests", "url", "http://127.0.0.1:1/down");
        assertEquals("network", down.get("error_type").getAsString());
        assertEquals("-6", down.get("error_code").getAsString());
        backend.stop();
    }

    @Test
    public void pageLoadsAndThePagesEventsBecomeRows() throws Exception {
        startAgent();
        WebView webView = new WebView(app);
        // The second argument names the hosting class in slash form, and it comes back as the
        // click's sender_name.
        CWWebViewUtil.addJavascriptInterface(webView, "cn/com/alnevex/sso/QqWebActivity");
        CWWebViewClient client = new CWWebViewClient();
        String page = "https://graph.qq.example/oauth2.0/authorize?client_id=1";
        client.onPageStarted(webView, page, null);
        client.onPageFinished(webView, page);
        // When a page finishes, the client loads a javascript: URL that calls IxnodorAddEvent in
        // the page.
        assertEquals("javascript:IxnodorAddEvent();", shadowOf(webView).getLastLoadedUrl());
        // The X5 view is checked through the android WebView that getView returns, where the same
        // script URL is loaded.
        com.tencent.smtt.sdk.WebView x5 = new com.tencent.smtt.sdk.WebView(app);
        CWX5WebViewClient x5Client = new CWX5WebViewClient();
        x5Client.onPageStarted(x5, "https://x5.example/news", null);
        x5Client.onPageFinished(x5, "https://x5.example/news");
        assertEquals("javascript:IxnodorAddEvent();", shadowOf((WebView) x5.getView()).getLastLoadedUrl());

        // The bridge is registered under the JavaScript name ixnodor.
        CalledByWebview bridge = (CalledByWebview) shadowOf(webView).getJavascriptInterface("ixnodor");
        for (String method : new String[]{"send", "ajaxsend", "ressend", "errsend"}) {
            // Page scripts can reach only methods that carry JavascriptInterface, so each of the
            // four bridge methods is checked for it.
            assertTrue(method, CalledByWebview.class.getMethod(method, String.class).isAnnotationPresent(JavascriptInterface.class));
        }
        MobileDispatcher.currViewClassName = "cn.com.alnevex.sso.QqWebActivity";
        // send records a click, ajaxsend an XHR, errsend a list of script errors and ressend
        // navigation and resource timing. Fields from each payload reappear in the rows checked
        // below.
        bridge.send("{\"payload\":{\"linkText\":\"Log in\",\"linkUrl\":\"https://qq.example/login\"}}");
        bridge.ajaxsend("{\"type\":\"ixnodor_monitor_ajax\",\"payload\":{\"url\":\"" + page + "\",\"events\":[{\"eve_type\":\"xhr\","
                + "\"req_url\":\"/token\",\"req_method\":\"POST\",\"is_asyn\":true,\"req_time\":1700000000000,\"rep_code\":200}]}}");
        bridge.errsend("{\"type\":\"ixnodor_monitor\",\"payload\":{\"url\":\"" + page + "\",\"error_list\":[{\"time\":1700000000500,"
                + "\"msg\":\"x is not defined\",\"line\":3}]}}");
        bridge.ressend("{\"type\":\"ixnodor_monitor\",\"payload\":{\"url\":\"" + page + "\",\"navigationTiming\":{\"navigationStart\":"
                + "1700000000000,\"responseStart\":1700000000100,\"responseEnd\":1700000000150,\"domLoading\":1700000000300},"
                + "\"resourceTiming\":[{\"name\":\"https://qq.example/a.js\",\"startTime\":5,\"requestStart\":7,\"duration\":20}]}}");

        JsonObject load = awaitEvent("requests", "url", page);
        // The page-load row takes its domain from the URL's host.
        assertEquals("graph.qq.example", load.get("domain").getAsString());
        assertEquals(0, load.get("is_error").getAsInt());
        assertTrue(awaitEvent("requests", "url", "https://x5.example/news").get("done").getAsBoolean());
        JsonObject click = awaitEvent("nest_event_tracking", "action_tile", "Log in");
        // The event tag is the link text prefixed with web_.
        assertEquals("web_Log in", click.get("event_tag").getAsString());
        assertEquals("cn/com/alnevex/sso/QqWebActivity", click.get("sender_name").getAsString());
        assertEquals("https://qq.example/login", click.get("link_url").getAsString());
        assertEquals(1700000000000L, awaitEvent("nest_ajax_tracking", "req_url", "/token").get("req_time").getAsLong());
        await("the page's errors and timing", new Callable<Boolean>() {
            public Boolean call() {
                return collector.events("nest_resource_tracking").size() == 2;
            }
        });
        List<JsonObject> resources = collector.events("nest_resource_tracking");
        // Error rows and timing rows share one type and may arrive in either order, so each is
        // picked by whether it has error_list.
        JsonObject errors = resources.get(resources.get(0).has("error_list") ? 0 : 1);
        JsonObject timing = resources.get(resources.get(0).has("error_list") ? 1 : 0);
        assertEquals(page, timing.get("link_url").getAsString());
        assertEquals("x is not defined", errors.getAsJsonArray("error_list").get(0).getAsJsonObject().get("msg").getAsString());
        assertEquals(1700000000150L, timing.get("responseEnd").getAsLong());
        // The page's resourceTiming array is stored as resource_time, with its fields kept as they
        // were.
        assertEquals(7, timing.getAsJsonArray("resource_time").get(0).getAsJsonObject().get("requestStart").getAsInt());
    }

    @Test
    public void theMainScreenReportsItsLifecycle() throws Exception {
        startAgent();
        launch(null);
        // Lifecycle rows may arrive in several uploads, so the methods are gathered across all
        // received events on each poll.
        await("MainActivity's onCreate and onStart", new Callable<Boolean>() {
            public Boolean call() {
                Set<String> methods = new HashSet<String>();
                for (JsonObject event : collector.events("nest_activity_lifecycle")) {
                    if (event.get("view_name").getAsString().equals(MainActivity.class.getName())) {
                        methods.add(event.get("method").getAsString());
                    }
                }
                return methods.contains("onCreate") && methods.contains("onStart");
            }
        });
    }

    @Test
    public void pageScriptsKeepTheirCharsetAndOnlyOneOfTwoAtOnceGetsTheAgent() throws Exception {
        // the page's scripts, in GBK and sent gzip, each after 300 ms
        final byte[] gbk = "var s = '开车';".getBytes("GBK");
        // Port 0 takes a free port, which is read back below to build the base URL.
        HttpServer scripts = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        scripts.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                GZIPOutputStream zip = new GZIPOutputStream(zipped);
                zip.write(gbk);
                zip.close();
                try {
                    // The 300 ms delay keeps the four concurrent loads below overlapping one
                    // another.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                exchange.getResponseHeaders().set("Content-Type", "application/javascript; charset=GBK");
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                exchange.sendResponseHeaders(200, zipped.size());
                exchange.getResponseBody().write(zipped.toByteArray());
                exchange.close();
            }
        });
        scripts.start();
        final String base = "http://127.0.0.1:" + scripts.getAddress().getPort();
        final WebView webView = new WebView(app);
        final com.tencent.smtt.sdk.WebView x5 = new com.tencent.smtt.sdk.WebView(app);
        // Each response is the agent script followed by the page's script, so cutting off
        // jsbuffer's length leaves the page's own part.
        int agent = ConfManager.jsbuffer.length();
        android.webkit.WebResourceResponse page = new CWWebViewClient().shouldInterceptRequest(webView, base + "/gbk.js");
        // Decoding with the response's encoding must give back the Chinese text, which requires
        // the body to have been unzipped and the GBK charset kept.
        assertEquals("var s = '开车';", new String(readAll(page.getData()), page.getEncoding()).substring(agent));
        com.tencent.smtt.export.external.interfaces.WebResourceResponse x5Page = new CWX5WebViewClient().shouldInterceptRequest(x5, base + "/gbk.js");
        assertEquals("var s = '开车';", new String(readAll(x5Page.getData()), x5Page.getEncoding()).substring(agent));

        // two scripts of one page on each client load at the same time: one of them gets the agent
        final CWWebViewClient client = new CWWebViewClient();
        final CWX5WebViewClient x5Client = new CWX5WebViewClient();
        final List<String> injected = Collections.synchronizedList(new ArrayList<String>());
        // Four loads run at once: even indexes on the plain client, odd ones on the X5 client, so
        // each client gets two.
        Thread[] loads = new Thread[4];
        for (int i = 0; i < loads.length; i++) {
            final String url = base + "/s" + i + ".js";
            final boolean onX5 = i % 2 == 1;
            loads[i] = new Thread(new Runnable() {
                public void run() {
                    Object response = onX5 ? x5Client.shouldInterceptRequest(x5, url) : client.shouldInterceptRequest(webView, url);
                    // A null response leaves the request to the WebView itself, so only non-null
                    // responses count as injected.
                    if (response != null) {
                        injected.add(onX5 ? "x5" : "webview");
                    }
                }
            });
            loads[i].start();
        }
        for (Thread load : loads) {
            load.join();
        }
        scripts.stop(0);
        Collections.sort(injected);
        // Exactly one load on each client got the agent script.
        assertEquals("[webview, x5]", injected.toString());
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until end of stream.
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void screensListenersThreadsAndTheUserAreRecorded() throws Exception {
        startAgent();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Button button = new Button(screen);
        button.setText("Start");
        List<Object> args = new ArrayList<Object>();
        args.add(button);
        // Calls the click hook the way instrumented code would: the listener class in slash form,
        // with the clicked button as its argument. The row takes its action title from the
        // button's text and its target from the button's activity.
        MobileDispatcher.monitorListener(args, "cn/com/alnevex/kaicheng/GuideActivity$2", "onClick", "onClick(Landroid/view/View;)V");
        Thread worker = new Thread(new Runnable() {
            public void run() {
                // The start and end hooks bracket the worker's work, giving a thread row named
                // after the thread and tagged with the current screen.
                MobileDispatcher.IxnodorThreadStart();
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        }, "plugin-worker");
        worker.start();
        worker.join();
        MobileDispatcher.setCustomUserInfo("u-17", Collections.singletonMap("user_id", "13800000000"));

        assertEquals(Screen.class.getName(), awaitEvent("nest_activity_lifecycle", "method", "onStart").get("view_name").getAsString());
        JsonObject click = awaitEvent("nest_event_tracking", "action_tile", "Start");
        assertEquals("cn.com.alnevex.kaicheng.GuideActivity$2", click.get("sender_name").getAsString());
        assertEquals(Screen.class.getName(), click.get("target_name").getAsString());
        assertEquals(Screen.class.getName(), awaitEvent("nest_thread_tracking", "thread_name", "plugin-worker").get("view_name").getAsString());
        await("the user info", new Callable<Boolean>() {
            public Boolean call() {
                return !collector.users.isEmpty();
            }
        });
        assertEquals("u-17", collector.users.get(0).get("uid").getAsString());
        assertEquals("13800000000", collector.users.get(0).getAsJsonObject("info").get("user_id").getAsString());
        // A row inserted after the user was set must go up in a batch stamped with that uid.
        MobileDispatcher.dbinsert("{\"n\":\"after\"}", "requests", null, 0);
        awaitEvent("requests", "n", "after");
        assertEquals("u-17", collector.batches.get(collector.batches.size() - 1).get("uid").getAsString());
    }

    /**
     * Switches the curl and live collectors on and waits for the switches: a collector left from
     * an earlier test closes on a connection that comes while they are still off.
     */
    private void startCollectors() throws Exception {
        collector.settings.put("isOpenCurl", "true");
        collector.settings.put("isOpenLive", "true");
        // Both switches must be on before the sockets below are used.
        startAgent();
        await("the collectors switched on", new Callable<Boolean>() {
            public Boolean call() {
                return MobileDispatcher.mServerConfig.isOpenCurl && MobileDispatcher.mServerConfig.isOpenLive;
            }
        });
    }

    @Test
    public void curlAndLiveCollectorsListenOnTheirLocalSockets() throws Exception {
        startCollectors();
        // The curl socket takes fields separated by ;cwsa; with the URL first and name:value pairs
        // after it.
        send(26789, "https://cdn.example/v.m3u8;cwsa;x:0;cwsa;fp:12.5;cwsa;err:1;cwsa;rcv:2048;cwsa;rt:80.2;cwsa;snd:300"
                + ";cwsa;st:1700000000000;cwsa;code:7;cwsa;type:network;cwsa;method:GET");
        JsonObject curl = awaitEvent("requests", "url", "https://cdn.example/v.m3u8");
        // The recorded error code is the sent code prefixed with curl_.
        assertEquals("curl_7", curl.get("error_code").getAsString());
        assertEquals(2048, curl.get("receive").getAsInt());
        // The live socket takes groups separated by && with values separated by ||.
        String av = "1||2||3||25||720||4||5||1280";
        // This message has an ll_ part naming the stream and two errors separated by @@. The next
        // one has no ll_ part and carries a bk group instead.
        send(26791, av + "&&0.5||10||20||0.3||1||100||7||8||9||11||0||12||13||10.0.0.2||ll_abc:rtmp://live.example/s&&404@@500&&bk");
        send(26791, av + "&&0.5||10||20||0.3||1||100||7||8||9||11||0||12||13||10.0.0.2&&error&&1||2||0.5||25||0.1||3||1700000000000");
        await("two live events", new Callable<Boolean>() {
            public Boolean call() {
                return collector.live.size() == 2;
            }
        });
        // The two live events can arrive in either order. The one with ll came from the first
        // message.
        JsonObject full = collector.live.get(collector.live.get(0).has("ll") ? 0 : 1);
        JsonObject short14 = collector.live.get(collector.live.get(0).has("ll") ? 1 : 0);
        assertEquals("rtmp://live.example/s", full.get("ll").getAsString());
        assertEquals("10.0.0.2", full.get("basic_ip").getAsString());
        assertEquals(2, full.getAsJsonArray("er").size());
        // basic_ak is the app key from the agent's config.
        assertEquals("kaicheng-android", full.get("basic_ak").getAsString());
        // av_rl joins two values of the av group as width x height, 1280x720 here.
        assertEquals("1280x720", short14.get("av_rl").getAsString());
        assertEquals(1700000000000L, short14.getAsJsonArray("bk").get(0).getAsJsonObject().get("bk_st").getAsLong());
    }

    @Test
    public void collectorsCloseEachConnectionAndGoOnAfterOneFails() throws Exception {
        startCollectors();
        // on each port: a message short of fields, one whose connection must be closed, one dropped
        for (int port : new int[]{26789, 26791}) {
            // A message with too few fields must not stop the collector.
            send(port, "https://cdn.example/short");
            Socket served = new Socket("127.0.0.1", port);
            served.getOutputStream().write("https://cdn.example/short".getBytes("UTF-8"));
            // shutdownOutput sends end of stream so the collector reads the whole message. The
            // read then expects the collector to close the connection within 5 s, returning -1.
            served.shutdownOutput();
            served.setSoTimeout(5000);
            assertEquals("the collector closed the connection on port " + port, -1, served.getInputStream().read());
            served.close();
            Socket dropped = new Socket("127.0.0.1", port);
            dropped.getOutputStream().write("https://cdn.example/dropped".getBytes("UTF-8"));
            // A linger time of 0 makes close reset the connection instead of ending it gracefully.
            // The collectors must keep serving after that.
            dropped.setSoLinger(true, 0);
            dropped.close();
        }
        // the collectors still serve the next connection
        send(26789, "https://cdn.example/after;cwsa;x:0;cwsa;fp:1;cwsa;err:0;cwsa;rcv:10;cwsa;rt:2;cwsa;snd:3"
                + ";cwsa;st:1700000000000;cwsa;code:0;cwsa;type:0;cwsa;method:GET");
        send(26791, "1||2||3||25||720||4||5||1280&&0.5||10||20||0.3||1||100||7||8||9||11||0||12||13||10.0.0.2"
                + "||ll_abc:rtmp://live.example/after&&error&&bk");
        assertEquals(10, awaitEvent("requests", "url", "https://cdn.example/after").get("receive").getAsInt());
        await("the live event sent after the dropped connection", new Callable<Boolean>() {
            public Boolean call() {
                for (JsonObject event : collector.live) {
                    if (event.has("ll") && event.get("ll").getAsString().equals("rtmp://live.example/after")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void recordModeQueuesLinesFromEveryThreadAndReconnectsAfterTheServerDrops() throws Exception {
        // SocketClient's no-argument constructor is private, so reflection opens it to make a
        // separate instance.
        Constructor<SocketClient> make = SocketClient.class.getDeclaredConstructor();
        make.setAccessible(true);
        final SocketClient client = make.newInstance();
        // Listens on a free loopback port. The 5 s accept timeout fails the test instead of
        // hanging if the client never connects.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        ConfManager.mrecord.isRecord = true;
        ConfManager.mrecord.server_ip = "127.0.0.1";
        ConfManager.mrecord.server_port = server.getLocalPort();
        try {
            // records reach addListData from every thread that records
            final CyclicBarrier together = new CyclicBarrier(2);
            Thread[] threads = new Thread[2];
            for (int t = 0; t < threads.length; t++) {
                threads[t] = new Thread(new Runnable() {
                    public void run() {
                        // Each thread adds 500,000 lines, so exactly 1,000,000 entries prove that
                        // no add was lost to the other thread.
                        for (int i = 0; i < 500000; i++) {
                            if (i % 500 == 0) {
                                try {
                                    together.await();
                                } catch (Exception e) {
                                }
                            }
                            client.addListData("{\"n\":\"row\"}");
                        }
                    }
                });
                threads[t].start();
            }
            for (Thread thread : threads) {
                thread.join();
            }
            // lists is private and is read by reflection.
            Field lists = SocketClient.class.getDeclaredField("lists");
            lists.setAccessible(true);
            assertEquals(1000000, ((List<?>) lists.get(client)).size());

            // the record server drops the connection: later lines come over a new one
            client.sendData("first");
            Socket one = server.accept();
            assertEquals("first", new BufferedReader(new InputStreamReader(one.getInputStream())).readLine());
            // Closing the server side drops that connection. Ten more sends, 50 ms apart, give the
            // client time to reconnect, and one of them must arrive over the second connection.
            one.close();
            for (int i = 0; i < 10; i++) {
                client.sendData("later");
                Thread.sleep(50);
            }
            Socket two = server.accept();
            assertEquals("later", new BufferedReader(new InputStreamReader(two.getInputStream())).readLine());
            two.close();
        } finally {
            // Record mode is static config, so it is switched off even when an assertion fails.
            ConfManager.mrecord.isRecord = false;
            server.close();
        }
    }

    private static void send(int port, String message) throws Exception {
        // Retries every 50 ms for up to 10 s while the socket is not yet listening. After that,
        // the last connect failure is rethrown.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            try {
                Socket socket = new Socket("127.0.0.1", port);
                OutputStream out = socket.getOutputStream();
                out.write(message.getBytes("UTF-8"));
                socket.close();
                return;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > end) {
                    throw notYet;
                }
            }
        }
    }

    @Test
    public void rowsGoUpAsGzipBatchesOfTwentyAndLeaveTheStore() throws Exception {
        // The rows are inserted before the agent starts, so its first upload finds all 25.
        for (int i = 0; i < 25; i++) {
            MobileDispatcher.dbinsert("{\"url\":\"https://api.example/" + i + "\"}", "requests", null, 0);
        }
        awaitStoreCount(25);
        startAgent();
        // Uploaded rows are deleted from the store.
        awaitStoreCount(0);
        await("two batches", new Callable<Boolean>() {
            public Boolean call() {
                return collector.batches.size() == 2;
            }
        });
        // A batch holds at most 20 rows, so 25 rows go up as 20 and then 5.
        assertEquals(20, collector.batches.get(0).getAsJsonArray("requests").size());
        assertEquals(5, collector.batches.get(1).getAsJsonArray("requests").size());
        Set<String> urls = new HashSet<String>();
        for (JsonObject event : collector.events("requests")) {
            urls.add(event.get("url").getAsString());
        }
        // 25 distinct URLs arrived, so no row was lost or merged.
        assertEquals(25, urls.size());
        assertTrue(collector.batches.get(0).get("is_tracking").getAsBoolean());
        StubServer.Request post = collector.server.receivedOn(Collector.DATA).get(0);
        assertEquals("gzip", post.headers.get("content-encoding"));
        // 0x1f followed by 0x8b are the gzip magic bytes, so the body really is compressed, not
        // only labelled as compressed.
        assertEquals(0x1f, post.body[0]);
        assertEquals(0x8b, post.body[1] & 0xff);
    }

    @Test
    public void wrappersReturnWhatTheWrappedCallsReturn() throws Exception {
        // The trailing string arguments name the wrapped class and method. The result must equal
        // what the plain constructor gives.
        assertEquals("ann", JSONObjectInjector.JSONObjectInjector("{\"user\":\"ann\"}", "org.json.JSONObject", "<init>").getString("user"));
        assertEquals(0, JSONObjectInjector.JSONObjectInjector("org.json.JSONObject", "<init>").length());
        try {
            JSONObjectInjector.JSONObjectInjector("{user", "org.json.JSONObject", "<init>");
            fail("bad JSON throws as new JSONObject does");
        } catch (JSONException expected) {
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap decoded = BitmapInjector.decodeByteArray(png.toByteArray(), 0, png.size(), "android.graphics.BitmapFactory", "decodeByteArray");
        assertEquals(3 + "x" + 2, decoded.getWidth() + "x" + decoded.getHeight());
        Bitmap icon = BitmapInjector.decodeResource(app.getResources(), android.R.drawable.ic_delete, "android.graphics.BitmapFactory", "decodeResource");
        assertEquals(BitmapFactory.decodeResource(app.getResources(), android.R.drawable.ic_delete).getWidth(), icon.getWidth());

        // SQLiteDatabase.create(null) opens an in-memory database.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        SQLiteDatabaseInjector.execSQL(db, "CREATE TABLE message(_id INTEGER PRIMARY KEY, title TEXT)");
        ContentValues values = new ContentValues();
        values.put("title", "Service due");
        // insertWithOnConflict returns the new row id, which is 1 for the first row of a fresh
        // table.
        assertEquals(1, SQLiteDatabaseInjector.insertWithOnConflict(db, "message", null, values, SQLiteDatabase.CONFLICT_REPLACE));
        values.put("title", "Service done");
        assertEquals(1, SQLiteDatabaseInjector.update(db, "message", values, "_id=?", new String[]{"1"}));
        Cursor cursor = SQLiteDatabaseInjector.query(db, "message", new String[]{"title"}, null, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Service done", cursor.getString(0));
        cursor.close();
        assertEquals(1, SQLiteDatabaseInjector.delete(db, "message", "_id=?", new String[]{"1"}));
        try {
            // Creating a table that already exists fails, and the wrapper must rethrow the
            // SQLException.
            SQLiteDatabaseInjector.execSQL(db, "CREATE TABLE message(x)");
            fail("a failing statement throws as execSQL does");
        } catch (SQLException expected) {
        }
        db.close();

        // with pages switched off the WebView client and the page's bridge record and inject nothing
        MobileDispatcher.mServerConfig.isOpenWebview = false;
        WebView webView = new WebView(app);
        CWWebViewUtil.addJavascriptInterface(webView, "cn/com/alnevex/sso/QqWebActivity");
        CWWebViewClient client = new CWWebViewClient();
        client.onPageStarted(webView, "https://qq.example/", null);
        client.onPageFinished(webView, "https://qq.example/");
        ((CalledByWebview) shadowOf(webView).getJavascriptInterface("ixnodor")).send("{\"payload\":{\"linkText\":\"x\"}}");
        // No javascript: URL was loaded into the page.
        assertEquals(null, shadowOf(webView).getLastLoadedUrl());
        // Gives any background insert 300 ms before checking that the store is still empty.
        Thread.sleep(300);
        assertEquals(0, store.getEventsCount());
    }

    @Test
    public void sendPolicy_offWifiACycleSendsFiveBatchesOnly() throws Exception {
        // With isWifiSend on and the device off Wi-Fi, one cycle sends only five batches. With
        // batches of 20, that is 100 of the 150 rows, leaving 50.
        collector.settings.put("isWifiSend", "true");
        collector.settings.put("submitInterval", "3");
        for (int i = 0; i < 150; i++) {
            MobileDispatcher.dbinsert("{\"i\":" + i + "}", "nest_event_tracking", null, 0);
        }
        awaitStoreCount(150);
        startAgent();
        awaitStoreCount(50);
        // The extra 500 ms checks that no sixth batch follows in the same cycle.
        Thread.sleep(500);
        assertEquals(5, collector.batches.size());
        assertEquals(50, store.getEventsCount());
    }

    @Test
    public void retention_aFailedSendDropsOnlyRowsOlderThanTheSaveInterval() throws Exception {
        long now = System.currentTimeMillis();
        // One row is 700 s old, past the 600 s save interval from the XML. The other is new.
        store.insert("{\"old\":true}", "requests", now - 700 * 1000);
        store.insert("{\"old\":false}", "requests", now);
        awaitStoreCount(2);
        collector.pointAgentHere();
        // Pointing the data URL at refused port 1 makes the upload fail. After that failure only
        // the row older than the save interval is deleted.
        ConfManager.mappInfo.dataURL = "http://127.0.0.1:1/mobile_rum/agentApi";
        shadowOf(android.os.Looper.getMainLooper()).idle();
        awaitStoreCount(1);
        assertEquals("{\"old\":false}", store.getEvents(10).get(0).getEvent());
    }

    @Test
    public void crashAndAnrWaitInPreferencesThenReplayWithTheirOwnTime() throws Exception {
        // IxnodorSharedPreferences caches its preference handles in these static fields. Clearing
        // them makes the agent reopen preferences on this test's application.
        for (String name : new String[]{"mCWSharedPreferences", "mSharedPreferences"}) {
            Field field = IxnodorSharedPreferences.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // ANR and crash rows are not stored at once. They wait in the Ixnodor_Crash_ANR
        // preferences, indexed by keys joined with ||, where each key is the type followed by a
        // number.
        MobileDispatcher.dbinsert("{\"st\":1700000000000,\"msg\":\"ANR in main\"}", "nest_anr", null, 0);
        MobileDispatcher.dbinsert("{\"timestamp\":1700000000500,\"msg\":\"NPE\"}", "thread_breakdowns", null, 0);
        assertEquals(0, store.getEventsCount());
        String index = app.getSharedPreferences("Ixnodor_Crash_ANR", 0).getString("Ixnodor_Crash_ANR_Key_Array", "");
        assertTrue(index, index.matches("\\|\\|nest_anr_-?\\d+\\|\\|thread_breakdowns_-?\\d+"));

        // A later ordinary insert makes the waiting ANR and crash rows replay into the store,
        // giving three rows.
        MobileDispatcher.dbinsert("{\"url\":\"https://api.example/\"}", "requests", null, 0);
        awaitStoreCount(3);
        // Opens the agent's database file directly, to read the type and timestamp columns.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ixnodor_events.db").getPath(), null, 0);
        Cursor rows = db.rawQuery("select type, timestamp from events where type != ? order by type", new String[]{"requests"});
        assertTrue(rows.moveToNext());
        // Replayed rows take their timestamp from the event's own st or timestamp field, not from
        // the time of replay.
        assertEquals("nest_anr 1700000000000", rows.getString(0) + " " + rows.getLong(1));
        assertTrue(rows.moveToNext());
        assertEquals("thread_breakdowns 1700000000500", rows.getString(0) + " " + rows.getLong(1));
        rows.close();
        db.close();
        // Replayed entries are removed from the index.
        assertEquals("", app.getSharedPreferences("Ixnodor_Crash_ANR", 0).getString("Ixnodor_Crash_ANR_Key_Array", ""));
    }
}
