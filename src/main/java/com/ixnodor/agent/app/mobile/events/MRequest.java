package com.ixnodor.agent.app.mobile.events;

import java.util.Map;

/**
 * One request: an app HTTP call, a WebView page load or a curl transfer ("requests" rows).
 */
public class MRequest {
    public String url;
    public String request_id;
    public String domain;
    public String session_id;
    public String httpMethod;
    public String error_code;
    public String error_type;
    public long execute_time;
    public int response_time;
    public int is_error;
    public int first_packet_time;
    public int receive;
    public int send;
    public boolean done;
    public int status_code;
    public int trace;
    public String app_data;
    public String response_body;
    public Map<String, String> response_header;
    public String stack;

    @Override
    public String toString() {
        return MBasic.GSON.toJson(this);
    }
}
