package com.tencent.connect.auth;

/**
 * Stand-in for the QQ Connect SDK (see com.tencent.tauth.IUiListener): the signed-in QQ user's
 * token for one app.
 */
public class QQToken {
    private final String appId;
    private String accessToken;
    private String openId;
    private long expiresIn;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn = Long.parseLong(expiresIn);
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
