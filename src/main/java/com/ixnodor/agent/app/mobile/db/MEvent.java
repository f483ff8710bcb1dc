/*
 * Holds one stored row: its id, the event's JSON text, its type name and its timestamp.
 */
package com.ixnodor.agent.app.mobile.db;

/**
 * One row of the "events" table.
 */
public class MEvent {
    /**
     * Matches the table's autoincrement primary key.
     */
    private long _id;
    private String event;
    private String type;
    private long timestamp;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
