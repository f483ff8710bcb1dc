package com.ixnodor.agent.app.mobile.events;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.conf.MServerConfig;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.AndroidCpuMemMonitor;
import com.ixnodor.agent.app.mobile.EventsHolder;
import com.ixnodor.agent.app.mobile.dataupload.CommonDataUpload;
import com.ixnodor.agent.app.mobile.dataupload.DataUpload;
import com.ixnodor.agent.app.mobile.dataupload.DataUploadUtil;
import com.ixnodor.agent.app.mobile.dataupload.SendPolicyUtil;
import com.ixnodor.agent.app.mobile.db.EventsDatasource;
import com.ixnodor.agent.app.mobile.g2.TransactionState;
import com.ixnodor.agent.app.socket.SocketClient;
import com.ixnodor.agent.app.util.CWUtil;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.StringUtil;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * The monitoring agent's hub: start() starts the agent with the app; the app's activities,
 * listeners and threads report to it, and every record goes through dbinsert to the store, from
 * which CommonDataUpload sends it to the collector. The hooks never throw.
 */
public class MobileDispatcher {
    private static final String TAG = "[IXNODOR]";

    public static Context mAPPContext;
    /** The collector's switches: the defaults until the config URL answers. */
    public static MServerConfig mServerConfig;
    public static final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(SendPolicyUtil.THREAD_POOL_COUNT);
    /** The app's user, as setCustomUserInfo names it. */
    public static String uid = "";
    /** The class name of the activity that last reported. */
    public static String currViewClassName;

    private static EventsDatasource eventsDatasource;
    private static final Map<String, Long> lifeCycleStarts = new ConcurrentHashMap<String, Long>();
    private static final ThreadLocal<Long> threadStarts = new ThreadLocal<Long>();

    /**
     * Reads the settings and the script from the assets and opens the store at once; once the
     * main thread is free, the agent's thread gets the switches from the config URL, starts the
     * curl and live collectors if they are on and then uploads the store every submitInterval.
     */
    public static synchronized void start(Context context) {
        try {
            mAPPContext = context.getApplicationContext();
            ConfManager.load(mAPPContext);
            mServerConfig = new MServerConfig(ConfManager.mgeneral.getSubmitIntervalSeconds());
            final EventsDatasource store = new EventsDatasource(mAPPContext);
            store.open();
            if (eventsDatasource != null) {
                // a new Application in this process: its store replaces the previous one
                eventsDatasource.close();
            }
            eventsDatasource = store;
            AndroidCpuMemMonitor.start();
            final Thread agent = new Thread(new Runnable() {
                @Override
                public void run() {
                    mServerConfig = ConfManager.loadServerConfig(mServerConfig);
                    if (mServerConfig.isOpenCurl) {
                        new CurlInfoCollection().start();
                    }
                    if (mServerConfig.isOpenLive) {
                        new LiveInfoCollection().start();
                    }
                    CommonDataUpload.timingSendData(store, 0);
                }
            }, "IxnodorAgent");
            agent.setDaemon(true);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    agent.start();
                }
            });
        } catch (Throwable e) {
            CLog.e(TAG, "The agent did not start : " + e);
        }
    }

    /**
     * Stores (or, short of storage, sends) one record of the given type; in record mode the
     * record also goes to the record server as a line.
     */
    public static void dbinsert(String json, String type, Object event, int isNew) {
        try {
            if (eventsDatasource == null) {
                return;
            }
            DataUploadUtil.dbinsert(eventsDatasource, type, json, isNew, IxnodorTimer.getIxnodorTimeMilli());
            if (ConfManager.mrecord.isRecord) {
                SocketClient.getInstance().addListData(json);
            }
        } catch (Throwable e) {
            CLog.e(TAG, "dbinsert : " + e);
        }
    }

    /**
     * An app HTTP call that got a response becomes a "requests" row.
     */
    public static void insertHttpEvent(TransactionState transactionState) {
        insertHttpEvent(transactionState, null);
    }

    /**
     * An app HTTP call that failed (exception not null) or got a response becomes a "requests"
     * row.
     */
    public static void insertHttpEvent(TransactionState transactionState, Exception exception) {
        try {
            MRequest req = new MRequest();
            req.url = transactionState.url;
            req.request_id = transactionState.IXNODOR_REQUEST_INFO;
            req.domain = StringUtil.parseUrlDomain(transactionState.url);
            req.session_id = MSession.getSessionId();
            req.httpMethod = transactionState.httpMethod;
            req.execute_time = transactionState.startTime;
            req.response_time = (int) (transactionState.endTime - transactionState.startTime);
            req.send = (int) transactionState.bytesSent;
            req.receive = (int) transactionState.bytesReceived;
            req.status_code = transactionState.statusCode;
            req.trace = transactionState.requestTrace;
            req.app_data = transactionState.appData;
            if (exception != null) {
                req.error_code = "" + transactionState.errorCode;
                req.error_type = "network";
                req.is_error = 1;
            } else if (CWUtil.isHttpError(transactionState.statusCode)) {
                req.error_code = "" + transactionState.statusCode;
                req.error_type = "http";
                req.is_error = 1;
                req.response_body = transactionState.responseBody;
                req.response_header = transactionState.responseHeadersMap;
                req.stack = transactionState.threadStack == null ? null
                        : StringUtil.printStrackTrace(transactionState.threadStack);
            } else {
                req.error_code = "0";
                req.error_type = "0";
                req.is_error = 0;
            }
            req.done = true;
            dbinsert(req.toString(), "requests", req, 0);
        } catch (Throwable e) {
            CLog.e(TAG, "insertHttpEvent : " + e);
        }
    }

    /**
     * Names the app's user: later uploads carry userId, and the user's details go to the
     * collector's user URL.
     */
    public static void setCustomUserInfo(final String userId, Map<String, String> info) {
        try {
            uid = userId;
            final JSONObject json = new JSONObject();
            json.put("ak", ConfManager.mappInfo.getAppKey());
            json.put("did", EventsHolder.deviceId());
            json.put("uid", userId);
            json.put("info", new JSONObject(info == null ? new HashMap<String, String>() : info));
            fixedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection conn = DataUpload.open(ConfManager.mappInfo.userInfo);
                        conn.setRequestProperty("Content-Encoding", "gzip");
                        OutputStream out = new GZIPOutputStream(conn.getOutputStream());
                        out.write(json.toString().getBytes("UTF-8"));
                        out.close();
                        conn.getInputStream().close();
                        conn.disconnect();
                    } catch (Exception e) {
                        CLog.w(TAG, "The user info was not sent : " + e);
                    }
                }
            });
        } catch (Throwable e) {
            CLog.e(TAG, "setCustomUserInfo : " + e);
        }
    }

    public static void IxnodorThreadStart() {
        threadStarts.set(IxnodorTimer.getIxnodorTimeMilli());
    }

    /**
     * A task that ran between IxnodorThreadStart and here becomes a "nest_thread_tracking" row.
     */
    public static void IxnodorThreadEnd(String cls, String method) {
        try {
            Long start = threadStarts.get();
            threadStarts.remove();
            long now = IxnodorTimer.getIxnodorTimeMilli();
            JSONObject json = new JSONObject();
            json.put("class_name", cls);
            json.put("method", method);
            json.put("thread_name", Thread.currentThread().getName());
            json.put("view_name", currViewClassName);
            json.put("start_time", start == null ? now : start);
            json.put("duration", start == null ? 0 : now - start);
            json.put("session_id", MSession.getSessionId());
            dbinsert(json.toString(), "nest_thread_tracking", json, 0);
        } catch (Throwable e) {
            CLog.e(TAG, "IxnodorThreadEnd : " + e);
        }
    }

    public static void enterActivityLifeCycleMethod(Activity activity, String method) {
        try {
            currViewClassName = activity.getClass().getName();
            lifeCycleStarts.put(System.identityHashCode(activity) + method, IxnodorTimer.getIxnodorTimeMilli());
        } catch (Throwable e) {
            CLog.e(TAG, "enterActivityLifeCycleMethod : " + e);
        }
    }

    /**
     * An activity's lifecycle method that ran since enterActivityLifeCycleMethod becomes a
     * "nest_activity_lifecycle" row.
     */
    public static void insertActivityLifeCycleMethod(Activity activity, boolean isEnd, String method) {
        try {
            Long start = lifeCycleStarts.remove(System.identityHashCode(activity) + method);
            long now = IxnodorTimer.getIxnodorTimeMilli();
            JSONObject json = new JSONObject();
            json.put("view_name", activity.getClass().getName());
            json.put("method", method);
            json.put("is_end", isEnd);
            json.put("start_time", start == null ? now : start);
            json.put("duration", start == null ? 0 : now - start);
            json.put("session_id", MSession.getSessionId());
            dbinsert(json.toString(), "nest_activity_lifecycle", json, 0);
        } catch (Throwable e) {
            CLog.e(TAG, "insertActivityLifeCycleMethod : " + e);
        }
    }

    /**
     * A listener call (args[0] is the view, when there is one) becomes a "nest_event_tracking"
     * row; cls and method name the listener.
     */
    public static void monitorListener(List<Object> args, String cls, String method, String desc) {
        try {
            Object target = args == null || args.isEmpty() ? null : args.get(0);
            String title = method;
            String superview = "";
            if (target instanceof View) {
                View view = (View) target;
                if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                    title = ((TextView) view).getText().toString();
                } else if (view.getId() != View.NO_ID) {
                    try {
                        title = view.getResources().getResourceEntryName(view.getId());
                    } catch (RuntimeException noName) {
                        // an id made in code has no name: the method stays the title
                    }
                }
                superview = view.getParent() == null ? "" : view.getParent().getClass().getName();
            }
            MUserEvent event = new MUserEvent();
            event.event_type = "native_" + method;
            event.timestamp = IxnodorTimer.getIxnodorTimeMilli();
            event.action_name = method;
            event.action_tile = title;
            event.event_tag = "native_" + title;
            event.sender_name = cls.replace('/', '.');
            event.superview_name = superview;
            event.target_name = currViewClassName;
            event.link_url = "N";
            dbinsert(event.toString(), "nest_event_tracking", event, 0);
            MUserEvent.globalUserEvent = event;
        } catch (Throwable e) {
            CLog.e(TAG, "monitorListener : " + e);
        }
    }
}
