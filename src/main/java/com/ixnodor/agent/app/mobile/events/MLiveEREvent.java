package com.ixnodor.agent.app.mobile.events;

/**
 * One error of a live stream.
 */
public class MLiveEREvent {
    public int er_type;

    @Override
    public String toString() {
        return MBasic.GSON.toJson(this);
    }
}
