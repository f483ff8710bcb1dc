/*
 * Collects a live stream's statistics as flat fields, plus its errors and stalls as lists of JSON
 * texts. Gson writes the plain fields and skips the two transient lists; toString then adds the
 * lists as arrays through MBasic.toArray, which parses each text back into JSON.
 */
package com.ixnodor.agent.app.mobile.events;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A live stream's statistics, sent straight to the live URL.
 */
public class MLiveEvent {
    public String basic_a_v;
    public String basic_ak;
    public String basic_dv;
    public String basic_fm;
    public String basic_rID;
    public String basic_rid;
    public String basic_sv;
    public String basic_uid;
    public String basic_ip;
    public int av_dt;
    public int av_aid;
    public int av_asr;
    public int av_fr;
    public int av_ht;
    public int av_lt;
    public int av_vid;
    public int av_wh;
    public String av_rl;
    public float c_u;
    public long ff;
    public long fp;
    public float m_u;
    public int pp;
    public long n_s;
    public long et;
    public long ab;
    public int af;
    public long dy;
    public long kfd;
    public long c_t;
    public String ll;
    /** MLiveEREvent JSON texts. */
    public transient List<String> er = new ArrayList<String>();
    /** MLiveBKEvent JSON texts. */
    public transient List<String> bk = new ArrayList<String>();

    @Override
    public String toString() {
        JsonObject json = MBasic.GSON.toJsonTree(this).getAsJsonObject();
        // An empty list still yields an empty array, so "er" and "bk" are always present in the
        // output.
        json.add("er", MBasic.toArray(er));
        json.add("bk", MBasic.toArray(bk));
        return json.toString();
    }
}
