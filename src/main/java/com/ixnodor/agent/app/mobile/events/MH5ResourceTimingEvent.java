/*
 * Holds the timing of one resource a page loaded, with fields named like the browser's resource
 * timing entries; toString serializes them with the shared Gson, and MWebViewResourceEvent keeps
 * these texts in its resource_time list.
 */
package com.ixnodor.agent.app.mobile.events;

/**
 * The timing of one resource a page loaded.
 */
public class MH5ResourceTimingEvent {
    public String name;
    public String entryType;
    public String initiatorType;
    public long startTime;
    public long duration;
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

    @Override
    public String toString() {
        return MBasic.GSON.toJson(this);
    }
}
