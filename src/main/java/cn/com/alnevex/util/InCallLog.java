/*
 * Routes log calls through one switch to the matching level of org.chromium.base.Log. Each public
 * method fixes a level constant and forwards its tag and message, and the three-argument overloads
 * also forward one extra object; the class holds no state and cannot be instantiated.
 */
package cn.com.alnevex.util;

import org.chromium.base.Log;

public class InCallLog {
    /**
     * The levels are distinct powers of two, but log() matches them one case at a time, so a
     * combined value such as V|D (3) matches no case and logs nothing.
     */
    public static final int V = 1;
    public static final int D = 2;
    public static final int I = 4;
    public static final int W = 8;
    public static final int E = 16;
    public static final int A = 32;

    /**
     * Throwing here, not just keeping the constructor private, also stops instantiation through
     * reflection.
     */
    private InCallLog() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }
    //----------------------------------------------v-------------------------------------------------
    public static void v(String tag, String msg) {
        log(V, tag, msg);
    }

    //----------------------------------------------d-------------------------------------------------
    public static void d(String tag, String msg) {
        log(D, tag, msg);
    }

    //----------------------------------------------i-------------------------------------------------
    public static void i(String tag, String msg) {
        log(I, tag, msg);
    }

    //----------------------------------------------w-------------------------------------------------
    public static void w(String tag, String msg) {
        log(W, tag, msg);
    }

    //----------------------------------------------e-------------------------------------------------
    public static void e(String tag, String msg) {
        log(E, tag, msg);
    }

    /**
     * Only V, D, I, W and E reach a Log call; any other type, including A, falls into default and
     * the message is dropped without an error.
     */
    private static void log(int type, String tag, String msg) {
        switch (type) {
            case V:
                Log.v(tag, msg);
                break;
            case D:
                Log.d(tag, msg);
                break;
            case I:
                Log.i(tag, msg);
                break;
            case W:
                Log.w(tag, msg);
                break;
            case E:
                Log.e(tag, msg);
                break;
            default:
                break;
        }
    }
    //----------------------------------------------v-------------------------------------------------
    public static void v(String tag, String msg, Object tr) {
        log(V, tag, msg, tr);
    }

    //----------------------------------------------d-------------------------------------------------
    public static void d(String tag, String msg, Object tr) {
        log(D, tag, msg, tr);
    }

    //----------------------------------------------i-------------------------------------------------
    public static void i(String tag, String msg, Object tr) {
        log(I, tag, msg, tr);
    }

    //----------------------------------------------w-------------------------------------------------
    public static void w(String tag, String msg, Object tr) {
        log(W, tag, msg, tr);
    }

    //----------------------------------------------e-------------------------------------------------
    public static void e(String tag, String msg, Object tr) {
        log(E, tag, msg, tr);
    }

    /**
     * Mirrors the two-argument switch case for case, so a new level needs a case in both methods.
     */
    private static void log(int type, String tag, String msg, Object tr) {
        switch (type) {
            case V:
                Log.v(tag, msg, tr);
                break;
            case D:
                Log.d(tag, msg, tr);
                break;
            case I:
                Log.i(tag, msg, tr);
                break;
            case W:
                Log.w(tag, msg, tr);
                break;
            case E:
                Log.e(tag, msg, tr);
                break;
            default:
                break;
        }
    }

}
