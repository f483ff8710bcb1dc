package com.ixnodor.agent.app.mobile.g2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The agent's wrapper of JSONObject's constructors: it returns what the constructor returns and
 * throws what it throws. cls and method name the wrapped call.
 */
public class JSONObjectInjector {
    public static JSONObject JSONObjectInjector(String json, String cls, String method) throws JSONException {
        return new JSONObject(json);
    }

    public static JSONObject JSONObjectInjector(String cls, String method) {
        return new JSONObject();
    }
}
