package stubs.backend;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import stubs.StubServer;

/**
 * The back end's timed destination pushes (stand-in for the app's server, reached at
 * IMUserApplication.getBaseUrl()). /api/destination/order keeps or updates an order (a new one when
 * "id" is empty or unknown) and answers {code:0, data:<order id>}; /api/destination/cancelOrderedRoute
 * drops the order "id". A request without a token, days like "1,3," or a time like "8:5:00" gets
 * code 1 and a message.
 */
public class DestinationRoutes {
    private static final Pattern DAYS = Pattern.compile("([1-7],)+");
    private static final Pattern TIME = Pattern.compile("([01]?\\d|2[0-3]):[0-5]?\\d:[0-5]?\\d");

    /** The orders the back end keeps, by id: each the form fields it was last given. */
    public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<String, Map<String, String>>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    public static DestinationRoutes install(StubServer server) {
        final DestinationRoutes routes = new DestinationRoutes();
        server.route("/api/destination/order", new StubServer.Route() {
            @Override
            public Object answer(StubServer.Request request) throws Exception {
                return routes.order(request);
            }
        });
        server.route("/api/destination/cancelOrderedRoute", new StubServer.Route() {
            @Override
            public Object answer(StubServer.Request request) throws Exception {
                return routes.cancel(request);
            }
        });
        return routes;
    }

    private String order(StubServer.Request request) throws Exception {
        if (isEmpty(request.param("token"))) {
            return failure("token not exists");
        }
        if (isEmpty(request.param("routeId")) || !DAYS.matcher(String.valueOf(request.param("day"))).matches()
                || !TIME.matcher(String.valueOf(request.param("time"))).matches()) {
            return failure("参数错误");
        }
        String id = request.param("id");
        if (isEmpty(id) || !orders.containsKey(id)) {
            id = String.valueOf(nextId.getAndIncrement());
        }
        orders.put(id, new ConcurrentHashMap<String, String>(request.params));
        return new JSONObject().put("code", 0).put("data", id).toString();
    }

    private String cancel(StubServer.Request request) throws Exception {
        if (isEmpty(request.param("token"))) {
            return failure("token not exists");
        }
        if (request.param("id") == null || orders.remove(request.param("id")) == null) {
            return failure("订单不存在");
        }
        return new JSONObject().put("code", 0).put("data", request.param("id")).toString();
    }

    private static String failure(String msg) throws Exception {
        return new JSONObject().put("code", 1).put("msg", msg).toString();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
