/*
 * Holds one third-party token request, filled through one setter per field; the class has no
 * getters.
 */
package cn.com.alnevex.packaging;

/**
 * The sign-in server's third-party token request (token/qq, token/wechat).
 */
public class RequestThirdTokenDTO {
    private String appid;
    private String seccode;
    private String thirdAccessToken;
    private String thirdRefreshToken;
    private String thirdOpenid;
    private String thirdUid;
    private String thirdAppid;
    /**
     * This is a primitive int, so a request where setThirdExpire is never called carries 0, while
     * unset text fields stay null.
     */
    private int thirdExpire;

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setSeccode(String seccode) {
        this.seccode = seccode;
    }

    public void setThirdAccessToken(String thirdAccessToken) {
        this.thirdAccessToken = thirdAccessToken;
    }

    public void setThirdRefreshToken(String thirdRefreshToken) {
        this.thirdRefreshToken = thirdRefreshToken;
    }

    public void setThirdOpenid(String thirdOpenid) {
        this.thirdOpenid = thirdOpenid;
    }

    public void setThirdUid(String thirdUid) {
        this.thirdUid = thirdUid;
    }

    public void setThirdAppid(String thirdAppid) {
        this.thirdAppid = thirdAppid;
    }

    public void setThirdExpire(int thirdExpire) {
        this.thirdExpire = thirdExpire;
    }
}
