package stubs.collector;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixnodor.agent.app.conf.ConfManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import stubs.StubServer;

/**
 * Stands in for the monitoring agent's collector (the servers the agent's ixnodor.xml names),
 * which runs outside this project. On a StubServer it serves the agent's data URL (batches:
 * gzip of "type=android&version=v2&rumData=<json>"), live URL (gzip of one live event), config URL
 * (the switches it keeps in settings, as the agent's XML) and user URL (gzip of the user's JSON).
 * It takes each POST apart and keeps what arrived.
 */
public class Collector {
    public static final String DATA = "/mobile_rum/agentApi";
    public static final String LIVE = "/broadCast";
    public static final String CONFIG = "/api/v1/getMobileSetting";
    public static final String USER = "/sdk/tsb/modify_user_info";

    /** The switches the config URL answers, e.g. submitInterval, isOpenWebview, httpDomain. */
    public final Map<String, String> settings = new ConcurrentHashMap<String, String>();
    /** Each batch's rumData, oldest first. */
    public final List<JsonObject> batches = new CopyOnWriteArrayList<JsonObject>();
    public final List<JsonObject> live = new CopyOnWriteArrayList<JsonObject>();
    public final List<JsonObject> users = new CopyOnWriteArrayList<JsonObject>();
    public final StubServer server;

    public Collector() throws IOException {
        server = new StubServer()
                .route(DATA, new StubServer.Route() {
                    @Override
                    public Object answer(StubServer.Request request) throws Exception {
                        String body = text(request);
                        int data = body.indexOf("&rumData=");
                        if (!body.startsWith("type=android&version=v2") || data < 0) {
                            throw new IllegalArgumentException("not an agent batch");
                        }
                        JsonObject batch = JsonParser.parseString(body.substring(data + 9)).getAsJsonObject();
                        batches.add(batch);
                        int events = 0;
                        for (Map.Entry<String, JsonElement> field : batch.entrySet()) {
                            events += field.getValue().isJsonArray() ? field.getValue().getAsJsonArray().size() : 0;
                        }
                        return "{\"success\":true,\"events\":" + events + "}";
                    }
                })
                .route(LIVE, new StubServer.Route() {
                    @Override
                    public Object answer(StubServer.Request request) throws Exception {
                        live.add(JsonParser.parseString(text(request)).getAsJsonObject());
                        return "{\"success\":true}";
                    }
                })
                .route(USER, new StubServer.Route() {
                    @Override
                    public Object answer(StubServer.Request request) throws Exception {
                        users.add(JsonParser.parseString(text(request)).getAsJsonObject());
                        return "{\"success\":true}";
                    }
                })
                .route(CONFIG, new StubServer.Route() {
                    @Override
                    public Object answer(StubServer.Request request) {
                        if (request.param("appKey") == null || request.param("appKey").isEmpty()) {
                            throw new IllegalArgumentException("no appKey");
                        }
                        StringBuilder xml = new StringBuilder("<config>");
                        for (Map.Entry<String, String> setting : settings.entrySet()) {
                            xml.append('<').append(setting.getKey()).append('>').append(setting.getValue())
                                    .append("</").append(setting.getKey()).append('>');
                        }
                        return xml.append("</config>").toString();
                    }
                });
    }

    public Collector start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    /**
     * Points the running agent at this collector, in place of the addresses its XML named.
     */
    public Collector pointAgentHere() {
        ConfManager.mappInfo.dataURL = server.url() + DATA;
        ConfManager.mappInfo.liveDataUrl = server.url() + LIVE;
        ConfManager.mappInfo.configUrl = server.url() + CONFIG;
        ConfManager.mappInfo.userInfo = server.url() + USER;
        return this;
    }

    /** Every event of one type that arrived, over all batches. */
    public List<JsonObject> events(String type) {
        List<JsonObject> found = new CopyOnWriteArrayList<JsonObject>();
        for (JsonObject batch : batches) {
            if (batch.has(type)) {
                for (JsonElement event : batch.getAsJsonArray(type)) {
                    found.add(event.getAsJsonObject());
                }
            }
        }
        return found;
    }

    private static String text(StubServer.Request request) throws IOException {
        InputStream in = new ByteArrayInputStream(request.body);
        if ("gzip".equals(request.headers.get("content-encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
