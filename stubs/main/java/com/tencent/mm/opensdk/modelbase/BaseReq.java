package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for the WeChat Open SDK (the WeChat sign-in service cannot be reached from here, and the
 * tree's own BaseWXApiImplV10$1 needs package members the served SDK keeps private): a request to
 * WeChat.
 */
public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
