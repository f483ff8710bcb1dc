package com.ixnodor.agent.app.mobile.events;

import android.app.Activity;

import java.util.List;

/**
 * The monitoring agent's hub: the app's activities, listeners and threads report to it. These
 * hooks never throw.
 */
public class MobileDispatcher {
    public static String currViewClassName;

    public static void IxnodorThreadStart() {
    }

    public static void IxnodorThreadEnd(String cls, String method) {
    }

    public static void enterActivityLifeCycleMethod(Activity activity, String method) {
        currViewClassName = activity.getClass().getName();
    }

    public static void insertActivityLifeCycleMethod(Activity activity, boolean isEnd, String method) {
    }

    public static void monitorListener(List<Object> args, String cls, String method, String desc) {
    }
}
