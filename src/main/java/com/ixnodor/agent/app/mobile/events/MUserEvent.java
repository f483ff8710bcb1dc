package com.ixnodor.agent.app.mobile.events;

/**
 * A user action: a click in a page or on a native view ("nest_event_tracking" rows).
 */
public class MUserEvent {
    /** The last user action seen. */
    public static MUserEvent globalUserEvent;

    public String event_type;
    public long timestamp;
    public String action_name;
    public String action_tile;
    public String event_tag;
    public String sender_name;
    public String superview_name;
    public String target_name;
    public String link_url;

    @Override
    public String toString() {
        return MBasic.GSON.toJson(this);
    }
}
