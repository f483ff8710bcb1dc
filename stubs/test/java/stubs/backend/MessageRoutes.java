package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StubServer;

/**
 * Stand-in for the back end's message centre (the real back end is not reachable): the message
 * types (getInfoTypeDetails) and the messages received by the token's user within a time window,
 * oldest first and paged (pageReceiverInfoByTime), answered from the types and messages it holds.
 */
public class MessageRoutes {
    public static final String TYPES = "/appserver/api/information/getInfoTypeDetails";
    public static final String MESSAGES = "/appserver/api/information/pageReceiverInfoByTime";

    /** Which user each token belongs to. */
    public final Map<String, String> users = new ConcurrentHashMap<String, String>();
    public final List<JSONObject> types = new CopyOnWriteArrayList<JSONObject>();
    public final List<JSONObject> messages = new CopyOnWriteArrayList<JSONObject>();
    /** Messages on one page of pageReceiverInfoByTime. */
    public int pageSize = 10;

    public static MessageRoutes install(StubServer server) {
        final MessageRoutes routes = new MessageRoutes();
        server.route(TYPES, new StubServer.Route() {
            @Override
            public Object answer(StubServer.Request request) throws Exception {
                if (routes.users.get(String.valueOf(request.param("token"))) == null) {
                    return new JSONObject().put("success", false).put("msg", "token not exists").toString();
                }
                return new JSONObject().put("success", true).put("data", new JSONArray(routes.types)).toString();
            }
        });
        server.route(MESSAGES, new StubServer.Route() {
            @Override
            public Object answer(StubServer.Request request) throws Exception {
                return routes.page(request);
            }
        });
        return routes;
    }

    /** Adds a message type; its codes are both the given code. */
    public void addType(String code, String name) throws Exception {
        types.add(new JSONObject().put("fullCode", code).put("nodeCode", code).put("nodeName", name)
                .put("fullName", name).put("infoTypeImg", "img/" + code + ".png").put("receiverInformation", "0"));
    }

    /** Adds a message of the type's path to the user, created at "yyyy-MM-dd HH:mm:ss". */
    public JSONObject addMessage(String userId, String typePath, String createdAt, int readStatus) throws Exception {
        String id = "m" + (messages.size() + 1);
        JSONObject message = new JSONObject().put("id", id).put("createdAt", createdAt).put("updatedAt", createdAt)
                .put("createdBy", "system").put("updatedBy", "system").put("trackUserId", userId)
                .put("stubId", "s" + id).put("realReceiverId", userId).put("actionType", 4)
                .put("readStatus", readStatus).put("infoStatus", 1).put("infoTypeFullPath", typePath)
                .put("infoTypeFullName", "type " + typePath).put("infoTypeImg", "img/" + typePath + ".png")
                .put("infoTypeName", typePath).put("jumpParam", "{}").put("infoTypeId", typePath)
                .put("content", "content of " + id).put("senderId", "system").put("fromSystem", "1")
                .put("senderName", "system").put("summary", "summary of " + id).put("title", "title of " + id)
                .put("titleImg", "").put("delFlag", "0");
        messages.add(message);
        return message;
    }

    private String page(StubServer.Request request) throws Exception {
        String userId = users.get(String.valueOf(request.param("token")));
        if (userId == null) {
            return new JSONObject().put("status_code", 1).put("msg", "token not exists").toString();
        }
        String start = request.param("startTime");
        String end = request.param("endTime");
        String trunk = request.param("trunkFullPath");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject message : messages) {
            String createdAt = message.getString("createdAt");
            if (message.getString("trackUserId").equals(userId)
                    && createdAt.compareTo(start) >= 0 && createdAt.compareTo(end) <= 0
                    && (trunk == null || message.getString("infoTypeFullPath").startsWith(trunk))) {
                found.add(message);
            }
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.optString("createdAt").compareTo(b.optString("createdAt"));
            }
        });
        int page = Integer.parseInt(request.param("page"));
        JSONArray content = new JSONArray();
        for (int i = (page - 1) * pageSize; i < Math.min(found.size(), page * pageSize); i++) {
            content.put(found.get(i));
        }
        int totalPages = (found.size() + pageSize - 1) / pageSize;
        return new JSONObject().put("status_code", 0)
                .put("data", new JSONObject().put("content", content).put("totalPages", totalPages)).toString();
    }
}
