/*
 * Holds one page script error; toString turns every field into JSON through the shared Gson.
 */
package com.ixnodor.agent.app.mobile.events;

/**
 * One script error of a page.
 */
public class MH5ErrorEvent {
    public String request_id;
    public long time;
    public String url;
    public String msg;
    public long line;
    public long column;
    public String type;
    public String stack;

    @Override
    public String toString() {
        return MBasic.GSON.toJson(this);
    }
}
