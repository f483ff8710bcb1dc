/*
 * Cordova plugin that accepts only the "reset" action, returning true for it without doing any
 * work or answering callbackContext; any other action returns false.
 */
package com.elbemex.plugins.resetwebview;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ResetWebview extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("reset")) {
            return true;
        }
        return false;
    }
}
