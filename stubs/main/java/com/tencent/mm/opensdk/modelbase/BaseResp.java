package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for the WeChat Open SDK (see BaseReq): WeChat's answer to a request.
 */
public abstract class BaseResp {
    public int errCode;

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
    }

    public abstract int getType();
}
