package com.ixnodor.agent.app.mobile.events;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One upload: the app's and device's basic information, then the events grouped by their type.
 * toString() is the JSON sent after "rumData=", e.g. {"ak":..,"is_new":0,"is_tracking":true,
 * "requests":[{..},{..}],"nest_event_tracking":[{..}]}.
 */
public class MBasic {
    static final Gson GSON = new Gson();

    public String ak;
    public String a_v;
    public String did;
    public String dv;
    public String sv;
    public String fm;
    public String sid;
    public String uid;
    public long ts;
    public int is_new;
    public boolean is_tracking;
    private transient Map<String, List<String>> lists = new LinkedHashMap<String, List<String>>();

    /**
     * Adds one event (its JSON text) to info under its type.
     */
    public void addList(MBasic info, String type, String event) {
        List<String> list = info.lists.get(type);
        if (list == null) {
            list = new ArrayList<String>();
            info.lists.put(type, list);
        }
        list.add(event);
    }

    @Override
    public String toString() {
        JsonObject json = GSON.toJsonTree(this).getAsJsonObject();
        for (Map.Entry<String, List<String>> entry : lists.entrySet()) {
            json.add(entry.getKey(), toArray(entry.getValue()));
        }
        return json.toString();
    }

    /**
     * The events' JSON texts as one JSON array; a text that is not JSON goes in as a string.
     */
    static JsonArray toArray(List<String> events) {
        JsonArray array = new JsonArray();
        for (String event : events) {
            try {
                array.add(JsonParser.parseString(event));
            } catch (RuntimeException e) {
                array.add(event);
            }
        }
        return array;
    }
}
