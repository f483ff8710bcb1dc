/*
 * Reads a stored SDK build number into the api's wxSdkVersion on another thread, then releases a
 * latch so a waiting caller can go on.
 */
package com.tencent.mm.opensdk.openapi;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.tencent.mm.opensdk.utils.Log;

import java.util.concurrent.CountDownLatch;

class BaseWXApiImplV10$1 implements Runnable {
    final BaseWXApiImplV10 api;
    final CountDownLatch countDownWait;

    BaseWXApiImplV10$1(BaseWXApiImplV10 api, CountDownLatch countDownWait) {
        this.api = api;
        this.countDownWait = countDownWait;
    }

    @Override
    public void run() {
        MobileDispatcher.IxnodorThreadStart();
        try {
            // If the key is absent, the read returns 0.
            this.api.wxSdkVersion = new MMSharedPreferences(this.api.context).getInt("_build_info_sdk_int_", 0);
        } catch(Exception e) {
            // On failure the field keeps its prior value and only a warning is logged.
            Log.w("MicroMsg.SDK.WXApiImplV10", e.getMessage());
        }

        // This sits outside the try, so the latch is released even when the read throws and a
        // waiter never blocks forever.
        this.countDownWait.countDown();
        MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
    }
}
