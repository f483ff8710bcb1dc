/*
 * Tests MessageCenterPlugin end to end against a StubServer with MessageRoutes that hold users by
 * token, message types and messages. Before each test, the manager singleton is cleared by
 * reflection, the backend is seeded and started, IMUserApplication is pointed at it, and the
 * activity is launched before a PageBridge is built on it. Calls go through call(), which gives
 * every call its own callback id and returns the polled answer, and data() unpacks the JSON "data"
 * array from a success answer. The message ids (m1, m2, …) follow the order in which messages are
 * added, so assertions refer to messages by that order.
 */
package cn.com.alnevex.kaicheng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.manager.MessageCenterManager;
import stubs.StubServer;
import stubs.backend.MessageRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MessageCenterTest extends AppTestBase {
    private static final long HOUR = 3600000L;
    /**
     * now is taken once per test instance, so every time() offset and every startTime compared
     * later refer to the same instant.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final long now = System.currentTimeMillis();
    private StubServer server;
    private MessageRoutes backend;
    private MainActivity activity;
    private PageBridge page;
    private int calls;

    @Before
    public void start() throws Exception {
        resetManager();
        server = new StubServer();
        backend = MessageRoutes.install(server);
        server.start();
        backend.users.put("t1", "u1");
        backend.users.put("t2", "u2");
        backend.addType("01", "Car");
        backend.addType("02", "Service");
        backend.addType("03", "Empty");
        // u1: 25 car messages an hour apart, m23 and m24 unread; 2 read service ones
        // (m26, m27); one car message from 40 days ago (m28). u2: one unread car message (m29).
        for (int i = 1; i <= 25; i++) {
            // Message i is (26 - i) hours old: m1 is 25 hours old and m25 is 1 hour old, so m25 is
            // the newest car message; only i = 23 and 24 are stored with read flag 0 (unread).
            backend.addMessage("u1", "0101", time(-(26 - i) * HOUR), i == 23 || i == 24 ? 0 : 1);
        }
        backend.addMessage("u1", "0201", time(-2 * HOUR - 60000), 1);
        backend.addMessage("u1", "0201", time(-3 * HOUR - 60000), 1);
        // m28 is unread but 40 days old, outside the month that the refresh requests, so it adds
        // nothing to u1's unread count.
        backend.addMessage("u1", "0101", time(-40 * 24 * HOUR), 0);
        backend.addMessage("u2", "0101", time(-HOUR), 0);
        // The base URL must be set before launch so that the activity and plugin talk to the stub
        // server.
        IMUserApplication.instance().setBaseUrl(server.url());
        activity = launch(null).get();
        page = new PageBridge(activity);
    }

    @After
    public void stop() throws Exception {
        server.stop();
        resetManager();
    }

    /** The manager is a process-wide singleton on the first test's database; each test starts anew. */
    private static void resetManager() throws Exception {
        // ourInstance is set to null so the next getInstance builds a new manager, and
        // mCurrentUserId is set to an empty string so no user carries over between tests.
        for (String name : new String[]{"ourInstance", "mCurrentUserId"}) {
            Field field = MessageCenterManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("ourInstance") ? null : "");
        }
    }

    private String time(long offset) {
        return format.format(now + offset);
    }

    /** Calls the plugin as the page does and returns its answer ("S"/"F" and the payload). */
    private String call(String action, String args) throws Exception {
        // The counter makes each callback id unique within a test, so an answer that is still
        // queued from an earlier call cannot be taken for this one.
        String callbackId = "MessageCenterPlugin" + (++calls);
        page.exec("MessageCenterPlugin", action, callbackId, args);
        return page.result(callbackId);
    }

    private JSONArray data(String answer) throws Exception {
        // The answer is the assertion message, so a failure shows what the plugin actually
        // returned.
        assertTrue(answer, answer.startsWith("S{"));
        return new JSONObject(answer.substring(1)).getJSONArray("data");
    }

    private String notified() throws Exception {
        // Waits up to 100 × 50 ms = 5 s for the unread notification script, then returns the last
        // URL whatever it is, so a timeout fails in the caller's assertEquals with the actual
        // value.
        for (int i = 0; i < 100 && !lastUrl(activity).startsWith("javascript:notifyUnReadMessage"); i++) {
            Thread.sleep(50);
        }
        return lastUrl(activity);
    }

    @Test
    public void everyActionThroughThePlugin() throws Exception {
        // The "login" callback is never read; the login is judged by the notification script it
        // causes.
        page.exec("MessageCenterPlugin", "userLogin", "login", "[\"t1\",\"u1\"]");
        // The count is 2: m23 and m24 are u1's only unread messages within the month.
        assertEquals("javascript:notifyUnReadMessage('2')", notified());

        // Two entries come back because only Car and Service have messages; the Car entry is
        // represented by m24, the newer of its two unread messages.
        JSONArray latest = data(call("getLatestMessage", "[\"t1\",\"u1\",\"\"]"));
        assertEquals(2, latest.length());
        assertEquals("m24", latest.getJSONObject(0).getJSONObject("messageInfo").getString("id"));

        // The arguments are page 1 with a page size of 10 from the cache of type 01, newest first,
        // so the page begins with m25.
        JSONArray cars = data(call("requestDataFromCache", "[\"\",\"u1\",\"01\",1,10]"));
        assertEquals(10, cars.length());
        assertEquals("m25", cars.getJSONObject(0).getString("id"));
        assertEquals(24, cars.getJSONObject(0).length());

        // Of m24 and m25 only m24 was unread, so the count drops from 2 to 1 (m23), and deleting
        // m23 then leaves 0.
        assertEquals("SsOK", call("markAsRead", "[\"m24,m25\"]"));
        assertEquals("Sn1", call("getUnReadMessage", "[\"u1\"]"));
        assertEquals("SsOK", call("deleteMessage", "[\"m23\"]"));
        assertEquals("Sn0", call("getUnReadMessage", "[\"u1\"]"));
        // An empty id list fails with a text payload on both actions.
        assertEquals("Fs请传入正确的id", call("markAsRead", "[\"\"]"));
        assertEquals("Fs请输入正确的id", call("deleteMessage", "[\"\"]"));

        // A new service message: refreshCacheData asks from the newest cached one of that type.
        backend.addMessage("u1", "0201", time(-60000), 0);
        // The refresh returns the Service messages newest first: the new m30, then m26 and m27,
        // three in all.
        JSONArray services = data(call("refreshCacheData", "[\"t1\",\"u1\",\"02\"]"));
        assertEquals("m30", services.getJSONObject(0).getString("id"));
        assertEquals(3, services.length());
        List<StubServer.Request> asked = server.receivedOn(MessageRoutes.MESSAGES);
        StubServer.Request last = asked.get(asked.size() - 1);
        assertEquals("02", last.param("trunkFullPath"));
        // The request for type 02 starts at m26's time, the newest Service message already cached,
        // rather than a month back.
        assertEquals(time(-2 * HOUR - 60000), last.param("startTime"));
    }

    @Test
    public void latestMessageComesAfterAllPagesOfTheLastMonthWithUnreadFirst() throws Exception {
        JSONArray latest = data(call("getLatestMessage", "[\"t1\",\"u1\",true]"));
        // Three pages of 10, oldest first: the newest messages (m24, m25) are on the last.
        List<StubServer.Request> asked = server.receivedOn(MessageRoutes.MESSAGES);
        // u1 has 27 messages within the month (25 Car and 2 Service), which comes to three pages
        // of 10.
        assertEquals(3, asked.size());
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.MONTH, -1);
        // Only the first 15 characters of "yyyy-MM-dd HH:mm:ss" are compared, which cover the
        // date, the hour and the tens digit of the minute, so the few moments between the request
        // and this check do not matter.
        assertEquals(format.format(monthAgo.getTime()).substring(0, 15), asked.get(0).param("startTime").substring(0, 15));
        assertEquals(2, latest.length());
        JSONObject car = latest.getJSONObject(0);
        assertEquals("01", car.getString("fullCode"));
        // The newest unread message stands for its type; with none, the newest read one.
        assertEquals(1, car.getInt("hasUnReadMessage"));
        assertEquals("m24", car.getJSONObject("messageInfo").getString("id"));
        JSONObject service = latest.getJSONObject(1);
        // Both Service messages are read, so the newer of them, m26, stands for the type with
        // hasUnReadMessage 0.
        assertEquals(0, service.getInt("hasUnReadMessage"));
        assertEquals("m26", service.getJSONObject("messageInfo").getString("id"));

        // Without the refresh flag the answer comes from the cache alone.
        call("markAsRead", "[\"m23,m24\"]");
        latest = data(call("getLatestMessage", "[\"t1\",\"u1\",false]"));
        // The request count is still 3, so no page was fetched.
        assertEquals(3, server.receivedOn(MessageRoutes.MESSAGES).size());
        // With m23 and m24 now read, Car has no unread messages and is represented by its newest
        // message, m25.
        assertEquals(0, latest.getJSONObject(0).getInt("hasUnReadMessage"));
        assertEquals("m25", latest.getJSONObject(0).getJSONObject("messageInfo").getString("id"));

        // Unread counts are per user: u2 has its own.
        page.exec("MessageCenterPlugin", "userLogin", "login", "[\"t2\",\"u2\"]");
        assertEquals("javascript:notifyUnReadMessage('1')", notified());
        // u2's unread message is not counted for u1.
        assertEquals("Sn0", call("getUnReadMessage", "[\"u1\"]"));
    }

    @Test
    public void cachePagesEndWithNoMoreData() throws Exception {
        call("getLatestMessage", "[\"t1\",\"u1\",true]");
        // This first call fills the cache from the server. Page 3 of size 10 holds rows 21 to 25
        // of the 25 cached Car messages, so it has 5 rows, and page 4 is empty.
        assertEquals(5, data(call("requestDataFromCache", "[\"\",\"u1\",\"01\",3,10]")).length());
        // An empty page is a failure answer carrying the number 101, not an empty success.
        assertEquals("Fn101", call("requestDataFromCache", "[\"\",\"u1\",\"01\",4,10]"));
        // 25 rows in pages of 5: the fifth is full and the sixth has none.
        JSONArray fifth = data(call("requestDataFromCache", "[\"\",\"u1\",\"01\",5,5]"));
        assertEquals(5, fifth.length());
        // Rows 21 to 25 are the oldest five, so the last row of page 5 is m1.
        assertEquals("m1", fifth.getJSONObject(4).getString("id"));
        assertEquals("Fn101", call("requestDataFromCache", "[\"\",\"u1\",\"01\",6,5]"));
        // A type with no cached rows gives the same failure as a page past the end.
        assertEquals("Fn101", call("requestDataFromCache", "[\"\",\"u1\",\"09\",1,5]"));
    }

    @Test
    public void aPageThatCannotBeStoredLeavesTheCacheWritable() throws Exception {
        // A page with an empty entry: none of it is kept, and later pages still are.
        server.route(MessageRoutes.MESSAGES, new StubServer.Route() {
            public Object answer(StubServer.Request request) {
                // Every message request gets a one-page answer whose only content entry is null.
                return "{\"status_code\":0,\"data\":{\"content\":[null],\"totalPages\":1}}";
            }
        });
        // None of the page is kept, so the latest-message answer is an empty array.
        assertEquals(0, data(call("getLatestMessage", "[\"t1\",\"u1\",true]")).length());
        // Installing MessageRoutes again on the same server starts from an empty store, so the
        // single message added next gets the id m1.
        backend = MessageRoutes.install(server);
        backend.users.put("t1", "u1");
        backend.addMessage("u1", "0101", time(-HOUR), 0);
        // m1 coming back from the refresh shows that the cache still accepts writes after the
        // failed page.
        assertEquals("m1", data(call("refreshCacheData", "[\"t1\",\"u1\",\"01\"]")).getJSONObject(0).getString("id"));
    }
}
