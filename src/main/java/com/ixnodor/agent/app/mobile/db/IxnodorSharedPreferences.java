/*
 * Gives the crash/ANR store a single lazily made instance whose static preferences handle is
 * opened from MobileDispatcher.mAPPContext on the first getInstance(), so that context must be set
 * before then. Reads and writes check the handle and log instead of failing when it is missing.
 * Writes commit synchronously and return the commit result.
 */
package com.ixnodor.agent.app.mobile.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

/**
 * Process-wide wrapper around the private "Ixnodor_Crash_ANR" preferences file, which holds
 * crash and ANR payloads until they reach the database.
 */
public class IxnodorSharedPreferences {

    private static final String TAG = "IxnodorSharedPreferences";
    private static final String CRASH_ANR_SHARED = "Ixnodor_Crash_ANR";
    private static IxnodorSharedPreferences mCWSharedPreferences;
    private static SharedPreferences mSharedPreferences;

    private IxnodorSharedPreferences() {
        if (mSharedPreferences == null) {
            mSharedPreferences = MobileDispatcher.mAPPContext.getSharedPreferences(CRASH_ANR_SHARED, Context.MODE_PRIVATE);
        }
    }

    /**
     * Unsynchronized, so first calls on two threads can each build an instance; both share the
     * static handle.
     */
    public static IxnodorSharedPreferences getInstance() {

         if (mCWSharedPreferences == null) {
             mCWSharedPreferences = new IxnodorSharedPreferences();
         }

        return mCWSharedPreferences;
    }

    public SharedPreferences getSharedPreferences() {

        return mSharedPreferences;
    }

    public String getString(String key) {

       String values = null;

        if (mSharedPreferences != null) {

            // Returns null for a missing key, the same as for a missing handle.
            values = mSharedPreferences.getString(key,null);
        } else {
            CLog.d("[IXNODOR]", "mSharedPreferences is null.");
        }
        return values;
    }

    public boolean putString(String key, String values) {

        if (mSharedPreferences != null) {

            SharedPreferences.Editor mEditor = mSharedPreferences.edit();
            mEditor.putString(key, values);

            // commit() writes before returning, so callers can rely on the boolean before updating
            // the index.
            return mEditor.commit();

        } else {
            CLog.d("[IXNODOR]", "mSharedPreferences is null.");
            return  false;
        }

    }

    public boolean removeKey(String key) {

        if (mSharedPreferences != null) {

            SharedPreferences.Editor mEditor = mSharedPreferences.edit();

            mEditor.remove(key);

            return mEditor.commit();

        } else {
            CLog.d("[IXNODOR]", "mSharedPreferences is null.");
        }
        
        return  false;
    }
}
