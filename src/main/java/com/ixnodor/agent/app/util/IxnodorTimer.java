package com.ixnodor.agent.app.util;

/**
 * The agent's clock: epoch milliseconds of the device.
 */
public class IxnodorTimer {
    public static long getIxnodorTimeMilli() {
        return System.currentTimeMillis();
    }

    /**
     * Converts a time a page reported (epoch milliseconds of the same device clock) to agent
     * time. 0 means the page had no value and stays 0, which the callers test for.
     */
    public static long getIxnodorTimeMilli(long time) {
        return time;
    }
}
