package com.ixnodor.agent.app.mobile.events;

/**
 * One stall (block) of a live stream.
 */
public class MLiveBKEvent {
    public int bk_br;
    public int bk_ct;
    public float bk_cu;
    public int bk_fr;
    public float bk_mem_used;
    public int bk_ns;
    public long bk_st;

    @Override
    public String toString() {
        return MBasic.GSON.toJson(this);
    }
}
