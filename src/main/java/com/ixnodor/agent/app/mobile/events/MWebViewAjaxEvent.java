/*
 * Holds one Ajax call's request, timing, response and error fields as the page's monitoring script
 * reports them; toString gives them as JSON through the shared Gson, with each key named as its
 * field.
 */
package com.ixnodor.agent.app.mobile.events;

/**
 * One Ajax call a page made ("nest_ajax_tracking" rows).
 */
public class MWebViewAjaxEvent {
    public String request_id;
    public String target_name;
    public String link_url;
    public String domain;
    public String uri;
    public long timestamp;
    public String eve_type;
    public String req_url;
    public String req_method;
    public boolean is_asyn;
    public long req_time;
    public long req_size;
    public long firstbyte_time;
    public long lastbyte_time;
    public long cb_start_time;
    public long cb_end_time;
    public long res_time;
    public int rep_code;
    public String code_text;
    public long rep_size;
    public long timeout;
    /**
     * An int rather than a boolean, so it serializes as 0 or 1 and not as true or false.
     */
    public int is_err;

    @Override
    public String toString() {
        return MBasic.GSON.toJson(this);
    }
}
