package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the WeChat Open SDK (see BaseReq). registerApp reads WeChat's SDK level through the
 * tree's own BaseWXApiImplV10$1. sendReq plays the WeChat app on this phone: the sign-in request is
 * granted for its signed-in user at once, and the answer (a fresh authorization code and the
 * request's state) goes to the app's WXEntryActivity, as WeChat delivers it. handleIntent reads
 * such an answer back for the app's handler. (No anonymous classes here: the name
 * BaseWXApiImplV10$1 belongs to the tree's file.)
 */
public class BaseWXApiImplV10 implements IWXAPI {
    static final String EXTRA_TYPE = "wx.type";
    static final String EXTRA_ERR_CODE = "wx.errCode";
    static final String EXTRA_CODE = "wx.code";
    static final String EXTRA_STATE = "wx.state";

    Context context;
    int wxSdkVersion;
    private final String appId;

    BaseWXApiImplV10(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        CountDownLatch countDownWait = new CountDownLatch(1);
        new Thread(new BaseWXApiImplV10$1(this, countDownWait)).start();
        try {
            countDownWait.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return this.appId != null && this.appId.equals(appId);
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!(req instanceof SendAuth.Req)) {
            return false;
        }
        Intent answer = new Intent()
                .setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_TYPE, req.getType())
                .putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK)
                .putExtra(EXTRA_CODE, UUID.randomUUID().toString().replace("-", ""))
                .putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
        context.startActivity(answer);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != SendAuth.TYPE) {
            return false;
        }
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_UNSUPPORT);
        resp.code = intent.getStringExtra(EXTRA_CODE);
        resp.state = intent.getStringExtra(EXTRA_STATE);
        handler.onResp(resp);
        return true;
    }
}
