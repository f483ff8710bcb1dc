/*
 * Singleton wrapper over the config.json asset, loaded by init and read with JSONWrapper's
 * dotted-path getters; init also copies the 'name' entry into Constants.APP_TAG.
 */
package com.rendalia.common;

import org.json.JSONObject;

public class GlobalConfig extends JSONWrapper {
    private static GlobalConfig sInstance = null;

    /**
     * A missing or unreadable asset leaves the wrapper empty and sets APP_TAG to null.
     */
    public void init() {
        setJSONObject((JSONObject) AssetsUtil.readJSONFile("config.json"));
        Constants.APP_TAG = getString("name");
    }

    public void release() {}

    public static GlobalConfig instance() {
        if (sInstance == null) {
            sInstance = new GlobalConfig();
        }
        return sInstance;
    }
}
