/*
 * Cordova entry point that maps message-center action names from the web layer onto
 * MessageCenterManager calls, using the current activity to get the manager. Arguments are read by
 * position from the JSON array, and results reach JavaScript through the CallbackContext handed to
 * the manager. getLatestMessage, requestDataFromCache, refreshCacheData and userLogin run on
 * Cordova's thread pool, each wrapped in MobileDispatcher thread start and end calls. markAsRead,
 * deleteMessage and getUnReadMessage run directly on the calling thread.
 */
package cn.com.alnevex.database;

import cn.com.alnevex.manager.MessageCenterManager;
import cn.com.alnevex.util.InCallLog;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class MessageCenterPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Logs every call with its full argument list before dispatching.
        InCallLog.i("ying", "action="+action+",args="+args.toString());


        // For pooled actions execute returns true right away, before the work has run; the manager
        // answers later through callbackContext.
        if (action.equals("getLatestMessage")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    MobileDispatcher.IxnodorThreadStart();
                    // The opt getters return an empty string, zero or false for a missing or
                    // unconvertible entry, so short argument arrays reach the manager as these
                    // defaults instead of throwing.
                    String token = args.optString(0);
                    String userId = args.optString(1);
                    boolean needRefresh = args.optBoolean(2);
                    MessageCenterManager.getInstance(cordova.getActivity()).getLatestMessage(token, userId,
                            needRefresh, callbackContext);
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });

        } else if(action.equals("requestDataFromCache")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    MobileDispatcher.IxnodorThreadStart();
                    String token = args.optString(0);
                    String userId = args.optString(1);
                    String messageType = args.optString(2);
                    // currentPage and pageSize are positions 3 and 4; with either missing, the
                    // manager receives 0.
                    int currentPage = args.optInt(3);
                    int pageSize = args.optInt(4);
                    MessageCenterManager.getInstance(cordova.getActivity())
                            .requestDataFromCache(token, userId,
                                    messageType, currentPage, pageSize, callbackContext);
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                    
                }
            });

        } else if (action.equals("refreshCacheData")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    MobileDispatcher.IxnodorThreadStart();
                    String token = args.optString(0);
                    String userId = args.optString(1);
                    String messageType = args.optString(2);
                    MessageCenterManager.getInstance(cordova.getActivity()).refreshCacheData(token, userId,
                            messageType, callbackContext);
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });


        } else if (action.equals("markAsRead")) {
            // The message ids arrive as one JSON string at position 0 and are passed to the
            // manager unparsed.
            String messageIdJson = args.optString(0);
            MessageCenterManager.getInstance(cordova.getActivity()).markAsRead(messageIdJson, callbackContext);

        } else if (action.equals("deleteMessage")) {
            String messageIdJson = args.optString(0);
            MessageCenterManager.getInstance(cordova.getActivity()).deleteMessage(messageIdJson, callbackContext);

        } else if (action.equals("getUnReadMessage")) {
            String userId = args.optString(0);
            MessageCenterManager.getInstance(cordova.getActivity()).getUnReadMessage(userId, callbackContext);

        } else if (action.equals("userLogin")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    MobileDispatcher.IxnodorThreadStart();
                    String token = args.optString(0);
                    String userId = args.optString(1);
                    // userLogin is given no CallbackContext, so this call sends no result back to
                    // JavaScript from here.
                    MessageCenterManager.getInstance(cordova.getActivity()).userLogin(token, userId);
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            });
        } else {
            // Returning false tells Cordova the action name is not handled by this plugin.
            return false;
        }
        return true;
    }
}
