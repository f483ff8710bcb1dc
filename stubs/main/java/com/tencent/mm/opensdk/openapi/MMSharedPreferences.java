package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for the WeChat Open SDK (see BaseReq): reads the values the WeChat app shares through
 * its content provider; without WeChat on the phone each read gives the default.
 */
class MMSharedPreferences {
    private static final Uri URI = Uri.parse("content://com.tencent.mm.sdk.comm.provider/sharedpref");
    private final Context context;

    MMSharedPreferences(Context context) {
        this.context = context;
    }

    int getInt(String key, int defValue) {
        Cursor cursor = context.getContentResolver().query(URI, new String[]{"value"}, "key = ?", new String[]{key}, null);
        if (cursor == null) {
            return defValue;
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : defValue;
        } finally {
            cursor.close();
        }
    }
}
