/*
 * Carries a page's identity, its navigation timing and its screen size, plus two lists of child
 * JSON texts: script errors and resource timings. The lists are transient, so Gson skips them and
 * each output method adds the one it needs as an array. toString gives the full page with its
 * resources. toErrorString and toResourceTimingString start from page(), which keeps only the six
 * identity fields, so errors or resources travel without the timing fields.
 */
package com.ixnodor.agent.app.mobile.events;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A page's navigation timing with its resources' timing, or a page's script errors
 * ("nest_resource_tracking" rows).
 */
public class MWebViewResourceEvent {
    public String request_id;
    public String target_name;
    public String link_url;
    public String domain;
    public String uri;
    public long timestamp;
    /** MH5ErrorEvent JSON texts. */
    public transient List<String> error_list = new ArrayList<String>();
    /** MH5ResourceTimingEvent JSON texts. */
    public transient List<String> resource_time = new ArrayList<String>();
    public long pageTime;
    public long navigationStart;
    public long redirectStart;
    public long redirectEnd;
    public long fetchStart;
    public long domainLookupStart;
    public long domainLookupEnd;
    public long connectStart;
    public long connectEnd;
    public long secureConnectionStart;
    public long requestStart;
    public long responseStart;
    public long responseEnd;
    public long unloadEventStart;
    public long unloadEventEnd;
    public long domLoading;
    public long domInteractive;
    public long domContentLoadedEventStart;
    public long domContentLoadedEventEnd;
    public long domComplete;
    public long loadEventStart;
    public long loadEventEnd;
    public long sc_time;
    public long sc_width;
    public long sc_height;

    /**
     * The page with its navigation timing and its resources.
     */
    @Override
    public String toString() {
        // error_list is never added here, so errors appear only in toErrorString.
        JsonObject json = MBasic.GSON.toJsonTree(this).getAsJsonObject();
        json.add("resource_time", MBasic.toArray(resource_time));
        return json.toString();
    }

    /**
     * The page with its script errors.
     */
    public String toErrorString() {
        JsonObject json = page();
        json.add("error_list", MBasic.toArray(error_list));
        return json.toString();
    }

    /**
     * The page with its resources only.
     */
    public String toResourceTimingString() {
        JsonObject json = page();
        json.add("resource_time", MBasic.toArray(resource_time));
        return json.toString();
    }

    private JsonObject page() {
        // Serializing the whole object first and then picking keys keeps the key names in step
        // with the field names.
        JsonObject all = MBasic.GSON.toJsonTree(this).getAsJsonObject();
        JsonObject json = new JsonObject();
        // A key is copied only if present; Gson leaves out null fields by default, so a null
        // link_url is simply absent.
        for (String key : new String[]{"request_id", "target_name", "link_url", "domain", "uri", "timestamp"}) {
            if (all.has(key)) {
                json.add(key, all.get(key));
            }
        }
        return json;
    }
}
