package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat Open SDK (see BaseReq): the app's handle on WeChat.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
