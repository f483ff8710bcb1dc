package cn.com.alnevex.packaging;

/**
 * The sign-in server's bind request (token/bind): binds the third-party account behind csrfToken
 * to a phone number.
 */
public class RequestBindInfoDTO {
    private String appid;
    private String mobile;
    private String csrfToken;
    private String vercode;
    private String password;
    private String seccode;

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCsrfToken(String csrfToken) {
        this.csrfToken = csrfToken;
    }

    public void setVercode(String vercode) {
        this.vercode = vercode;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSeccode(String seccode) {
        this.seccode = seccode;
    }
}
